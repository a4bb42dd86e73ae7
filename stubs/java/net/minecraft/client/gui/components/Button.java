// Stand-in for Minecraft's Button (the host, which can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        onPress();
    }

    /**
     * Plain grey fills take the place of the sprite textures Minecraft draws buttons with; active
     * and inactive states differ only in shade.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        guiGraphics.fill(x, y, x + width, y + height, isActive() ? 0xFF6C6C6C : 0xFF2C2C2C);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, isActive() ? 0xFF8B8B8B : 0xFF404040);
        guiGraphics.centeredText(Minecraft.getInstance().font, getMessage(), x + width / 2, y + (height - 8) / 2,
                isActive() ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private Tooltip tooltip;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            Button button = new Button(x, y, width, height, message, onPress);
            button.setTooltip(tooltip);
            return button;
        }
    }
}
