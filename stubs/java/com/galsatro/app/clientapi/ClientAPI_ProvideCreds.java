package com.galsatro.app.clientapi;

/**
 * Stand-in for the SWIG proxy of the OpenVPN3 core's ClientAPI::ProvideCreds: the username and
 * password the profile's auth-user-pass asks for.
 */
public class ClientAPI_ProvideCreds {
    private String username = "";
    private String password = "";

    public String getUsername() { return username; }
    public void setUsername(String value) { username = value; }
    public String getPassword() { return password; }
    public void setPassword(String value) { password = value; }
}
