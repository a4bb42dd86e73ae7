/*
 * Saves and restores the editor's ten custom palette colors as a pretty-printed JSON file in the
 * config folder under the game directory. The class is also its own Gson data shape: its one
 * instance field, slots, is what gets written and read. Because the constructor is private,
 * instances come only from save and from Gson while loading. loadInto and save are separate static
 * calls that each resolve the path again, and neither throws on I/O trouble; both log the failure
 * and return.
 */
package com.zentelor.client.editor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.zentelor.ZenteLorMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Persists the editor's customizable color palette slots in the game config folder.
 */
public final class EditorColorPaletteStorage {

    /**
     * Both public methods accept only arrays of exactly this length and silently do nothing for
     * any other array.
     */
    public static final int SLOT_COUNT = 10;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private List<Integer> slots;

    private EditorColorPaletteStorage() {
    }

    private static Path getConfigPath() {
        Path configDir = Minecraft.getInstance().gameDirectory.toPath().resolve("config");
        return configDir.resolve("zentelor-editor-palette.json");
    }

    /**
     * Clears the given slots, then loads saved colors into them. No file leaves all null.
     */
    public static void loadInto(Integer[] target) {
        if (target == null || target.length != SLOT_COUNT) {
            return;
        }
        // Clearing happens before the file check, so a missing, empty or unreadable file leaves
        // every slot null and keeps no older values.
        for (int i = 0; i < SLOT_COUNT; i++) {
            target[i] = null;
        }
        Path path = getConfigPath();
        if (!Files.isRegularFile(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            EditorColorPaletteStorage dto = GSON.fromJson(reader, EditorColorPaletteStorage.class);
            if (dto == null || dto.slots == null) {
                return;
            }
            // Extra stored entries are ignored and missing ones stay null: a file with 12 entries
            // fills slots 0-9, and one with 3 entries fills only slots 0-2.
            int n = Math.min(SLOT_COUNT, dto.slots.size());
            for (int i = 0; i < n; i++) {
                Integer c = dto.slots.get(i);
                if (c == null) {
                    continue;
                }
                // A stored color whose alpha byte is zero is dropped, so 0x00FF0000 leaves the
                // slot null while 0xFFFF0000 (read as a negative int) is kept.
                if (isPlausibleArgb(c)) {
                    target[i] = c;
                }
            }
            ZenteLorMod.LOGGER.debug("Loaded editor color palette from {}", path);
        } catch (IOException | JsonParseException e) {
            // An I/O or parse failure is logged, not thrown, and leaves the slots empty.
            ZenteLorMod.LOGGER.warn("Failed to load editor color palette from {}", path, e);
        }
    }

    /** Writes all slots of {@code customPalette} (must be length {@value #SLOT_COUNT}). */
    public static void save(Integer[] customPalette) {
        if (customPalette == null || customPalette.length != SLOT_COUNT) {
            return;
        }
        Path path = getConfigPath();
        EditorColorPaletteStorage dto = new EditorColorPaletteStorage();
        // Null slots are copied as they are, so the list keeps all ten positions in order.
        dto.slots = new ArrayList<>(SLOT_COUNT);
        for (int i = 0; i < SLOT_COUNT; i++) {
            dto.slots.add(customPalette[i]);
        }
        try {
            // Creates the config folder when it is missing; the file itself is replaced on every
            // save.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(dto, writer);
            }
        } catch (IOException e) {
            ZenteLorMod.LOGGER.error("Failed to save editor color palette to {}", path, e);
        }
    }

    private static boolean isPlausibleArgb(int argb) {
        return (argb & 0xFF000000) != 0;
    }
}
