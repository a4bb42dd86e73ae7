// Stand-in for Minecraft's PlayerModelType (the host, which can't be had here).
package net.minecraft.world.entity.player;

public enum PlayerModelType { SLIM, WIDE }
