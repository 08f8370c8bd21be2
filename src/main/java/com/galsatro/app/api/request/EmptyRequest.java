/*
 * Subclasses JsonRequest without changes, inheriting its add and signed build behavior as is.
 */
package com.galsatro.app.api.request;

public class EmptyRequest extends JsonRequest {
}
