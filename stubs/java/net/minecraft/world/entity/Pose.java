// Stand-in for Minecraft's Pose (the host, which can't be had here).
package net.minecraft.world.entity;

public enum Pose { STANDING, FALL_FLYING }
