// Stand-in for Minecraft's MouseButtonEvent (the host, which can't be had here).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {}
