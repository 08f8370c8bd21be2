package com.galsatro.app.service;

/**
 * The session has no username or token to give the OpenVPN core.
 */
public class CredsUnspecifiedError extends Exception {
    public CredsUnspecifiedError(String message) {
        super(message);
    }
}
