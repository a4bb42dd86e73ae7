// Stand-in for Minecraft's ModelLayerLocation (the host, which can't be had here).
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {}
