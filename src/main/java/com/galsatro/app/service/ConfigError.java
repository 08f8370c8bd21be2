package com.galsatro.app.service;

/**
 * The OpenVPN profile could not be evaluated; NetCoreService reports it as a bad line format.
 */
public class ConfigError extends Exception {
    public ConfigError(String message) {
        super(message);
    }
}
