// Stand-in for Minecraft's Entity (the host, which can't be had here).
package net.minecraft.world.entity;

public abstract class Entity {
    public float getBbWidth() {
        return 0.6F;
    }

    public float getBbHeight() {
        return 1.8F;
    }
}
