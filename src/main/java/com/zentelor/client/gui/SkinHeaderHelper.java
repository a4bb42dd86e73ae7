/*
 * Provides static helpers shared by the skin screens: a centred title, clipboard access, opening
 * the capes or skins folder under the game directory, and a PNG import that copies a chosen file
 * into the skins folder. Both folder opening and import create the target folder first. They
 * report failures through the log, returning normally or null rather than throwing.
 */
package com.zentelor.client.gui;

import com.zentelor.ZenteLorMod;

import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Shared header rendering and folder/file actions for skin screens.
 */
public final class SkinHeaderHelper {

    /**
     * Private so the helper is never instantiated.
     */
    private SkinHeaderHelper() {
    }

    public static void drawHeader(GuiGraphicsExtractor guiGraphics, Font font, int width, Component title) {
        // The title is centred on half the width at y 15 in opaque white.
        guiGraphics.centeredText(font, title, width / 2, 15, 0xFFFFFFFF);
    }

    public static void openCapesFolder() {
        openGameSubfolder("capes");
    }

    public static void openSkinsFolder() {
        openGameSubfolder("skins");
    }

    public static void copyToClipboard(String text) {
        Minecraft.getInstance().keyboardHandler.setClipboard(text);
    }

    private static void openGameSubfolder(String name) {
        Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve(name);
        try {
            // Creating the folder first means a fresh game directory opens an empty folder instead
            // of failing.
            Files.createDirectories(dir);
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // On Windows the folder is handed to explorer.exe directly. Elsewhere java.awt.Desktop
            // is used, but only if it supports the open action.
            if (os.contains("win")) {
                new ProcessBuilder("explorer.exe", dir.toString()).start();
                return;
            }
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                ZenteLorMod.LOGGER.warn("Desktop open action is not supported on this system.");
                return;
            }
            Desktop.getDesktop().open(dir.toFile());
        } catch (IOException | SecurityException | UnsupportedOperationException e) {
            ZenteLorMod.LOGGER.warn("Could not open {} folder", name, e);
        }
    }

    /**
     * Opens a file dialog filtered to PNG, copies the selection into {@code gameDir/skins},
     * and returns the destination path.
     */
    @Nullable
    static Path importSkinToSkinsFolder() {
        // The AWT file dialog needs a display, so headless runs return null at once.
        if (GraphicsEnvironment.isHeadless()) {
            ZenteLorMod.LOGGER.warn("Cannot import skin in headless environment.");
            return null;
        }

        FileDialog dialog = new FileDialog((Frame) null, "Import Skin", FileDialog.LOAD);
        dialog.setFile("*.png");
        // The modal LOAD dialog blocks here until a file is chosen or the dialog is cancelled.
        dialog.setVisible(true);

        String dir = dialog.getDirectory();
        String file = dialog.getFile();
        dialog.dispose();
        // Either part is null when the dialog was cancelled.
        if (dir == null || file == null) {
            return null;
        }

        Path source = Path.of(dir, file);
        String lower = source.getFileName().toString().toLowerCase(Locale.ROOT);
        // The *.png pattern is only a hint to the dialog, so the extension is checked again,
        // ignoring case.
        if (!lower.endsWith(".png")) {
            ZenteLorMod.LOGGER.warn("Ignored non-png import: {}", source);
            return null;
        }

        Path skinsDir = Minecraft.getInstance().gameDirectory.toPath().resolve("skins");
        try {
            Files.createDirectories(skinsDir);
            Path target = skinsDir.resolve(source.getFileName().toString());
            // A file with the same name already in the skins folder is replaced.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            ZenteLorMod.LOGGER.info("Imported skin to {}", target);
            return target;
        } catch (IOException e) {
            ZenteLorMod.LOGGER.warn("Failed importing skin from {}", source, e);
            return null;
        }
    }
}
