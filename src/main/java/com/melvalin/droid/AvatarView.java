package com.melvalin.droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/** Image clipped to the largest circle that fits the view, for the logo and credit pictures. */
final class AvatarView extends ImageView {
    private final Path circle = new Path();

    AvatarView(Context context) {
        super(context);
    }

    @Override protected void onDraw(Canvas canvas) {
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
