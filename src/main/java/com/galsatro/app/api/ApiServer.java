package com.galsatro.app.api;

import android.os.Handler;
import android.os.Looper;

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

    public ApiServer(LifecycleOwner owner) {
        if (owner != null) {
            owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event.getTargetState() == Lifecycle.State.DESTROYED) {
                    handler.removeCallbacksAndMessages(null);
                }
            });
        }
    }

    public final Handler handler = new Handler(Looper.getMainLooper());

    public class ApiHandler {
        public final String path;
        public final SignedParamsBuilder params;
        public final Class responseType;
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

        public final void dispatch(Runnable task) {
            Runnable dispatchTask = () -> BackgroundExecutor.getInstance().execute(task);
            if (delayMillis == 0) {
                dispatchTask.run();
                return;
            }
            handler.postDelayed(dispatchTask, delayMillis);
        }

        public ApiHandler bindActivity(AppCompatActivity activity) {
            return bindLifecycle(activity);
        }

        public ApiHandler bindFragment(Fragment fragment) {
            return bindLifecycle(fragment.getViewLifecycleOwner());
        }

        public ApiHandler bindLifecycle(LifecycleOwner lifecycleOwner) {
            lifecycleOwner.getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
                    if (event.getTargetState() == Lifecycle.State.DESTROYED) {
                        handler.removeCallbacksAndMessages(null);
                        callback = null;
                        lifecycleOwner.getLifecycle().removeObserver(this);
                    }
                }
            });
            return this;
        }

        public final void notifyComplete() {
            handler.post(() -> {
                if (callback != null) {
                    callback.onComplete();
                }
            });
        }

        public final void notifyError(Exception exception) {
            handler.post(() -> {
                if (callback != null) {
                    callback.onError(exception);
                }
            });
        }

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
            this.callback = callback;
            execute(this.path, this.params, this, this.responseType);
        }
    }
}
