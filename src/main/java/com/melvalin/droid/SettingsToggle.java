/*
 * Draws an on/off switch as a rounded track with a circular thumb, where both the thumb's place
 * and the track color follow one 0..1 position value. setChecked either sets that position at once
 * or animates it with a Tween, and each tween update redraws the view. Accessibility reports the
 * view as a checkable Switch.
 */
package com.melvalin.droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

final class SettingsToggle extends View {
	private final Appearance theme;
	private final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final RectF track = new RectF();

	/**
	 * The running tween, or null. Each setChecked cancels it before it is replaced, and
	 * onDetachedFromWindow cancels and clears it.
	 */
	private Tween slide;

	private boolean checked;

	//Thumb position from 0 (off) to 1 (on); the slide starts from the current value.
	private float position;

	SettingsToggle( Context context, Appearance theme ) {
		super( context );
		this.theme = theme;

		setClickable( true );
		setFocusable( true );
	}

	boolean isChecked() {
		return checked;
	}

	void setChecked( boolean value ) {
		checked = value;
		// Cancelling first stops two tweens from both writing position and fighting over the
		// thumb.
		if( slide != null ) slide.cancel();

		//Slide only while the switch is attached and motion is enabled; otherwise
		//jump straight to the target.
		if( getWindowToken() == null || !Tween.enabled() ) {
			position = value ? 1f : 0f;
			invalidate();
			return;
		}

		// Starting from the current position makes a reversal mid-slide smooth: turning off at 0.6
		// animates from 0.6 to 0, not from 1 to 0.
		slide = Tween.ofFloat( position, value ? 1f : 0f )
				.setDuration( theme.holo ? 170 : Motion.SETTLE_MS )
				.setInterpolator( theme.holo ? Motion.SWEEP : Motion.SETTLE )
				.addUpdateListener( new Tween.Update() { public void onUpdate( Tween tween ) {
					position = tween.getAnimatedValue();
					invalidate();
				}} );
		slide.start();
	}

	//Abandon the motion with the view so a running tween cannot keep a detached
	//view's invalidate() loop and listener chain alive.
	@Override
	protected void onDetachedFromWindow() {
		if( slide != null ) {
			slide.cancel();
			slide = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure( int widthSpec, int heightSpec ) {
		// The size is fixed at 50 by 48 dp, whatever specs the parent offers.
		setMeasuredDimension( theme.dp( getContext(), 50 ), theme.dp( getContext(), 48 ) );
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		final float trackHeight = theme.dp( getContext(), 24 );
		final float top = (getHeight() - trackHeight) / 2;

		// The track is 24dp tall, centered vertically and inset 1dp on each side. It is rebuilt
		// here on every draw, which undoes the inset applied for the focus ring.
		track.set( theme.dp( getContext(), 1 ), top, getWidth() - theme.dp( getContext(), 1 ), top + trackHeight );
		final float radius = track.height() / 2;
		// Clamping keeps the color mix fraction and the thumb travel within 0..1 whatever value
		// the tween produces.
		paint.setColor( Tween.mix( theme.dark ? 0xff65575c : 0xffcdbfc4, theme.accent, Motion.clamp( position ) ) );
		canvas.drawRoundRect( track, radius, radius, paint );

		paint.setColor( 0xffffffff );
		// The thumb center travels from left+radius to right-radius. For a 50dp view, the track is
		// 48dp wide with a 12dp radius, so at position 0.5 the center sits 1 + 12 + 12 = 25dp from
		// the left.
		final float x = track.left + radius + (track.width() - radius * 2) * Motion.clamp( position );
		// The thumb is 2dp smaller than the track's radius, which leaves a rim of track color
		// around it.
		canvas.drawCircle( x, track.centerY(), radius - theme.dp( getContext(), 2 ), paint );
		if( isFocused() ) {
			//Focus ring around the track in the ink color.
			paint.setStyle( Paint.Style.STROKE );
			paint.setStrokeWidth( theme.dp( getContext(), 2 ) );
			paint.setColor( theme.ink );
			// This narrows the track by 1dp and grows it by 4dp above and below, and the corner
			// radius grows by the same 4dp.
			track.inset( theme.dp( getContext(), 1 ), -theme.dp( getContext(), 4 ) );
			canvas.drawRoundRect( track, radius + theme.dp( getContext(), 4 ), radius + theme.dp( getContext(), 4 ), paint );
			// The paint is shared by every draw, so it goes back to fill before the next frame's
			// track.
			paint.setStyle( Paint.Style.FILL );
		}
	}

	@Override
	public void onInitializeAccessibilityNodeInfo( AccessibilityNodeInfo info ) {
		super.onInitializeAccessibilityNodeInfo( info );
		info.setClassName( "android.widget.Switch" );
		info.setCheckable( true );
		info.setChecked( checked );
	}

	@Override
	public void onInitializeAccessibilityEvent( AccessibilityEvent event ) {
		super.onInitializeAccessibilityEvent( event );
		event.setClassName( "android.widget.Switch" );
		event.setChecked( checked );
	}
}
