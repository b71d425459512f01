/*
 * Computes the outline of the animated power shape and its rotation. radius gives a scale factor
 * near 1 for each of 144 evenly spaced points on a circle. It depends on the state string and
 * elapsed time. Lit states cycle through lobe-and-depth pairs and cross-fade with a smoothstep,
 * while other states use one fixed wave. speed eases from one rotation speed to another over
 * TURN_SECONDS, and angle is the running total of that speed.
 */
package com.melvalin.droid;

final class PowerShape {
    static final float TURN_SECONDS = .7f;
    static final int POINTS = 144;
    /**
     * Paired by index: each lobe count uses the depth at the same position, so each pair of arrays
     * must keep equal lengths.
     */
    private static final int[] WORKING_LOBES = {8, 5, 10, 6};
    private static final float[] WORKING_DEPTHS = {.11f, .14f, .09f, .14f};
    private static final int[] CONNECTED_LOBES = {12, 6, 8, 5};
    private static final float[] CONNECTED_DEPTHS = {.06f, .12f, .09f, .11f};

    private PowerShape() {
    }

    static boolean working(String state) {
        return "registering".equals(state) || "connecting".equals(state);
    }

    static boolean lit(String state) {
        return working(state) || "up".equals(state);
    }

    static float radius(int point, String state, float seconds) {
        double angle = 2 * Math.PI * point / POINTS;
        // Unlit states are static: "failed" shows 5 lobes at depth .09, and anything else shows 12
        // shallow lobes.
        if (!lit(state))
            return "failed".equals(state)
                    ? wave(angle, 5, .09f) : wave(angle, 12, .045f);
        int[] lobes = working(state) ? WORKING_LOBES : CONNECTED_LOBES;
        float[] depths = working(state) ? WORKING_DEPTHS : CONNECTED_DEPTHS;
        float cycleSeconds = working(state) ? TURN_SECONDS : 1.6f;
        // At 1.75s while working, 1.75 / .7 = 2.5 and 2.5 % 4 = 2.5. That blends pair 2 (10 lobes)
        // halfway into pair 3 (6 lobes), with eased = .5. The modulo wraps the last pair back to
        // the first.
        float position = Math.max(0f, seconds) / cycleSeconds % lobes.length;
        int first = (int) position, second = (first + 1) % lobes.length;
        float progress = position - first,
                eased = progress * progress * (3f - 2f * progress);
        float current = wave(angle, lobes[first], depths[first]),
                next = wave(angle, lobes[second], depths[second]);
        return current + (next - current) * eased;
    }

    static float speed(float seconds, float first, float second) {
        float progress = Math.min(1f,
                Math.max(0f, seconds / TURN_SECONDS)),
                eased = progress * progress * (3f - 2f * progress);
        return first + (second - first) * eased;
    }

    static float angle(float phase, float seconds, float first, float second) {
        // The eased value here is the integral of the smoothstep speed ramp, T(p³ - p⁴/2). After
        // TURN_SECONDS it adds the elapsed time at full speed. So for seconds ≥ T the angle is
        // phase + first × seconds + (second - first) × (seconds - T/2).
        float progress = Math.min(1f,
                Math.max(0f, seconds / TURN_SECONDS)),
                eased = (progress * progress * progress
                        - .5f * progress * progress * progress * progress)
                        * TURN_SECONDS,
                speedIntegral = eased
                        + Math.max(0f, seconds - TURN_SECONDS);
        return phase + first * seconds + (second - first) * speedIntegral;
    }

    /**
     * Returns 1 ± depth, with lobes peaks spread around the circle.
     */
    static float wave(double angle, int lobes, float depth) {
        return 1f + depth * (float) Math.cos(lobes * angle);
    }
}
