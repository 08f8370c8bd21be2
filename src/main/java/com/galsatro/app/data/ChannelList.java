package com.galsatro.app.data;

/**
 * The channel list with its version (digits); a newer version replaces the saved list.
 */
public class ChannelList extends ListData<Channel> {
    private String version;

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
}
