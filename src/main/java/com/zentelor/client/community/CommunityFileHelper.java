package com.zentelor.client.community;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraft.client.Minecraft;

/**
 * File helpers shared by the share and community flows.
 */
public final class CommunityFileHelper {

    private CommunityFileHelper() {}

    /**
     * Lower-case hex SHA-256 of the file, or "" when it cannot be read.
     */
    public static String sha256Hex(Path file) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file));
            return HexFormat.of().formatHex(digest);
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Writes the PNG into the skins folder under the display name made safe for a file name. An
     * existing file is never overwritten: "name.png" is followed by "name_2.png", "name_3.png"...
     */
    public static Path saveToLocalSkins(byte[] png, String displayName) throws IOException {
        Path skinsDir = Minecraft.getInstance().gameDirectory.toPath().resolve("skins");
        Files.createDirectories(skinsDir);
        String base = displayName == null ? "" : displayName.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.isEmpty() || base.chars().allMatch(c -> c == '.')) {
            base = "community_skin";
        }
        Path target = skinsDir.resolve(base + ".png");
        for (int n = 2; Files.exists(target); n++) {
            target = skinsDir.resolve(base + "_" + n + ".png");
        }
        Files.write(target, png);
        return target;
    }
}
