package com.zentelor.client.community.service;

/**
 * Base of every failure the community services report; the message is shown to the player.
 */
public class CommunityServiceException extends Exception {
    public CommunityServiceException(String message) {
        super(message);
    }

    public CommunityServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
