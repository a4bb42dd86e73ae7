/*
 * Signals an unreachable server, an interrupted request, an unexpected status or an unreadable
 * response body.
 */
package com.zentelor.client.community.service;

public final class NetworkError extends CommunityServiceException {
    public NetworkError(String message) {
        super(message);
    }

    public NetworkError(String message, Throwable cause) {
        super(message, cause);
    }
}
