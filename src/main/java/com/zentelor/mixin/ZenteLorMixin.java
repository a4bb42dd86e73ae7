/*
 * Injects a handler at the start of each MinecraftServer.loadLevel call, before the method's own
 * code runs.
 */
package com.zentelor.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class ZenteLorMixin {
    /**
     * With an empty body, loadLevel continues unchanged.
     */
    @Inject(at = @At("HEAD"), method = "loadLevel")
    private void init(CallbackInfo info) {

    }
}
