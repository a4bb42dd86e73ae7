// Stand-in for Minecraft's PlayerCapeModel (the host, which can't be had here).
package net.minecraft.client.model.player;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public class PlayerCapeModel extends Model {
    public PlayerCapeModel(ModelPart root) {
        super(root, RenderTypes::entityCutout);
    }
}
