// Stand-in for Minecraft's EntityRenderState (the host, which can't be had here).
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public float boundingBoxWidth;
    public float boundingBoxHeight;
}
