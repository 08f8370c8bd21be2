/*
 * A server notice made of an id, a version, a title and its content. Setters fill it and the class
 * holds no logic, so version means something only to code that compares it.
 */
package com.galsatro.app.data;

public class Notice {
    private int id;
    private int version;
    private String title;
    private String content;

    public int getId() { return id; }
    public int getVersion() { return version; }
    public String getTitle() { return title; }
    public String getContent() { return content; }

    public void setId(int id) { this.id = id; }
    public void setVersion(int version) { this.version = version; }
    public void setTitle(String title) { this.title = title; }
    public void setContent(String content) { this.content = content; }
}
