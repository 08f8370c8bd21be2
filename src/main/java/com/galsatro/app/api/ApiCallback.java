package com.galsatro.app.api;

/**
 * Every hook is a no-op, so a subclass overrides only the results it cares about. The legacy names
 * of unnamed.ApiCallback's hooks, so an ApiHandler delivers to it.
 */
public class ApiCallback<T> extends unnamed.ApiCallback<T> {
    public void onSuccess(T data) {
    }

    public void onException(Exception e) {
    }

    public void onFailure(int errorCode, String errorMessage) {
    }

    public void onComplete() {
    }
}
