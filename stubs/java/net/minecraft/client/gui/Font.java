// Stand-in for Minecraft's Font (the host, which can't be had here): a fixed-width font of 6 px a
// character (4 px a space), 9 px a line.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += charWidth(text.charAt(i));
        }
        return w;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += charWidth(text.charAt(i));
            if (w > maxWidth) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    static int charWidth(char c) {
        return c == ' ' ? 4 : 6;
    }
}
