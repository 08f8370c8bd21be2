package com.galsatro.app.clientapi;

/**
 * Stand-in for the SWIG proxy of the OpenVPN3 core's ClientAPI::LogInfo: one log line.
 */
public class ClientAPI_LogInfo {
    private String text = "";

    public ClientAPI_LogInfo() {
    }

    ClientAPI_LogInfo(String text) {
        this.text = text;
    }

    public String getText() { return text; }
    public void setText(String value) { text = value; }
}
