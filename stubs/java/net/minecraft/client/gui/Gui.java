// Stand-in for Minecraft's Gui (the host, which can't be had here): it holds the open screen and the
// overlay message.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;
    private Component overlayMessage;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft.windowWidth, minecraft.windowHeight);
        }
    }

    public Screen screen() {
        return screen;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
    }

    public Component overlayMessage() {
        return overlayMessage;
    }
}
