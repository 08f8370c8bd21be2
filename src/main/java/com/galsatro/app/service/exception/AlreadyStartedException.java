/*
 * Checked exception type that carries no message or data of its own.
 */
package com.galsatro.app.service.exception;

public class AlreadyStartedException extends Exception {
}
