package com.zentelor.client.community.service;

import com.zentelor.client.community.model.SkinGalleryItem;
import com.zentelor.client.community.model.SkinPage;

import java.nio.file.Path;

/**
 * Remote store of community skins. The default listSkins overload delegates to the three-argument
 * form.
 */
public interface CommunitySkinService {
    /**
     * Lists community skins with an optional filter and sort order.
     *
     * @param pageToken optional token from a previous page
     * @param limit     max items to return
     * @param filter    category / name search criteria; pass {@link CommunitySkinFilter#NONE} for no filtering
     */
    SkinPage listSkins(String pageToken, int limit, CommunitySkinFilter filter) throws CommunityServiceException;

    /** Convenience overload — lists skins with the default filter. */
    default SkinPage listSkins(String pageToken, int limit) throws CommunityServiceException {
        // Only the three-argument listSkins needs implementing. This form always passes NONE.
        return listSkins(pageToken, limit, CommunitySkinFilter.NONE);
    }

    byte[] downloadSkin(SkinGalleryItem skin) throws CommunityServiceException;

    void uploadSkin(Path file, CommunityUploadMetadata metadata) throws CommunityServiceException;

    void incrementDownloadCount(String skinId) throws CommunityServiceException;

    /**
     * Takes the acting user's ID explicitly alongside the skin ID.
     */
    void deleteSkin(String skinId, String currentUserId) throws CommunityServiceException;

    /** Returns the user ID of the currently authenticated player. */
    String getCurrentUserId() throws CommunityServiceException;
}
