package unnamed;

/**
 * Result hooks of one API request. ApiServer.ApiHandler calls exactly one of onSuccess(data, msg),
 * onFailure(code, msg, data) or onError(exception), then onComplete(), on the main thread.
 * Callers override each event under one of several names: every default hands the event on to the
 * next name of the same event, so an override of any of them is reached. All ends are no-ops.
 */
public class ApiCallback<T> {

    // success: onSuccess(T, String) -> onSuccessWithMessage -> onSuccess(T) -> onData -> onResult
    public void onSuccess(T data, String msg) {
        onSuccessWithMessage(data, msg);
    }

    public void onSuccessWithMessage(T data, String msg) {
        onSuccess(data);
    }

    public void onSuccess(T data) {
        onData(data);
    }

    public void onData(T data) {
        onResult(data);
    }

    public void onResult(T data) {
    }

    // server failure: onFailure(int, String, T) -> onFailureWithData -> onErrorWithData
    // -> onFailure(int, String) -> onError(int, String) -> onApiError -> onCodeError -> onServerError
    public void onFailure(int code, String msg, T data) {
        onFailureWithData(code, msg, data);
    }

    public void onFailureWithData(int code, String msg, T data) {
        onErrorWithData(code, msg, data);
    }

    public void onErrorWithData(int code, String msg, T data) {
        onFailure(code, msg);
    }

    public void onFailure(int code, String msg) {
        onError(code, msg);
    }

    public void onError(int code, String msg) {
        onApiError(code, msg);
    }

    public void onApiError(int code, String msg) {
        onCodeError(code, msg);
    }

    public void onCodeError(int code, String msg) {
        onServerError(code, msg);
    }

    public void onServerError(int code, String msg) {
    }

    // exception: onError(Exception) -> onFailure(Exception) -> onNetworkError -> onException
    public void onError(Exception e) {
        onFailure(e);
    }

    public void onFailure(Exception e) {
        onNetworkError(e);
    }

    public void onNetworkError(Exception e) {
        onException(e);
    }

    public void onException(Exception e) {
    }

    // completion: onComplete -> onFinish -> onSuccess() -> onStart
    public void onComplete() {
        onFinish();
    }

    public void onFinish() {
        onSuccess();
    }

    public void onSuccess() {
        onStart();
    }

    public void onStart() {
    }

    /**
     * Called instead of any result when the bound lifecycle is destroyed before the request ends.
     */
    public void onCancelled() {
    }
}
