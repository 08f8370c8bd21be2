/*
 * Base for the app's endpoint groups: each subclass method builds an ApiHandler holding a path,
 * signed parameters and a response class. The caller can then set a delay, bind a lifecycle and
 * call start with a callback. Starting hands the request to BackgroundExecutor, either at once or
 * after a delay posted on the main-thread handler. The outcome comes back through notifyResult or
 * notifyError, then notifyComplete, each posted to the main thread. All ApiHandlers of one
 * ApiServer share that handler: a destroyed bound lifecycle drops only its own handler's pending
 * dispatch, while the owner given to the constructor clears everything.
 */
package com.galsatro.app.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.galsatro.app.APPV1Client;

import unnamed.ApiCallback;
import unnamed.BackgroundExecutor;
import unnamed.SignedParamsBuilder;

public abstract class ApiServer {
    public ApiServer() {
        this(null);
    }

    /**
     * When an owner is given, reaching DESTROYED removes every pending message on the shared
     * handler. That includes delayed dispatches and queued notifications of all ApiHandlers
     * created from this server, not just one request.
     */
    public ApiServer(LifecycleOwner owner) {
        if (owner != null) {
            owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event.getTargetState() == Lifecycle.State.DESTROYED) {
                    handler.removeCallbacksAndMessages(null);
                }
            });
        }
    }

    /**
     * A main-looper handler, so every callback and delayed dispatch runs on the UI thread; the
     * constructor's observer only reads it when an event arrives.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Inner class, so it can only be created through an ApiServer instance, as ChannelHandler does
     * with channelApi.super, and it posts to that server's handler.
     */
    public class ApiHandler<T> {
        public final String path;
        public final SignedParamsBuilder params;
        public final Class responseType;
        /**
         * Set by start and cleared by notifyComplete or by a destroy event; every notify method
         * checks it for null, so a cleared callback makes later results silent.
         */
        public ApiCallback callback;
        public long delayMillis = 0;

        public ApiHandler(String path,
                          SignedParamsBuilder params,
                          Class responseType) {
            this.path = path;
            this.params = params;
            this.responseType = responseType;
        }

        public ApiHandler withDelay(long delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        public ApiHandler<T> delay(long delayMillis) {
            return withDelay(delayMillis);
        }

        /**
         * With zero delay the task is handed to the executor at once from the calling thread.
         * Otherwise the hand-off is posted at uptimeMillis + delay with this ApiHandler as the
         * token; for example, delay 500 at uptime 10000 runs at 10500. Using that token lets
         * bindLifecycle cancel the hand-off before it reaches the executor, but a task already
         * running is not stopped.
         */
        public final void dispatch(Runnable task) {
            Runnable dispatchTask = () -> BackgroundExecutor.getInstance().execute(task);
            if (delayMillis == 0) {
                dispatchTask.run();
                return;
            }
            handler.postAtTime(dispatchTask, ApiHandler.this, SystemClock.uptimeMillis() + delayMillis);
        }

        public ApiHandler bindActivity(AppCompatActivity activity) {
            return bindLifecycle(activity);
        }

        public ApiHandler bindFragment(Fragment fragment) {
            // Binds to the fragment's view lifecycle, so the request is cancelled when the view is
            // destroyed rather than the fragment. AndroidX throws if the fragment has no view yet.
            return bindLifecycle(fragment.getViewLifecycleOwner());
        }

        // Other names of bindFragment / bindActivity / bindLifecycle that callers use. A fragment
        // without a view yet is bound to its own lifecycle.
        public ApiHandler<T> bindTo(Fragment fragment) {
            return fragment.getView() != null ? bindFragment(fragment) : bindLifecycle(fragment);
        }

        public ApiHandler<T> bindTo(LifecycleOwner lifecycleOwner) {
            return bindLifecycle(lifecycleOwner);
        }

        public ApiHandler<T> bind(Fragment fragment) {
            return bindTo(fragment);
        }

        public ApiHandler<T> bind(LifecycleOwner lifecycleOwner) {
            return bindLifecycle(lifecycleOwner);
        }

        public ApiHandler<T> lifecycle(LifecycleOwner lifecycleOwner) {
            return bindLifecycle(lifecycleOwner);
        }

        public ApiHandler<T> with(AppCompatActivity activity) {
            return bindActivity(activity);
        }

        public ApiHandler<T> withContext(LifecycleOwner lifecycleOwner) {
            return bindLifecycle(lifecycleOwner);
        }

        public ApiHandler<T> addDeviceInfo(LifecycleOwner lifecycleOwner) {
            return bindLifecycle(lifecycleOwner);
        }

        public ApiHandler<T> observer(LifecycleOwner lifecycleOwner) {
            return bindLifecycle(lifecycleOwner);
        }

        /**
         * On reaching DESTROYED this removes this handler's pending delayed dispatch and reports
         * onCancelled to a callback still set. It then clears the callback so later posted results
         * are dropped, and unregisters itself. Each call adds a separate observer.
         */
        public ApiHandler bindLifecycle(LifecycleOwner lifecycleOwner) {
            lifecycleOwner.getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
                    if (event.getTargetState() == Lifecycle.State.DESTROYED) {
                        handler.removeCallbacksAndMessages(ApiHandler.this);
                        if (callback != null) {
                            callback.onCancelled();
                        }
                        callback = null;
                        lifecycleOwner.getLifecycle().removeObserver(this);
                    }
                }
            });
            return this;
        }

        /**
         * Posted from a finally block after the result or error is posted, so on the main thread
         * the callback always sees that outcome before onComplete.
         */
        public final void notifyComplete() {
            handler.post(() -> {
                if (callback != null) {
                    ApiCallback finished = callback;
                    // Released once done, so a later destroy reports no cancel for it.
                    callback = null;
                    finished.onComplete();
                }
            });
        }

        /**
         * Does not clear the callback; the notifyComplete posted right after does.
         */
        public final void notifyError(Exception exception) {
            handler.post(() -> {
                if (callback != null) {
                    callback.onError(exception);
                }
            });
        }

        /**
         * Splits on isSuccess: success passes data and message, anything else passes code, message
         * and data.
         */
        public final void notifyResult(ApiResponse apiResponse) {
            handler.post(() -> {
                if (callback == null) {
                    return;
                }
                if (apiResponse.isSuccess()) {
                    callback.onSuccess(apiResponse.getData(), apiResponse.getMsg());
                } else {
                    callback.onFailure(apiResponse.getCode(), apiResponse.getMsg(), apiResponse.getData());
                }
            });
        }

        /**
         * Takes its inputs as arguments rather than reading fields, so a subclass such as
         * ChannelHandler can override it with its own request logic. A null response is turned
         * into an exception so it reaches onError, and finally makes notifyComplete follow either
         * path.
         */
        public void execute(String path,
                            SignedParamsBuilder params,
                            ApiHandler handler,
                            Class<?> responseType) {
            dispatch(() -> {
                try {
                    ApiResponse apiResponse = new APPV1Client.RequestBuilder()
                            .setUrl(path)
                            .post(params, responseType);

                    if (apiResponse != null) {
                        handler.notifyResult(apiResponse);
                    } else {
                        throw new Exception("apiResponse is null!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.notifyError(e);
                } finally {
                    handler.notifyComplete();
                }
            });
        }

        public void start(ApiCallback callback) {
            // Stored before execute so that notifications posted from the background task find it.
            // Calling start again replaces the callback and sends another request.
            this.callback = callback;
            execute(this.path, this.params, this, this.responseType);
        }

        // Other names of start that callers use.
        public void enqueue(ApiCallback callback) {
            start(callback);
        }

        public void subscribe(ApiCallback callback) {
            start(callback);
        }

        public void execute(ApiCallback callback) {
            start(callback);
        }
    }
}
