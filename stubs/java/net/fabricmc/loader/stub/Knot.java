// Stand-in for Fabric Loader's launcher (the host, which can't be had here). It reads
// fabric.mod.json, bootstraps the real sponge-mixin with the mixin config named there, loads the
// game's main class through a class loader that passes the game's and the mod's classes through
// the mixin transformer, and calls the mod's entrypoints (main, then client) when the client starts.
package net.fabricmc.loader.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Knot {
    public static final String DEFAULT_MAIN = "net.minecraft.client.main.Main";
    private static IMixinTransformer transformer;

    private Knot() {}

    /** Arguments: [main class] [game arguments...]. */
    public static void main(String[] args) throws Throwable {
        String mainClass = args.length > 0 ? args[0] : DEFAULT_MAIN;
        String[] gameArgs = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
        ClassLoader loader = newGameClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            loader.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) gameArgs);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** A fresh game: its own copies of the game's and the mod's classes, with the mixins applied. */
    public static synchronized ClassLoader newGameClassLoader() {
        if (transformer == null) {
            System.setProperty("mixin.service", MixinService.class.getName());
            MixinBootstrap.init();
            String config = modJson().get("mixins").getAsJsonArray().get(0).getAsString();
            Mixins.addConfiguration(config);
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            MixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
            transformer = MixinService.transformerFactory.createTransformer();
        }
        return new GameClassLoader(Knot.class.getClassLoader(), transformer);
    }

    /** Runs the mod's main, then client, entrypoints with classes from the game's loader. */
    public static void startClient(ClassLoader gameLoader) {
        JsonObject entrypoints = modJson().getAsJsonObject("entrypoints");
        try {
            for (String name : entrypointClasses(entrypoints, "main")) {
                ((ModInitializer) gameLoader.loadClass(name).getDeclaredConstructor().newInstance()).onInitialize();
            }
            for (String name : entrypointClasses(entrypoints, "client")) {
                ((ClientModInitializer) gameLoader.loadClass(name).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not start the mod's entrypoints", e);
        }
    }

    private static String[] entrypointClasses(JsonObject entrypoints, String kind) {
        JsonArray list = entrypoints.has(kind) ? entrypoints.getAsJsonArray(kind) : new JsonArray();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            JsonElement entry = list.get(i);
            names[i] = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
        }
        return names;
    }

    private static JsonObject modJson() {
        try (InputStream in = Knot.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("fabric.mod.json is not on the classpath");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read fabric.mod.json", e);
        }
    }
}
