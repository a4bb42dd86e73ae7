// Stand-in for Fabric Loader's ModInitializer (the host, which can't be had here).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
