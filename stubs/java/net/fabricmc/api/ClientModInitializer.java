// Stand-in for Fabric Loader's ClientModInitializer (the host, which can't be had here).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
