package com.melvalin.droid;

import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

/** Entry motion shared by sections, dialog cards and stickers. */
final class ViewFx {
    private ViewFx() {}

    /**
     * Moves the view from fromOffsetY px lower, fromScale and transparent to rest after delayMs.
     * Below API 11 views have no translation, scale or alpha, so they simply appear at rest.
     */
    static void enter(final View view, final float fromOffsetY, final float fromScale, long delayMs,
                      final long durationMs, final Interpolator curve) {
        if (Build.VERSION.SDK_INT < 11) return;
        view.setTranslationY(fromOffsetY);
        view.setScaleX(fromScale);
        view.setScaleY(fromScale);
        view.setAlpha(0f);
        view.postDelayed(new Runnable() {
            @Override public void run() {
                Tween.ofFloat(0f, 1f).setDuration(durationMs).setInterpolator(curve)
                    .addUpdateListener(new Tween.Update() { public void onUpdate(Tween t) {
                        float value = t.getAnimatedValue();
                        // Springs may pass 1, so position and scale overshoot; alpha stays in range.
                        view.setTranslationY(fromOffsetY * (1f - value));
                        float scale = fromScale + (1f - fromScale) * value;
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                        view.setAlpha(Motion.clamp(value));
                    }})
                    .start();
            }
        }, delayMs);
    }
}
