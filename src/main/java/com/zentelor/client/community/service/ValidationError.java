/*
 * Reports rejected input, such as a blank name, unknown category or no deletable row.
 */
package com.zentelor.client.community.service;

public final class ValidationError extends CommunityServiceException {
    public ValidationError(String message) {
        super(message);
    }
}
