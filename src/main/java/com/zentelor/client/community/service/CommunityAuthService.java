/*
 * Supplies a signed-in community session or fails with an auth or network error.
 */
package com.zentelor.client.community.service;

public interface CommunityAuthService {
    CommunityAuthSession ensureSignedIn() throws AuthError, NetworkError;
}
