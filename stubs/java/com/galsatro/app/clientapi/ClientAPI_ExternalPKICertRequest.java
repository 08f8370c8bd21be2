package com.galsatro.app.clientapi;

/**
 * Stand-in for the SWIG proxy of the OpenVPN3 core's ClientAPI::ExternalPKICertRequest: the core
 * names a key alias and the app answers with the certificate and its chain, or an error.
 */
public class ClientAPI_ExternalPKICertRequest {
    private String alias = "";
    private String cert = "";
    private String supportingChain = "";
    private boolean error;
    private boolean invalidAlias;
    private String errorText = "";

    public String getAlias() { return alias; }
    public void setAlias(String value) { alias = value; }
    public String getCert() { return cert; }
    public void setCert(String value) { cert = value; }
    public String getSupportingChain() { return supportingChain; }
    public void setSupportingChain(String value) { supportingChain = value; }
    public boolean getError() { return error; }
    public void setError(boolean value) { error = value; }
    public boolean getInvalidAlias() { return invalidAlias; }
    public void setInvalidAlias(boolean value) { invalidAlias = value; }
    public String getErrorText() { return errorText; }
    public void setErrorText(String value) { errorText = value; }
}
