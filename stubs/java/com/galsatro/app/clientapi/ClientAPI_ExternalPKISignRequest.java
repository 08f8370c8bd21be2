package com.galsatro.app.clientapi;

/**
 * Stand-in for the SWIG proxy of the OpenVPN3 core's ClientAPI::ExternalPKISignRequest. The app
 * answers none (NetCoreService.onExternalPkiSign is empty), so it carries only the alias.
 */
public class ClientAPI_ExternalPKISignRequest {
    private String alias = "";

    public String getAlias() { return alias; }
    public void setAlias(String value) { alias = value; }
}
