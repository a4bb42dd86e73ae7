/*
 * Shows a gridSize-square RGBA image scaled to a displaySize square on screen, over a checkered
 * background texture that is rebuilt only when the cell size changes. Mouse input is turned into
 * grid cells: a press paints one cell through onPixelPaint, and a drag paints every cell on a line
 * between consecutive positions. onStrokeStart and onStrokeEnd bracket each left-button stroke.
 * The canvas itself writes no pixel while painting; edits to getImage() reach the GPU only after
 * markDirty, on the next extractRenderState. cleanup releases both registered textures and closes
 * the image.
 */
package com.zentelor.client.gui.widget;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.ZenteLorMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class PixelCanvas {
    private final int x;
    private final int y;
    private final int displaySize;
    private final int gridSize;

    /**
     * Receives grid (column, row) cells, never screen coordinates, and may be called several times
     * per drag event, once per cell of the line.
     */
    private final BiConsumer<Integer, Integer> onPixelPaint;
    private final Runnable onStrokeStart;
    private final Runnable onStrokeEnd;

    private NativeImage image;
    private DynamicTexture texture;
    private Identifier textureId;

    // Checkered background
    private DynamicTexture backgroundTexture;
    private Identifier backgroundTextureId;
    /**
     * -1 means no background exists; otherwise it is the cell size the background was built for,
     * so a different size forces a rebuild.
     */
    private int cachedBackgroundPixelSize = -1;

    /**
     * Set by markDirty, cleared by updateTexture once the upload is done, so many edits in one
     * frame cost a single upload.
     */
    private boolean isDirty = false;
    private boolean isMouseDown = false;
    /**
     * -1 means no cell has been painted yet in the current stroke; both are reset on left-button
     * release.
     */
    private int lastPaintX = -1;
    private int lastPaintY = -1;

    public PixelCanvas(int x, int y, int displaySize, int gridSize,
                       BiConsumer<Integer, Integer> onPixelPaint,
                       Runnable onStrokeStart, Runnable onStrokeEnd) {
        this.x = x;
        this.y = y;
        this.displaySize = displaySize;
        this.gridSize = gridSize;
        this.onPixelPaint = onPixelPaint;
        this.onStrokeStart = onStrokeStart;
        this.onStrokeEnd = onStrokeEnd;

        createBlankImage();
    }

    private void createBlankImage() {
        image = new NativeImage(NativeImage.Format.RGBA, gridSize, gridSize, true);
        // Every cell starts fully transparent, so the checkered background shows through until
        // something is painted.
        for (int py = 0; py < gridSize; py++) {
            for (int px = 0; px < gridSize; px++) {
                image.setPixel(px, py, 0x00000000);
            }
        }

        // The texture is built around this image, and updateTexture re-uploads it after markDirty.
        registerTexture();
    }

    public void loadFromFile(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            NativeImage loaded = NativeImage.read(in);
            // Only the overlapping top-left region is copied: a larger file is cropped, and a
            // smaller one leaves the remaining cells as they were; e.g. a 64x32 file on a 64 grid
            // keeps rows 32 to 63.
            for (int py = 0; py < Math.min(gridSize, loaded.getHeight()); py++) {
                for (int px = 0; px < Math.min(gridSize, loaded.getWidth()); px++) {
                    image.setPixel(px, py, loaded.getPixel(px, py));
                }
            }
            loaded.close();

            // Without this the GPU copy would keep showing the old pixels; on an IOException
            // nothing is marked and the image is unchanged.
            markDirty();
            ZenteLorMod.LOGGER.info("Loaded skin into editor from {}", path);
        } catch (IOException e) {
            ZenteLorMod.LOGGER.error("Failed to load skin into editor from {}", path, e);
        }
    }

    private void registerTexture() {
        Minecraft mc = Minecraft.getInstance();

        // The old id is released before its texture is closed, and each registration gets a fresh
        // nanoTime-based id so it does not clash with an earlier one.
        if (textureId != null) {
            mc.getTextureManager().release(textureId);
        }

        if (texture != null) {
            texture.close();
        }

        String texName = "zentelor_canvas_" + System.nanoTime();
        texture = new DynamicTexture(() -> texName, image);
        textureId = Identifier.fromNamespaceAndPath("zentelor", "editor_canvas_" + System.nanoTime());

        mc.getTextureManager().register(textureId, texture);
    }

    public void markDirty() {
        isDirty = true;
    }

    public NativeImage getImage() {
        return image;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getDisplaySize() {
        return displaySize;
    }

    private void updateTexture() {
        if (isDirty && texture != null) {
            texture.upload();
            isDirty = false;
        }
    }

    private void ensureBackgroundTexture(int pixelSize) {
        // pixelSize is 0 when gridSize exceeds displaySize (e.g. 32 / 64), and then no background
        // is built and its blit is skipped.
        if (pixelSize <= 0) return;

        // Rebuild if size changed or doesn't exist
        if (backgroundTexture != null && backgroundTextureId != null && cachedBackgroundPixelSize == pixelSize) {
            return;
        }

        // Clean up old background
        releaseBackgroundTexture();

        int cols = gridSize;
        int rows = gridSize;

        NativeImage bgImage = new NativeImage(NativeImage.Format.RGBA, displaySize, displaySize, false);

        // Checks are at least 4 screen pixels wide: with pixelSize 8 one check matches one cell,
        // with pixelSize 2 one check spans 2x2 cells.
        int checkSize = Math.max(pixelSize, 4);
        for (int sy = 0; sy < displaySize; sy++) {
            int cy = sy / checkSize;
            for (int sx = 0; sx < displaySize; sx++) {
                int cx = sx / checkSize;
                // Even parity of check column plus row picks the lighter shade, which alternates
                // the two colors.
                boolean isLight = ((cx + cy) & 1) == 0;
                int color = isLight ? 0xFF404040 : 0xFF303030;
                bgImage.setPixel(sx, sy, color);
            }
        }

        // Lines are drawn only when cells are at least 3 pixels, at each inner boundary i *
        // pixelSize; e.g. 512 / 64 gives pixelSize 8 and lines at 8, 16, … 504. setPixel
        // overwrites rather than blends, so line pixels are stored translucent.
        if (pixelSize >= 3) {
            int gridColor = 0x15FFFFFF;
            for (int i = 1; i < cols; i++) {
                int posX = i * pixelSize;
                if (posX >= 0 && posX < displaySize) {
                    for (int sy = 0; sy < displaySize; sy++) {
                        bgImage.setPixel(posX, sy, gridColor);
                    }
                }
            }
            for (int i = 1; i < rows; i++) {
                int posY = i * pixelSize;
                if (posY >= 0 && posY < displaySize) {
                    for (int sx = 0; sx < displaySize; sx++) {
                        bgImage.setPixel(sx, posY, gridColor);
                    }
                }
            }
        }

        String texName = "zentelor_canvas_bg_" + System.nanoTime();
        backgroundTexture = new DynamicTexture(() -> texName, bgImage);
        // Uploaded once here because this image is never edited afterwards and has no dirty flag.
        backgroundTexture.upload();
        cachedBackgroundPixelSize = pixelSize;

        backgroundTextureId = Identifier.fromNamespaceAndPath("zentelor", "editor_canvas_bg_" + System.nanoTime());
        Minecraft.getInstance().getTextureManager().register(backgroundTextureId, backgroundTexture);
    }

    private void releaseBackgroundTexture() {
        Minecraft mc = Minecraft.getInstance();
        if (backgroundTextureId != null) {
            mc.getTextureManager().release(backgroundTextureId);
            backgroundTextureId = null;
        }
        if (backgroundTexture != null) {
            backgroundTexture.close();
            backgroundTexture = null;
        }
        // Resetting to -1 makes the next ensureBackgroundTexture call rebuild.
        cachedBackgroundPixelSize = -1;
    }

    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Pending edits are uploaded before any drawing so this frame shows them.
        updateTexture();

        // Screen pixels per cell, rounded down; e.g. 512 / 64 = 8.
        int pixelSize = displaySize / gridSize;

        // Render cached checkered background texture
        ensureBackgroundTexture(pixelSize);
        // The background is drawn first, so transparent cells of the canvas image show the checks
        // beneath.
        if (backgroundTextureId != null) {
            guiGraphics.blit(backgroundTextureId, x, y, x + displaySize, y + displaySize, 0f, 1f, 0f, 1f);
        }

        int borderColor = 0xFF00D4FF; // cyan
        // Each border edge is one pixel thick and sits two pixels outside the canvas edge.
        guiGraphics.fill(x - 3, y - 3, x + displaySize + 3, y - 2, borderColor);  // top
        guiGraphics.fill(x - 3, y + displaySize + 2, x + displaySize + 3, y + displaySize + 3, borderColor);  // bottom
        guiGraphics.fill(x - 3, y - 2, x - 2, y + displaySize + 2, borderColor);  // left
        guiGraphics.fill(x + displaySize + 2, y - 2, x + displaySize + 3, y + displaySize + 2, borderColor);  // right

        if (textureId != null) {
            guiGraphics.blit(
                    textureId,
                    x, y, x + displaySize, y + displaySize,
                    0f, 1f, 0f, 1f
            );
        } else if (image != null) {
            // Fills one rectangle per cell and skips cells whose alpha is zero.
            for (int py = 0; py < gridSize; py++) {
                for (int px = 0; px < gridSize; px++) {
                    int color = image.getPixel(px, py);
                    // Alpha is taken from the top byte of the packed pixel int.
                    int alpha = (color >> 24) & 0xFF;

                    if (alpha > 0) {
                        int screenX = x + px * pixelSize;
                        int screenY = y + py * pixelSize;
                        guiGraphics.fill(screenX, screenY, screenX + pixelSize, screenY + pixelSize, color);
                    }
                }
            }
        }

        if (isMouseOver(mouseX, mouseY)) {
            int[] coords = getPixelCoords(mouseX, mouseY);
            if (coords != null) {
                // Four one-pixel fills trace the edges of the hovered cell.
                int hx = x + coords[0] * pixelSize;
                int hy = y + coords[1] * pixelSize;

                int hoverColor = 0xBB00D4FF;  // semi-transparent cyan
                guiGraphics.fill(hx, hy, hx + pixelSize, hy + 1, hoverColor);
                guiGraphics.fill(hx, hy + pixelSize - 1, hx + pixelSize, hy + pixelSize, hoverColor);
                guiGraphics.fill(hx, hy, hx + 1, hy + pixelSize, hoverColor);
                guiGraphics.fill(hx + pixelSize - 1, hy, hx + pixelSize, hy + pixelSize, hoverColor);
            }
        }
    }

    private boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + displaySize &&
                mouseY >= y && mouseY < y + displaySize;
    }

    private int[] getPixelCoords(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY)) return null;

        int pixelSize = displaySize / gridSize;
        // Screen pixels beyond gridSize * pixelSize give an index of gridSize or more and so
        // return null; e.g. displaySize 100 and gridSize 16 give pixelSize 6, and an offset of 98
        // gives index 16.
        int px = (int)((mouseX - x) / pixelSize);
        int py = (int)((mouseY - y) / pixelSize);

        if (px >= 0 && px < gridSize && py >= 0 && py < gridSize) {
            return new int[]{px, py};
        }
        return null;
    }

    @Nullable
    public Integer sampleArgbAtScreen(double mouseX, double mouseY) {
        int[] coords = getPixelCoords(mouseX, mouseY);
        if (coords == null || image == null) {
            return null;
        }
        return image.getPixel(coords[0], coords[1]);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button paints. A press inside the canvas returns true even when it hits no
        // cell, and onStrokeStart runs before the first paint.
        if (button == 0 && isMouseOver(mouseX, mouseY)) {
            isMouseDown = true;
            if (onStrokeStart != null) {
                onStrokeStart.run();
            }

            int[] coords = getPixelCoords(mouseX, mouseY);
            if (coords != null) {
                lastPaintX = coords[0];
                lastPaintY = coords[1];
                onPixelPaint.accept(coords[0], coords[1]);
            }
            return true;
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags paint only after a press on the canvas. Leaving the canvas keeps the stroke open,
        // so re-entering draws a line from the last cell painted to the re-entry cell.
        if (button == 0 && isMouseDown && isMouseOver(mouseX, mouseY)) {
            int[] coords = getPixelCoords(mouseX, mouseY);
            // Staying on the same cell paints nothing, so each move paints a cell at most once.
            if (coords != null && (coords[0] != lastPaintX || coords[1] != lastPaintY)) {
                // A stroke that began on no cell starts its line at the first cell reached.
                drawLine(lastPaintX < 0 ? coords[0] : lastPaintX, lastPaintY < 0 ? coords[1] : lastPaintY, coords[0], coords[1]);
                lastPaintX = coords[0];
                lastPaintY = coords[1];
            }
            return true;
        }
        return false;
    }

    /**
     * Bresenham stepping over integer cells, with both ends included, so the start cell is painted
     * again; e.g. (0,0) to (3,1) paints (0,0), (1,0), (2,1), (3,1).
     */
    private void drawLine(int x0, int y0, int x1, int y1) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;

        while (true) {
            onPixelPaint.accept(x0, y0);

            if (x0 == x1 && y0 == y1) break;

            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    public void mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // onStrokeEnd fires only for a stroke that began with a press on the canvas; any left
            // release clears the stroke state.
            if (isMouseDown && onStrokeEnd != null) {
                onStrokeEnd.run();
            }
            isMouseDown = false;
            lastPaintX = -1;
            lastPaintY = -1;
        }
    }

    public void cleanup() {
        Minecraft mc = Minecraft.getInstance();

        // Ids are released before their textures are closed, and the image is closed last;
        // afterwards getImage returns null.
        if (textureId != null) {
            mc.getTextureManager().release(textureId);
            textureId = null;
        }

        releaseBackgroundTexture();

        if (texture != null) {
            texture.close();
            texture = null;
        }

        if (image != null) {
            image.close();
            image = null;
        }
    }
}
