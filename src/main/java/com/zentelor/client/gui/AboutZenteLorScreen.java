/*
 * Fixed contact screen made of a dark full-screen fill, the shared header, five lines of text and
 * a row of three footer buttons. Back reopens the screen passed to the constructor. The two copy
 * buttons each put a fixed string on the clipboard through SkinHeaderHelper and then show a short
 * overlay confirmation.
 */
package com.zentelor.client.gui;

import com.zentelor.client.McCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Contact info screen with buttons to copy the Discord username and the project link.
 */
public class AboutZenteLorScreen extends Screen {
    /**
     * The displayed username and the copied text are separate constants, so the label and the
     * clipboard value can be changed independently.
     */
    private static final String DISCORD_USERNAME = "examplehandle";
    private static final String DISCORD_CLIPBOARD_TEXT = "examplehandle";
    private static final String MODRINTH_URL = "https://mods.example/zentelor";

    private static final int BODY_MARGIN_X = 40;
    private static final int BODY_START_Y = 44;
    private static final int LINE_GAP = 12;

    private final Screen parent;

    public AboutZenteLorScreen(Screen parent) {
        super(Component.literal("About ZenteLor"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        // All three buttons share one 20-high row 28 pixels above the bottom edge. Back hugs the
        // left padding, Copy Discord is centered and Copy Modrinth hugs the right edge; at width
        // 400 their x values are 10, (400 - 130) / 2 = 135 and 400 - 10 - 118 = 272.
        int footerY = height - 28;
        int padding = 10;
        int backW = 72;
        int copyW = 130;
        int modrinthW = 118;

        addRenderableWidget(Button.builder(Component.literal("Back"), b -> goBack())
                .bounds(padding, footerY, backW, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Copy Discord"), b -> copyDiscord())
                .bounds((width - copyW) / 2, footerY, copyW, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Copy Modrinth"), b -> copyModrinthUrl())
                .bounds(width - padding - modrinthW, footerY, modrinthW, 20)
                .build());
    }

    private void goBack() {
        McCompat.setScreen(Minecraft.getInstance(), parent);
    }

    private void copyDiscord() {
        // The copy comes first, then a confirmation is sent through McCompat.sendOverlayMessage
        // for the local player.
        SkinHeaderHelper.copyToClipboard(DISCORD_CLIPBOARD_TEXT);
        McCompat.sendOverlayMessage(Minecraft.getInstance().player,
                Component.literal("Copied examplehandle — paste in Discord (Add Friend)"));
    }

    private void copyModrinthUrl() {
        SkinHeaderHelper.copyToClipboard(MODRINTH_URL);
        McCompat.sendOverlayMessage(Minecraft.getInstance().player,
                Component.literal("Copied Modrinth link — paste into your browser"));
    }

    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Paints an opaque fill across the whole screen behind the widgets and text.
        guiGraphics.fill(0, 0, width, height, 0xFF1A1A2E);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The superclass pass runs first so the header and body text drawn afterwards land on top
        // of it.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        SkinHeaderHelper.drawHeader(guiGraphics, this.font, width, getTitle());

        // Each line sits LINE_GAP below the one before, so the five lines fall at y = 44, 56, 68,
        // 80 and 92. The username line is white and the rest use shades of gray.
        int y = BODY_START_Y;

        guiGraphics.text(font, Component.literal("Thanks for using ZenteLor."), BODY_MARGIN_X, y, 0xFFCCCCCC);
        y += LINE_GAP;
        guiGraphics.text(font, Component.literal(
                "If you want to say thanks or ask a quick question, you can find the author on Discord:"),
                BODY_MARGIN_X, y, 0xFFAAAAAA);
        y += LINE_GAP;
        guiGraphics.text(font, Component.literal("Username: " + DISCORD_USERNAME), BODY_MARGIN_X, y, 0xFFFFFFFF);
        y += LINE_GAP;
        guiGraphics.text(font, Component.literal(
                "Use Copy Discord below, then paste into Discord (Add Friend)."),
                BODY_MARGIN_X, y, 0xFF888888);
        y += LINE_GAP;
        guiGraphics.text(font, Component.literal(
                "Bug reports and suggestions: use Copy Modrinth, then paste the link in your browser."),
                BODY_MARGIN_X, y, 0xFF888888);
    }
}
