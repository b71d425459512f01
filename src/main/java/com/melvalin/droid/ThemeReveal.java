/*
 * Captures the window's decor into an RGB_565 bitmap and lays it over the window as a full-size
 * view. It then grows a transparent circle from the center of a given origin view, uncovering
 * whatever is drawn beneath. Call capture, then show: capture returns null when Tween is disabled,
 * the window has no size, or the bitmap cannot be allocated. The overlay removes itself when the
 * animation ends, and detaching it cancels the animation.
 */
package com.melvalin.droid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

final class ThemeReveal extends View {
    private final Bitmap picture;
    private final Path hole = new Path();
    private final float x;
    private final float y;
    private final float reach;
    private float radius;
    private Tween animation;

    private ThemeReveal(Activity activity, Bitmap image, float originX, float originY) {
        super(activity);
        picture = image;
        x = originX;
        y = originY;
        // Distance to the farthest corner, so the circle covers the whole picture at full radius;
        // for a 1080x1920 window with origin (200, 300) it is hypot(880, 1620), about 1843.6.
        reach = (float)Math.hypot(Math.max(originX, image.getWidth() - originX),
                Math.max(originY, image.getHeight() - originY));
        // A software layer keeps the path clip in onDraw from relying on hardware-accelerated
        // clipping.
        setLayerTypeCompat();
        // Being clickable, the overlay takes touches during the animation so they do not reach the
        // views beneath.
        setClickable(true);
    }

    private void setLayerTypeCompat() {
        if (Build.VERSION.SDK_INT < 11) return;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    static ThemeReveal capture(final Activity activity, View origin) {
        if (!Tween.enabled()) return null;
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();
        if (width <= 0 || height <= 0) return null;
        try {
            // RGB_565 uses two bytes per pixel, half of ARGB_8888; running out of memory skips the
            // effect.
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            decor.draw(new Canvas(image));
            int[] source = new int[2];
            int[] target = new int[2];
            origin.getLocationOnScreen(source);
            decor.getLocationOnScreen(target);
            // The origin center is made relative to the decor by subtracting screen positions and
            // adding half the view's size.
            return new ThemeReveal(activity, image,
                    source[0] - target[0] + origin.getWidth() / 2f,
                    source[1] - target[1] + origin.getHeight() / 2f);
        } catch (OutOfMemoryError failure) {
            return null;
        }
    }

    void show(final Activity activity) {
        final ViewGroup decor = (ViewGroup)activity.getWindow().getDecorView();
        decor.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        animation = Tween.ofFloat(0, reach).setDuration(600)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .addUpdateListener(new Tween.Update() { @Override public void onUpdate(Tween value) {
                    radius = value.getAnimatedValue();
                    invalidate();
                }})
                .addListener(new Tween.End() { @Override public void onEnd(Tween value, boolean cancelled) {
                    // Runs on both end and cancel, and removes the overlay only if it is still
                    // attached to this decor.
                    if (getParent() == decor) decor.removeView(ThemeReveal.this);
                }});
        animation.start();
    }

    @Override protected void onDraw(Canvas canvas) {
        hole.reset();
        hole.addCircle(x, y, radius, Path.Direction.CW);
        canvas.save();
        // Draw the old picture everywhere except inside the growing circle.
        canvas.clipPath(hole, Region.Op.DIFFERENCE);
        canvas.drawBitmap(picture, 0, 0, null);
        canvas.restore();
    }

    @Override protected void onDetachedFromWindow() {
        if (animation != null) {
            // The field is cleared before cancel, so at most one cancel runs for this animation.
            Tween running = animation;
            animation = null;
            running.cancel();
        }
        super.onDetachedFromWindow();
    }
}
