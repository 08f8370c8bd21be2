package com.galsatro.app.clientapi;

/**
 * Stand-in for the SWIG proxy of the OpenVPN3 core's ClientAPI::ConnectionInfo: the server the
 * session reached and the tunnel's IPv4 gateway; empty until connected.
 */
public class ClientAPI_ConnectionInfo {
    private String serverIp = "";
    private String gw4 = "";

    public String getServerIp() { return serverIp; }
    public void setServerIp(String value) { serverIp = value; }
    public String getGw4() { return gw4; }
    public void setGw4(String value) { gw4 = value; }
}
