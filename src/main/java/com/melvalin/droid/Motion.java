/*
 * Holds the app's shared animation durations and interpolators. Spring interpolators follow an
 * underdamped oscillator, rescaled so that input 1 maps to exactly 1; values in between may exceed
 * 1. Cubic Bézier easing curves are precomputed into a 257-entry lookup table by bisection and
 * then read by linear interpolation. DISMISS and SWEEP are quadratic and cubic ease-outs computed
 * directly.
 */
package com.melvalin.droid;

import android.view.animation.Interpolator;

final class Motion {
    private static final int TABLE = 256;
    static final long ENTER_MS = 320;
    static final long EXIT_MS = 180;
    static final long DISMISS_MS = 200;
    static final long SPRING_MS = 480;
    static final long SETTLE_MS = 380;
    static final long WOBBLE_MS = 560;
    static final long LIST_MS = 250;
    static final long POPUP_ENTER_MS = 340;
    static final long POPUP_EXIT_MS = 200;
    static final Interpolator SPRING = spring(650, .60f, .48f);
    static final Interpolator WOBBLE = spring(520, .38f, .56f);
    static final Interpolator SETTLE = spring(700, .72f, .38f);
    static final Interpolator ENTER = bezier(.23f, 1f, .32f, 1f);
    static final Interpolator EXIT = bezier(.42f, 0f, 1f, 1f);
    static final Interpolator POPUP_ENTER = bezier(.05f, .70f, .1f, 1f);
    static final Interpolator POPUP_EXIT = bezier(.3f, 0f, .8f, .15f);
    static final Interpolator LIST_MOVE = bezier(0.19919473f, 0.010644531f,
            0.27920938f, 0.9102539f);
    static final Interpolator DISMISS = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            float value = 1f - clamp(input);
            return 1f - value * value;
        }
    };
    static final Interpolator SWEEP = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            float value = 1f - clamp(input);
            return 1f - value * value * value;
        }
    };

    private Motion() {
    }

    /**
     * Matches by identity, so only these three constants report overshoot. A fresh spring() result
     * returns false.
     */
    static boolean overshoots(Interpolator interpolator) {
        return interpolator == SPRING
                || interpolator == WOBBLE
                || interpolator == SETTLE;
    }

    /**
     * Pins input to [0, 1], so the Bézier lookup index stays inside its table.
     */
    static float clamp(float value) {
        if (value < 0f) return 0f;
        return value > 1f ? 1f : value;
    }

    static Interpolator spring(
            float stiffness, float damping, final float seconds) {
        // Natural frequency is sqrt(stiffness). For SPRING, sqrt(650) ≈ 25.5 rad/s, the decay rate
        // is .60 × 25.5 ≈ 15.3, and the damped frequency is 25.5 × sqrt(1 - .36) ≈ 20.4. Damping
        // must stay below 1, or the square root and the later division fail.
        final double angularFrequency = Math.sqrt(stiffness);
        final double decayRate = damping * angularFrequency;
        final double dampedFrequency = angularFrequency
                * Math.sqrt(1d - damping * damping);
        // The value at the final time is used as the divisor, so the curve reaches exactly 1 at
        // input 1 even if the oscillation has not fully died out.
        final double settled = springAt(
                decayRate, dampedFrequency, seconds);
        return new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                if (input <= 0f) return 0f;
                if (input >= 1f) return 1f;
                double time = seconds * input;
                return (float) (springAt(decayRate, dampedFrequency, time) / settled);
            }
        };
    }

    /**
     * Step response of an underdamped oscillator that starts at 0 with zero velocity and tends
     * toward 1.
     */
    private static double springAt(double decayRate, double dampedFrequency, double time) {
        return 1d - Math.exp(-decayRate * time) * (Math.cos(dampedFrequency * time)
                + decayRate / dampedFrequency
                        * Math.sin(dampedFrequency * time));
    }

    /**
     * For each of 257 evenly spaced x values, 24 halvings of the curve parameter find where the
     * curve's x reaches that value. The curve's y there is then stored. This assumes x grows with
     * the parameter.
     */
    static Interpolator bezier(float x1, float y1, float x2, float y2) {
        final float[] representative = new float[TABLE + 1];
        for (int index = 0; index <= TABLE; index++) {
            float target = (float) index / TABLE, low = 0f, high = 1f;
            for (int step = 0; step < 24; step++) {
                float middle = (low + high) * .5f;
                if (cubic(middle, x1, x2) < target) low = middle;
                else high = middle;
            }
            representative[index] = cubic(
                    (low + high) * .5f, y1, y2);
        }
        // The ends are forced to exactly 0 and 1 so that bisection error cannot leave a start or
        // end offset.
        representative[0] = 0f;
        representative[TABLE] = 1f;
        return new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                // Input .5 gives scaled 128, which reads entry 128 exactly. Input 1 gives lower =
                // 256, which returns 1 before indexing past the table.
                float scaled = clamp(input) * TABLE;
                int lower = (int) scaled;
                if (lower >= TABLE) return 1f;
                float fraction = scaled - lower;
                return representative[lower]
                        + (representative[lower + 1]
                                - representative[lower]) * fraction;
            }
        };
    }

    /**
     * One coordinate of a cubic Bézier curve whose end points are fixed at 0 and 1.
     */
    private static float cubic(float progress, float control1, float control2) {
        float inverse = 1f - progress;
        return 3f * inverse * inverse * progress * control1
                + 3f * inverse * progress * progress * control2
                + progress * progress * progress;
    }
}
