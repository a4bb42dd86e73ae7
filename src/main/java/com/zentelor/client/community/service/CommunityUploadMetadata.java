/*
 * Immutable bundle of the details sent with a skin upload: the player's uuid and name, the skin
 * model, the file hash, the name, category and description, the tags and the primary colors.
 */
package com.zentelor.client.community.service;

import java.util.Collections;
import java.util.List;

public final class CommunityUploadMetadata {
    private final String minecraftUuid;
    private final String minecraftName;
    private final String skinModel;
    private final String fileHash;
    private final String name;
    private final String category;
    private final List<String> tags;
    private final String description;
    private final List<String> primaryColors;

    public CommunityUploadMetadata(String minecraftUuid,
                                   String minecraftName,
                                   String skinModel,
                                   String fileHash,
                                   String name,
                                   String category,
                                   List<String> tags,
                                   String description,
                                   List<String> primaryColors) {
        // String fields are stored as given, with no trimming or blank-to-null step, unlike the
        // skin filter.
        this.minecraftUuid = minecraftUuid;
        this.minecraftName = minecraftName;
        this.skinModel = skinModel;
        this.fileHash = fileHash;
        this.name = name;
        this.category = category;
        // Null lists become empty; a non-null list is wrapped read-only but not copied, so later
        // edits by the caller show through the getter.
        this.tags = tags == null ? Collections.emptyList() : Collections.unmodifiableList(tags);
        this.description = description;
        // The same null-to-empty and wrapping rule as for tags applies, so neither list getter
        // ever returns null.
        this.primaryColors = primaryColors == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(primaryColors);
    }

    public String getMinecraftUuid() {
        return minecraftUuid;
    }

    public String getMinecraftName() {
        return minecraftName;
    }

    public String getSkinModel() {
        return skinModel;
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Adding or removing through the returned list throws UnsupportedOperationException.
     */
    public List<String> getTags() {
        return tags;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getPrimaryColors() {
        return primaryColors;
    }
}
