package com.zentelor.client.cosmetics.cape;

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
 * Stores the last selected cape in a separate config file.
 */
public final class CapeConfig {

    /**
     * Gson serializes fields by name, so renaming a field makes previously saved selections load
     * as null; pretty printing keeps the file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Absolute path of the last selected cape (if any). */
    private String lastCapePath;

    /** File name of last bundled cape (e.g. {@code corrupted_grass.png}); restored on startup. */
    private String lastBundledCapeFilename;

    private CapeConfig() {}

    private static Path getConfigPath() {
        Path configDir = Minecraft.getInstance().gameDirectory.toPath().resolve("config");
        return configDir.resolve("zentelor-cosmetics.json");
    }

    /**
     * Never returns null: a missing file, an empty file (Gson yields null), malformed JSON or an IO
     * error all give a config with both selections null.
     */
    public static CapeConfig load() {
        Path path = getConfigPath();
        if (!Files.exists(path)) {
            return new CapeConfig();
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            CapeConfig c = GSON.fromJson(reader, CapeConfig.class);
            return c != null ? c : new CapeConfig();
        } catch (IOException | JsonParseException e) {
            ZenteLorMod.LOGGER.error("Failed to load cosmetics config", e);
            return new CapeConfig();
        }
    }

    /**
     * Creates the config directory first. Failures are only logged, so callers cannot tell whether
     * the write succeeded.
     */
    public void save() {
        Path path = getConfigPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(this, writer);
            }
            ZenteLorMod.LOGGER.info("Saved cosmetics config to {}", path);
        } catch (IOException e) {
            ZenteLorMod.LOGGER.error("Failed to save cosmetics config", e);
        }
    }

    public String getLastCapePath() {
        return lastCapePath;
    }

    public void setLastCapePath(String lastCapePath) {
        this.lastCapePath = lastCapePath;
    }

    /**
     * The file and bundled selections are mutually exclusive: setting one clears the other before
     * saving.
     */
    public void setLastCapePathAndSave(Path capePath) {
        lastCapePath = capePath.toAbsolutePath().toString();
        lastBundledCapeFilename = null;
        save();
    }

    public String getLastBundledCapeFilename() {
        return lastBundledCapeFilename;
    }

    public void setLastBundledCapeFilenameAndSave(String filename) {
        lastBundledCapeFilename = filename;
        lastCapePath = null;
        save();
    }

    /** Clears the persisted cape selection (bundled or file) and writes the config. */
    public void clearCapeSelectionAndSave() {
        lastCapePath = null;
        lastBundledCapeFilename = null;
        save();
    }
}
