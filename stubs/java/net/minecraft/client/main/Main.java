// Stand-in for the Minecraft client's main class (the host, which can't be had here). Arguments:
// [game dir (default run/)] [button label...]. It creates the client on the game dir, joins a world
// with a local player, presses K and ticks until a screen is open; then it clicks each button named,
// in turn, letting the client run until what the screen shows settles. At the end it saves the
// painted frame as frame.png in the game dir and prints the open screen's title, its widgets'
// labels and the text it shows.
package net.minecraft.client.main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
        if (client.gui.screen() == null) {
            throw new IllegalStateException("No screen opened.");
        }

        for (int i = 1; i < args.length; i++) {
            AbstractWidget button = find(client.gui.screen(), args[i]);
            client.click(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, 0);
            settle(client);
        }

        Screen screen = client.gui.screen();
        GuiGraphicsExtractor frame = client.paint();
        Path png = gameDir.resolve("frame.png");
        frame.image().writeToFile(png);
        System.out.println("Screen: " + screen.getTitle().getString());
        for (var child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                System.out.println("  [" + widget.getMessage().getString() + "]" + (widget.isActive() ? "" : " (inactive)"));
            }
        }
        System.out.println("Shows:");
        frame.texts().forEach(text -> System.out.println("  " + text));
        System.out.println("Frame: " + png);
    }

    private static AbstractWidget find(Screen screen, String label) {
        for (var child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().equals(label)) {
                return widget;
            }
        }
        throw new IllegalArgumentException("No button '" + label + "' on " + screen.getTitle().getString());
    }

    /** Runs the client until the text on screen has not changed for a second (at most 15 s). */
    private static void settle(Minecraft client) {
        long end = System.currentTimeMillis() + 15_000;
        long stableSince = System.currentTimeMillis();
        List<String> last = List.of();
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < 10; i++) {
                client.runTick();
            }
            List<String> shown = client.paint().texts();
            if (!shown.equals(last)) {
                last = shown;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince >= 1000) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
