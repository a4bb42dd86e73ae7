/*
 * Immutable record of a signed-in user's id, access and refresh tokens, and access-token expiry
 * time.
 */
package com.zentelor.client.community.service;

public final class CommunityAuthSession {
    private final String userId;
    private final String accessToken;
    private final String refreshToken;
    private final long accessExpiresAtMs;

    public CommunityAuthSession(String userId, String accessToken, String refreshToken, long accessExpiresAtMs) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessExpiresAtMs = accessExpiresAtMs;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getAccessExpiresAtMs() {
        return accessExpiresAtMs;
    }

    /**
     * True once nowMs reaches the expiry: with an expiry of 5000, 4999 gives false and 5000 gives
     * true. The caller must pass the same clock units as the stored expiry.
     */
    public boolean shouldRefresh(long nowMs) {
        return nowMs >= accessExpiresAtMs;
    }
}
