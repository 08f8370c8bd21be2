/*
 * Wraps the one number field that the response data carries.
 */
package com.galsatro.app.data;

public class LockNumberData {
    private int number;

    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }
}
