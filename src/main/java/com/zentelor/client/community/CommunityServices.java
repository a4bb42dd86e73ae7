/*
 * Lazily builds one shared config, auth service and skin service, in that order, since the skin
 * service takes the other two. Every getter calls the synchronized initialize first, so all
 * threads get the same instances, and once config is set later calls return at once.
 */
package com.zentelor.client.community;

import com.zentelor.client.community.service.CommunityAuthService;
import com.zentelor.client.community.service.CommunitySkinService;
import com.zentelor.client.community.service.SupabaseAnonymousAuthService;
import com.zentelor.client.community.service.SupabaseCommunitySkinService;

public final class CommunityServices {
    private static CommunityConfig config;
    private static CommunityAuthService authService;
    private static CommunitySkinService skinService;

    private CommunityServices() {}

    public static synchronized void initialize() {
        if (config != null) {
            return;
        }

        config = CommunityConfig.load();
        authService = new SupabaseAnonymousAuthService(config);
        skinService = new SupabaseCommunitySkinService(config, authService);
    }

    public static CommunityConfig getConfig() {
        initialize();
        return config;
    }

    public static CommunitySkinService getSkinService() {
        initialize();
        return skinService;
    }

    public static CommunityAuthService getAuthService() {
        initialize();
        return authService;
    }
}
