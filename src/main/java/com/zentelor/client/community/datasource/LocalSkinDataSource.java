/*
 * Pages through the .png files in the game directory's skins folder, rereading the folder on every
 * call and slicing the sorted list by page index and size.
 */
package com.zentelor.client.community.datasource;

import com.zentelor.client.community.model.SkinGalleryItem;
import com.zentelor.client.community.model.SkinPage;
import com.zentelor.client.community.service.CommunityServiceException;
import com.zentelor.client.community.service.ValidationError;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

public final class LocalSkinDataSource implements SkinGalleryDataSource {
    @Override
    public SkinPage loadPage(int pageIndex, int pageSize) throws CommunityServiceException {
        Path skinsDir = Minecraft.getInstance().gameDirectory.toPath().resolve("skins");
        if (!Files.isDirectory(skinsDir)) {
            return new SkinPage(List.of(), false, "");
        }

        // Only regular files whose names end in .png, in any letter case, are kept, sorted by
        // Path's natural ordering so that slices stay consistent while the folder is unchanged.
        try (Stream<Path> stream = Files.list(skinsDir)) {
            List<SkinGalleryItem> all = stream
                    .filter(Files::isRegularFile)
                    .filter(this::isPng)
                    .sorted()
                    .map(path -> SkinGalleryItem.local(
                            path.getFileName().toString(),
                            path.getFileName().toString(),
                            path
                    ))
                    .collect(Collectors.toList());

            int safePageSize = Math.max(1, pageSize);
            // Example: page 2 at size 10 starts at item 20; with 25 files it returns items 20 to
            // 24, and hasNext is false.
            int start = Math.max(0, pageIndex) * safePageSize;
            if (start >= all.size()) {
                return new SkinPage(List.of(), false, "");
            }

            int end = Math.min(all.size(), start + safePageSize);
            boolean hasNext = end < all.size();
            return new SkinPage(all.subList(start, end), hasNext, "");
        } catch (IOException e) {
            // Listing failures surface as a ValidationError with a fixed message, and the
            // IOException is not attached.
            throw new ValidationError("Failed to load local skins folder.");
        }
    }

    public List<SkinGalleryItem> loadAll() throws CommunityServiceException {
        // Returns only page 0 at this fixed size, so any files beyond that size are left out.
        SkinPage first = loadPage(0, 536870911);
        return first.getItems();
    }

    private boolean isPng(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".png");
    }
}
