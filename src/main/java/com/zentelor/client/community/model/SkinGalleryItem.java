/*
 * Immutable description of one gallery skin, built only through two factories: local for a file on
 * disk and community for a remotely listed entry. sourceType tells which location field is set,
 * and the community-only metadata stays null or zero for local items.
 */
package com.zentelor.client.community.model;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class SkinGalleryItem {
    private final String id;
    private final String displayName;
    private final SkinSourceType sourceType;
    /**
     * Set only for LOCAL items; community items hold null here.
     */
    @Nullable
    private final Path localPath;
    /**
     * Set only for COMMUNITY items; local items hold null here.
     */
    @Nullable
    private final String remotePath;
    @Nullable
    private final String uploaderName;
    @Nullable
    private final String uploaderMinecraftUuid;
    @Nullable
    private final Instant createdAt;
    @Nullable
    private final String category;
    /**
     * Never null: a null argument becomes an empty list, and otherwise the caller's list is
     * wrapped read-only rather than copied, so later changes the caller makes to it still show
     * through.
     */
    private final List<String> tags;
    @Nullable
    private final String description;
    /**
     * Always 0 for local items.
     */
    private final int downloadCount;
    @Nullable
    private final String uploaderUserId;

    /**
     * Private, so that every instance carries the sourceType and location pair chosen by one of
     * the factories.
     */
    private SkinGalleryItem(String id, String displayName, SkinSourceType sourceType,
                            @Nullable Path localPath, @Nullable String remotePath,
                            @Nullable String uploaderName, @Nullable String uploaderMinecraftUuid,
                            @Nullable Instant createdAt, @Nullable String category,
                            @Nullable List<String> tags, @Nullable String description,
                            int downloadCount, @Nullable String uploaderUserId) {
        this.id = id;
        this.displayName = displayName;
        this.sourceType = sourceType;
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.uploaderName = uploaderName;
        this.uploaderMinecraftUuid = uploaderMinecraftUuid;
        this.createdAt = createdAt;
        this.category = category;
        this.tags = tags == null ? Collections.emptyList() : Collections.unmodifiableList(tags);
        this.description = description;
        this.downloadCount = downloadCount;
        this.uploaderUserId = uploaderUserId;
    }

    /**
     * The local data source passes the file name as both the id and the display name.
     */
    public static SkinGalleryItem local(String id, String displayName, Path localPath) {
        return new SkinGalleryItem(id, displayName, SkinSourceType.LOCAL, localPath, null,
                null, null, null, null, null, null, 0, null);
    }

    /**
     * Stores every argument as given, except tags, which are wrapped as described on the field.
     */
    public static SkinGalleryItem community(String id, String displayName, String remotePath,
                                            @Nullable String uploaderName,
                                            @Nullable String uploaderMinecraftUuid,
                                            @Nullable Instant createdAt,
                                            @Nullable String category,
                                            @Nullable List<String> tags,
                                            @Nullable String description,
                                            int downloadCount,
                                            @Nullable String uploaderUserId) {
        return new SkinGalleryItem(id, displayName, SkinSourceType.COMMUNITY, null, remotePath,
                uploaderName, uploaderMinecraftUuid, createdAt, category, tags, description,
                downloadCount, uploaderUserId);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public SkinSourceType getSourceType() {
        return sourceType;
    }

    @Nullable
    public Path getLocalPath() {
        return localPath;
    }

    @Nullable
    public String getRemotePath() {
        return remotePath;
    }

    @Nullable
    public String getUploaderName() {
        return uploaderName;
    }

    @Nullable
    public String getUploaderMinecraftUuid() {
        return uploaderMinecraftUuid;
    }

    @Nullable
    public Instant getCreatedAt() {
        return createdAt;
    }

    @Nullable
    public String getCategory() {
        return category;
    }

    /**
     * Read-only view; adding or removing through it throws UnsupportedOperationException.
     */
    public List<String> getTags() {
        return tags;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    @Nullable
    public String getUploaderUserId() {
        return uploaderUserId;
    }
}
