/*
 * Declares an empty public class with no members or behaviour.
 */
package com.galsatro.app.clientapi;

public class ovpncli {
}
