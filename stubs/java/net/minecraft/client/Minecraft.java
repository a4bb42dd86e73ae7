// Stand-in for the Minecraft client (the host, which can't be had here). It keeps the game dir, the
// joined world and local player, the open screen, textures and a task queue run at each client
// tick. The host side that a player drives (join a world, tick, keys, mouse, typing, painting the
// open screen) is the plain methods at the end.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.stub.Knot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public LocalPlayer player;
    public ClientLevel level;
    public int windowWidth = 854;
    public int windowHeight = 480;
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Identifier drawnPlayerTexture;
    private double mouseX;
    private double mouseY;
    private int heldButton = -1;
    private volatile boolean running;

    /** Creates the client and, as Fabric does when the client starts, runs the mods' entrypoints. */
    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        Knot.startClient(Minecraft.class.getClassLoader());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    /** Queues the task from any thread; it runs on the client thread at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The client loop: one tick a frame until stop(). */
    public void run() {
        running = true;
        while (running) {
            runTick();
        }
    }

    public void stop() {
        running = false;
    }

    public void runTick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
        if (player != null) {
            AvatarRenderer renderer = (AvatarRenderer) (Object) entityRenderDispatcher.getRenderer(player);
            AvatarRenderState state = renderer.createRenderState(player, 0.0F);
            drawnPlayerTexture = renderer.getTextureLocation(state);
        }
    }

    /** The texture that the last frame drew the local player with. */
    public Identifier drawnPlayerTexture() {
        return drawnPlayerTexture;
    }

    // --- The host side, as a player drives it ---

    public void joinWorld(String playerName) {
        level = new ClientLevel();
        player = new LocalPlayer(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes()), playerName));
    }

    /** Ticks until the condition holds, or fails after the time given. */
    public void tickUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("Timed out waiting on the client");
            }
            runTick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted waiting on the client", e);
            }
        }
    }

    public void pressKey(int key, int modifiers) {
        Screen screen = gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(key, 0, modifiers));
        } else if (level != null) {
            KeyMapping.click(key);
        }
    }

    public void type(String text) {
        Screen screen = gui.screen();
        if (screen != null) {
            text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
        }
    }

    public void mouseDown(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        heldButton = button;
        if (gui.screen() != null) {
            gui.screen().mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0)), false);
        }
    }

    public void mouseMove(double x, double y) {
        double dx = x - mouseX;
        double dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (heldButton >= 0 && gui.screen() != null) {
            gui.screen().mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(heldButton, 0)), dx, dy);
        }
    }

    public void mouseUp(double x, double y) {
        int button = heldButton;
        heldButton = -1;
        mouseX = x;
        mouseY = y;
        if (gui.screen() != null) {
            gui.screen().mouseReleased(new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0)));
        }
    }

    public void click(double x, double y, int button) {
        mouseDown(x, y, button);
        mouseUp(x, y);
    }

    public void scroll(double x, double y, double amount) {
        if (gui.screen() != null) {
            gui.screen().mouseScrolled(x, y, 0, amount);
        }
    }

    public void resizeWindow(int width, int height) {
        windowWidth = width;
        windowHeight = height;
        if (gui.screen() != null) {
            gui.screen().init(width, height);
        }
    }

    /** Paints the open screen as one frame, with the mouse where it was last. */
    public GuiGraphicsExtractor paint() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(windowWidth, windowHeight);
        Screen screen = gui.screen();
        if (screen != null) {
            screen.extractBackground(graphics, (int) mouseX, (int) mouseY, 0.0F);
            screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 0.0F);
        }
        return graphics;
    }
}
