package com.galsatro.app.data;

import java.util.ArrayList;

/**
 * data of the list endpoints: {"list": [...]}.
 */
public class ListData<T> {
    private ArrayList<T> list;

    public ArrayList<T> getList() { return list; }
    public void setList(ArrayList<T> list) { this.list = list; }
}
