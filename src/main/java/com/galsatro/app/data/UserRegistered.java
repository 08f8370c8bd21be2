/*
 * Empty class with no fields, methods or behavior of its own.
 */
package com.galsatro.app.data;

public class UserRegistered {
}
