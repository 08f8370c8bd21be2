/*
 * Declares an abstract class with no members, usable only as a supertype.
 */
package com.galsatro.app.api.request;

public abstract class ApiRequest {
}
