// Stand-in for Minecraft's Model (the host, which can't be had here).
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public abstract class Model {
    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;

    protected Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public static class Simple extends Model {
        public Simple(ModelPart root, Function<Identifier, RenderType> renderType) {
            super(root, renderType);
        }
    }
}
