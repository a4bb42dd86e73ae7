package com.zentelor.client.cosmetics.gui;

import com.zentelor.client.McCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Helpers to render the local player with a custom cape for GUI previews.
 * This uses the {@link GuiGraphicsExtractor#entity(EntityRenderState, float, Vector3f, Quaternionf, Quaternionf, int, int, int, int)}
 * overload.
 */
public final class CapeEntityPreviewRenderer {

    /** Pixel offset applied to the cape PiP in {@link #renderCapeOnlyInRect}. */
    public static final int GALLERY_CAPE_PIP_X_OFFSET = -4;
    /**
     * Moves the cape PiP down 10 px; the X offset moves it left 4 px.
     */
    public static final int GALLERY_CAPE_PIP_Y_OFFSET = 10;

    private CapeEntityPreviewRenderer() {}

    /**
     * Draws nothing without a texture, without a local player, or when the render state is not an
     * avatar. Edits apply to a fresh render state, not to the player's real skin.
     */
    public static void renderPlayerWithCape(
        GuiGraphicsExtractor guiGraphics,
        @Nullable Identifier capeTexture,
        int x1,
        int y1,
        int x2,
        int y2,
        float partialTick,
        float entityScaleFactor
    ) {
        if (capeTexture == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }

        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        EntityRenderer<? super LivingEntity, ?> renderer =
            dispatcher.getRenderer((Entity) player);

        // Create a render state for this frame.
        EntityRenderState renderState = renderer.createRenderState(player, partialTick);

        if (renderState instanceof AvatarRenderState avatarState) {
            // Swap in a skin that uses our custom cape texture for preview only.
            PlayerSkin base = avatarState.skin;
            // The same identifier serves as both the asset id and its texture path.
            ClientAsset.Texture capeAsset = new ClientAsset.ResourceTexture(capeTexture, capeTexture);

            // Only the cape changes; body, elytra, model and the secure flag come from the current
            // skin.
            avatarState.skin = new PlayerSkin(
                base.body(),
                capeAsset,
                base.elytra(),
                base.model(),
                base.secure()
            );
            avatarState.showCape = true;

            if (renderState instanceof LivingEntityRenderState living) {
                // Zeroed rotations make the preview face a fixed direction regardless of where the
                // player looks.
                living.bodyRot = 0f;
                living.yRot = 0f;
                living.xRot = 0f;

                // Undo the entity scale so the preview is drawn at unit scale.
                living.boundingBoxWidth = living.boundingBoxWidth/living.scale;
                living.boundingBoxHeight = living.boundingBoxHeight/living.scale;

                living.scale = 1f;
            }
        } else {
            return;
        }

        // Rotate 180º around Z
        Quaternionf rotation = new Quaternionf().rotateZ((float)Math.PI);
        Quaternionf xRotation = new Quaternionf();

        // Offset the model by half its height
        Vector3f translation = new Vector3f(
            0f,
            renderState.boundingBoxHeight / 2.0f + 0.0625f,
            0f
        );
        // Half the rectangle height times the factor, e.g. 100 px at 0.8 gives 40.
        float size = (y2 - y1) / 2.0f * entityScaleFactor;

        try {
            // If this overload is absent at runtime, NoSuchMethodError routes drawing through
            // McCompat instead.
            guiGraphics.entity(renderState, size, translation, rotation, xRotation, x1, y1, x2, y2);
        } catch (NoSuchMethodError e) {
            // Fall back to the compatibility renderer.
            McCompat.renderEntity(guiGraphics, renderState, size, translation, rotation, xRotation, x1, y1, x2, y2);
        }
    }

    /**
     * Draws the cape model alone into the given rectangle (PiP).
     */
    public static void renderCapeOnlyInRect(
        GuiGraphicsExtractor guiGraphics,
        @Nullable Identifier capeTexture,
        int x1,
        int y1,
        int x2,
        int y2
    ) {
        if (capeTexture == null) {
            return;
        }
        // Size is taken before the offsets, which shift the rectangle without resizing it.
        int h = y2 - y1;
        int w = x2 - x1;
        if (h <= 0 || w <= 0) {
            return;
        }
        // Shift left + down.
        x1 += GALLERY_CAPE_PIP_X_OFFSET;
        x2 += GALLERY_CAPE_PIP_X_OFFSET;
        y1 += GALLERY_CAPE_PIP_Y_OFFSET;
        y2 += GALLERY_CAPE_PIP_Y_OFFSET;
        // Scale from the smaller side of the panel.
        float scale = Math.min(w, h) / 1.62f;
        float rotationX = 8f;
        float rotationY = 192f;
        float pivotY = 0.0625f;
        Object model = McCompat.getCapeModel();
        McCompat.renderSkin(
            guiGraphics, model, capeTexture, scale, rotationX, rotationY, pivotY, x1, y1, x2, y2
        );
    }
}
