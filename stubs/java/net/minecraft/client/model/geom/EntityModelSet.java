// Stand-in for Minecraft's EntityModelSet (the host, which can't be had here).
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return new ModelPart();
    }
}
