// Stand-in for Fabric API's KeyMappingHelper (the host, which can't be had here).
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping existing : KeyMapping.registered()) {
            if (existing.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
            }
        }
        KeyMapping.registered().add(mapping);
        return mapping;
    }
}
