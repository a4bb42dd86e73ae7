/*
 * Fixed list of community skin category names, plus a case-insensitive check that a name is one of
 * them or Uncategorized, which is accepted but not offered as an upload choice.
 */
package com.zentelor.client.community;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Canonical community skin tags.
 */
public final class CommunityCategories {

    public static final String UNCATEGORIZED = "Uncategorized";

    public static final List<String> UPLOAD_CHOICES = Collections.unmodifiableList(Arrays.asList(
            "Character", "Fantasy", "Sci-Fi", "Animal", "Armor", "Abstract", "Other"));

    private CommunityCategories() {}

    public static boolean isValid(String category) {
        // For example "fantasy" is accepted, while null, "" and "  " are not.
        if (category == null || category.isBlank()) return false;
        if (UNCATEGORIZED.equalsIgnoreCase(category)) return true;
        for (String choice : UPLOAD_CHOICES) {
            if (choice.equalsIgnoreCase(category)) return true;
        }
        return false;
    }
}
