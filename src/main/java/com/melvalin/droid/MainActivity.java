/*
 * Main screen of a VPN client: it rebuilds its whole view tree on each start, shows the tunnel
 * state and traffic, and turns one animated power button into a connect, disconnect or
 * cancel-registration action. A one-second ticker and a receiver for the STATE broadcast both call
 * refresh, which reads the static TunnelState and pushes the state string into Power.setState.
 * Connecting can pass through account registration and a VPN consent activity; the registration
 * step resumes only while the activity is resumed. Power draws either a flat holo style or a
 * morphing, rotating shape whose colours and outline are animated with Tween from the moment of
 * each real state change.
 */
package com.melvalin.droid;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Request code passed to startActivityForResult for the consent screen and matched again in
     * onActivityResult.
     */
    private static final int CONSENT = 1;
    private Appearance theme;
    private Power power;
    private TextView status;
    private TextView detail;
    private Drawable arrowDown;
    private Drawable arrowUp;
    /**
     * True only between onResume and onPause; finishRegistration checks it so the consent screen
     * is never launched from a paused activity.
     */
    private boolean resumed;
    /**
     * Runs tick on the main thread; tick refreshes and reposts itself every 1000 ms until onStop
     * removes it, so the status updates once a second while the activity is started.
     */
    private final Handler ticker = new Handler();
    private final Runnable tick = new Runnable() {
        public void run() {
            refresh();
            ticker.postDelayed(this, 1000);
        }
    };
    /**
     * Created once in onCreate, registered in onStart and unregistered in onStop, so it only fires
     * while the activity is started.
     */
    private BroadcastReceiver events;

    @Override public void onCreate(Bundle saved) {
        // The style must be chosen before super.onCreate so it applies to this activity; the
        // "dark" flag in the "shiro" preferences defaults to the light style.
        setTheme(getSharedPreferences("shiro", MODE_PRIVATE).getBoolean("dark", false) ? R.style.ShiroDark : R.style.ShiroLight);
        super.onCreate(saved);
        events = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                refresh();
                // A state broadcast is also the moment registration may have become ready, so each
                // one tries to continue into the consent step.
                finishRegistration();
            }
        };
    }

    @Override protected void onStart() {
        super.onStart();
        registerReceiver(events, new IntentFilter("com.melvalin.droid.STATE"));
        // Replaces the content view, theme, Power view and the status/detail fields on every
        // start; refresh uses these fields, so build must run before the first tick is posted.
        build();
        // Posted without delay so the screen shows the current state straight away; tick then
        // keeps rescheduling itself.
        ticker.post(tick);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Covers registration finishing while the activity was paused, when the broadcast path
        // could not act.
        finishRegistration();
    }

    @Override protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override protected void onStop() {
        ticker.removeCallbacks(tick);
        // Cancels Power's running tweens; the next onStart builds a new Power, so this one is not
        // reused.
        power.stopMotion();
        unregisterReceiver(events);
        super.onStop();
    }

    /**
     * Creates a TextView with the regular Rubik font loaded from assets on each call; the int size
     * is in sp.
     */
    private TextView text(String content, int size, int color) {
        TextView view = new TextView(this);
        view.setText(content);
        view.setTextSize(size);
        view.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Regular.ttf"));
        view.setTextColor(color);
        return view;
    }

    private void build() {
        // Constructed here, before any other view, because the colours, dp conversions and
        // drawables below all read it.
        theme = new Appearance(this);
        SystemBars.apply(this, theme.background, theme.background);
        final HomeLayout page = new HomeLayout(this);
        page.setBackgroundColor(theme.background);
        final FrameLayout header = new FrameLayout(this);
        header.setMinimumHeight(theme.dp(this, 64));
        ImageView gear = headerButton(R.drawable.material_glyph_gear, getString(R.string.settings));
        gear.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        }});
        FrameLayout.LayoutParams gearParams = new FrameLayout.LayoutParams(theme.dp(this, 48), theme.dp(this, 48), Gravity.TOP | Gravity.LEFT);
        header.addView(gear, gearParams);
        ImageView chart = headerButton(R.drawable.material_glyph_chart, getString(R.string.statistics));
        chart.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            showStatistics();
        }});
        FrameLayout.LayoutParams chartParams = new FrameLayout.LayoutParams(theme.dp(this, 48), theme.dp(this, 48), Gravity.TOP | Gravity.RIGHT);
        header.addView(chart, chartParams);
        LinearLayout mark = new LinearLayout(this);
        mark.setOrientation(LinearLayout.VERTICAL);
        mark.setGravity(Gravity.CENTER_HORIZONTAL);
        // Holo themes get a plain TextView and others a ShimmerText; the lines after this set
        // text, size and bold font on either kind.
        TextView title = theme.holo ? text("shiro-droid", 34, theme.ink) : new ShimmerText(this, theme.dark);
        title.setText("shiro-droid");
        title.setTextSize(34);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Bold.ttf"));
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        mark.addView(title);
        TextView credit = text("by pixelfox :3", 12, theme.muted);
        credit.setGravity(Gravity.CENTER);
        mark.addView(credit);
        FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // 56 dp side margins keep the title and credit clear of the 48 dp gear and chart buttons
        // in the two top corners.
        markParams.leftMargin = theme.dp(this, 56);
        markParams.rightMargin = theme.dp(this, 56);
        header.addView(mark, markParams);
        // HomeLayout receives the header, power button and body both as children and through these
        // fields.
        page.header = header;
        page.addView(header);
        power = new Power(this);
        power.setContentDescription(getString(R.string.connect_disconnect));
        power.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            toggle();
        }});
        page.power = power;
        page.addView(power);
        final LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        page.info = body;
        page.addView(body);
        status = text("", 22, theme.ink);
        status.setGravity(Gravity.CENTER);
        status.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Bold.ttf"));
        body.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        detail = text("", 15, theme.muted);
        // Built after theme is set because trafficArrow tints with theme.muted; refresh later
        // places them as ImageSpans.
        arrowDown = trafficArrow(R.drawable.shiro_arrow_downward);
        arrowUp = trafficArrow(R.drawable.shiro_arrow_upward);
        detail.setGravity(Gravity.CENTER);
        detail.setMinLines(1);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = theme.dp(this, 6);
        detailParams.bottomMargin = theme.dp(this, 12);
        body.addView(detail, detailParams);
        LinearLayout tunnel = new LinearLayout(this);
        tunnel.setOrientation(LinearLayout.HORIZONTAL);
        tunnel.setGravity(Gravity.CENTER_VERTICAL);
        tunnel.setPadding(theme.dp(this, 12), theme.dp(this, 10), theme.dp(this, 12), theme.dp(this, 10));
        tunnel.setBackgroundDrawable(theme.plate(this, theme.surface));
        ImageView cloud = new ImageView(this);
        cloud.setImageResource(R.drawable.cloudflare);
        cloud.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tunnel.addView(cloud, new LinearLayout.LayoutParams(theme.dp(this, 44), theme.dp(this, 44)));
        LinearLayout identity = new LinearLayout(this);
        identity.setOrientation(LinearLayout.VERTICAL);
        identity.setPadding(theme.dp(this, 12), 0, theme.dp(this, 8), 0);
        tunnel.addView(identity, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView name = text("Cloudflare WARP", 17, theme.ink);
        name.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Rubik-Bold.ttf"));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        identity.addView(name);
        TextView endpoint = text(getString(R.string.automatic_endpoint), 13, theme.muted);
        endpoint.setSingleLine(true);
        endpoint.setEllipsize(TextUtils.TruncateAt.END);
        identity.addView(endpoint);
        body.addView(tunnel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView tags = text("●  WIREGUARD  ·  WARP", 13, theme.muted);
        tags.setPadding(theme.dp(this, 8), theme.dp(this, 10), 0, 0);
        body.addView(tags);
        setContentView(page);
        // TVs and D-pad/trackball devices start with the power button focused.
        int pad = getResources().getConfiguration().navigation;
        UiModeManager mode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // mode is null-checked because getSystemService can return null.
        if ((mode != null && mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) || pad == Configuration.NAVIGATION_DPAD || pad == Configuration.NAVIGATION_TRACKBALL) {
            power.requestFocus();
        }
    }

    /**
     * 12 dp padding inside the 48 dp box leaves a 24 dp glyph; the ink tint, focusability and
     * selection background let D-pad users see and reach it.
     */
    private ImageView headerButton(int glyph, String label) {
        ImageView view = new ImageView(this);
        view.setImageResource(glyph);
        view.setColorFilter(theme.ink);
        int inset = theme.dp(this, 12);
        view.setPadding(inset, inset, inset, inset);
        view.setContentDescription(label);
        view.setFocusable(true);
        view.setBackgroundDrawable(theme.selection(this));
        return view;
    }

    private void showStatistics() {
        // Index 0 is received bytes, 1 sent bytes, 2 uptime in milliseconds and 3 the handshake
        // count; null keeps the "no connection" text.
        final long[] stats = TunnelState.stats();
        String body = getString(R.string.no_connection);
        if (stats != null) {
            long seconds = stats[2] / 1000;
            body = getString(R.string.received) + ": " + bytes(stats[0]) + "\n" +
                getString(R.string.sent) + ": " + bytes(stats[1]) + "\n" +
                getString(R.string.uptime) + ": " + String.format(Locale.getDefault(), "%d:%02d:%02d", seconds/3600, seconds/60%60, seconds%60) + "\n" +
                getString(R.string.handshakes) + ": " + stats[3];
        }
        final ShiroDialog dialog = new ShiroDialog(this, getString(R.string.statistics), R.drawable.sticker_smile);
        dialog.message(body);
        dialog.button(getString(android.R.string.ok), new View.OnClickListener() { public void onClick(View v) {
            dialog.dismiss();
        }});
        dialog.show();
    }

    private void refresh() {
        // now is compared with equals, so it must not be null; any string other than the four
        // listed falls through to the disconnected headline.
        String now = TunnelState.state();
        String headline = getString(now.equals("up") ? R.string.connected : now.equals("registering") ? R.string.registering : now.equals("connecting") ? R.string.connecting : now.equals("failed") ? R.string.connection_failed : R.string.disconnected);
        status.setText(headline);
        long[] numbers = TunnelState.stats();
        String faults = displayError(this, TunnelState.error());
        // Traffic is shown only when up and stats exist; in every other case the line shows the
        // formatted error text instead.
        if (now.equals("up") && numbers != null) {
            String down = bytes(numbers[0]);
            String up = bytes(numbers[1]);
            String combined = "↓ " + down + "    ↑ " + up;
            // Each arrow character is covered by an ImageSpan of the tinted drawable; the down
            // arrow is always index 0, while the up arrow moves with the length of the down text.
            // Example: down "512 B" puts ↑ at 2 + 5 + 4 = 11.
            SpannableString icons = new SpannableString(combined);
            icons.setSpan(new ImageSpan(arrowDown, ImageSpan.ALIGN_BASELINE), 0, 1, 0);
            int second = icons.toString().indexOf('↑');
            icons.setSpan(new ImageSpan(arrowUp, ImageSpan.ALIGN_BASELINE), second, second + 1, 0);
            detail.setText(icons);
            // Gives accessibility services a plain-words version of the traffic line.
            detail.setContentDescription(getString(R.string.received) + ": " + down + ", " + getString(R.string.sent) + ": " + up);
        } else {
            detail.setText(faults);
            // Cleared so the error text itself is what accessibility services read.
            detail.setContentDescription(null);
        }
        // Called on every tick; setState returns early when the state has not changed, so the
        // animation is not restarted.
        power.setState(now);
    }

    static String displayError(Context context, String text) {
        // Static and package-visible, so it needs a Context argument rather than this activity.
        return ErrorText.format(context, text);
    }

    private Drawable trafficArrow(int glyph) {
        // mutate keeps the colour filter from reaching other drawables loaded from the same
        // resource; ImageSpan needs the explicit 17 dp bounds to size the icon.
        Drawable icon = getResources().getDrawable(glyph).mutate();
        icon.setColorFilter(theme.muted, PorterDuff.Mode.SRC_IN);
        int size = theme.dp(this, 17);
        icon.setBounds(0, 0, size, size);
        return icon;
    }

    /**
     * Below 1024 the exact byte count is returned; otherwise it divides by 1024 until under 1024
     * or at TB. Example: 5,000,000 gives 4882.8 KB, then 4.768, shown as "4.8 MB"; values beyond
     * TB stay in TB.
     */
    private String bytes(long value) {
        if (value < 1024) return value + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double amount = value / 1024.0;
        int unit = 0;
        while (amount >= 1024 && unit < units.length - 1) {
            amount /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", amount, units[unit]);
    }

    private void toggle() {
        // Order decides the action: a running registration is cancelled, an active tunnel is
        // disconnected, below API 14 the root service connects directly, a missing account starts
        // registration, and only then is VPN consent requested.
        if (Registration.running()) Registration.cancel(this);
        else if (TunnelState.active()) startServiceAction("com.melvalin.droid.DISCONNECT");
        else if (Build.VERSION.SDK_INT < 14) startServiceAction("com.melvalin.droid.CONNECT");
        else if (!Account.exists(this)) Registration.start(this);
        else requestVpn();
    }

    private void finishRegistration() {
        // Acts only while resumed; when Registration.takeReady returns true the flow moves on to
        // consent.
        if (resumed && Registration.takeReady()) requestVpn();
    }

    private void requestVpn() {
        Registration.takeReady();
        // A null intent means consent is already granted, so the service is started at once;
        // otherwise the system consent screen is shown and the answer arrives in onActivityResult.
        Intent consent = VpnConsent.prepare(this);
        if (consent == null) startServiceAction("com.melvalin.droid.CONNECT");
        else startActivityForResult(consent, CONSENT);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == CONSENT && result == RESULT_OK) startServiceAction("com.melvalin.droid.CONNECT");
        else if (request == CONSENT) {
            TunnelState.set("failed", "VPN permission was refused");
            refresh();
        }
    }

    private void startServiceAction(String action) {
        Intent intent = new Intent();
        // Below API 14 the root service is used, since VpnService first appears in that API level.
        intent.setClassName(this, Build.VERSION.SDK_INT < 14 ? "com.melvalin.droid.ShiroRootService" : "com.melvalin.droid.ShiroVpnService");
        intent.setAction(action);
        // "DISCONNECT" also ends with "CONNECT", so the second test limits this to the connect
        // action; on API 26+ the service is started as a foreground service, while disconnect
        // always uses startService.
        if (Build.VERSION.SDK_INT >= 26 && action.endsWith("CONNECT") && !action.endsWith("DISCONNECT")) startForegroundService(intent);
        else startService(intent);
    }

    /**
     * Round power button; setState captures the shape and rotation on screen at each change, then
     * animates from there toward the new state's look.
     */
    private final class Power extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Tween cycle;
        private Tween colorMotion;
        private Tween pressMotion;
        private String state;
        /**
         * Uptime at the last real state change; elapsed() turns it into seconds, which drive the
         * shape delay, the rotation and the shake.
         */
        private long motionStarted;
        private float phase;
        private float fill;
        /**
         * Scale applied around the centre in onDraw: 1 at rest and 0.9 while pressed.
         */
        private float press = 1f;
        private int faceColor;
        private int fromFace;
        private int targetFace;
        private int glyphColor;
        private int fromGlyph;
        private int targetGlyph;
        private boolean shaking;
        /**
         * Per-point outline radius captured at the last state change, the start point for
         * shapeAt's blend.
         */
        private final float[] previousShape = new float[PowerShape.POINTS];
        /**
         * Driven from 0 to 1 by colorMotion's spring and left unclamped, so the shape may
         * overshoot while the colours, which use a clamped value, do not.
         */
        private float morph = 1f;
        private float bloom;
        private float fromBloom;
        private float targetBloom;
        private float frontAngle;
        private float backAngle;
        private float frontSpeed;
        private float backSpeed;
        private float targetFrontSpeed;
        private float targetBackSpeed;
        /**
         * Set false by stopMotion; while false, state changes jump to their end values instead of
         * animating.
         */
        private boolean visible = true;
        private final Path outline = new Path();
        private final RectF arc = new RectF();

        Power(Context context) { super(context); setClickable(true); setFocusable(true); }

        private float elapsed() { return (SystemClock.uptimeMillis() - motionStarted) / 1000f; }

        // Blends from the shape captured at the last state change towards the current state's shape.
        private float shapeAt(int index, float time) {
            // The new state's shape is held at its start for 0.55 s. Example: 1.0 s after a change
            // it is sampled at 0.45 s, and at 0.3 s it is sampled at 0.
            float delayed = Math.max(0f, time - 0.55f);
            float target = PowerShape.radius(index, state, delayed);
            return previousShape[index] + (target - previousShape[index]) * morph;
        }

        void setState(String next) {
            if (next.equals(state)) return;
            // Moving between two states PowerShape counts as working only changes the label,
            // keeping the running motion and its start time.
            if (PowerShape.working(next) && PowerShape.working(state)) {
                state = next;
                return;
            }
            boolean first = state == null;
            float time = first ? 0f : elapsed();
            if (!first) {
                // Snapshot taken before state changes, because shapeAt samples the old state; the
                // angles and speeds are also advanced to the present, so the new motion starts
                // from what is on screen.
                for (int i = 0; i < previousShape.length; i++) previousShape[i] = shapeAt(i, time);
                frontAngle = PowerShape.angle(frontAngle, time, frontSpeed, targetFrontSpeed);
                backAngle = PowerShape.angle(backAngle, time, backSpeed, targetBackSpeed);
                frontSpeed = PowerShape.speed(time, frontSpeed, targetFrontSpeed);
                backSpeed = PowerShape.speed(time, backSpeed, targetBackSpeed);
            }
            if (colorMotion != null) colorMotion.cancel();
            if (cycle != null) { cycle.cancel(); cycle = null; }
            state = next;
            motionStarted = SystemClock.uptimeMillis();
            // Working states spin fast and "up" slowly, while any other state stops; the back
            // layer turns the opposite way, and PowerShape.speed eases toward these targets over
            // time.
            targetFrontSpeed = PowerShape.working(next) ? 72f : "up".equals(next) ? 30f : 0f;
            targetBackSpeed = PowerShape.working(next) ? -40f : "up".equals(next) ? -20f : 0f;
            // With no previous state or with animations off, the speeds jump to their targets
            // instead of easing.
            if (first || !Tween.enabled()) {
                frontSpeed = targetFrontSpeed;
                backSpeed = targetBackSpeed;
            }
            boolean failed = "failed".equals(next);
            targetFace = failed
                ? (theme.dark ? 0xff94000a : 0xffffd9d6)
                : PowerShape.lit(next) ? theme.accent : theme.surface;
            targetGlyph = failed ? (theme.dark ? 0xffffffff : 0xff64131b) : PowerShape.lit(next) ? theme.onAccent() : theme.muted;
            targetBloom = PowerShape.lit(next) ? 1f : 0f;
            final float target = PowerShape.lit(next) ? 1f : 0f;
            // Not animating: every value is set to its end, and previousShape holds the new
            // state's start shape so shapeAt returns it directly.
            if (first || !visible || !Tween.enabled()) {
                for (int i = 0; i < previousShape.length; i++) previousShape[i] = PowerShape.radius(i, state, 0f);
                morph = 1f;
                fill = target;
                bloom = targetBloom;
                faceColor = targetFace;
                glyphColor = targetGlyph;
                shaking = false;
            } else {
                // Captured in a final local so the update listener blends from the fill value at
                // the time of the change.
                final float fromFill = fill;
                fromFace = faceColor;
                fromGlyph = glyphColor;
                fromBloom = bloom;
                morph = 0f;
                // The shake plays only when animating into the failed state.
                shaking = failed;
                colorMotion = Tween.ofFloat(0f, 1f).setDuration(550).setInterpolator(Motion.SPRING)
                    .addUpdateListener(new Tween.Update() { public void onUpdate(Tween t) {
                        float value = t.getAnimatedValue();
                        morph = value;
                        float settle = Motion.clamp(value);
                        fill = fromFill + (target - fromFill) * settle;
                        bloom = fromBloom + (targetBloom - fromBloom) * settle;
                        faceColor = Tween.mix(fromFace, targetFace, settle);
                        glyphColor = Tween.mix(fromGlyph, targetGlyph, settle);
                        invalidate();
                    }});
                colorMotion.start();
            }
            phase = 0f;
            // The looping phase drives only the holo orbit dot; holo uses 1400 ms per turn for
            // working states and 4500 ms otherwise, while other themes use 48000 ms. It runs until
            // the next real state change or stopMotion cancels it.
            if (visible && Tween.enabled() && PowerShape.lit(next)) {
                cycle = Tween.ofFloat(0f, 1f)
                    .setDuration(theme.holo ? (PowerShape.working(next) ? 1400 : 4500) : 48000L)
                    .setRepeatCount(-1)
                    .addUpdateListener(new Tween.Update() { public void onUpdate(Tween t) {
                        phase = t.getAnimatedValue(); invalidate();
                    }});
                cycle.start();
            }
            invalidate();
        }

        void stopMotion() {
            // Not set back to true here; each onStart builds a new Power instead.
            visible = false;
            if (cycle != null) cycle.cancel();
            if (colorMotion != null) colorMotion.cancel();
            if (pressMotion != null) pressMotion.cancel();
        }

        private void pressTo(float target) {
            if (pressMotion != null) pressMotion.cancel();
            if (!visible || !Tween.enabled()) {
                press = target;
                invalidate();
                return;
            }
            // Starts from the current press value, so an interrupted press continues smoothly: it
            // shrinks in 120 ms and springs back over 500 ms.
            pressMotion = Tween.ofFloat(press, target).setDuration(target < 1f ? 120L : 500L)
                .setInterpolator(target < 1f ? Motion.ENTER : Motion.SPRING)
                .addUpdateListener(new Tween.Update() { public void onUpdate(Tween t) {
                    press = t.getAnimatedValue(); invalidate();
                }});
            pressMotion.start();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) pressTo(0.9f);
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) pressTo(1f);
            // The super call keeps normal click handling, so the activity's listener still fires
            // toggle.
            return super.onTouchEvent(event);
        }

        @Override protected void onDraw(Canvas canvas) {
            float size = Math.min(getWidth(), getHeight());
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            // Ring width is the larger of 4 dp and 1.8% of the size. Example at density 1 and 300
            // px: ring 5.4, radius 150 − 5.4 − 3 = 141.6, glyph 107.6.
            float ring = Math.max(theme.dp(MainActivity.this, 4), size * 0.018f);
            float radius = Math.max(0f, size * 0.5f - ring - theme.dp(MainActivity.this, 3));
            float glyph = radius * 0.76f;
            boolean motion = "registering".equals(state) || "connecting".equals(state) || "up".equals(state);
            int accent = "failed".equals(state) ? 0xffd64555 : theme.accent;
            // This save holds the press scale and is restored at the end of both the holo and the
            // shaped branch.
            canvas.save();
            canvas.scale(press, press, centerX, centerY);
            if (theme.holo) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(theme.dp(MainActivity.this, isFocused() ? 3 : 1));
                // Unfocused, the ring uses the accent colour with its alpha replaced by 0x38.
                paint.setColor(isFocused() ? accent : (accent & 0x00ffffff) | 0x38000000);
                canvas.drawCircle(centerX, centerY, radius, paint);
                int steps = 96;
                float bounce = theme.holo || "up".equals(state) ? 0f : 0.05f;
                outline.reset();
                // Traces a closed 96-segment outline around the centre at the glyph radius.
                for (int i = 0; i <= steps; i++) {
                    double angle = Math.PI * 2 * i / steps;
                    float r = glyph * (1f + bounce * (float) Math.cos(angle * 9)) / (1f + bounce);
                    float x = centerX + r * (float) Math.cos(angle);
                    float y = centerY + r * (float) Math.sin(angle);
                    if (i == 0) outline.moveTo(x, y); else outline.lineTo(x, y);
                }
                outline.close();
                paint.setStyle(Paint.Style.FILL);
                // Fill tints the surface toward the accent by at most 12%.
                paint.setColor(Tween.mix(theme.surface, accent, fill * 0.12f));
                canvas.drawPath(outline, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(theme.dp(MainActivity.this, 2.5f), size * 0.013f));
                paint.setColor(accent);
                canvas.drawPath(outline, paint);
                paint.setStrokeWidth(Math.max(theme.dp(MainActivity.this, 3), size * 0.018f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                float icon = glyph * 0.3f;
                arc.set(centerX - icon, centerY - icon, centerX + icon, centerY + icon);
                // A 276° arc from −48° leaves a gap at the top, where the line from above the arc
                // down to the centre completes the power symbol.
                canvas.drawArc(arc, -48f, 276f, false, paint);
                canvas.drawLine(centerX, centerY - icon * 1.35f, centerX, centerY, paint);
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setStyle(Paint.Style.FILL);
                // In moving states a dot orbits the ring at phase × 360°; otherwise a faint,
                // smaller dot rests at the right-hand side of the ring.
                if (motion) {
                    double angle = phase * Math.PI * 2;
                    float x = centerX + radius * (float) Math.cos(angle);
                    float y = centerY + radius * (float) Math.sin(angle);
                    canvas.drawCircle(x, y, ring, paint);
                } else {
                    paint.setColor((accent & 0x00ffffff) | 0x60000000);
                    canvas.drawCircle(centerX + radius, centerY, ring * 0.6f, paint);
                }
                canvas.restore();
                return;
            }
            float time = elapsed();
            float front = PowerShape.angle(frontAngle, time, frontSpeed, targetFrontSpeed);
            float back = PowerShape.angle(backAngle, time, backSpeed, targetBackSpeed);
            // The first 0.5 s after a failure adds a wobble at 36 rad/s with a 9.2 amplitude that
            // falls linearly to zero. Example: at 0.25 s the amplitude is half.
            if (shaking && time < 0.5f) {
                front += (float) (9.2 * Math.sin(36f * time) * (1f - 2f * time));
            }
            if (bloom > 0f) {
                canvas.save();
                // The backdrop grows from 60% to full size and fades in as bloom rises, turning
                // with the back angle.
                float grown = 0.6f + 0.4f * bloom;
                canvas.scale(grown, grown, centerX, centerY);
                canvas.rotate(back, centerX, centerY);
                outline.reset();
                for (int i = 0; i < PowerShape.POINTS; i++) {
                    double angle = Math.PI * 2 * i / PowerShape.POINTS;
                    float r = size * 0.46f * PowerShape.wave(angle, 6, 0.07f);
                    // x from sin and y from −cos put angle 0 at the top and step clockwise.
                    float x = centerX + r * (float) Math.sin(angle);
                    float y = centerY - r * (float) Math.cos(angle);
                    if (i == 0) outline.moveTo(x, y); else outline.lineTo(x, y);
                }
                outline.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Tween.mix(theme.background, theme.accent, 0.23f));
                paint.setAlpha((int) (255 * Motion.clamp(bloom)));
                canvas.drawPath(outline, paint);
                paint.setAlpha(255);
                canvas.restore();
            }
            canvas.save();
            canvas.rotate(front, centerX, centerY);
            outline.reset();
            // Base radius is 35% of the size, scaled per point by the blended shape.
            float body = size * 0.35f;
            for (int i = 0; i < PowerShape.POINTS; i++) {
                double angle = Math.PI * 2 * i / PowerShape.POINTS;
                float r = body * shapeAt(i, time);
                float x = centerX + r * (float) Math.sin(angle);
                float y = centerY - r * (float) Math.cos(angle);
                if (i == 0) outline.moveTo(x, y); else outline.lineTo(x, y);
            }
            outline.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(faceColor);
            canvas.drawPath(outline, paint);
            canvas.restore();
            // The glyph is drawn after the rotated save is restored, so it stays upright while the
            // shape turns.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(theme.dp(MainActivity.this, 3), body * 0.11f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(glyphColor);
            float icon = body * 0.4f;
            arc.set(centerX - icon, centerY - icon, centerX + icon, centerY + icon);
            canvas.drawArc(arc, -54f, 288f, false, paint);
            canvas.drawLine(centerX, centerY - icon * 1.25f, centerX, centerY - icon * 0.25f, paint);
            // Focus ring for D-pad and TV navigation, drawn at the outer radius.
            if (isFocused()) {
                paint.setColor(theme.accent);
                paint.setStrokeWidth(theme.dp(MainActivity.this, 3));
                canvas.drawCircle(centerX, centerY, radius, paint);
            }
            paint.setStrokeCap(Paint.Cap.BUTT);
            // Matches the press-scale save at the start of onDraw.
            canvas.restore();
        }
    }
}
