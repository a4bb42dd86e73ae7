/*
 * Writes a NativeImage to a file, creating parent folders first, and logs any IOException instead
 * of throwing it.
 */
package com.zentelor.client.skin;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.ZenteLorMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class SkinExporter {
    private SkinExporter() {
    }

    /**
     * Returns true only when both steps succeed.
     */
    public static boolean saveToFile(NativeImage image, Path output) {
        try {
            Files.createDirectories(output.getParent());
            image.writeToFile(output);
            return true;
        } catch (IOException e) {
            ZenteLorMod.LOGGER.error("Failed to save skin to {}", output, e);
            return false;
        }
    }
}
