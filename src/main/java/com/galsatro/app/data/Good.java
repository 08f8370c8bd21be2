/*
 * A purchasable item as the server lists it: an id, a name, a price and a vip value. Setters fill
 * it and getters read it back, with no logic of its own.
 */
package com.galsatro.app.data;

public class Good {
    private int id;
    private String name;
    /**
     * A float, so amounts carry float rounding.
     */
    private float price;
    private int vip;

    public int getId() { return id; }
    public String getName() { return name; }
    public float getPrice() { return price; }
    public int getVip() { return vip; }

    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setPrice(float price) { this.price = price; }
    public void setVip(int vip) { this.vip = vip; }
}
