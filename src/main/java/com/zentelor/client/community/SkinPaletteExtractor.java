package com.zentelor.client.community;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the dominant colours of a skin for the upload metadata.
 */
public final class SkinPaletteExtractor {

    private SkinPaletteExtractor() {}

    /**
     * The n most frequent opaque colours as "#RRGGBB", most frequent first; ties keep the order in
     * which the colours first appear. Empty for a null image.
     */
    public static List<String> extractTopColors(NativeImage image, int n) {
        List<String> result = new ArrayList<>();
        if (image == null) {
            return result;
        }
        Map<Integer, Integer> counts = new HashMap<>();
        List<Integer> order = new ArrayList<>();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getPixel(x, y);
                if ((argb >>> 24) != 0xFF) {
                    continue;
                }
                int rgb = argb & 0xFFFFFF;
                if (counts.merge(rgb, 1, Integer::sum) == 1) {
                    order.add(rgb);
                }
            }
        }
        order.sort((a, b) -> counts.get(b) - counts.get(a));
        for (int i = 0; i < Math.min(n, order.size()); i++) {
            result.add(String.format("#%06X", order.get(i)));
        }
        return result;
    }
}
