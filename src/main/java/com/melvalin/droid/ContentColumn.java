/*
 * Limits its first child to 640 dp wide and centres it at the top, so screens narrower than that
 * keep the child at full width.
 */
package com.melvalin.droid;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

/** Centred responsive page column shared by the details screens. */
final class ContentColumn extends FrameLayout {
    ContentColumn(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        if (getChildCount() > 0) {
            // The cast holds for a child added without explicit params, since FrameLayout supplies
            // its own LayoutParams.
            LayoutParams layout = (LayoutParams) getChildAt(0).getLayoutParams();
            // This is set before super.onMeasure so the current pass measures with the new width.
            // For example, 2560 px at density 2 gives min(2560, 1280) = 1280, while 1080 px at
            // density 2.75 keeps 1080.
            layout.width = Math.min(width, (int) (640 * getResources().getDisplayMetrics().density + 0.5f));
            layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
