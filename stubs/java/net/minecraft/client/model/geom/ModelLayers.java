// Stand-in for Minecraft's ModelLayers (the host, which can't be had here).
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER_CAPE =
            new ModelLayerLocation(Identifier.withDefaultNamespace("player"), "cape");

    private ModelLayers() {}
}
