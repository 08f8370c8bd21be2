package com.galsatro.app.api;

/**
 * Every hook is a no-op, so a subclass overrides only the results it cares about.
 */
public class ApiCallback<T> {
    public void onSuccess(T data) {
    }

    public void onException(Exception e) {
    }

    public void onFailure(int errorCode, String errorMessage) {
    }

    public void onComplete() {
    }
}
