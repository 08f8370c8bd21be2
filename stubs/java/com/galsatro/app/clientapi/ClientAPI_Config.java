/*
 * Holds a few of the core's Config settings as plain Java fields, whereas the SWIG proxy wraps a
 * native struct that has many more settings.
 */
package com.galsatro.app.clientapi;

/**
 * Stand-in for the SWIG proxy of the OpenVPN3 core's ClientAPI::Config (the native ovpncli library
 * can't be had here): the settings NetCoreService hands to eval_config.
 */
public class ClientAPI_Config {
    private String content = "";
    private String platformVersion = "";
    private String guiVersion = "";
    private boolean tunPersist;
    private boolean googleDnsFallback;
    private boolean remoteDnsFallback;
    private int connTimeout;
    private boolean disableClientCert;

    public String getContent() { return content; }
    public void setContent(String value) { content = value; }
    public String getPlatformVersion() { return platformVersion; }
    public void setPlatformVersion(String value) { platformVersion = value; }
    public String getGuiVersion() { return guiVersion; }
    public void setGuiVersion(String value) { guiVersion = value; }
    public boolean getTunPersist() { return tunPersist; }
    public void setTunPersist(boolean value) { tunPersist = value; }
    public boolean getGoogleDnsFallback() { return googleDnsFallback; }
    public void setGoogleDnsFallback(boolean value) { googleDnsFallback = value; }
    public boolean getRemoteDnsFallback() { return remoteDnsFallback; }
    public void setRemoteDnsFallback(boolean value) { remoteDnsFallback = value; }
    public int getConnTimeout() { return connTimeout; }
    public void setConnTimeout(int value) { connTimeout = value; }
    public boolean getDisableClientCert() { return disableClientCert; }
    public void setDisableClientCert(boolean value) { disableClientCert = value; }
}
