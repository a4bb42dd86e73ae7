// Stand-in for Minecraft's KeyEvent (the host, which can't be had here).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {}
