/*
 * Settings screen built in code. `build` recreates the whole view tree from the "shiro"
 * preferences and sets it as content, wrapped by ScreenChrome. Rows are appended in order:
 * `section` starts a new group, and `row`, `toggle` and `edit` append to it through `line`, so a
 * section must come before its first row. Theme changes and saved edits write prefs and then call
 * `build` again. Edits to the DNS, direct and block values are validated through Native calls
 * before saving, and no edit dialog opens while TunnelState reports active.
 */
package com.melvalin.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public final class SettingsActivity extends Activity {
    private SharedPreferences prefs;
    private Appearance theme;
    private ScrollView scroll;
    private LinearLayout page;
    private LinearLayout group;
    /**
     * Entrance animations run only within 400 ms of `onCreate`.
     */
    private long createdAt;
    /**
     * Counts animated views; `build` does not reset it.
     */
    private int animatedSections;

    @Override public void onCreate(Bundle saved) {
        // The theme is set before `super.onCreate` and before any view exists. The dark flag is
        // therefore read with a separate lookup, ahead of the `prefs` field.
        SharedPreferences peek = getSharedPreferences("shiro", MODE_PRIVATE);
        setTheme(peek.getBoolean("dark", false) ? R.style.ShiroDark : R.style.ShiroLight);
        super.onCreate(saved);
        createdAt = SystemClock.uptimeMillis();
        prefs = getSharedPreferences("shiro", MODE_PRIVATE);
        build();
    }

    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Regular.ttf"));
        return view;
    }

    /**
     * Replaces `theme`, `scroll`, `page` and the whole content view on every call. A new
     * Appearance is made here so that changed prefs take effect. The order of the calls below is
     * the order on screen.
     */
    private void build() {
        theme = new Appearance(this);
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(theme.background);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = theme.dp(this, 12);
        page.setPadding(pad, theme.dp(this, 6), pad, theme.dp(this, 24));
        ContentColumn content = new ContentColumn(this);
        content.addView(page);
        scroll.addView(content);

        section(getString(R.string.main));
        toggle(getString(R.string.startup), R.drawable.material_glyph_rocket, "connect_at_startup", false);
        toggle(getString(R.string.reconnect), R.drawable.material_glyph_reconnect, "auto_reconnect", true);
        toggle(getString(R.string.failover), R.drawable.material_glyph_shuffle, "failover", true);
        section(getString(R.string.appearance));
        // The row value shows the current palette, and each choice marks it. Picking the palette
        // already stored does nothing because `changeTheme` returns early.
        row(getString(R.string.theme), R.drawable.material_glyph_palette, theme.holo ? "Holo" : "Material You",
            new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    ShiroDialog choice = new ShiroDialog(SettingsActivity.this,
                        getString(R.string.theme), R.drawable.sticker_ask);
                    choice.choice("Material You", !theme.holo, new Runnable() {
                        @Override public void run() { changeTheme(v, "material", null); }
                    });
                    choice.choice("Holo", theme.holo, new Runnable() {
                        @Override public void run() { changeTheme(v, "holo", null); }
                    });
                    choice.cancelButton();
                    choice.show();
                }
            });
        // Unlike the other toggles, the dark key goes through `changeTheme`; see `toggle`.
        toggle(getString(R.string.dark), R.drawable.material_glyph_palette, "dark", false);
        section(getString(R.string.advanced));
        edit(getString(R.string.dns), R.drawable.material_glyph_shield, "dns", "1.1.1.1", false);
        edit(getString(R.string.direct), R.drawable.material_glyph_split, "direct", "", true);
        edit(getString(R.string.blocked), R.drawable.material_glyph_shield, "block", "", true);
        edit(getString(R.string.proxy), R.drawable.material_glyph_globe, "registration_proxy", "", false);
        // Added to `page`, not to `group`, so the hint sits below the Advanced plate.
        TextView hint = label(getString(R.string.hint), 13, theme.muted);
        hint.setPadding(0, theme.dp(this, 12), 0, 0);
        page.addView(hint);
        section(getString(R.string.about_shiro));
        row(getString(R.string.about), R.drawable.material_glyph_info, "", new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        });
        setContentView(ScreenChrome.wrap(this, theme, getString(R.string.settings), scroll));
    }

    /**
     * Resets `group`, so every later row lands in this section's plate until the next `section`
     * call.
     */
    private void section(String title) {
        TextView heading = label(title, 14, theme.accent);
        heading.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Bold.ttf"));
        heading.setGravity(Gravity.CENTER);
        heading.setPadding(theme.dp(this, 8), theme.dp(this, 16), theme.dp(this, 8), theme.dp(this, 6));
        page.addView(heading);

        group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setBackgroundDrawable(theme.plate(this, theme.surface));
        page.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        animateSection(heading);
        animateSection(group);
    }

    /**
     * `section` animates two views, so the limit of eight covers the headings and groups of four
     * sections. The delay grows with the counter; for example, the third view gets 2 × 55 = 110 ms
     * in holo and 2 × 35 = 70 ms otherwise.
     */
    private void animateSection(View view) {
        if (!Tween.enabled() || SystemClock.uptimeMillis() - createdAt > 400
                || animatedSections >= 8) return;
        long delay = animatedSections++ * (theme.holo ? 55L : 35L);
        if (theme.holo) ViewFx.enter(view, theme.dp(this, 20), 1f, delay, Motion.ENTER_MS, Motion.ENTER);
        else ViewFx.enter(view, 0f, 0.9f, delay, Motion.SPRING_MS, Motion.SPRING);
    }

    /**
     * Adds a divider before every row except the first in the group, so rules appear only between
     * rows. `Math.max` keeps the rule at least 1 px when 0.5dp rounds to 0. Returns the row so the
     * caller can append to it.
     */
    private LinearLayout line(int icon) {
        if (group.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(theme.dark ? 0x33ffffff : 0x2222191b);
            LinearLayout.LayoutParams rule = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, theme.dp(this, 0.5f)));
            rule.leftMargin = theme.dp(this, 14);
            group.addView(divider, rule);
        }
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setMinimumHeight(theme.dp(this, 54));
        line.setPadding(theme.dp(this, 14), 0, theme.dp(this, 14), 0);
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        image.setColorFilter(theme.ink);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(theme.dp(this, 22), theme.dp(this, 22));
        imageParams.rightMargin = theme.dp(this, 12);
        line.addView(image, imageParams);
        group.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return line;
    }

    /**
     * The title takes the remaining width. The detail is capped at 135dp and ellipsized, so a long
     * value cannot push the arrow off the row.
     */
    private void row(String title, int icon, String value, View.OnClickListener click) {
        LinearLayout line = line(icon);
        TextView name = label(title, 16, theme.ink);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        line.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView detail = label(value, 14, theme.muted);
        detail.setSingleLine(true);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        detail.setGravity(Gravity.RIGHT);
        detail.setMaxWidth(theme.dp(this, 135));
        detail.setPadding(theme.dp(this, 8), 0, 0, 0);
        line.addView(detail);
        TextView arrow = label("\u203a", 24, theme.muted);
        arrow.setPadding(theme.dp(this, 8), 0, 0, 0);
        line.addView(arrow);

        line.setBackgroundDrawable(theme.rowSelection(this, false));
        line.setFocusable(true);
        line.setOnClickListener(click);
    }

    /**
     * Tapping anywhere on the line forwards to the toggle. The line is not focusable, so keyboard
     * focus stops only on the toggle.
     */
    private void toggle(String title, int icon, final String key, boolean fallback) {
        LinearLayout line = line(icon);
        TextView name = label(title, 16, theme.ink);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        line.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final SettingsToggle toggle = new SettingsToggle(this, theme);
        toggle.setContentDescription(title);
        toggle.setChecked(prefs.getBoolean(key, fallback));
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The new value is the opposite of the shown state. For "dark" the switch is not
                // updated here, because `changeTheme` rebuilds the tree from the saved pref.
                boolean next = !toggle.isChecked();
                if (key.equals("dark")) changeTheme(v, null, next);
                else {
                    toggle.setChecked(next);
                    prefs.edit().putBoolean(key, next).commit();
                }
            }
        });
        line.addView(toggle);
        line.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggle.performClick(); }
        });
        line.setFocusable(false);
    }

    /**
     * A null palette or dark value means unchanged. A palette equal to the stored one (default
     * "material") returns at once. The reveal and scroll position are taken before `build`
     * replaces the tree and the ScrollView. The scroll is restored in a posted runnable so it runs
     * after the new view is attached.
     */
    private void changeTheme(View origin, String palette, Boolean dark) {
        if (palette != null && palette.equals(prefs.getString("theme", "material"))) return;
        final ThemeReveal reveal = ThemeReveal.capture(this, origin);
        final int position = scroll.getScrollY();
        SharedPreferences.Editor edit = prefs.edit();
        if (palette != null) edit.putString("theme", palette);
        if (dark != null) edit.putBoolean("dark", dark);
        edit.commit();
        build();
        scroll.post(new Runnable() { @Override public void run() { scroll.scrollTo(0, position); } });
        // `capture` may return null; in that case the theme still changes but no reveal is shown.
        if (reveal != null) reveal.show(this);
    }

    /**
     * The row never shows the stored proxy text, only off or configured. Other keys show "none"
     * when empty.
     */
    private void edit(final String title, final int icon, final String key, final String fallback, final boolean multiline) {
        String value = prefs.getString(key, fallback);
        if (key.equals("registration_proxy")) {
            value = getString(value.length() == 0 ? R.string.off : R.string.configured);
        } else if (value.length() == 0) {
            value = getString(R.string.none);
        }
        row(title, icon, value, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (TunnelState.active()) {
                    Toast.makeText(SettingsActivity.this, getString(R.string.disconnect_first), Toast.LENGTH_LONG).show();
                    return;
                }
                final EditText input = new EditText(SettingsActivity.this);
                input.setSingleLine(!multiline);
                input.setTextColor(theme.ink);
                input.setHintTextColor(theme.muted);
                input.setTextSize(16);
                input.setPadding(theme.dp(SettingsActivity.this, 14), theme.dp(SettingsActivity.this, 12),
                    theme.dp(SettingsActivity.this, 14), theme.dp(SettingsActivity.this, 12));
                input.setBackgroundDrawable(theme.plate(SettingsActivity.this, theme.background));
                if (multiline) {
                    input.setMinLines(3);
                    input.setGravity(Gravity.TOP);
                }
                if (key.equals("dns")) {
                    input.setInputType(InputType.TYPE_CLASS_PHONE);
                }
                if (key.equals("registration_proxy")) {
                    // The password variation masks the proxy text as it is typed.
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // The field starts with the raw stored value, not the display text shown in the
                // row.
                input.setText(prefs.getString(key, fallback));
                final ShiroDialog dialog = new ShiroDialog(SettingsActivity.this, title, R.drawable.sticker_input);
                dialog.field(input);
                dialog.cancelButton();
                dialog.button(getString(R.string.save), new View.OnClickListener() {
                    @Override public void onClick(View ignored) {
                        // Trimmed, so a whitespace-only entry is saved as empty and then shown as
                        // none.
                        String value = input.getText().toString().trim();
                        // Validate the new value together with the other saved routing settings.
                        String nextDirect = key.equals("direct") ? value : prefs.getString("direct", "");
                        String nextBlocked = key.equals("block") ? value : prefs.getString("block", "");
                        String nextDns = key.equals("dns") ? value : prefs.getString("dns", "1.1.1.1");
                        // For example, when editing "direct", `nextDirect` is the new text while
                        // `nextBlocked` and `nextDns` are the stored values. Each `Native` check
                        // can throw IOException; its message goes onto the field through
                        // ErrorText, the dialog stays open and nothing is saved. The proxy key
                        // skips validation.
                        try {
                            if (!key.equals("registration_proxy")) {
                                Native.routes(nextDirect, nextBlocked);
                                Native.validateDns(nextDns, nextDirect, nextBlocked);
                            }
                            // The value is committed before `build`, so the rebuilt row shows the
                            // new value.
                            prefs.edit().putString(key, value).commit();
                            dialog.dismiss();
                            build();
                        } catch (IOException e) {
                            input.setError(ErrorText.format(SettingsActivity.this, e.getMessage()));
                        }
                    }
                });
                dialog.show();
            }
        });
    }
}
