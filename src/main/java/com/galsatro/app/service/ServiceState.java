/*
 * Mutable holder pairing one of five connection states with a message string.
 */
package com.galsatro.app.service;

public class ServiceState {

    public enum State {
        UNCONNECTED, CONNECTING, PAUSED, CONNECTED, TIMEOUT
    }

    public State state;

    public String message;

    public ServiceState(State state, String message) {
        this.state = state;
        this.message = message;
    }
}
