/*
 * Registers a K key binding when the client starts and adds a handler that runs at the end of
 * every client tick. The first tick that finds both a player and a level starts the skin,
 * community and cape services, and a static flag keeps that from running twice. Every tick with a
 * loaded world then empties the queued key presses, opening the skin selection screen once for
 * each press.
 */
package com.zentelor;

import com.mojang.blaze3d.platform.InputConstants;
import com.zentelor.client.McCompat;
import com.zentelor.client.community.CommunityServices;
import com.zentelor.client.cosmetics.cape.CapeManager;
import com.zentelor.client.gui.SkinSelectScreen;
import com.zentelor.client.skin.SkinManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public class ZenteLorClient implements ClientModInitializer {
    
    private static KeyMapping openSkinScreenKey;
    /**
     * Set on the first tick with a loaded world and never cleared, so leaving a world and joining
     * another does not run the initializers again.
     */
    private static boolean skinInitialized = false;

    @Override
    public void onInitializeClient() {
        KeyMapping.Category category = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath(ZenteLorMod.MOD_ID, "keybinds"));

        openSkinScreenKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.zentelor.open_skin_screen",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            category
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!skinInitialized && client.player != null && client.level != null) {
                SkinManager.initialize();
                CommunityServices.initialize();
                CapeManager.initialize();
                skinInitialized = true;
            }

            // With no player or level the handler stops here, so the key is only read in-world.
            if (client.player == null || client.level == null) return;
            
            // consumeClick returns true once per press counted since it was last read, so two
            // presses within one tick open the screen twice.
            while (openSkinScreenKey.consumeClick()) {
                openSkinScreen(client);
            }
        });
        
        ZenteLorMod.LOGGER.info("ZenteLor client initialized!");
    }
    
    private void openSkinScreen(Minecraft client) {
        // Deferred through execute, so the switch runs as a client task; the current screen is
        // read when the task runs and becomes the new screen's parent.
        client.execute(() -> McCompat.setScreen(client, new SkinSelectScreen(McCompat.getScreen(client))));
    }
}
