package com.zentelor;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelor.client.cosmetics.cape.CapeManager;
import com.zentelor.client.skin.SkinManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.nio.file.Path;

import net.fabricmc.loader.stub.Knot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/** Test helpers that drive the stand-in client as a player would. */
public final class Game {
    private Game() {}

    /** A client on a new game dir; the mod's entrypoints have run. */
    public static Minecraft start() {
        try {
            return start(Files.createTempDirectory("zentelor-game"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Minecraft start(Path gameDir) {
        return new Minecraft(gameDir.toFile());
    }

    /** Joins a world, runs the first tick, presses K and waits for the Skins screen. */
    public static Minecraft openSkins() {
        Minecraft client = start();
        client.joinWorld("Player");
        client.runTick();
        client.pressKey(GLFW.GLFW_KEY_K, 0);
        client.tickUntil(() -> client.gui.screen() != null, 5000);
        return client;
    }

    /**
     * Starts the client again on the game dir, in a fresh game, and tells what the first tick in
     * a world restored: "skin path; cape file name".
     */
    public static String restoredAtNextStart(Path gameDir) {
        try {
            Method m = Knot.newGameClassLoader().loadClass(Game.class.getName()).getDeclaredMethod("firstTickIn", Path.class);
            m.setAccessible(true);
            return (String) m.invoke(null, gameDir);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String firstTickIn(Path gameDir) {
        Minecraft client = start(gameDir);
        client.joinWorld("Player");
        client.runTick();
        return SkinManager.getActiveSkinPath() + "; " + CapeManager.getActiveBundledCapeFilename();
    }

    public static Path dir(Minecraft client, String name) {
        return client.gameDirectory.toPath().resolve(name);
    }

    public static AbstractWidget widget(Minecraft client, String label) {
        Screen screen = client.gui.screen();
        assertNotNull(screen, "no screen is open");
        for (var child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(label)) {
                return w;
            }
        }
        throw new AssertionError("no widget '" + label + "' on " + screen.getTitle().getString());
    }

    /** Clicks the middle of the visible widget with that label. */
    public static void click(Minecraft client, String label) {
        AbstractWidget w = widget(client, label);
        assertTrue(w.isActive(), label + " is not active");
        client.click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
    }

    /** The colour of one pixel of a freshly painted frame, with the mouse moved out of the way. */
    public static int pixel(Minecraft client, int x, int y) {
        client.mouseMove(0, client.windowHeight - 1);
        return client.paint().image().getPixel(x, y);
    }

    public static String title(Minecraft client) {
        return client.gui.screen() == null ? null : client.gui.screen().getTitle().getString();
    }

    public static void copyResource(String resource, Path target) {
        try (var in = Game.class.getResourceAsStream(resource)) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
