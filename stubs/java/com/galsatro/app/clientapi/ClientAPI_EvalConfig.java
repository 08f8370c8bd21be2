/*
 * Keeps only a few result fields; the core's EvalConfig also reports profileName, friendlyName,
 * externalPki and more.
 */
package com.galsatro.app.clientapi;

/**
 * Stand-in for the SWIG proxy of the OpenVPN3 core's ClientAPI::EvalConfig: the result of
 * evaluating a profile.
 */
public class ClientAPI_EvalConfig {
    private boolean error;
    private String message = "";
    private String remoteHost = "";
    private int remotePort;
    private String remoteProto = "";
    private boolean autologin;

    public boolean getError() { return error; }
    public void setError(boolean value) { error = value; }
    public String getMessage() { return message; }
    public void setMessage(String value) { message = value; }
    public String getRemoteHost() { return remoteHost; }
    public void setRemoteHost(String value) { remoteHost = value; }
    public int getRemotePort() { return remotePort; }
    public void setRemotePort(int value) { remotePort = value; }
    public String getRemoteProto() { return remoteProto; }
    public void setRemoteProto(String value) { remoteProto = value; }
    public boolean getAutologin() { return autologin; }
    public void setAutologin(boolean value) { autologin = value; }
}
