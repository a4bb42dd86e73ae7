// Part of the stand-in for the Supabase API (an outside server that can't be had here): the subset
// of PostgREST's row filters that the mod sends (eq, ilike, is, and the and/or trees), applied to
// rows kept as JSON objects.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class PostgrestFilter {
    private PostgrestFilter() {}

    /** A filter given as a query parameter: "column=op.value", or "and=(...)" / "or=(...)". */
    static Predicate<JsonObject> param(String name, String value) {
        if (name.equals("and") || name.equals("or")) {
            return tree(name, inner(value));
        }
        int dot = value.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Bad filter " + name + "=" + value);
        }
        return condition(name, value.substring(0, dot), value.substring(dot + 1));
    }

    private static Predicate<JsonObject> tree(String operator, String list) {
        List<Predicate<JsonObject>> parts = new ArrayList<>();
        for (String item : split(list)) {
            if (item.startsWith("and(") || item.startsWith("or(")) {
                int open = item.indexOf('(');
                parts.add(tree(item.substring(0, open), inner(item.substring(open))));
            } else {
                String[] pieces = item.split("\\.", 3);
                if (pieces.length < 3) {
                    throw new IllegalArgumentException("Bad condition " + item);
                }
                parts.add(condition(pieces[0], pieces[1], unquote(pieces[2])));
            }
        }
        return operator.equals("and")
                ? row -> parts.stream().allMatch(p -> p.test(row))
                : row -> parts.stream().anyMatch(p -> p.test(row));
    }

    private static Predicate<JsonObject> condition(String column, String op, String value) {
        switch (op) {
            case "eq":
                return row -> !isNull(row, column) && text(row, column).equals(value);
            case "is":
                // Only is.null is served; PostgREST also takes is.true, is.false and is.unknown.
                if (!value.equals("null")) {
                    throw new IllegalArgumentException("Only is.null is served");
                }
                return row -> isNull(row, column);
            case "ilike":
                StringBuilder regex = new StringBuilder();
                for (String part : value.split("\\*", -1)) {
                    if (!regex.isEmpty()) {
                        regex.append(".*");
                    }
                    // Each piece is quoted, so % and _ match literally rather than as PostgREST's
                    // SQL wildcards; only * is a wildcard.
                    regex.append(Pattern.quote(part.toLowerCase(Locale.ROOT)));
                }
                Pattern pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
                return row -> !isNull(row, column) && pattern.matcher(text(row, column).toLowerCase(Locale.ROOT)).matches();
            // Operators PostgREST has but this stub lacks, such as neq, gt, in or a not. prefix,
            // end here.
            default:
                throw new IllegalArgumentException("Unsupported operator " + op);
        }
    }

    private static boolean isNull(JsonObject row, String column) {
        JsonElement e = row.get(column);
        return e == null || e.isJsonNull();
    }

    private static String text(JsonObject row, String column) {
        return row.get(column).getAsString();
    }

    private static String inner(String parenthesised) {
        if (!parenthesised.startsWith("(") || !parenthesised.endsWith(")")) {
            throw new IllegalArgumentException("Expected (...): " + parenthesised);
        }
        return parenthesised.substring(1, parenthesised.length() - 1);
    }

    /** Splits on the commas that are outside quotes and parentheses. */
    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (quoted && c == '\\' && i + 1 < list.length()) {
                current.append(c).append(list.charAt(++i));
                continue;
            }
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        items.add(current.toString());
        return items;
    }

    private static String unquote(String value) {
        if (value.length() < 2 || !value.startsWith("\"") || !value.endsWith("\"")) {
            return value;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            out.append(c == '\\' && i + 1 < value.length() - 1 ? value.charAt(++i) : c);
        }
        return out.toString();
    }
}
