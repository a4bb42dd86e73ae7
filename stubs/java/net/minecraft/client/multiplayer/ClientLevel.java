// Stand-in for Minecraft's ClientLevel, the joined world (the host, which can't be had here).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
