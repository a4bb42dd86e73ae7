// Stand-in for Minecraft's AvatarRenderer, the player renderer (the host, which can't be had here).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

public class AvatarRenderer extends EntityRenderer<AbstractClientPlayer, AvatarRenderState> {
    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(AbstractClientPlayer player, AvatarRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.pose = player.getPose();
        state.skin = player.getSkin();
        // The cape shows whenever the skin has one; Minecraft reads the player's cape model-part
        // setting.
        state.showCape = state.skin.cape() != null;
    }

    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }
}
