/*
 * Resolves the colour palette once from the shared "shiro" preferences and offers helpers that
 * build backgrounds from it. The "theme" preference selects the holo look only when it is exactly
 * "holo", and "dark" selects the dark colours. background and surface differ across all four
 * combinations, while ink, muted and accent depend on dark alone. plate draws rounded rectangles
 * whose radius follows the look, and both state-list helpers are built from plate.
 */
package com.melvalin.droid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/** Palette and small drawing rules shared by every Shiro screen. */
final class Appearance {
    final boolean dark;
    final boolean holo;
    final int background;
    final int surface;
    final int ink;
    final int muted;
    final int accent;

    Appearance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("shiro", Context.MODE_PRIVATE);
        holo = prefs.getString("theme", "material").equals("holo");
        dark = prefs.getBoolean("dark", false);
        background = dark ? (holo ? 0xff000000 : 0xff1a1113)
                : (holo ? 0xffffffff : 0xfffff8f9);
        surface = dark ? (holo ? 0xff222222 : 0xff33262a)
                : (holo ? 0xfff3f3f3 : 0xfffeeaf0);
        ink = dark ? 0xfff0e0e3 : 0xff22191b;
        muted = dark ? 0xffc7b3ba : 0xff594a4f;
        accent = dark ? 0xffffb1c7 : 0xffbc0f52;
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.625 is 52.5, plus 0.5, truncated to 53.
     */
    int dp(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    GradientDrawable plate(Context context, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // Holo uses nearly square 2 dp corners; the other look uses 24 dp.
        shape.setCornerRadius(dp(context, holo ? 2 : 24));
        return shape;
    }

    /**
     * Focused is listed before pressed and the empty state last, because a StateListDrawable uses
     * the first entry that matches and the empty set matches every state.
     */
    Drawable selection(Context context) {
        StateListDrawable states = new StateListDrawable();
        int contrasting = dark ? 0xff68505a : 0xffe7c4d0;
        states.addState(new int[]{android.R.attr.state_focused}, plate(context, contrasting));
        states.addState(new int[]{android.R.attr.state_pressed}, plate(context, contrasting));
        states.addState(new int[0], plate(context, surface));
        return states;
    }

    /**
     * Works like selection, except that an unselected row is transparent at rest and a selected
     * row shows the same colour that selection uses for focus.
     */
    Drawable rowSelection(Context context, boolean selected) {
        StateListDrawable states = new StateListDrawable();
        int contrasting = dark ? 0xff806571 : 0xffd8a7b9;
        states.addState(new int[]{android.R.attr.state_focused}, plate(context, contrasting));
        states.addState(new int[]{android.R.attr.state_pressed}, plate(context, contrasting));
        states.addState(new int[0], selected ? plate(context, dark ? 0xff68505a : 0xffe7c4d0)
                : new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    int onAccent() {
        return dark ? 0xff501126 : Color.WHITE;
    }
}
