package com.galsatro.app.clientapi;

/**
 * Stand-in for the SWIG proxy of the OpenVPN3 core's ClientAPI::Status: how a call, or a whole
 * session, ended.
 */
public class ClientAPI_Status {
    private boolean error;
    private String message = "";

    public ClientAPI_Status() {
    }

    ClientAPI_Status(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    public boolean getError() { return error; }
    public void setError(boolean value) { error = value; }
    public String getMessage() { return message; }
    public void setMessage(String value) { message = value; }
}
