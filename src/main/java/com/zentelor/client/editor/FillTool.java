/*
 * Flood-fills the 4-connected area of the clicked pixel's exact ARGB value, alpha included, with
 * an explicit stack instead of recursion, so a large area cannot overflow the call stack. Each
 * pixel is recorded in the history before it is set.
 */
package com.zentelor.client.editor;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Fill tool: floods the 4-connected region of the clicked pixel's exact colour with the selected
 * colour.
 */
public class FillTool implements EditorTool {
    @Override
    public void apply(NativeImage image, int x, int y, int color, EditHistory history) {
        if (x < 0 || x >= image.getWidth() || y < 0 || y >= image.getHeight()) {
            return;
        }
        int target = image.getPixel(x, y);
        // Filling with the colour already there would change nothing.
        if (target == color) {
            return;
        }
        Deque<int[]> pending = new ArrayDeque<>();
        pending.push(new int[]{x, y});
        while (!pending.isEmpty()) {
            int[] p = pending.pop();
            int px = p[0];
            int py = p[1];
            // Cells may be pushed several times or lie off the image, so each one is checked when
            // popped; because target differs from color, a filled pixel no longer matches, which
            // stops refills and ends the loop.
            if (px < 0 || px >= image.getWidth() || py < 0 || py >= image.getHeight() || image.getPixel(px, py) != target) {
                continue;
            }
            history.recordChange(px, py, target, color);
            image.setPixel(px, py, color);
            pending.push(new int[]{px + 1, py});
            pending.push(new int[]{px - 1, py});
            pending.push(new int[]{px, py + 1});
            pending.push(new int[]{px, py - 1});
        }
    }

    @Override
    public String getName() {
        return "Fill";
    }
}
