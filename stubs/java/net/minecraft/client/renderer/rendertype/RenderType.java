// Stand-in for Minecraft's RenderType (the host, which can't be had here).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {}
