/*
 * Builds the about screen entirely in code. onCreate creates a theme from shared preferences, a
 * scrolling column and a vertical page, then hero, section and row each append views to that page
 * in the order they are called. A hero block shows the launcher icon, title, tagline and two fact
 * tiles. Headed groups of label/value rows follow, for device details, app details, credits and
 * links. Section headings animate in with staggered delays only during the first moments after
 * creation, and the finished scroll view is wrapped by ScreenChrome with the screen title before
 * it is set as the content.
 */
package com.melvalin.droid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** Credits and device details, in the same visual language as the rest of the app. */
public final class AboutActivity extends Activity {
    /**
     * Uptime at creation; animateSection compares against it so that headings added more than 400
     * ms later appear without any motion.
     */
    private long createdAt;
    /**
     * Count of headings animated so far; it sets each heading's delay and caps animation at eight
     * headings.
     */
    private int animatedSections;
    private Appearance theme;
    /**
     * Vertical container that hero, section and row all append to, so it must be assigned before
     * any of them run.
     */
    private LinearLayout page;

    @Override
    public void onCreate(Bundle state) {
        // The style has to be applied before super.onCreate so the window picks it up. It reads
        // the same "dark" preference that Appearance reads, so the style and the hand-built
        // colours agree.
        setTheme(getSharedPreferences("shiro", MODE_PRIVATE).getBoolean("dark", false) ? R.style.ShiroDark
                : R.style.ShiroLight);
        super.onCreate(state);
        createdAt = SystemClock.uptimeMillis();
        // Created before any dp call, since dp delegates to this object.
        theme = new Appearance(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(theme.background);
        ContentColumn column = new ContentColumn(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        page.setPadding(pad, pad, pad, pad);
        // ContentColumn caps the page at 640 dp wide and centres it on wide screens.
        column.addView(page);
        scroll.addView(column);

        // The call order here is the on-screen order, because every helper appends to page.
        hero();
        section(R.string.about_device);
        row(R.string.about_model, deviceName(), 0, null);
        row(R.string.about_android, Build.VERSION.RELEASE, 0, null);
        row(R.string.about_architecture, Build.CPU_ABI, 0, null);
        row(R.string.about_tls, getString(R.string.about_tls_value), 0, null);

        section(R.string.about_shiro);
        row(R.string.about_how, getString(R.string.about_how_value), 0, null);
        row(R.string.about_protocol, "WireGuard \u00b7 Cloudflare WARP", 0, null);
        row(R.string.about_compatibility, getString(R.string.about_compatibility_value), 0, null);
        row(R.string.about_security, getString(R.string.about_security_value), 0, null);

        section(R.string.about_credits);
        row(R.string.about_developer, "example-dev", R.drawable.author_sqmrak, null);
        row(R.string.about_codeveloper, "@example_helper", R.drawable.author_qwerty, null);
        row(R.string.about_license, "GNU GPL v3", 0, null);

        section(R.string.about_links);
        // Passing a listener makes row add a chevron, focus handling and a pressed-state
        // background to this row.
        row(R.string.about_telegram, "t.me/exampledev", 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/exampledev")));
                } catch (ActivityNotFoundException e) {
                    final ShiroDialog dialog = new ShiroDialog(AboutActivity.this,
                            getString(R.string.about_links),
                            R.drawable.sticker_error);
                    dialog.message(getString(R.string.about_no_browser));
                    dialog.button(getString(android.R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        setContentView(ScreenChrome.wrap(this, theme, getString(R.string.about), scroll));
    }

    /**
     * Converts density-independent pixels to whole pixels using the theme's rounding rule.
     */
    private int dp(float value) {
        return theme.dp(this, value);
    }

    /**
     * Builds every label on this screen. The size is in scaled pixels, the default unit of
     * setTextSize(float), and the font is loaded from the app's assets on each call.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setTypeface(Typeface.createFromAsset(getAssets(),
                bold ? "fonts/Rubik-Bold.ttf" : "fonts/Rubik-Regular.ttf"));
        return label;
    }

    /**
     * Falls back to the unknown string both when versionName is null and when the package lookup
     * fails.
     */
    private String version() {
        try {
            String value = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return value == null ? getString(R.string.about_unknown) : value;
        } catch (PackageManager.NameNotFoundException unreachable) {
            return getString(R.string.about_unknown);
        }
    }

    private String deviceName() {
        String name = null;
        // The global device_name setting exists only from API 17 and may throw on some builds, so
        // a failure is just logged and the code falls back to Build fields.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                name = Settings.Global.getString(getContentResolver(), "device_name");
            } catch (RuntimeException e) {
                Log.w("shiro", "cannot read device name", e);
            }
        }
        if (name != null && !name.trim().isEmpty()) return name.trim();
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        // The model is used alone when it already starts with the manufacturer, ignoring case:
        // "Google" and "Google Pixel 7" give "Google Pixel 7". Otherwise the manufacturer is
        // capitalised and prefixed: "samsung" and "SM-G991B" give "Samsung SM-G991B".
        if (model.toLowerCase(Locale.US).startsWith(maker.toLowerCase(Locale.US))) return model;
        return maker.isEmpty() ? model : Character.toUpperCase(maker.charAt(0)) + maker.substring(1) + " " + model;
    }

    /**
     * Top block: an 88 dp icon, title and tagline centred above a row of two fact tiles.
     */
    private void hero() {
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(0, dp(16), 0, dp(8));
        ImageView logo = new AvatarView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        hero.addView(logo, new LinearLayout.LayoutParams(dp(88), dp(88)));
        TextView title = text("Shiro", 30, theme.ink, true);
        title.setPadding(0, dp(8), 0, 0);
        hero.addView(title);
        hero.addView(text(getString(R.string.about_tagline), 14, theme.muted, false));

        LinearLayout facts = new LinearLayout(this);
        facts.setPadding(0, dp(14), 0, 0);
        // Both tiles get weight 1 and zero width, so they split the row equally, and their 5 dp
        // inner margins add up to a 10 dp gap.
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        left.rightMargin = dp(5);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        right.leftMargin = dp(5);
        facts.addView(tile(getString(R.string.about_version), version()), left);
        facts.addView(tile("Android", Build.VERSION.RELEASE + " \u00b7 " + Build.CPU_ABI), right);
        hero.addView(facts, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(hero);
    }

    /**
     * Small card with a muted label above a bold value. The value stays on one line and is cut
     * with an ellipsis when it is too long for the half-width tile.
     */
    private View tile(String label, String value) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setPadding(dp(10), dp(10), dp(10), dp(10));
        tile.setBackgroundDrawable(theme.plate(this, theme.surface));
        tile.addView(text(label, 12, theme.muted, false));
        TextView content = text(value, 17, theme.ink, true);
        content.setSingleLine(true);
        content.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(content);
        return tile;
    }

    /**
     * Adds a centred, accent-coloured heading for a group of rows and tries to animate it.
     */
    private void section(int title) {
        TextView heading = text(getString(title), 14, theme.accent, true);
        heading.setGravity(Gravity.CENTER);
        heading.setPadding(dp(8), dp(16), dp(8), dp(6));
        page.addView(heading);
        animateSection(heading);
    }

    private void animateSection(View heading) {
        // Skips motion when tweens are disabled, when the screen has existed for more than 400 ms,
        // or after eight headings; in those cases the heading simply appears.
        if (!Tween.enabled() || SystemClock.uptimeMillis() - createdAt > 400 || animatedSections >= 8) return;
        // Each heading waits one step longer than the previous one. With the material look, the
        // four headings added in onCreate get delays of 0, 35, 70 and 105 ms; holo uses 55 ms
        // steps.
        long delay = animatedSections++ * (theme.holo ? 55L : 35L);
        // Holo and the other look use different entrance offsets, starting values, durations and
        // curves from Motion.
        if (theme.holo) {
            ViewFx.enter(heading, theme.dp(this, 20), 1f, delay, Motion.ENTER_MS, Motion.ENTER);
        } else {
            ViewFx.enter(heading, 0f, 0.9f, delay, Motion.SPRING_MS, Motion.SPRING);
        }
    }

    /**
     * Appends one label/value row. An avatar of 0 means no image, and a null value shows the
     * unknown string. A non-null open listener makes the row clickable and focusable, with a
     * trailing chevron.
     */
    private void row(int label, String value, int avatar, View.OnClickListener open) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Static rows get a plain surface plate; clickable rows get a state list that changes
        // colour on focus or press.
        row.setBackgroundDrawable(open == null ? theme.plate(this, theme.surface) : theme.selection(this));

        if (avatar != 0) {
            ImageView image = new AvatarView(this);
            image.setImageResource(avatar);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(image, new LinearLayout.LayoutParams(dp(40), dp(40)));
        }
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        // The text is indented only when an avatar sits to its left.
        if (avatar != 0) text.setPadding(dp(12), 0, 0, 0);
        text.addView(text(getString(label), 16, theme.ink, false));
        text.addView(text(value == null ? getString(R.string.about_unknown) : value, 13, theme.muted, false));
        // Weight 1 with zero width lets the text take all the space left over after the avatar and
        // the chevron.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (open != null) {
            row.addView(text("\u203a", 24, theme.muted, false));
            row.setFocusable(true);
            row.setOnClickListener(open);
        }
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Leaves a 3 dp gap between consecutive rows.
        layout.bottomMargin = dp(3);
        page.addView(row, layout);
    }
}
