/*
 * A help question group, holding an id and a display name filled by setters.
 */
package com.galsatro.app.data;

public class QuestionGroup {
    private int id;
    private String name;

    public int getId() { return id; }
    public String getName() { return name; }

    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
}
