/*
 * Applies and remembers a cape texture for the local player, keeping the active selection in
 * static fields that every caller shares. initialize must run first: it loads CapeConfig into the
 * shared config field and re-applies a saved bundled filename without writing the file again.
 * applyBundledCape reads the PNG from the jar under assets/zentelor/capes, registers it as a
 * dynamic texture, releases the previous texture and persists the choice. resetToOriginalCape
 * releases the texture and clears both the in-memory and the saved selection. The getters and
 * shouldUseCustomCape read the shared fields that these methods set.
 */
package com.zentelor.client.cosmetics.cape;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.ZenteLorMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Cape upload, bundled capes, config persistence, and reset-to-original.
 */
public final class CapeManager {

    /** Five bundled capes (placed under {@code assets/zentelor/capes/} in the jar). */
    public static final String[] BUNDLED_CAPE_FILENAMES = {
        "corrupted_grass.png",
        "dull_creeper.png",
        "golden_heart.png",
        "nillionth.png",
        "wenace.png"
    };

    /**
     * Null while no cape is active; hasActiveCape tests only this field. Before a new texture is
     * registered, the id held here is released.
     */
    private static Identifier currentCapeTexture;
    /**
     * Set to null on every bundled apply and on reset, and the skip check in
     * applyBundledCapeInternal needs it null to treat a filename as already applied.
     */
    @Nullable
    private static Path currentCapePath;
    @Nullable
    private static String currentBundledFilename;
    /**
     * Null until initialize runs. Every save is guarded by a null check, so applying or resetting
     * earlier changes the in-memory cape but writes nothing.
     */
    private static CapeConfig config;

    private CapeManager() {}

    /** No-op. */
    public static void prepareGalleryFolder() {}

    /**
     * Names outside BUNDLED_CAPE_FILENAMES are ignored and leave no cape active. Passing false
     * keeps the restore from rewriting the config it just read.
     */
    public static void initialize() {
        config = CapeConfig.load();
        String bundled = config.getLastBundledCapeFilename();
        if (bundled != null && !bundled.isEmpty() && isBundledFilename(bundled)) {
            ZenteLorMod.LOGGER.info("Restoring last bundled cape: {}", bundled);
            applyBundledCapeInternal(bundled, false);
        }
    }

    /**
     * Exact, case-sensitive match against the five names, so "Golden_Heart.png" gives false and
     * null gives false.
     */
    public static boolean isBundledFilename(String filename) {
        if (filename == null) {
            return false;
        }
        for (String s : BUNDLED_CAPE_FILENAMES) {
            if (s.equals(filename)) {
                return true;
            }
        }
        return false;
    }

    public static void applyCapeFromFile(Path capePath) {
        applyCapeFromFileInternal(capePath, true);
    }

    /**
     * Persists the choice through config when initialize has already loaded it.
     */
    public static void applyBundledCape(String filename) {
        applyBundledCapeInternal(filename, true);
    }

    private static void applyCapeFromFileInternal(Path capePath, boolean saveToConfig) {
        // No-op: capes from disk are not applied.
    }

    private static void applyBundledCapeInternal(String filename, boolean saveToConfig) {
        if (!isBundledFilename(filename)) {
            ZenteLorMod.LOGGER.warn("Not a bundled cape filename: {}", filename);
            return;
        }
        // Re-applying the cape that is already active returns at once, so the PNG is not read and
        // registered a second time.
        if (Objects.equals(filename, currentBundledFilename) && currentCapePath == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        TextureManager textureManager = mc.getTextureManager();
        // The leading slash makes getResourceAsStream resolve from the classpath root rather than
        // relative to this class's package.
        String resourcePath = "/assets/zentelor/capes/" + filename;

        try (InputStream in = CapeManager.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                ZenteLorMod.LOGGER.error("Bundled cape resource missing: {}", resourcePath);
                return;
            }

            NativeImage image = NativeImage.read(in);
            // Only logs a warning, so a cape of any size is still registered.
            validateCapeDimensions(image, filename);

            // Lowercases the name and turns every character outside a-z, 0-9, dot, underscore and
            // hyphen into an underscore, so the identifier path stays valid. For example,
            // "dull_creeper.png" is unchanged, while "My Cape.png" becomes "my_cape.png".
            String baseName = filename.toLowerCase(Locale.ROOT);
            baseName = baseName.replaceAll("[^a-z0-9._-]", "_");
            String texName = "zentelor_cape_" + baseName;

            DynamicTexture dynamicTexture = new DynamicTexture(() -> texName, image);
            Identifier id = Identifier.fromNamespaceAndPath("zentelor", "custom_capes/" + baseName);

            // The old texture is released before the new one is registered under its id;
            // reapplying the same name gives the same id.
            if (currentCapeTexture != null) {
                textureManager.release(currentCapeTexture);
            }

            textureManager.register(id, dynamicTexture);
            // The state fields change only after registration succeeds. A read failure therefore
            // leaves the previous cape and its fields in place.
            currentCapeTexture  = id;
            currentCapePath     = null;
            currentBundledFilename = filename;

            ZenteLorMod.LOGGER.info("Applied bundled cape {}", filename);

            // False during initialize, so startup restores never trigger a save.
            if (saveToConfig && config != null) {
                config.setLastBundledCapeFilenameAndSave(filename);
            }
        } catch (IOException e) {
            ZenteLorMod.LOGGER.error("Failed to load bundled cape {}", filename, e);
        }
    }

    /**
     * Warns if dimensions are not the usual 64×32 cape sheet — wrong sizes often break UV mapping on the cloak model.
     */
    private static void validateCapeDimensions(NativeImage image, String label) {
        int w = image.getWidth();
        int h = image.getHeight();
        // 64 by 32 passes silently. Any other size, such as 128 by 64, logs the warning.
        if (w != 64 || h != 32) {
            ZenteLorMod.LOGGER.warn(
                    "Cape {} is {}x{}; Minecraft cape sheets are typically 64x32. It may not render correctly.",
                    label, w, h);
        }
    }

    public static boolean hasActiveCape() {
        return currentCapeTexture != null;
    }

    public static Identifier getActiveCapeTexture() {
        return currentCapeTexture;
    }

    public static Path getActiveCapePath() {
        return currentCapePath;
    }

    @Nullable
    public static String getActiveBundledCapeFilename() {
        return currentBundledFilename;
    }

    /**
     * Matches by identity with the client's own player, so other players never get the custom
     * cape.
     */
    public static boolean shouldUseCustomCape(Player player) {
        Minecraft mc = Minecraft.getInstance();
        return hasActiveCape() && mc.player == player;
    }

    /**
     * Restores vanilla / no cape, clears selection in memory, and removes the persisted selection in config.
     */
    public static void resetToOriginalCape() {
        // Needs no prior apply: with no texture there is nothing to release, and the config is
        // still cleared if it has been loaded.
        Minecraft mc = Minecraft.getInstance();
        TextureManager textureManager = mc.getTextureManager();

        if (currentCapeTexture != null) {
            textureManager.release(currentCapeTexture);
        }

        currentCapeTexture  = null;
        currentCapePath     = null;
        currentBundledFilename = null;
        if (config != null) {
            config.clearCapeSelectionAndSave();
        }

        ZenteLorMod.LOGGER.info("Reset to original cape (Mojang / none).");
    }

    private static void ensureCapesFolder() {
        Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
        Path capesDir = gameDir.resolve("capes");
        try {
            if (!Files.exists(capesDir)) {
                Files.createDirectories(capesDir);
                ZenteLorMod.LOGGER.info("Created capes directory at {}", capesDir);
            }
            seedBundledCapes(capesDir);
        } catch (IOException e) {
            ZenteLorMod.LOGGER.error("Failed to ensure capes directory", e);
        }
    }

    /** Copies bundled PNGs from the mod JAR; if resources are missing, writes small placeholders. */
    private static void seedBundledCapes(Path capesDir) {
        for (String name : BUNDLED_CAPE_FILENAMES) {
            Path target = capesDir.resolve(name);
            if (Files.exists(target)) {
                continue;
            }
            try (InputStream in = CapeManager.class.getResourceAsStream("/assets/zentelor/capes/" + name)) {
                if (in != null) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    ZenteLorMod.LOGGER.info("Installed bundled cape: {}", name);
                } else {
                    writeGeneratedCape(target, name);
                }
            } catch (IOException e) {
                ZenteLorMod.LOGGER.error("Failed to seed cape {}", name, e);
            }
        }
    }

    private static void writeGeneratedCape(Path target, String seedName) {
        try {
            NativeImage img = new NativeImage(NativeImage.Format.RGBA, 64, 32, false);
            int baseRgb = switch (seedName) {
                case "corrupted_grass.png" -> 0x44AA44;
                case "dull_creeper.png" -> 0x556655;
                case "golden_heart.png" -> 0xD4AF37;
                case "nillionth.png" -> 0x6644AA;
                case "wenace.png" -> 0x2EC4B8;
                default -> 0x8866CC;
            };
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 64; x++) {
                    int rgb = ((x + y) % 8 < 4) ? baseRgb : (baseRgb & 0xFCFCFC);
                    img.setPixel(x, y, 0xFF000000 | (rgb & 0xFFFFFF));
                }
            }
            Files.createDirectories(target.getParent());
            img.writeToFile(target);
            img.close();
            ZenteLorMod.LOGGER.info("Generated placeholder cape at {}", target);
        } catch (IOException e) {
            ZenteLorMod.LOGGER.error("Failed to generate placeholder {}", seedName, e);
        }
    }

    /**
     * Opens a bundled cape PNG stream for GUI previews; caller must {@link InputStream#close()}.
     */
    @Nullable
    public static InputStream openBundledCapeStream(String filename) {
        // Unknown names give null without touching the classpath. A listed name whose resource is
        // absent also gives null, from getResourceAsStream.
        if (!isBundledFilename(filename)) {
            return null;
        }
        return CapeManager.class.getResourceAsStream("/assets/zentelor/capes/" + filename);
    }
}
