package com.galsatro.app.data;

/**
 * setting/allow_normal_register: value 1 shows the fast register entry.
 */
public class NormalRegisterValue {
    private int value;

    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }
}
