// Stand-in for Minecraft's LivingEntity (the host, which can't be had here).
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
    public Pose getPose() {
        return Pose.STANDING;
    }
}
