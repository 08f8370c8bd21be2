/*
 * Lists three connection states: not connected, connecting and connected.
 */
package com.galsatro.app.data;

public enum ConnectState {
    UNCONNECTED,
    CONNECTING,
    CONNECTED,
}
