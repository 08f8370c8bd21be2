package com.galsatro.app.clientapi;

/**
 * Stand-in for the SWIG proxy of the OpenVPN3 core's ClientAPI::Event: one step of a session
 * (RESOLVE, CONNECTED, PAUSE, ...), with its detail text.
 */
public class ClientAPI_Event {
    private boolean error;
    private boolean fatal;
    private String name = "";
    private String info = "";

    public ClientAPI_Event() {
    }

    ClientAPI_Event(String name, String info, boolean error, boolean fatal) {
        this.name = name;
        this.info = info;
        this.error = error;
        this.fatal = fatal;
    }

    public boolean getError() { return error; }
    public void setError(boolean value) { error = value; }
    public boolean getFatal() { return fatal; }
    public void setFatal(boolean value) { fatal = value; }
    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public String getInfo() { return info; }
    public void setInfo(String value) { info = value; }
}
