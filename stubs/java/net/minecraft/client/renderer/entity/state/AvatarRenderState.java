// Stand-in for Minecraft's AvatarRenderState (the host, which can't be had here).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends LivingEntityRenderState {
    public PlayerSkin skin;
    public boolean showCape;
}
