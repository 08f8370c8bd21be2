/*
 * Holds the fields of the sealed channel list as fastjson fills them through the setters. The JSON
 * key server_pubkey maps to serverPubkey, and every other key matches its field name. The class
 * keeps the strings as they arrive and does no decoding or checking of its own.
 */
package com.galsatro.app.api.secure;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * data of channel/get2_secure: the channel list envelope sealed with AES-256-GCM under an
 * ECDH(P-256) key; every byte value is base64url without padding.
 */
public class SecureChannelPayload {
    private String alg;
    private String nonce;
    /**
     * Without this annotation fastjson would look for a key named serverPubkey and leave the field
     * null.
     */
    @JSONField(name = "server_pubkey")
    private String serverPubkey;
    private String iv;
    private String tag;
    private String ciphertext;

    public String getAlg() { return alg; }
    public String getNonce() { return nonce; }
    public String getServerPubkey() { return serverPubkey; }
    public String getIv() { return iv; }
    public String getTag() { return tag; }
    public String getCiphertext() { return ciphertext; }

    public void setAlg(String alg) { this.alg = alg; }
    public void setNonce(String nonce) { this.nonce = nonce; }
    public void setServerPubkey(String serverPubkey) { this.serverPubkey = serverPubkey; }
    public void setIv(String iv) { this.iv = iv; }
    public void setTag(String tag) { this.tag = tag; }
    public void setCiphertext(String ciphertext) { this.ciphertext = ciphertext; }
}
