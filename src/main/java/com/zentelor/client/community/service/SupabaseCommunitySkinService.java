/*
 * Stores and lists community skins through the Supabase REST API (PostgREST) for the table rows
 * and the Storage API for the PNG files, using the java.net.http client. listSkins turns a filter
 * into one PostgREST query and pages it by offset, with the page token holding that offset as a
 * decimal string. uploadSkin stores the PNG first and then inserts the row, while deleteSkin
 * removes the row first and then the stored file. Every request is built by authorized(), which
 * asks the auth service for a signed-in session each time. Every request also goes through send(),
 * which turns HTTP statuses into the CommunityServiceException subclasses.
 */
package com.zentelor.client.community.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentelor.client.community.CommunityCategories;
import com.zentelor.client.community.CommunityConfig;
import com.zentelor.client.community.model.SkinGalleryItem;
import com.zentelor.client.community.model.SkinPage;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Community skins on Supabase: the table through PostgREST, the PNG files through Storage. Every
 * request carries the anon key and the signed-in session's access token.
 */
public final class SupabaseCommunitySkinService implements CommunitySkinService {

    /**
     * Select list for listSkins; toItem reads these names, so a column the gallery needs must
     * appear here and in toItem.
     */
    private static final String COLUMNS = "id,name,storage_path,minecraft_name,minecraft_uuid,uploaded_at,"
            + "category,tags,description,download_count,user_id";

    private final CommunityConfig config;
    private final CommunityAuthService authService;
    /**
     * One client serves all requests; its connect timeout is fixed here, while authorized()
     * rereads the request timeout from config on every call.
     */
    private final HttpClient httpClient;

    public SupabaseCommunitySkinService(CommunityConfig config, CommunityAuthService authService) {
        this.config = config;
        this.authService = authService;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(config.getRequestTimeoutMs()))
                .build();
    }

    /**
     * Example: token "20", limit 10 and no filter request rows 20 to 29 in the sort order; a token
     * that is not a decimal number makes Integer.parseInt throw NumberFormatException instead of a
     * service error.
     */
    @Override
    public SkinPage listSkins(String pageToken, int limit, CommunitySkinFilter filter) throws CommunityServiceException {
        int offset = pageToken == null || pageToken.isBlank() ? 0 : Integer.parseInt(pageToken);
        // A limit of zero or less is raised to 1, so the query always asks for at least one row.
        int safeLimit = Math.max(1, limit);
        CommunitySkinFilter effective = filter == null ? CommunitySkinFilter.NONE : filter;

        // Both conditions go into one and=(...) group; text values are double-quoted for PostgREST.
        List<String> conditions = new ArrayList<>();
        String category = effective.getCategory();
        // The comparison ignores case, so "uncategorized" also matches rows whose category is null
        // as well as those stored under the name itself.
        if (category != null) {
            conditions.add(CommunityCategories.UNCATEGORIZED.equalsIgnoreCase(category)
                    ? "or(category.eq." + quote(category) + ",category.is.null)"
                    : "category.eq." + quote(category));
        }
        String query = effective.getNameQuery();
        if (query != null) {
            // The * wildcards make ilike a case-insensitive substring match on either name, e.g.
            // query "RAC" becomes "*RAC*" and finds "racer".
            String pattern = quote("*" + query + "*");
            conditions.add("or(name.ilike." + pattern + ",minecraft_name.ilike." + pattern + ")");
        }
        StringBuilder url = new StringBuilder(restUrl(config.getSkinsTable()))
                .append("?select=").append(COLUMNS)
                .append("&order=").append(effective.getSortOrder().getOrderClause())
                .append("&limit=").append(safeLimit)
                .append("&offset=").append(offset);
        if (!conditions.isEmpty()) {
            // The conditions are joined and URL-encoded as one group, e.g.
            // and=(category.eq."Fantasy",or(name.ilike."*k*",...)), so both must hold.
            url.append("&and=").append(encode("(" + String.join(",", conditions) + ")"));
        }

        // count=exact asks PostgREST to report the total matching rows in the Content-Range
        // header, which is read below.
        HttpResponse<String> response = send(authorized(url.toString())
                .header("Prefer", "count=exact")
                .GET(), HttpResponse.BodyHandlers.ofString());

        List<SkinGalleryItem> items = new ArrayList<>();
        // Any parse failure, such as a body that is not an array, a non-string tag or a malformed
        // uploaded_at, becomes a NetworkError rather than escaping as a runtime exception.
        try {
            for (JsonElement element : JsonParser.parseString(response.body()).getAsJsonArray()) {
                items.add(toItem(element.getAsJsonObject()));
            }
        } catch (RuntimeException e) {
            throw new NetworkError("Invalid community skins response.", e);
        }

        // Content-Range is "0-9/45": the total follows the slash, "*" when unknown.
        int total = -1;
        String range = response.headers().firstValue("Content-Range").orElse("");
        int slash = range.indexOf('/');
        if (slash >= 0 && !range.endsWith("*")) {
            total = Integer.parseInt(range.substring(slash + 1).trim());
        }
        int nextOffset = offset + items.size();
        // With a known total, offset 20, 3 items and total 23 give nextOffset 23 and no next page;
        // with an unknown total, a full page (e.g. 10 of limit 10) is taken to mean more may
        // follow.
        boolean hasNext = total >= 0 ? nextOffset < total : items.size() == safeLimit;
        return new SkinPage(items, hasNext, String.valueOf(nextOffset), total);
    }

    @Override
    public byte[] downloadSkin(SkinGalleryItem skin) throws CommunityServiceException {
        // Rejected before any request; the bytes returned below are the raw response body and are
        // not checked to be a PNG here.
        if (skin.getRemotePath() == null || skin.getRemotePath().isBlank()) {
            throw new ValidationError("Skin has no stored file.");
        }
        return send(authorized(storageUrl(skin.getRemotePath())).GET(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    @Override
    public void uploadSkin(Path file, CommunityUploadMetadata metadata) throws CommunityServiceException {
        // Name and category are checked before the file is read or anything is sent, so a rejected
        // upload leaves nothing on the server.
        if (metadata.getName() == null || metadata.getName().isBlank()) {
            throw new ValidationError("Name is required.");
        }
        if (!CommunityCategories.isValid(metadata.getCategory())) {
            throw new ValidationError("Unknown category: " + metadata.getCategory());
        }
        byte[] png;
        try {
            png = Files.readAllBytes(file);
        } catch (IOException e) {
            // A local read failure is also reported as a NetworkError, with only the file name in
            // the message.
            throw new NetworkError("Could not read " + file.getFileName() + ".", e);
        }
        String userId = getCurrentUserId();
        // A random object name under the user's id, e.g. "<userId>/<random uuid>.png", so
        // uploading the same file twice stores two separate objects.
        String storagePath = userId + "/" + UUID.randomUUID() + ".png";
        // The file goes to Storage first; if this fails, send() throws and no table row is
        // inserted.
        send(authorized(storageUrl(storagePath))
                .header("Content-Type", "image/png")
                .POST(HttpRequest.BodyPublishers.ofByteArray(png)), HttpResponse.BodyHandlers.discarding());

        JsonObject row = new JsonObject();
        row.addProperty("user_id", userId);
        row.addProperty("storage_path", storagePath);
        row.addProperty("minecraft_uuid", metadata.getMinecraftUuid());
        row.addProperty("minecraft_name", metadata.getMinecraftName());
        row.addProperty("skin_model", metadata.getSkinModel());
        row.addProperty("file_hash", metadata.getFileHash());
        // Validation only checked isBlank, so surrounding spaces are stripped here before the name
        // is stored.
        row.addProperty("name", metadata.getName().trim());
        row.addProperty("category", metadata.getCategory());
        row.add("tags", toJsonArray(metadata.getTags()));
        row.addProperty("description", metadata.getDescription());
        row.add("primary_colors", toJsonArray(metadata.getPrimaryColors()));
        // return=minimal tells PostgREST to send no row back, and the handler discards the body
        // anyway.
        send(authorized(restUrl(config.getSkinsTable()))
                .header("Content-Type", "application/json")
                .header("Prefer", "return=minimal")
                .POST(HttpRequest.BodyPublishers.ofString(row.toString(), StandardCharsets.UTF_8)),
                HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Calls the increment_download_count database function with {"skin_id": id}, so the server
     * does the increment instead of the client reading and rewriting the count.
     */
    @Override
    public void incrementDownloadCount(String skinId) throws CommunityServiceException {
        JsonObject body = new JsonObject();
        body.addProperty("skin_id", skinId);
        send(authorized(restUrl("rpc/increment_download_count"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)),
                HttpResponse.BodyHandlers.discarding());
    }

    /**
     * The server's row rules limit the delete to the signed-in user's rows; a non-blank Minecraft
     * UUID must match the row too.
     */
    @Override
    public void deleteSkin(String skinId, String currentUserId) throws CommunityServiceException {
        String url = restUrl(config.getSkinsTable()) + "?id=eq." + encode(skinId);
        // currentUserId is matched against the minecraft_uuid column; null or blank adds no such
        // filter.
        if (currentUserId != null && !currentUserId.isBlank()) {
            url += "&minecraft_uuid=eq." + encode(currentUserId);
        }
        // return=representation makes PostgREST return the deleted rows, so an empty array tells
        // apart "nothing matched" from a real delete.
        HttpResponse<String> response = send(authorized(url)
                .header("Prefer", "return=representation")
                .DELETE(), HttpResponse.BodyHandlers.ofString());
        JsonArray deleted;
        try {
            deleted = JsonParser.parseString(response.body()).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new NetworkError("Invalid delete response.", e);
        }
        // Throwing here also skips the Storage delete, so another player's file is left untouched
        // when their row was not removed.
        if (deleted.isEmpty()) {
            throw new ValidationError("Skin not found or not uploaded by you.");
        }
        // The stored file is removed only after its row is gone; a row with no storage_path needs
        // no second request.
        String storagePath = getString(deleted.get(0).getAsJsonObject(), "storage_path");
        if (!storagePath.isBlank()) {
            send(authorized(storageUrl(storagePath)).DELETE(), HttpResponse.BodyHandlers.discarding());
        }
    }

    @Override
    public String getCurrentUserId() throws CommunityServiceException {
        return authService.ensureSignedIn().getUserId();
    }

    /**
     * ensureSignedIn runs for every request, so a session the auth service renews between calls
     * supplies its fresh access token here.
     */
    private HttpRequest.Builder authorized(String url) throws CommunityServiceException {
        CommunityAuthSession session = authService.ensureSignedIn();
        return HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMillis(config.getRequestTimeoutMs()))
                .header("apikey", config.getSupabaseAnonKey())
                .header("Authorization", "Bearer " + session.getAccessToken());
    }

    /**
     * Status checks run in order: 429 becomes a QuotaError, then 401 and 403 become an AuthError,
     * and any other status outside 200 to 299 (e.g. 404) becomes a NetworkError; the error body is
     * not read into the message.
     */
    private <T> HttpResponse<T> send(HttpRequest.Builder request, HttpResponse.BodyHandler<T> handler)
            throws CommunityServiceException {
        HttpResponse<T> response;
        try {
            response = httpClient.send(request.build(), handler);
        } catch (IOException e) {
            throw new NetworkError("Unable to reach the community server.", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up the thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new NetworkError("Community request interrupted.", e);
        }
        int status = response.statusCode();
        if (status == 429) {
            throw new QuotaError("Too many requests; try again later.");
        }
        if (status == 401 || status == 403) {
            throw new AuthError("Community server refused access (status " + status + ").");
        }
        if (status < 200 || status >= 300) {
            throw new NetworkError("Community server returned status " + status + ".");
        }
        return response;
    }

    private String restUrl(String path) {
        // Example: restUrl("rpc/increment_download_count") gives
        // "<base>/rest/v1/rpc/increment_download_count".
        return config.getSupabaseUrl() + "/rest/v1/" + path;
    }

    private String storageUrl(String objectPath) {
        // Gives the same object URL for the upload POST, the download GET and the DELETE; the
        // object path is appended without encoding.
        return config.getSupabaseUrl() + "/storage/v1/object/" + config.getStorageBucket() + "/" + objectPath;
    }

    /**
     * Missing or JSON-null fields become "" through getString; a blank category or description
     * then becomes null, a null download_count becomes 0, and tags that are not an array give an
     * empty list.
     */
    private static SkinGalleryItem toItem(JsonObject row) {
        List<String> tags = new ArrayList<>();
        if (row.has("tags") && row.get("tags").isJsonArray()) {
            for (JsonElement tag : row.getAsJsonArray("tags")) {
                tags.add(tag.getAsString());
            }
        }
        Instant uploadedAt = null;
        String uploaded = getString(row, "uploaded_at");
        if (!uploaded.isBlank()) {
            // OffsetDateTime.parse needs an offset, e.g. "2020-01-01T00:00:00+00:00"; a value it
            // cannot parse throws, which listSkins reports as a NetworkError.
            uploadedAt = OffsetDateTime.parse(uploaded).toInstant();
        }
        String category = getString(row, "category");
        String description = getString(row, "description");
        int downloads = row.has("download_count") && !row.get("download_count").isJsonNull()
                ? row.get("download_count").getAsInt() : 0;
        return SkinGalleryItem.community(
                getString(row, "id"),
                getString(row, "name"),
                getString(row, "storage_path"),
                getString(row, "minecraft_name"),
                getString(row, "minecraft_uuid"),
                uploadedAt,
                category.isBlank() ? null : category,
                tags,
                description.isBlank() ? null : description,
                downloads,
                getString(row, "user_id"));
    }

    private static JsonArray toJsonArray(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled: a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String encode(String value) {
        // Form encoding, so a space becomes "+" and characters such as quotes and commas become
        // %-escapes.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String getString(JsonObject json, String key) {
        // Absent and JSON-null values both give "", and a number comes back as its text, e.g. 42
        // becomes "42".
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return "";
        }
        return json.get(key).getAsString();
    }
}
