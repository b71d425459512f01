package com.melvalin.droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.widget.TextView;

//A shimmer for the connecting state: a gradient moves beneath TextView's own glyphs
//through Paint.shader, so the text stays an ordinary wrapping TextView. Runs only while
//attached and while the window is visible, so no rendering happens off-screen.
final class ShimmerText extends TextView {
	private final Matrix matrix = new Matrix();
	private final int[] colors;

	private LinearGradient shader;
	private Tween drift;
	private float shift;
	private int width;

	ShimmerText( Context context, boolean dark ) {
		super( context );
		// The first and last stops match, so the seam where the repeated gradient wraps is
		// invisible.
		colors = dark ? new int[] {
				0xffffb1c7, 0xffff7da8, 0xffd999d6, 0xffffb1c7 } : new int[] {
				0xffbd0f52, 0xffe03873, 0xff91387a, 0xffbd0f52 };
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
		super.onSizeChanged( w, h, oldw, oldh );
		// A zero width would give a degenerate gradient, so the previous shader and width are
		// kept.
		if( w <= 0 ) return;
		width = w;
		//The gradient repeats every text width, so one period of the drift is a seamless turn.
		shader = new LinearGradient( 0, 0, w, 0, colors, null, Shader.TileMode.REPEAT );
	}

	private void syncMotion() {
		// Runs on attach and on every visibility change. It stops the drift when any condition
		// fails and never starts a second one while one runs.
		if( getWindowToken() == null || getWindowVisibility() != VISIBLE || !Tween.enabled() ) {
			if( drift != null ) {
				drift.cancel();
				drift = null;
			}
			return;
		}
		if( drift != null ) return;
		drift = Tween.ofFloat( 0f, 1f ).setDuration( 5000 ).setRepeatCount( -1 )
				.addUpdateListener( new Tween.Update() { public void onUpdate( Tween value ) {
					shift = value.getAnimatedValue();
					invalidate();
				}} );
		drift.start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		syncMotion();
	}

	@Override
	protected void onWindowVisibilityChanged( int visibility ) {
		super.onWindowVisibilityChanged( visibility );
		syncMotion();
	}

	@Override
	protected void onDetachedFromWindow() {
		if( drift != null ) {
			drift.cancel();
			drift = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		if( shader != null ) {
			// For a 300px-wide text at shift 0.5 the gradient moves 150px left. At shift 1 it
			// lines up with shift 0, so the repeat has no jump.
			matrix.setTranslate( -shift * width, 0 );
			shader.setLocalMatrix( matrix );
			// Set on every draw so TextView's own paint carries the current translation.
			getPaint().setShader( shader );
		}
		super.onDraw( canvas );
	}
}
