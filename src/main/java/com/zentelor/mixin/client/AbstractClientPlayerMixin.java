/*
 * Rewrites the PlayerSkin a client player returns from getSkin, swapping in the active custom body
 * texture and model type and the active cape when SkinManager or CapeManager say this player
 * should use them. Parts not overridden are copied from the original skin, and elytra and the
 * secure flag always are.
 */
package com.zentelor.mixin.client;

import com.zentelor.client.cosmetics.cape.CapeManager;
import com.zentelor.client.skin.SkinManager;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to override player skin and cape textures on the client.
 * Rebuilds PlayerSkin with the custom body, cape and model type.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void zentelor$overridePlayerSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;

        boolean hasCustomSkin = SkinManager.shouldUseCustomSkin(self);
        boolean hasCustomCape = CapeManager.shouldUseCustomCape(self);

        // With neither override active, the original return value stands and no new PlayerSkin is
        // built.
        if (!hasCustomSkin && !hasCustomCape) return;

        PlayerSkin original = cir.getReturnValue();
        // The same active skin texture is passed as both ResourceTexture arguments.
        ClientAsset.Texture customBody = hasCustomSkin
                ? new ClientAsset.ResourceTexture(
                SkinManager.getActiveSkinTexture(),
                SkinManager.getActiveSkinTexture())
                : original.body();
        ClientAsset.Texture customCape = hasCustomCape
                ? new ClientAsset.ResourceTexture(
                CapeManager.getActiveCapeTexture(),
                CapeManager.getActiveCapeTexture())
                : original.cape();
        // The model type follows only the skin flag, so a cape-only override keeps the original
        // model.
        PlayerModelType model = hasCustomSkin
                ? SkinManager.getActiveSkinModel()
                : original.model();

        cir.setReturnValue(new PlayerSkin(customBody, customCape, original.elytra(), model, original.secure()));
    }
}
