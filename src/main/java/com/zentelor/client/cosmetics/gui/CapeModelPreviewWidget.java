package com.zentelor.client.cosmetics.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * 3D capes preview encapsulates the "living cape" logic: rendering the local player
 * with a custom cape texture, instead of a flat/rotating 2D texture.
 */
public final class CapeModelPreviewWidget {

    /**
     * Scales the player to 80% of half the widget height, leaving a margin around the model.
     */
    private static final float ENTITY_SCALE = 0.8f;

    private int x1;
    private int y1;
    private int x2;
    private int y2;

    @Nullable
    private Identifier previewCapeTexture;

    public CapeModelPreviewWidget(int x1, int y1, int x2, int y2) {
        setBounds(x1, y1, x2, y2);
    }

    /**
     * Read on every render, so new bounds take effect on the next frame.
     */
    public void setBounds(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * Sets which cape texture should be used for the live preview.
     * Passing {@code null} will disable the cape in the preview.
     */
    public void setPreviewCapeTexture(@Nullable Identifier previewCapeTexture) {
        this.previewCapeTexture = previewCapeTexture;
    }

    /**
     * Renders the local player wearing our cape inside the preview area.
     *
     * @param guiGraphics        the GUI graphics
     * @param partialTick        partial tick for smooth animation
     */
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, float partialTick) {
        // Draws nothing while the preview texture is null or no local player exists.
        CapeEntityPreviewRenderer.renderPlayerWithCape(
            guiGraphics,
            previewCapeTexture,
            x1, y1, x2, y2,
            partialTick,
            ENTITY_SCALE
        );
    }
}
