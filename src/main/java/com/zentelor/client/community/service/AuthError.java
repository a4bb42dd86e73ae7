/*
 * Signals that the community server refused access; send() raises it for HTTP status 401 and 403.
 */
package com.zentelor.client.community.service;

public final class AuthError extends CommunityServiceException {
    public AuthError(String message) {
        super(message);
    }

    public AuthError(String message, Throwable cause) {
        super(message, cause);
    }
}
