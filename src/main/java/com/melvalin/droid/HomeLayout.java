/*
 * Places three child views (a header across the top, an info panel and a square power view) inside
 * the space it is given. onMeasure takes the full size from the parent's specs. It works out
 * whether the screen counts as a tablet and whether to use the side-by-side landscape arrangement,
 * then sizes each child. It stores those decisions in fields that onLayout reads back, so a layout
 * pass relies on the measure pass before it. The header, info and power fields must be set before
 * the first measure.
 */
package com.melvalin.droid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class HomeLayout extends ViewGroup {
    View header;
    View info;
    View power;
    /**
     * Pixels per dp, read once at construction, so dp() does not reach the display metrics again
     * on each measure.
     */
    private final float density;
    /**
     * The next four fields are written by onMeasure and read by margin() and onLayout().
     */
    private boolean tablet;
    private boolean landscape;
    private int contentWidth;
    private int contentLeft;

    HomeLayout(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel, for example 18dp at density 2.75 gives 49.5 + .5 = 50.
     */
    private int dp(float value) {
        return (int) (density * value + .5f);
    }

    /**
     * The side margin is 28dp on a tablet, 14dp on screens up to 320dp wide, and 18dp otherwise.
     * It reads the tablet flag, so call it only after onMeasure has set that flag.
     */
    private int margin(int width) {
        return dp(tablet ? 28f : width <= dp(320) ? 14f : 18f);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        // A tablet is any screen whose shorter side is at least 600dp. This flag must be set
        // before margin() is called on the next line.
        tablet = Math.min(width, height) >= dp(600);
        // Content width is the width less both margins, capped at 920dp and never negative. At
        // 1080px and density 2.75 this is min(1080 - 100, 2530) = 980, with contentLeft 50.
        contentWidth = Math.max(0, Math.min(width - margin(width) * 2, dp(920)));
        contentLeft = (width - contentWidth) / 2;
        header.measure(
                MeasureSpec.makeMeasureSpec(Math.max(0, width - margin(width) * 2),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Vertical space for info and power starts 10dp below the header and ends 16dp (28dp on a
        // tablet) above the bottom.
        int below = dp(10) + header.getMeasuredHeight();
        int bottom = dp(tablet ? 28f : 16f);
        int verticalSpace = Math.max(0, height - below - bottom);
        // The side-by-side layout is used only when the view is wider than tall and is either a
        // tablet or shorter than 560dp.
        landscape = width > height && (tablet || height < dp(560));
        int infoWidth;
        int powerSize;
        if (landscape) {
            // In landscape the power view gets a column of 44% of the content width. The info
            // panel takes what is left after a 14dp gap, capped at 340dp (400dp on a tablet).
            int powerColumn = (int) (contentWidth * .44f);
            infoWidth = Math.max(0, Math.min(dp(tablet ? 400 : 340),
                    contentWidth - powerColumn - dp(14)));
            powerSize = Math.min(verticalSpace, powerColumn);
        } else {
            infoWidth = Math.min(dp(tablet ? 480 : 440), contentWidth);
            // In portrait the power view starts at 90% of the info width (74% on a tablet), then
            // shrinks below once the height of info is known.
            powerSize = (int) (infoWidth * (tablet ? .74f : .9f));
        }
        info.measure(
                MeasureSpec.makeMeasureSpec(infoWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // In portrait, power must fit above the info panel with an 8dp gap, so info has to be
        // measured first.
        if (!landscape) powerSize = Math.min(powerSize,
                verticalSpace - info.getMeasuredHeight() - dp(8));
        // Final clamp to 350dp (400dp on a tablet) and to zero, because the subtraction above can
        // go negative on short screens.
        powerSize = Math.max(0, Math.min(powerSize, dp(tablet ? 400 : 350)));
        power.measure(
                MeasureSpec.makeMeasureSpec(powerSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(powerSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left, height = bottom - top;
        // The header is centred horizontally and pinned 10dp from the top. Its width was measured
        // as the width less both margins.
        int topOffset = dp(10), headerX = (width - header.getMeasuredWidth()) / 2;
        header.layout(headerX, topOffset,
                headerX + header.getMeasuredWidth(),
                topOffset + header.getMeasuredHeight());
        int topSpace = topOffset + header.getMeasuredHeight();
        // The height left between the header's bottom and the bottom margin. Both arrangements
        // centre their children within it.
        int bottomSpace = height - topSpace - dp(tablet ? 28f : 16f);
        int powerSize = power.getMeasuredWidth();
        if (landscape) {
            int powerColumn = (int) (contentWidth * .44f);
            // The power view is centred inside the 44% column, which is recomputed here from the
            // contentWidth saved by onMeasure.
            int powerX = contentLeft + (powerColumn - powerSize) / 2;
            int powerY = topSpace + Math.max(0, (bottomSpace - powerSize) / 2);
            power.layout(powerX, powerY,
                    powerX + powerSize,
                    powerY + powerSize);
            // Info is centred between the end of the power column plus the 14dp gap and the right
            // content edge (width - contentLeft).
            int infoLeft = contentLeft + powerColumn + dp(14),
                    infoX = infoLeft
                    + (((width - contentLeft) - infoLeft - info.getMeasuredWidth()) / 2),
                    infoY = topSpace + Math.max(0, (bottomSpace - info.getMeasuredHeight()) / 2);
            info.layout(infoX, infoY,
                    infoX + info.getMeasuredWidth(),
                    infoY + info.getMeasuredHeight());
            return;
        }
        int infoX = (width - info.getMeasuredWidth()) / 2;
        // In portrait, info sits on the bottom margin but never rises above the header's bottom.
        int infoY = Math.max(topSpace, height
                - dp(tablet ? 28f : 16f)
                - info.getMeasuredHeight());
        info.layout(infoX, infoY,
                infoX + info.getMeasuredWidth(),
                infoY + info.getMeasuredHeight());
        int powerX = (width - powerSize) / 2;
        // Power is centred in the gap between the header and 8dp above info. If the gap is too
        // small it starts right under the header.
        int powerY = topSpace + Math.max(0, (infoY - dp(8) - topSpace - powerSize) / 2);
        power.layout(powerX, powerY,
                powerX + powerSize,
                powerY + powerSize);
    }
}
