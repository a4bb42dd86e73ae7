// Stand-in for Minecraft's CharacterEvent, a typed character (the host, which can't be had here).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {}
