package com.zentelor.client.skin;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.ZenteLorMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;

/**
 * Manages custom skin textures for the player model.
 */
public final class SkinManager {
    /**
     * Static client-side state. At most one custom skin texture is registered at a time, and it is
     * released before another replaces it.
     */
    private static Identifier currentSkinTexture;
    /**
     * Null when the active skin came from an image, or after a reset.
     */
    private static Path currentSkinPath;
    private static SkinConfig config;
    private static PlayerModelType currentSkinModel = PlayerModelType.WIDE;

    private SkinManager() {
    }

    /**
     * Initializes the skin manager and restores the last used skin if available.
     */
    public static void initialize() {
        // Ensure skins folder exists
        ensureSkinsFolder();

        // Restoring passes false because the path is already stored.
        config = SkinConfig.load();

        String savedPath = config.getLastSkinPath();
        if (savedPath != null && !savedPath.isEmpty()) {
            Path skinPath = Paths.get(savedPath);
            if (Files.exists(skinPath)) {
                ZenteLorMod.LOGGER.info("Restoring last used skin: {}", skinPath);
                applySkinFromFileInternal(skinPath, false);
            } else {
                ZenteLorMod.LOGGER.warn("Saved skin path no longer exists: {}", savedPath);
            }
        }
    }

    /**
     * Replaces the current player skin using the provided PNG file.
     * Saves the path to config for persistence across restarts.
     *
     * @param skinPath The path to the skin PNG file
     */
    public static void applySkinFromFile(Path skinPath) {
        applySkinFromFileInternal(skinPath, true);
    }

    /**
     * Applies a skin directly from a NativeImage.
     *
     * @param image The NativeImage containing the skin
     * @param nameHint A hint for the texture name
     */
    public static void applySkinFromImage(NativeImage image, String nameHint) {
        // A null image is ignored and the current skin stays.
        if (image == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        TextureManager textureManager = mc.getTextureManager();

        // Detect model type from the image
        currentSkinModel = detectSkinModel(image);

        // A null hint falls back to "community_skin". Example: "My Skin!" becomes "my_skin_".
        String baseName = (nameHint == null ? "community_skin" : nameHint)
                .toLowerCase(Locale.ROOT);
        // Sanitize the name for use as an identifier path
        baseName = baseName.replaceAll("[^a-z0-9._-]", "_");
        String textureName = "zentelor_skin_" + baseName;

        DynamicTexture dynamicTexture = new DynamicTexture(() -> textureName, image);
        // The "_remote" suffix keeps this id apart from a file-based skin with the same base name.
        Identifier id = Identifier.fromNamespaceAndPath(
                "zentelor",
                "custom_skins/" + baseName + "_remote"
        );

        if (currentSkinTexture != null) {
            textureManager.release(currentSkinTexture);
        }

        textureManager.register(id, dynamicTexture);
        currentSkinTexture = id;
        // Clearing the path also lets the same file be applied again later, since file application
        // is skipped for an unchanged path.
        currentSkinPath = null; // No file path for remote skins

        // Clear the config since this isn't a file-based skin
        if (config != null) {
            // Cleared so the next start does not restore a file over this skin.
            config.setLastSkinPath(null);
            config.save();
        }
    }

    private static void applySkinFromFileInternal(Path skinPath, boolean saveToConfig) {
        // Reapplying the current path does nothing, even if the file changed on disk. A reset or
        // an image apply clears the path first.
        if (skinPath.equals(currentSkinPath)) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        TextureManager textureManager = mc.getTextureManager();

        try (InputStream in = Files.newInputStream(skinPath)) {
            NativeImage image = NativeImage.read(in);

            currentSkinModel = detectSkinModel(image);
            ZenteLorMod.LOGGER.info("Detected skin model: {}", currentSkinModel);

            // The texture name keeps the raw lowercase file name. Only the identifier path is
            // sanitized below, since identifier paths accept a limited character set.
            String baseName = skinPath.getFileName().toString().toLowerCase(Locale.ROOT);
            String name = "zentelor_skin_" + baseName;

            DynamicTexture dynamicTexture = new DynamicTexture(() -> name, image);

            // Sanitize the name for use as an identifier path
            baseName = baseName.replaceAll("[^a-z0-9._-]", "_");

            Identifier id = Identifier.fromNamespaceAndPath(
                    "zentelor",
                    "custom_skins/" + baseName
            );

            if (currentSkinTexture != null) {
                textureManager.release(currentSkinTexture);
            }

            textureManager.register(id, dynamicTexture);
            currentSkinTexture = id;
            currentSkinPath = skinPath;

            ZenteLorMod.LOGGER.info("Applied custom skin from file {}", skinPath);

            // Save the path for persistence
            if (saveToConfig && config != null) {
                config.setLastSkinPathAndSave(skinPath);
            }
        } catch (IOException e) {
            // On a read failure the previous skin, model and saved path remain.
            ZenteLorMod.LOGGER.error("Failed to load skin from file {}", skinPath, e);
        }
    }

    /**
     * Detects whether the skin uses slim (Alex) or wide (Steve) model.
     * Samples a few arm texture pixels of a 64x64 skin; if any of them is
     * (nearly) transparent or fully zero, the skin is treated as slim.
     *
     * @param image The skin image
     * @return SLIM for Alex-style, WIDE for Steve-style
     */
    private static PlayerModelType detectSkinModel(NativeImage image) {
        // The sampled coordinates need a 64x64 image, so smaller ones count as WIDE.
        if (image.getWidth() < 64 || image.getHeight() < 64) {
            // Non-standard skin size, default to WIDE
            return PlayerModelType.WIDE;
        }

        // Any sampled pixel whose high byte is below 10, or that equals 0, makes the result SLIM.
        // For example, 0x05FFFFFF at (50,16) does.
        boolean isSlim = false;

        // Check pixel at (50, 16) - arm top area
        int pixel1 = image.getPixel(50, 16);
        int lowByte1 = (pixel1 & 0xFF);  // low byte
        int alpha1 = (pixel1 >> 24) & 0xFF;  // high byte

        // Check pixel at (54, 20) - arm side area
        int pixel2 = image.getPixel(54, 20);
        int lowByte2 = (pixel2 & 0xFF);
        int alpha2 = (pixel2 >> 24) & 0xFF;

        // Check pixel at (46, 52) - left arm area
        int pixel3 = image.getPixel(46, 52);
        int alpha3 = (pixel3 >> 24) & 0xFF;

        // Log pixel values for debugging
        ZenteLorMod.LOGGER.info("Skin detection - pixel(50,16)={} alpha={}/{}, pixel(54,20)={} alpha={}/{}, pixel(46,52) alpha={}",
            Integer.toHexString(pixel1), lowByte1, alpha1,
            Integer.toHexString(pixel2), lowByte2, alpha2,
            alpha3);

        // If any of these pixels is nearly transparent, treat the skin as slim
        if (alpha1 < 10 || alpha2 < 10 || alpha3 < 10) {
            isSlim = true;
        }

        // A fully zero pixel also indicates a slim skin
        if (pixel1 == 0 || pixel2 == 0 || pixel3 == 0) {
            isSlim = true;
        }

        return isSlim ? PlayerModelType.SLIM : PlayerModelType.WIDE;
    }

    /**
     * Detects the skin model type from a texture image.
     *
     * @param image The skin texture image
     * @return SLIM or WIDE based on the skin data
     */
    public static PlayerModelType detectSkinModelFromImage(NativeImage image) {
        // Public entry to the same check used when a skin is applied.
        return detectSkinModel(image);
    }

    /**
     * Returns true if a custom skin has been applied.
     */
    public static boolean hasActiveSkin() {
        return currentSkinTexture != null;
    }

    /**
     * Returns the custom skin texture Identifier if a skin is active, null otherwise.
     */
    public static Identifier getActiveSkinTexture() {
        return currentSkinTexture;
    }

    /**
     * Returns the currently loaded skin path.
     */
    public static Path getActiveSkinPath() {
        return currentSkinPath;
    }

    /**
     * Returns true if a custom skin is active and the given player is the local player.
     */
    public static boolean shouldUseCustomSkin(Player player) {
        Minecraft mc = Minecraft.getInstance();
        // Compares by identity with the client's own player, so other players keep their skins.
        return hasActiveSkin() && mc.player == player;
    }

    /**
     * Returns the currently active skin model type (SLIM or WIDE).
     */
    public static PlayerModelType getActiveSkinModel() {
        return currentSkinModel;
    }

    /**
     * Resets any custom skin for the client player and returns to vanilla skins.
     */
    public static void resetToOriginalSkin() {
        Minecraft mc = Minecraft.getInstance();
        TextureManager textureManager = mc.getTextureManager();

        if (currentSkinTexture != null) {
            textureManager.release(currentSkinTexture);
        }

        currentSkinTexture = null;
        currentSkinPath = null;
        // The model returns to WIDE together with the texture.
        currentSkinModel = PlayerModelType.WIDE;

        // Clear the saved path when explicitly resetting
        if (config != null) {
            config.setLastSkinPath(null);
            config.save();
        }

        ZenteLorMod.LOGGER.info("Reset to original Mojang skin.");
    }

    private static void ensureSkinsFolder() {
        Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
        Path skinsDir = gameDir.resolve("skins");

        // Defaults are copied only when the folder is newly created. Deleting the files from an
        // existing folder does not bring them back.
        if (!Files.exists(skinsDir)) {
            try {
                Files.createDirectories(skinsDir);
                ZenteLorMod.LOGGER.info("Created skins directory at {}", skinsDir);
                copyDefaultSkin(skinsDir, "steve.png");
                copyDefaultSkin(skinsDir, "alex.png");
            } catch (IOException e) {
                ZenteLorMod.LOGGER.error("Failed to create skins directory", e);
            }
        }
    }

    private static void copyDefaultSkin(Path targetDir, String filename) {
        // Looked up on the classpath; a missing resource is logged as a warning.
        try (InputStream is = SkinManager.class.getResourceAsStream("/assets/zentelor/skins/" + filename)) {
            if (is != null) {
                // Files.copy fails if the target exists. The error is logged and the other default
                // is still tried.
                Files.copy(is, targetDir.resolve(filename));
                ZenteLorMod.LOGGER.info("Copied default skin: {}", filename);
            } else {
                ZenteLorMod.LOGGER.warn("Default skin resource not found: /assets/zentelor/skins/{}", filename);
            }
        } catch (IOException e) {
            ZenteLorMod.LOGGER.error("Failed to copy default skin " + filename, e);
        }
    }
}
