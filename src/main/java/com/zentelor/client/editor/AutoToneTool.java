package com.zentelor.client.editor;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Auto-tone tool ("A-Tone"): paints the selected colour a little lighter or darker, by a step
 * chosen from the pixel's position, so a stroke leaves a shaded tone. Alpha is kept.
 */
public class AutoToneTool implements EditorTool {
    private static final int[] TONE_STEPS = {-12, 6, -6, 12};

    @Override
    public void apply(NativeImage image, int x, int y, int color, EditHistory history) {
        // Out-of-bounds coordinates are ignored, as with the pencil.
        if (x < 0 || x >= image.getWidth() || y < 0 || y >= image.getHeight()) {
            return;
        }
        int step = TONE_STEPS[(x + 2 * y) & 3];
        int r = clamp(((color >> 16) & 0xFF) + step);
        int g = clamp(((color >> 8) & 0xFF) + step);
        int b = clamp((color & 0xFF) + step);
        int toned = (color & 0xFF000000) | (r << 16) | (g << 8) | b;

        int oldColor = image.getPixel(x, y);
        if (oldColor != toned) {
            history.recordChange(x, y, oldColor, toned);
            image.setPixel(x, y, toned);
        }
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }

    @Override
    public String getName() {
        return "A-Tone";
    }
}
