// Stand-in for the Minecraft client's main class (the host, which can't be had here). It creates
// the client on a game dir (run/ unless given), joins a world with a local player, presses K, ticks
// until a screen is open, saves the painted frame as frame.png in the game dir, prints the open
// screen's title and its widgets' labels, and returns.
package net.minecraft.client.main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        Files.createDirectories(gameDir);
        Minecraft client = new Minecraft(gameDir.toFile());
        client.joinWorld("Player");
        client.pressKey(GLFW.GLFW_KEY_K, 0);
        int[] ticks = {0};
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            if (c.gui.screen() != null || ++ticks[0] > 200) {
                c.stop();
            }
        });
        client.run();

        Screen screen = client.gui.screen();
        if (screen == null) {
            throw new IllegalStateException("No screen opened.");
        }
        GuiGraphicsExtractor frame = client.paint();
        File png = gameDir.resolve("frame.png").toFile();
        frame.image().writeToFile(png.toPath());
        System.out.println("Screen: " + screen.getTitle().getString());
        for (var child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                System.out.println("  [" + widget.getMessage().getString() + "]" + (widget.isActive() ? "" : " (inactive)"));
            }
        }
        System.out.println("Frame: " + png);
    }
}
