/*
 * Common entry point that holds the mod id, used as the resource namespace and the logger name,
 * and only logs at startup.
 */
package com.zentelor;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZenteLorMod implements ModInitializer {
    public static final String MOD_ID = "zentelor";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("ZenteLor mod initialized!");
    }
}
