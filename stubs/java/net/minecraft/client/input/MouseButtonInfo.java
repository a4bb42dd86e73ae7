// Stand-in for Minecraft's MouseButtonInfo (the host, which can't be had here).
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
