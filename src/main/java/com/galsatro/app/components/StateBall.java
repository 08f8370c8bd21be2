/*
 * Draws a round connection button whose visible sub-layouts, Lottie animation and texts follow a
 * State value that callers set through setBallState. Taps on the ball go to an
 * OnStateClickListener, chosen by the current state. The ball's own views are not changed by a
 * tap. While CONNECTING, a main-thread Handler ticks once a second to show the elapsed seconds.
 * setBallState(CONNECTING) starts that timer, and every other state handled by the switch stops
 * it. Detaching from the window pauses the timer and attaching re-posts it. setProgress and
 * updateDuration change text without going through the state switch.
 */
package com.galsatro.app.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.galsatro.app.R;

import unnamed.TimeUtils;

public class StateBall extends FrameLayout {


    /**
     * CLICK_CONNECT is only a display request: setBallState shows the click-to-connect layout and
     * then stores UNCONNECTED, so that path never leaves CLICK_CONNECT as the current state.
     */
    public enum State {
        //关闭中
        CLOSING,
        //未链接网络
        UNCONNECTED,
        //正在连接
        CONNECTING,
        //已暂停
        PAUSED,
        //已连接
        CONNECTED,
        //失败
        FAILED,
        // 点击链接
        CLICK_CONNECT
    }

    /**
     * Reset to 0 by stopConnectTimer; the tick computes elapsed seconds from this value.
     */
    private long connectingStartTime = 0L; // 连接中动画开始时间戳
    /**
     * Bound to the main looper, so the timer runnable always runs on the UI thread and may touch
     * views.
     */
    private final Handler connectTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a connecting timer exists; it is kept so detach can remove it and attach
     * can re-post it.
     */
    private Runnable connectTimerRunnable;

    /**
     * Decides which listener method a tap calls and whether the timer keeps ticking; setState
     * changes it without refreshing any view.
     */
    State state = State.UNCONNECTED;
    private OnStateClickListener onStateClickListener;
    ImageView ball;
    private final LinearLayout unconnectedBall;
    private final LinearLayout connectingBall;
    private final LinearLayout connectedBall;
    private final LinearLayout pausedBall;
    private final LinearLayout retryBall;
    private final TextView tvConnectedDuration;
    private final TextView showConnectProgress;
    private final TextView tvConnecting;
    private final TextView tvConnectedState;
    private final TextView clickConnect;
    private final TextView tvPausedState;
    private final TextView tvConnectingTimer; // 动画中计时
    private final Context context;
    /**
     * Last value passed to setProgress; CONNECTING resets it to 0.
     */
    private int progress = 0;
    LottieAnimationView animationView;

    public StateBall(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_state_ball, this, true);
        ball = view.findViewById(R.id.ball);
        unconnectedBall = view.findViewById(R.id.unconnectedBall);
        connectingBall = view.findViewById(R.id.connectingBall);
        connectedBall = view.findViewById(R.id.connectedBall);
        pausedBall = view.findViewById(R.id.pausedBall);

        tvConnectedDuration = view.findViewById(R.id.tv_duration);
        showConnectProgress = view.findViewById(R.id.tvConnectedProgress);
        tvPausedState = view.findViewById(R.id.tvPausedState);
        retryBall = view.findViewById(R.id.retryBall);
        tvConnecting = view.findViewById(R.id.tvConnecting);
        clickConnect = view.findViewById(R.id.clickConnect);
        tvConnectedState = view.findViewById(R.id.tvConnectedState);
        tvConnectingTimer = view.findViewById(R.id.tvConnectingTimer);
        animationView = view.findViewById(R.id.lottieAnimationView);
        // Loaded once here; entering CONNECTING rewinds it to frame 0 and plays it.
        animationView.setAnimation("connecting.json");

        // Runs while state is still UNCONNECTED, so the light-theme path picks ball_ring_bg, not
        // the CONNECTED outline.
        updateBallRingBg();

        // Only UNCONNECTED, PAUSED, CONNECTING and CONNECTED react; a tap in FAILED or CLOSING, or
        // with no listener set, does nothing.
        ball.setOnClickListener(v -> {
            if (onStateClickListener != null) {
                switch (state) {
                    case UNCONNECTED:
                        onStateClickListener.onStart();
                        break;
                    case PAUSED:
                        // A running Lottie animation is cancelled before the listener is told, but
                        // the layouts stay as they are until the next setBallState call.
                        if (animationView.isAnimating()) {
                            animationView.cancelAnimation();
                            animationView.clearAnimation();
                        }
                        onStateClickListener.onResume();
                        break;
                    case CONNECTING:
                    case CONNECTED:
                        if (animationView.isAnimating()) {
                            animationView.cancelAnimation();
                            animationView.clearAnimation();
                        }
                        onStateClickListener.onStop();
                        break;
                }
            }
        });
    }

    /**
     * 开始连接计时并更新UI
     */
    private void startConnectTimer() {
        stopConnectTimer(); // 先停止可能已有的计时
        // Wall-clock start; every tick measures elapsed time against it, not by counting ticks.
        connectingStartTime = System.currentTimeMillis();
        if (tvConnectingTimer != null) {
            tvConnectingTimer.setVisibility(VISIBLE);
            // The count starts at 1, not 0, so the first second is shown at once instead of after
            // the first tick.
            tvConnectingTimer.setText(context.getString(R.string.home_connecting_seconds, 1));
        }

        connectTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // The tick re-posts itself only while state is CONNECTING, so a setState to
                // another value ends the loop at the next tick even if stopConnectTimer was not
                // called.
                if (state == State.CONNECTING) {
                    // Floor of elapsed seconds plus one, matching the initial 1; e.g. 2500 ms
                    // elapsed gives 2500/1000 = 2, then 2 + 1 = 3.
                    int duration = (int) ((System.currentTimeMillis() - connectingStartTime) / 1000) + 1;
                    if (tvConnectingTimer != null) {
                        tvConnectingTimer.setText(context.getString(R.string.home_connecting_seconds, duration));
                    }
                    connectTimerHandler.postDelayed(this, 1000);
                }
            }
        };
        // First tick fires one second after start; later ticks are re-posted by the runnable
        // itself.
        connectTimerHandler.postDelayed(connectTimerRunnable, 1000);
    }

    /**
     * 停止连接计时并隐藏计时文本
     */
    private void stopConnectTimer() {
        // May be called when no timer exists; it still hides and clears the text and zeroes the
        // start time.
        if (connectTimerRunnable != null) {
            connectTimerHandler.removeCallbacks(connectTimerRunnable);
            connectTimerRunnable = null;
        }
        if (tvConnectingTimer != null) {
            tvConnectingTimer.setVisibility(GONE);
            tvConnectingTimer.setText("");
        }
        connectingStartTime = 0L;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The runnable is re-posted only if the timer was still live and the state is CONNECTING.
        // Elapsed time still counts from the original start, so time spent detached is included in
        // the next shown value.
        if (state == State.CONNECTING && connectTimerRunnable != null) {
            connectTimerHandler.removeCallbacks(connectTimerRunnable);
            connectTimerHandler.postDelayed(connectTimerRunnable, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the pending tick is removed; the runnable reference is kept so onAttachedToWindow
        // can resume it.
        if (connectTimerRunnable != null) {
            connectTimerHandler.removeCallbacks(connectTimerRunnable);
        }
        super.onDetachedFromWindow();
    }

    private void updateBallRingBg() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String dayMode = preferences.getString("theme_night_mode", "auto_mode");
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The light branch is taken when the stored preference is "light_mode" or the system
        // reports night mode off. In that branch only CONNECTED gets the outline. Every other case
        // uses outline_bg; e.g. "auto_mode" with system night on gives outline_bg in every state.
        if ("light_mode".equals(dayMode) || nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            if (state == State.CONNECTED) {
                ball.setImageResource(R.drawable.outline_bg);
            } else {
                ball.setImageResource(R.mipmap.ball_ring_bg); // 使用普通 drawable 资源
            }
            // 普通模式的背景
        } else {
            // 如果是深色模式，使用描边背景
            ball.setImageResource(R.drawable.outline_bg);
        }
    }

    /**
     * 获取进度
     *
     * @return 当前进度
     */
    public int getProgress() {
        return progress;
    }

    public LinearLayout getRetryBall() {
        return retryBall;
    }

    /**
     * 获取当前状态
     *
     * @return 当前状态
     */
    public State getState() {
        return state;
    }

    /**
     * 设置连接按钮状态
     *
     * @param state    连接状态
     * @param duration 显示的文本，可为 null
     */
    public void setBallState(State state, String duration) {
        // Called before the early return so even the FAILED to UNCONNECTED shortcut refreshes the
        // ring; the second call below uses the new state.
        updateBallRingBg();
        // The retry layout stays on screen while getState reports UNCONNECTED, and the next tap
        // then calls onStart.
        if (this.state == State.FAILED && state == State.UNCONNECTED) {
            this.state = state; // 失败状态切换为未连接时只更新状态，不刷新界面
            return;
        }
        this.state = state;
        updateBallRingBg();
        switch (state) {
            case UNCONNECTED:
                animationView.setVisibility(INVISIBLE);
                tvConnectedDuration.setVisibility(INVISIBLE);
                unconnectedBall.setVisibility(VISIBLE);
                tvConnectedState.setVisibility(VISIBLE);
                clickConnect.setVisibility(GONE);
                connectingBall.setVisibility(GONE);
                connectedBall.setVisibility(GONE);
                pausedBall.setVisibility(GONE);
                retryBall.setVisibility(GONE);
                stopConnectTimer();
                break;
            case CLICK_CONNECT:
                animationView.setVisibility(INVISIBLE);
                tvConnectedDuration.setVisibility(INVISIBLE);
                unconnectedBall.setVisibility(VISIBLE);
                tvConnectedState.setVisibility(GONE);
                clickConnect.setVisibility(VISIBLE);
                connectingBall.setVisibility(GONE);
                connectedBall.setVisibility(GONE);
                pausedBall.setVisibility(GONE);
                retryBall.setVisibility(GONE);
                stopConnectTimer();
                // Stored as UNCONNECTED so the next tap on the ball triggers onStart.
                this.state = State.UNCONNECTED;
                break;
            case FAILED:
                // The Lottie view is hidden only if it was still animating. The duration text is
                // written, but tvConnectedDuration keeps its current visibility.
                if (animationView.isAnimating()) {
                    animationView.cancelAnimation();
                    animationView.clearAnimation();
                    animationView.setVisibility(INVISIBLE);
                }
                unconnectedBall.setVisibility(GONE);
                connectingBall.setVisibility(GONE);
                connectedBall.setVisibility(GONE);
                pausedBall.setVisibility(GONE);
                retryBall.setVisibility(VISIBLE);
                tvConnectedDuration.setText(duration);
                stopConnectTimer();
                break;
            case CONNECTING:
                tvConnectedDuration.setVisibility(INVISIBLE);
                // Rewinds to frame 0 so each new connection plays from the start; setProgress(0)
                // below resets both progress texts.
                animationView.setProgress(0f);
                animationView.setVisibility(VISIBLE);
                animationView.playAnimation();
                unconnectedBall.setVisibility(GONE);
                connectingBall.setVisibility(VISIBLE);
                connectedBall.setVisibility(GONE);
                pausedBall.setVisibility(GONE);
                retryBall.setVisibility(GONE);
                setProgress(0);
                // startConnectTimer first stops any earlier timer, so entering CONNECTING again
                // restarts the count at 1.
                startConnectTimer();
                break;
            case PAUSED:
                if (animationView.isAnimating()) {
                    animationView.cancelAnimation();
                    animationView.clearAnimation();
                    animationView.setVisibility(INVISIBLE);

                }
                unconnectedBall.setVisibility(GONE);
                connectingBall.setVisibility(GONE);
                connectedBall.setVisibility(GONE);
                pausedBall.setVisibility(VISIBLE);
                retryBall.setVisibility(GONE);
                // A null text shows the default paused string; any other value is shown as given.
                if (duration == null) {
                    tvPausedState.setText(R.string.ball_state_pause);
                } else {
                    tvPausedState.setText(duration);
                }
                stopConnectTimer();
                break;
            // CLOSING reuses the connected layout and text; only the ring choice in
            // updateBallRingBg treats CONNECTED differently.
            case CLOSING:
            case CONNECTED:
                if (animationView.isAnimating()) {
                    animationView.cancelAnimation();
                    animationView.clearAnimation();
                    animationView.setVisibility(INVISIBLE);
                }
                unconnectedBall.setVisibility(GONE);
                connectingBall.setVisibility(GONE);
                connectedBall.setVisibility(VISIBLE);
                pausedBall.setVisibility(GONE);
                retryBall.setVisibility(GONE);
                stopConnectTimer();
                // With no text, the connected label is shown; callers later replace it through
                // updateDuration.
                if (duration == null) {
                    tvConnectedDuration.setText(R.string.ball_connected);
                } else {
                    tvConnectedDuration.setText(duration);
                }
                break;
        }

    }

    public void setBallState(State state) {
        // Same as passing a null text, so PAUSED and CONNECTED show their default strings.
        setBallState(state, null);
    }

    public void setOnStateClickListener(OnStateClickListener onStateClickListener) {
        this.onStateClickListener = onStateClickListener;
    }

    public void setProgress(int progress) {
        // Both progress texts are formatted from the same value with different string resources;
        // tvConnecting is null-checked, showConnectProgress is not.
        this.progress = progress;
        showConnectProgress.setText(context.getString(R.string.connect_progress, progress));
        if (tvConnecting != null) {
            tvConnecting.setText(context.getString(R.string.home_connecting_progress, progress));
        }
    }

    public void setState(State state) {
        // Changes only the stored state; no views, background or timer are updated.
        this.state = state;
    }

    public void updateDuration(int duration) {
        // The text is always rewritten, but it is visible only in CONNECTED, so calls made in
        // other states prepare it hidden.
        if (state == State.CONNECTED) {
            tvConnectedDuration.setVisibility(VISIBLE);
        } else {
            tvConnectedDuration.setVisibility(INVISIBLE);
        }

        tvConnectedDuration.setText(TimeUtils.formatDuration(duration));
    }

    /**
     * onStart is called from UNCONNECTED, onStop from CONNECTING or CONNECTED, and onResume from
     * PAUSED.
     */
    public interface OnStateClickListener {
        /**
         * 点击开始连接
         */
        void onStart();

        /**
         * 点击连接暂停
         */
        void onStop();

        /**
         * 点击连接重新连接
         */
        void onResume();

    }

}
