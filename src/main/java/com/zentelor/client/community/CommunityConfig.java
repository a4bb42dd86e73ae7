/*
 * Holds the community service settings, built by load: start from the JSON bundled in the jar, or
 * from the field defaults, then apply the non-blank values from config/zentelor-community.json in
 * the game directory, writing that file out when it is absent. Gson fills the private fields by
 * name, so the field names are the JSON keys. The getters trim and normalise values, and
 * isConfigured decides whether a usable HTTPS Supabase setup is present, refusing one that still
 * holds only Firebase fields.
 */
package com.zentelor.client.community;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.zentelor.ZenteLorMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.Minecraft;

public final class CommunityConfig {
    /** Bundled Supabase defaults — override via {@code config/zentelor-community.json}. */
    private static final String EMBEDDED_COMMUNITY_RESOURCE =
            "/assets/zentelor/zentelor-community.default.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * An explicit JSON null leaves a field null, which isBlank treats the same as an empty string.
     */
    private String supabaseUrl = "";
    private String supabaseAnonKey = "";
    private String storageBucket = "";
    private String skinsTable = "community_skins";
    /**
     * Values under 2000 are ignored by applyOverrides and raised to 2000 by the getter.
     */
    private int requestTimeoutMs = 10_000;

    /**
     * Read only by hasLegacyFirebaseKeys; applyOverrides does not copy them.
     */
    private String firebaseApiKey = "";
    private String firebaseProjectId = "";
    private String firebaseStorageBucket = "";
    private String firestoreCollection = "";

    public static CommunityConfig load() {
        CommunityConfig config = loadEmbeddedDefault().orElseGet(CommunityConfig::new);

        Path path = getConfigPath();
        // Gson returns null for an empty file, so an empty file leaves the defaults unchanged.
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                CommunityConfig fromDisk = GSON.fromJson(reader, CommunityConfig.class);
                if (fromDisk != null) {
                    config.applyOverrides(fromDisk);
                }
            } catch (IOException | JsonParseException e) {
                // On a read or parse failure the defaults stay in effect.
                ZenteLorMod.LOGGER.error("Failed to read community config {}", path, e);
            }
        } else {
            // With no file present, the merged defaults, including any bundled keys, are written
            // out, and the next load reads them back as overrides.
            config.save();
        }
        return config;
    }

    /**
     * Reads the defaults bundled in the mod jar; empty if the resource is missing or unreadable.
     */
    private static Optional<CommunityConfig> loadEmbeddedDefault() {
        // The leading slash makes the resource path start at the classpath root.
        try (InputStream in = ZenteLorMod.class.getResourceAsStream(EMBEDDED_COMMUNITY_RESOURCE)) {
            if (in == null) return Optional.empty();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                CommunityConfig parsed = GSON.fromJson(reader, CommunityConfig.class);
                return Optional.ofNullable(parsed);
            }
        } catch (IOException e) {
            ZenteLorMod.LOGGER.warn("Failed to read embedded {}", EMBEDDED_COMMUNITY_RESOURCE, e);
            return Optional.empty();
        }
    }

    /**
     * Only non-blank strings replace current values, so a key set to "" keeps its default; the
     * timeout is taken only when at least 2000, so 500 keeps 10000.
     */
    void applyOverrides(CommunityConfig overlay) {
        if (overlay == null) return;
        if (!isBlank(overlay.supabaseUrl)) supabaseUrl = overlay.supabaseUrl;
        if (!isBlank(overlay.supabaseAnonKey)) supabaseAnonKey = overlay.supabaseAnonKey;
        if (!isBlank(overlay.storageBucket)) storageBucket = overlay.storageBucket;
        if (!isBlank(overlay.skinsTable)) skinsTable = overlay.skinsTable;
        if (overlay.requestTimeoutMs >= 2_000) {
            requestTimeoutMs = overlay.requestTimeoutMs;
        }
    }

    public void save() {
        Path path = getConfigPath();
        try {
            // Creates the config directory on the first save.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            ZenteLorMod.LOGGER.error("Failed to save community config {}", path, e);
        }
    }

    private static Path getConfigPath() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config")
                .resolve("zentelor-community.json");
    }

    public boolean hasLegacyFirebaseKeys() {
        return !isBlank(firebaseApiKey) || !isBlank(firebaseProjectId)
                || !isBlank(firebaseStorageBucket);
    }

    public boolean isConfigured() {
        // This warning is logged on every call while the Firebase fields remain and no URL is set.
        if (hasLegacyFirebaseKeys() && isBlank(supabaseUrl)) {
            ZenteLorMod.LOGGER.warn(
                    "zentelor-community.json still contains Firebase fields. "
                            + "Replace with supabaseUrl and supabaseAnonKey (see docs/community/SUPABASE_RLS_PHASE1.md).");
            return false;
        }
        if (isBlank(supabaseUrl) || isBlank(supabaseAnonKey) || isBlank(storageBucket)) {
            return false;
        }
        try {
            URI uri = URI.create(supabaseUrl.trim());
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && !uri.getHost().isBlank();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public String getSupabaseUrl() {
        return isBlank(supabaseUrl) ? "" : supabaseUrl.trim().replaceAll("/+$", "");
    }

    public String getSupabaseAnonKey() {
        return isBlank(supabaseAnonKey) ? "" : supabaseAnonKey.trim();
    }

    public String getStorageBucket() {
        return isBlank(storageBucket) ? "" : storageBucket.trim();
    }

    public String getSkinsTable() {
        return isBlank(skinsTable) ? "community_skins" : skinsTable.trim();
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public int getRequestTimeoutMs() {
        // For example, a requestTimeoutMs of 500 set by Gson reads back as 2000.
        return Math.max(2_000, requestTimeoutMs);
    }
}
