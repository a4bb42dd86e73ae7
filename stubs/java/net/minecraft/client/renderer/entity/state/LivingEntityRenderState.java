// Stand-in for Minecraft's LivingEntityRenderState (the host, which can't be had here).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public Pose pose = Pose.STANDING;
}
