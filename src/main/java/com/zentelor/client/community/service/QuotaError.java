/*
 * Marks a community service failure as a quota error carrying a message.
 */
package com.zentelor.client.community.service;

public final class QuotaError extends CommunityServiceException {
    public QuotaError(String message) {
        super(message);
    }
}
