package com.zentelor.client.community.datasource;

import com.zentelor.client.community.model.SkinPage;
import com.zentelor.client.community.service.CommunityServiceException;

/**
 * Abstraction over a paged source of skins for the community gallery UI.
 */
public interface SkinGalleryDataSource {
    /**
     * Page indices start at 0. The shown implementations treat a negative index as 0 and a size
     * below 1 as 1.
     */
    SkinPage loadPage(int pageIndex, int pageSize) throws CommunityServiceException;
}
