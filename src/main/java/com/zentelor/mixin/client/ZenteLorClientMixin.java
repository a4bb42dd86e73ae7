/*
 * Injects a handler at the start of the client's Minecraft.run method, before the method's own
 * code runs.
 */
package com.zentelor.mixin.client;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class ZenteLorClientMixin {
    /**
     * With an empty body, run proceeds unchanged.
     */
    @Inject(at = @At("HEAD"), method = "run")
    private void init(CallbackInfo info) {

    }
}
