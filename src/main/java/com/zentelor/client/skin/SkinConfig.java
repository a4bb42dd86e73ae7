package com.zentelor.client.skin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.zentelor.ZenteLorMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/**
 * Configuration class for ZenteLor mod settings.
 * Stores user preferences like the last used skin path.
 */
public final class SkinConfig {
    /**
     * Pretty printing keeps zentelor.json readable when edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Absolute path of the last applied skin file, or null when nothing should be restored. Gson
     * fills it from the JSON field of the same name.
     */
    private String lastSkinPath;

    private SkinConfig() {
    }

    private static Path getConfigPath() {
        Path configDir = Minecraft.getInstance().gameDirectory.toPath().resolve("config");
        return configDir.resolve("zentelor.json");
    }

    /**
     * A missing or empty file gives defaults. Read and parse errors are logged and also give
     * defaults, so callers always get a config.
     */
    public static SkinConfig load() {
        Path configPath = getConfigPath();

        if (!Files.exists(configPath)) {
            ZenteLorMod.LOGGER.info("No config file found at {}, using defaults", configPath);
            return new SkinConfig();
        }

        try (Reader reader = Files.newBufferedReader(configPath)) {
            SkinConfig config = GSON.fromJson(reader, SkinConfig.class);
            // Gson returns null for an empty file.
            if (config == null) {
                return new SkinConfig();
            }
            ZenteLorMod.LOGGER.info("Loaded ZenteLor config from {}", configPath);
            return config;
        } catch (IOException | JsonParseException e) {
            ZenteLorMod.LOGGER.error("Failed to load ZenteLor config from {}", configPath, e);
            return new SkinConfig();
        }
    }

    /**
     * Saves the config to disk.
     */
    public void save() {
        Path configPath = getConfigPath();

        try {
            // Creates the config folder on the first save.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                GSON.toJson(this, writer);
            }
            ZenteLorMod.LOGGER.info("Saved ZenteLor config to {}", configPath);
        } catch (IOException e) {
            ZenteLorMod.LOGGER.error("Failed to save ZenteLor config to {}", configPath, e);
        }
    }

    public String getLastSkinPath() {
        return lastSkinPath;
    }

    /**
     * Changes only memory; call save() to persist.
     */
    public void setLastSkinPath(String path) {
        this.lastSkinPath = path;
    }

    /**
     * Sets the last skin path and saves the config.
     *
     * @param path The skin file path to remember
     */
    public void setLastSkinPathAndSave(Path path) {
        // Stored as an absolute path so the restore at start does not depend on the working
        // directory.
        this.lastSkinPath = path.toAbsolutePath().toString();
        save();
    }

}
