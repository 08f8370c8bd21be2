package com.galsatro.app.data;

// The short property names match the JSON keys bound by fastjson.
public class SmsSent {
    /**
     * Keep these one-letter names as they are; renaming them changes the keys they bind to.
     */
    private String e;
    private String l;
    private int time;

    public String getE() {
        return e;
    }

    public String getL() {
        return l;
    }

    public int getTime() {
        return time;
    }

    public void setE(String e) {
        this.e = e;
    }

    public void setL(String l) {
        this.l = l;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
