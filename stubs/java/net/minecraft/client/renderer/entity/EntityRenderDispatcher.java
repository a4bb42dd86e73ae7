// Stand-in for Minecraft's EntityRenderDispatcher (the host, which can't be had here): only players
// have a renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final AvatarRenderer avatarRenderer = new AvatarRenderer();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer) {
            return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) avatarRenderer;
        }
        throw new IllegalArgumentException("No renderer for " + entity);
    }
}
