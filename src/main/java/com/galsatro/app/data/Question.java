package com.galsatro.app.data;

import java.util.List;

/**
 * A help entry; type "dialog" shows content in a popup, otherwise url opens as a page.
 */
public class Question {
    private String title;
    private String content;
    private String type;
    private String url;
    private List<String> tags;

    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getType() { return type; }
    public String getUrl() { return url; }
    public List<String> getTags() { return tags; }

    public void setTitle(String title) { this.title = title; }
    public void setContent(String content) { this.content = content; }
    public void setType(String type) { this.type = type; }
    public void setUrl(String url) { this.url = url; }
    public void setTags(List<String> tags) { this.tags = tags; }
}
