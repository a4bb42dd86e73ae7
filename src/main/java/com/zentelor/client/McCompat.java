/*
 * Lets the same calls open screens, read the current screen and show overlay messages whether the
 * game keeps the screen on a Gui object reached from Minecraft or on Minecraft itself. Those
 * method handles are resolved once, when the class loads. Skin and entity drawing go through
 * reflection on GuiGraphicsExtractor: each looks up its target method on first use and caches it
 * in a volatile field. getCapeModel builds the cape model type that matches the skin method's
 * first parameter, so it runs that lookup before choosing a class.
 */
package com.zentelor.client;

import com.zentelor.ZenteLorMod;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Compatibility layer for 26.2 + legacy APIs.
 */
public final class McCompat {

    /**
     * A non-null GUI_GETTER marks the Gui-based layout, where screen calls go through the Gui with
     * SET_SCREEN and GET_SCREEN_26_2; when it is null, SET_SCREEN and GET_SCREEN_LEGACY act on
     * Minecraft directly.
     */
    private static final MethodHandle SET_SCREEN, GET_SCREEN_26_2, GET_SCREEN_LEGACY, SEND_OVERLAY, GUI_GETTER;

    static {
        MethodHandle setScreen = null;
        MethodHandle getScreen26_2 = null;
        MethodHandle getScreenLegacy = null;
        MethodHandle sendOverlay = null;
        MethodHandle guiGetter = null;

        // The three Gui-based handles share one try block, so if any lookup fails all of them are
        // reset to null and GUI_GETTER is never left set with an incomplete set.
        try {
            guiGetter = MethodHandles.lookup().findGetter(Minecraft.class, "gui",
                    Class.forName("net.minecraft.client.gui.Gui"));
            Class<?> guiClass = guiGetter.type().returnType();
            setScreen = MethodHandles.lookup().findVirtual(guiClass, "setScreen",
                    MethodType.methodType(void.class, Screen.class));
            getScreen26_2 = MethodHandles.lookup().findVirtual(guiClass, "screen",
                    MethodType.methodType(Screen.class));
        } catch (Exception e) {
            guiGetter = null;
            setScreen = null;
            getScreen26_2 = null;
        }

        // The legacy resolvers throw when they also fail, which makes the static initializer fail,
        // so McCompat cannot be used at all.
        if (setScreen == null) {
            setScreen = resolveLegacySetScreen();
        }
        // GET_SCREEN_LEGACY is resolved only when the newer accessor is missing; otherwise it
        // stays null and getScreen never reaches it, because GUI_GETTER is then set.
        if (getScreen26_2 == null) {
            getScreenLegacy = resolveLegacyGetScreen();
        }

        try {
            sendOverlay = MethodHandles.lookup().findVirtual(LocalPlayer.class,
                    "sendOverlayMessage", MethodType.methodType(void.class, Component.class));
        } catch (Exception e) {
            // Falls back to the Gui method, or to null, in which case sendOverlayMessage does
            // nothing.
            sendOverlay = resolveLegacyOverlay();
        }

        SET_SCREEN = setScreen;
        GET_SCREEN_26_2 = getScreen26_2;
        GET_SCREEN_LEGACY = getScreenLegacy;
        SEND_OVERLAY = sendOverlay;
        GUI_GETTER = guiGetter;
    }

    private static MethodHandle resolveLegacySetScreen() {
        try {
            return MethodHandles.lookup().findVirtual(Minecraft.class, "setScreen",
                    MethodType.methodType(void.class, Screen.class));
        } catch (Exception e) {
            throw new RuntimeException("Cannot resolve setScreen", e);
        }
    }

    private static MethodHandle resolveLegacyGetScreen() {
        try {
            return MethodHandles.lookup().findGetter(Minecraft.class, "screen", Screen.class);
        } catch (Exception e) {
            throw new RuntimeException("Cannot resolve getScreen", e);
        }
    }

    /**
     * This handle takes a Gui as receiver plus a Component and a boolean, a shape
     * sendOverlayMessage tells apart by its first parameter type.
     */
    private static MethodHandle resolveLegacyOverlay() {
        try {
            Class<?> guiClass = Class.forName("net.minecraft.client.gui.Gui");
            return MethodHandles.lookup().findVirtual(guiClass, "setOverlayMessage",
                    MethodType.methodType(void.class, Component.class, boolean.class));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any failure, including a failed handle call, is rethrown wrapped in a RuntimeException.
     */
    public static void setScreen(Minecraft mc, Screen screen) {
        try {
            if (GUI_GETTER != null) {
                Object gui = GUI_GETTER.invoke(mc);
                SET_SCREEN.invoke(gui, screen);
            } else {
                SET_SCREEN.invoke(mc, screen);
            }
        } catch (Throwable e) {
            throw new RuntimeException("setScreen failed", e);
        }
    }

    public static Screen getScreen(Minecraft mc) {
        try {
            if (GUI_GETTER != null) {
                Object gui = GUI_GETTER.invoke(mc);
                return (Screen) GET_SCREEN_26_2.invoke(gui);
            }
            return (Screen) GET_SCREEN_LEGACY.invoke(mc);
        } catch (Throwable e) {
            throw new RuntimeException("getScreen failed", e);
        }
    }

    public static void sendOverlayMessage(LocalPlayer player, Component message) {
        // Does nothing for a null player or when no overlay method was found, and swallows any
        // failure from the call itself.
        if (SEND_OVERLAY == null || player == null) return;
        try {
            // The receiver is parameter 0 of a findVirtual handle, so LocalPlayer there means the
            // per-player method; otherwise the handle is Gui.setOverlayMessage, called on the
            // game's Gui with false for its boolean.
            if (SEND_OVERLAY.type().parameterType(0) == LocalPlayer.class) {
                SEND_OVERLAY.invoke(player, message);
            } else {
                Object gui = Minecraft.getInstance().gui;
                SEND_OVERLAY.invoke(gui, message, false);
            }
        } catch (Throwable ignored) {}
    }

    // --- Skin Rendering (reflective lookup of the "skin" method) ---

    private static volatile Method skinMethod;
    /**
     * True when the chosen skin method's first parameter is Model.Simple; getCapeModel reads it to
     * pick the cape model class.
     */
    private static volatile boolean capeUseSimpleModel;
    private static volatile Object cachedCapeModel;

    private static void resolveSkinMethod() {
        // Once a method is found the scan is skipped; while none is found it repeats on every
        // call.
        if (skinMethod != null) return;
        for (Method m : GuiGraphicsExtractor.class.getMethods()) {
            // The receiver is not counted, so the 10 parameters match the model, texture, four
            // floats and four ints that renderSkin passes; the first match whose first parameter
            // is a Model type wins.
            if (m.getName().equals("skin") && m.getParameterCount() == 10) {
                Class<?> firstParam = m.getParameterTypes()[0];
                if (Model.class.isAssignableFrom(firstParam)) {
                    skinMethod = m;
                    // The name check also accepts any nested class named Simple, not only
                    // Model.Simple.
                    capeUseSimpleModel = (firstParam == Model.Simple.class
                            || firstParam.getSimpleName().equals("Simple"));
                    return;
                }
            }
        }
    }

    public static void renderSkin(GuiGraphicsExtractor guiGraphics, Object model, Identifier texture,
                                  float scale, float rotationX, float rotationY, float pivotY,
                                  int x1, int y1, int x2, int y2) {
        try {
            resolveSkinMethod();
            // With no matching method, drawing is skipped silently; failures of the call itself
            // are logged at debug level only.
            if (skinMethod == null) return;
            skinMethod.invoke(guiGraphics, model, texture, scale, rotationX, rotationY, pivotY, x1, y1, x2, y2);
        } catch (Exception e) {
            ZenteLorMod.LOGGER.debug("McCompat.renderSkin failed", e);
        }
    }

    public static Object getCapeModel() {
        // The first model built is returned from then on, whatever the skin lookup later finds.
        if (cachedCapeModel != null) return cachedCapeModel;
        resolveSkinMethod();
        ModelPart capePart = Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER_CAPE);
        // If no skin method was found the flag stays false, and PlayerCapeModel is used.
        if (capeUseSimpleModel) {
            cachedCapeModel = new Model.Simple(capePart, RenderTypes::entityCutout);
        } else {
            cachedCapeModel = new PlayerCapeModel(capePart);
        }
        return cachedCapeModel;
    }

    // --- Entity Rendering (single reflective call) ---
    private static volatile Method entityMethod;

    /**
     * The method is chosen once, as the first 9-parameter method whose first parameter accepts
     * this renderState. Later calls reuse it whatever their renderState class is. getMethods has
     * no fixed order, so when several methods match, which one is picked is not fixed.
     */
    public static void renderEntity(GuiGraphicsExtractor guiGraphics, Object renderState,
                                    float size, Object translation, Object rotation,
                                    Object xRotation, int x1, int y1, int x2, int y2) {
        try {
            // Lookup uses the first renderState seen; if no method fits, the call returns and the
            // search runs again on the next call.
            if (entityMethod == null) {
                for (Method m : GuiGraphicsExtractor.class.getMethods()) {
                    if (m.getParameterCount() == 9 && m.getParameterTypes()[0].isAssignableFrom(renderState.getClass())) {
                        entityMethod = m;
                        break;
                    }
                }
                if (entityMethod == null) return;
            }
            entityMethod.invoke(guiGraphics, renderState, size, translation, rotation, xRotation, x1, y1, x2, y2);
        } catch (Exception e) {
            // Logged at warn level, unlike renderSkin, which logs failures at debug level.
            ZenteLorMod.LOGGER.warn("McCompat.renderEntity failed", e);
        }
    }

    private McCompat() {}
}
