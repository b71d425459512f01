/*
 * Builds a page for an activity: a 52dp top bar holding a back glyph and a single-line title,
 * above the given body view, which takes the remaining height. The bar colour is chosen from the
 * Appearance flags and also passed to `SystemBars.apply` along with the page background.
 */
package com.melvalin.droid;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ScreenChrome {
    private ScreenChrome() {}

    static View wrap(final Activity activity, Appearance theme, String title, View body) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(theme.background);

        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBaselineAligned(false);
        // Holo uses two neutral greys depending on `dark`; the other style uses two fixed colours,
        // again chosen by `dark`.
        int barColor = theme.holo
            ? (theme.dark ? 0xff222222 : 0xffeeeeee)
            : (theme.dark ? 0xff271d20 : 0xffc10060);
        // Only the holo light bar is light, so only it uses the theme ink; every other bar gets
        // white text.
        int ink = theme.holo && !theme.dark ? theme.ink : 0xffffffff;
        SystemBars.apply(activity, barColor, theme.background);
        bar.setBackgroundColor(barColor);

        TextView back = new TextView(activity);
        back.setText("\u2039");
        back.setTextSize(32);
        back.setTextColor(ink);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(activity.getString(R.string.back));
        back.setFocusable(true);
        // Focused and pressed share one translucent grey. The empty state set is added last
        // because StateListDrawable picks the first matching entry, and an empty set matches every
        // state.
        StateListDrawable effect = new StateListDrawable();
        effect.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(0x44808080));
        effect.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0x44808080));
        effect.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        back.setBackgroundDrawable(effect);
        back.setOnClickListener(new View.OnClickListener() {
            // Routes through `onBackPressed` so the activity's own back handling applies.
            @Override public void onClick(View view) { activity.onBackPressed(); }
        });
        bar.addView(back, new LinearLayout.LayoutParams(theme.dp(activity, 48), theme.dp(activity, 52)));

        TextView heading = new TextView(activity);
        heading.setText(title);
        heading.setTextSize(18);
        heading.setTextColor(ink);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/Rubik-Bold.ttf"));
        // Zero width with weight 1 gives the title whatever the back button leaves, with ellipsis
        // at the end.
        bar.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        page.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, theme.dp(activity, 52)));
        // Zero height with weight 1 lets the body fill everything below the bar.
        page.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return page;
    }
}
