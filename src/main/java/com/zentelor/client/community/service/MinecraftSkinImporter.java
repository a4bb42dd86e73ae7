/*
 * Fetches a Minecraft skin PNG, either by player name through Mojang's public profile and session
 * APIs or from any http(s) URL, and wraps the bytes in a SkinImportResult. For a player name,
 * resolveUuid finds the player id, resolveSkinProfile decodes the Base64 textures property into a
 * skin URL and arm model, and downloadSkinBytes fetches the image. Every download passes through
 * the same size check and image-dimension check. All requests share one static HttpClient with an
 * 8-second connect timeout, and each request sets its own 5 or 10 second overall timeout. Failures
 * surface as ValidationError for bad input or data and NetworkError for transport problems or
 * unexpected status codes.
 */
package com.zentelor.client.community.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.client.community.model.SkinImportResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;

public final class MinecraftSkinImporter {

    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();
    /**
     * Upper bound on the downloaded body, 512 * 1024 = 524,288 bytes; the whole body is already in
     * memory when it is compared.
     */
    private static final int MAX_SKIN_SIZE = 512 * 1024;

    private MinecraftSkinImporter() {
    }

    /**
     * The trimmed name is used both as the result's display name and in its source label; the arm
     * model comes from the session profile.
     */
    public static SkinImportResult lookupByUsername(String username) throws CommunityServiceException {
        if (username == null || username.isBlank()) {
            throw new ValidationError("Username cannot be empty.");
        }
        String trimmed = username.trim();

        // 1. Get UUID from username
        String uuid = resolveUuid(trimmed);

        // 2. Get skin texture profile from UUID
        SkinProfile profile = resolveSkinProfile(uuid);

        // 3. Download skin PNG
        byte[] pngBytes = downloadSkinBytes(profile.skinUrl);

        return new SkinImportResult(trimmed, pngBytes, profile.model, "Mojang: " + trimmed);
    }

    /**
     * Only the scheme is checked here, so a malformed URL is rejected later by downloadSkinBytes.
     */
    public static SkinImportResult lookupByUrl(String url) throws CommunityServiceException {
        if (url == null || url.isBlank()) {
            throw new ValidationError("URL cannot be empty.");
        }
        String trimmed = url.trim();
        if (!trimmed.toLowerCase(Locale.ROOT).startsWith("http://")
                && !trimmed.toLowerCase(Locale.ROOT).startsWith("https://")) {
            throw new ValidationError("URL must start with http:// or https://");
        }

        byte[] pngBytes = downloadSkinBytes(trimmed);
        validateSkinBytes(pngBytes);

        String name = extractNameFromUrl(trimmed);
        // A bare URL carries no model metadata, so the result is always the "WIDE" model.
        return new SkinImportResult(name, pngBytes, "WIDE", "URL: " + trimmed);
    }

    /**
     * Returns the id string exactly as the profile endpoint sends it, with no reformatting before
     * it is used in the session URL.
     */
    private static String resolveUuid(String username) throws CommunityServiceException {
        String url = "https://api.mojang.com/users/profiles/minecraft/" + urlEncode(username);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(5))
                .GET()
                .build();
        try {
            HttpResponse<String> resp = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            int code = resp.statusCode();
            // A 204 or 404 means the name does not exist, so it is reported as a user-facing
            // validation error rather than a network fault.
            if (code == 204 || code == 404) {
                throw new ValidationError("Player not found: " + username);
            }
            if (code < 200 || code >= 300) {
                throw new NetworkError("Mojang API returned status " + code + " for username lookup.");
            }
            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
            String id = getString(json, "id");
            if (id.isBlank()) {
                throw new ValidationError("Player not found: " + username);
            }
            return id;
        } catch (IOException e) {
            throw new NetworkError("Failed to connect to Mojang API.", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new NetworkError("Mojang API request interrupted.", e);
        } catch (RuntimeException e) {
            throw new ValidationError("Unexpected Mojang API response for username: " + username);
        }
    }

    /**
     * Reads only the first element of "properties". Its "value" is Base64-encoded JSON whose
     * textures.SKIN holds the skin "url" and an optional metadata.model.
     */
    private static SkinProfile resolveSkinProfile(String uuid) throws CommunityServiceException {
        String url = "https://sessionserver.mojang.com/session/minecraft/profile/" + urlEncode(uuid);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(5))
                .GET()
                .build();
        try {
            HttpResponse<String> resp = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            int code = resp.statusCode();
            if (code < 200 || code >= 300) {
                throw new NetworkError("Mojang session server returned status " + code);
            }
            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();

            JsonArray properties = json.getAsJsonArray("properties");
            if (properties == null || properties.isEmpty()) {
                throw new ValidationError("No skin data found for this player.");
            }

            String base64 = getString(properties.get(0).getAsJsonObject(), "value");
            if (base64.isBlank()) {
                throw new ValidationError("No skin texture data found.");
            }

            // Base64 decode the texture value
            byte[] decoded = Base64.getDecoder().decode(base64);
            JsonObject textures = JsonParser.parseString(new String(decoded, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject texturesObj = textures.getAsJsonObject("textures");
            if (texturesObj == null) {
                throw new ValidationError("No textures found for this player.");
            }

            JsonObject skinObj = texturesObj.getAsJsonObject("SKIN");
            if (skinObj == null) {
                throw new ValidationError("No skin texture found for this player.");
            }

            String skinUrl = getString(skinObj, "url");
            if (skinUrl.isBlank()) {
                throw new ValidationError("Skin texture URL is empty.");
            }

            // The model defaults to WIDE. It becomes SLIM only when metadata.model equals "slim",
            // ignoring case, so any other value stays WIDE.
            String model = "WIDE";
            JsonObject metadata = skinObj.getAsJsonObject("metadata");
            if (metadata != null) {
                String modelStr = getString(metadata, "model");
                if ("slim".equalsIgnoreCase(modelStr)) {
                    model = "SLIM";
                }
            }

            return new SkinProfile(skinUrl, model);
        } catch (IOException e) {
            throw new NetworkError("Failed to connect to Mojang session server.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NetworkError("Mojang session request interrupted.", e);
        } catch (RuntimeException e) {
            throw new ValidationError("Unexpected Mojang session response for UUID: " + uuid);
        }
    }

    /**
     * Shared by both lookup paths, so the size and dimension checks apply to every imported skin.
     */
    private static byte[] downloadSkinBytes(String url) throws CommunityServiceException {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            throw new ValidationError("Invalid skin URL: " + url);
        }
        try {
            HttpResponse<byte[]> resp = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
            int code = resp.statusCode();
            if (code < 200 || code >= 300) {
                throw new NetworkError("Failed to download skin from " + url + " (status " + code + ")");
            }
            byte[] bytes = resp.body();
            // The size check runs before the image is decoded. An empty body and one of 524,289
            // bytes or more are both rejected.
            if (bytes == null || bytes.length == 0 || bytes.length > MAX_SKIN_SIZE) {
                throw new ValidationError("Downloaded skin is empty or too large.");
            }
            validateSkinBytes(bytes);
            return bytes;
        } catch (IOException e) {
            throw new NetworkError("Failed to download skin.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NetworkError("Skin download interrupted.", e);
        }
    }

    /**
     * Decodes the bytes with NativeImage, which also closes the image through try-with-resources.
     * A decode failure becomes a "not a valid PNG" error.
     */
    private static void validateSkinBytes(byte[] bytes) throws ValidationError {
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes);
             NativeImage image = NativeImage.read(in)) {
            int w = image.getWidth();
            int h = image.getHeight();
            // Accepts only 64x64 or 64x32. For example, 128x128 fails both comparisons and 64x32
            // passes the second.
            if ((w != 64 || h != 64) && (w != 64 || h != 32)) {
                throw new ValidationError("Skin dimensions must be 64x64 or 64x32 (got "
                        + w + "x" + h + ")");
            }
        } catch (IOException e) {
            throw new ValidationError("Downloaded file is not a valid PNG.");
        }
    }

    /**
     * For ".../skins/steve.png" the path splits to a last segment "steve.png", and the text before
     * the last dot gives "steve". A path of just "/" splits to an empty array, so indexing throws
     * and the catch returns the fallback name.
     */
    private static String extractNameFromUrl(String url) {
        try {
            String path = URI.create(url).getPath();
            if (path == null || path.isBlank()) {
                return "imported-skin";
            }
            String[] parts = path.split("/");
            String last = parts[parts.length - 1];
            if (!last.contains(".")) {
                return last;
            }
            return last.substring(0, last.lastIndexOf('.'));
        } catch (Exception e) {
            return "imported-skin";
        }
    }

    /**
     * Percent-encodes the value so it can be placed as a single path segment of the API URL.
     */
    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Returns "" for a missing or JSON-null key so callers test isBlank instead of null. A
     * non-primitive value still throws from getAsString.
     */
    private static String getString(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return "";
        }
        return json.get(key).getAsString();
    }

    /**
     * Holds the skin download URL and a model that is either "WIDE" or "SLIM".
     */
    private static final class SkinProfile {
        final String skinUrl;
        final String model;

        SkinProfile(String skinUrl, String model) {
            this.skinUrl = skinUrl;
            this.model = model;
        }
    }
}
