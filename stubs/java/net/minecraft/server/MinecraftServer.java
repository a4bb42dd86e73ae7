// Stand-in for Minecraft's integrated server (the host, which can't be had here): nothing runs on it.
package net.minecraft.server;

public class MinecraftServer {
    protected void loadLevel() {
    }
}
