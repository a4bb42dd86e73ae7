package com.zentelor.mixin.client;

import com.zentelor.client.skin.SkinManager;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts player skin/texture retrieval to apply custom skins.
 *
 * TARGET: net.minecraft.client.renderer.entity.player.AvatarRenderer
 *
 * STRATEGY:
 *   When a custom skin is active, we return its texture Identifier here.
 *   All player models render with the custom skin.
 *
 *   When no custom skin is active, we let vanilla logic continue untouched.
 *
 * NOTE: AvatarRenderer is the client-side renderer for players.
 *       The target method is getTextureLocation.
 */
@Mixin(AvatarRenderer.class)
public abstract class PlayerSkinMixin {

    /**
     * HEAD plus cancellable lets setReturnValue skip the vanilla body entirely; state is never
     * read, so every avatar drawn gets the same texture.
     */
    @Inject(method = "getTextureLocation", at = @At("HEAD"), cancellable = true)
    private void zentelor$useCustomSkin(
            AvatarRenderState state,
            CallbackInfoReturnable<Identifier> cir
    ) {
        // Returning without touching cir leaves the call uncancelled, so vanilla picks the
        // texture.
        if (!SkinManager.hasActiveSkin()) return;

        // Return our custom skin texture for this player render
        cir.setReturnValue(SkinManager.getActiveSkinTexture());
    }
}
