// Stand-in for Minecraft's ModelPart (the host, which can't be had here): no geometry is kept.
package net.minecraft.client.model.geom;

public final class ModelPart {
}
