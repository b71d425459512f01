package com.melvalin.droid;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Float animator for every moving view. Frames come from a Handler on the main looper, so it runs
 * on versions without ValueAnimator too. Listeners run on the main thread.
 */
final class Tween {
    interface Update { void onUpdate(Tween tween); }

    interface End { void onEnd(Tween tween, boolean cancelled); }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long FRAME_MS = 16;
    private final float from;
    private final float to;
    private final List<Update> updates = new ArrayList<Update>();
    private final List<End> ends = new ArrayList<End>();
    private final Runnable frame = new Runnable() {
        @Override public void run() { step(); }
    };
    private long duration = 300;
    private Interpolator interpolator;
    private int repeatCount;
    private long started;
    private boolean running;
    private float value;

    private Tween(float from, float to) {
        this.from = from;
        this.to = to;
        value = from;
    }

    static Tween ofFloat(float from, float to) {
        return new Tween(from, to);
    }

    Tween setDuration(long milliseconds) {
        duration = milliseconds;
        return this;
    }

    /**
     * Without an interpolator the value moves linearly, which keeps repeating cycles seamless.
     */
    Tween setInterpolator(Interpolator curve) {
        interpolator = curve;
        return this;
    }

    /**
     * -1 repeats forever.
     */
    Tween setRepeatCount(int count) {
        repeatCount = count;
        return this;
    }

    Tween addUpdateListener(Update listener) {
        updates.add(listener);
        return this;
    }

    Tween addListener(End listener) {
        ends.add(listener);
        return this;
    }

    float getAnimatedValue() {
        return value;
    }

    void start() {
        MAIN.removeCallbacks(frame);
        running = true;
        started = SystemClock.uptimeMillis();
        value = from;
        MAIN.post(frame);
    }

    /**
     * Does nothing once the tween has ended; otherwise the end listeners hear cancelled = true.
     */
    void cancel() {
        if (!running) return;
        finish(true);
    }

    private void step() {
        if (!running) return;
        long cycle = Math.max(1L, duration);
        long elapsed = SystemClock.uptimeMillis() - started;
        boolean last = repeatCount >= 0 && elapsed >= cycle * (repeatCount + 1L);
        float fraction = last ? 1f : (elapsed % cycle) / (float) cycle;
        value = from + (to - from) * (interpolator == null ? fraction : interpolator.getInterpolation(fraction));
        for (Update listener : new ArrayList<Update>(updates)) listener.onUpdate(this);
        // A listener may have cancelled the tween during this frame.
        if (!running) return;
        if (last) finish(false);
        else MAIN.postDelayed(frame, FRAME_MS);
    }

    private void finish(boolean cancelled) {
        running = false;
        MAIN.removeCallbacks(frame);
        for (End listener : new ArrayList<End>(ends)) listener.onEnd(this, cancelled);
    }

    /**
     * False when the system's animator duration scale is 0, so callers snap instead of animating.
     * Versions before API 26 cannot ask and always animate.
     */
    static boolean enabled() {
        return Build.VERSION.SDK_INT < 26 || Api26.enabled();
    }

    /**
     * Blends two ARGB colours channel by channel; amount 0 gives from and 1 gives to.
     */
    static int mix(int from, int to, float amount) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xff;
            int b = (to >>> shift) & 0xff;
            result |= (Math.round(a + (b - a) * amount) & 0xff) << shift;
        }
        return result;
    }

    @TargetApi(26)
    private static final class Api26 {
        static boolean enabled() {
            return ValueAnimator.areAnimatorsEnabled();
        }
    }
}
