package com.melvalin.droid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Full-screen translucent dialog with a card, a sticker over its top edge, a scrolling body and a button row. */
final class ShiroDialog extends Dialog {
	private final Context context;
	private final Appearance theme;
	private final FrameLayout root;
	private final DialogHolder holder;
	private final LinearLayout cardView;
	private final ImageView stickerView;
	private final TextView heading;
	private final LinearLayout body;
	private final ScrollView scroll;
	private final LinearLayout buttons;

	private int bodyHeightLimit;

	ShiroDialog( Context context, String title, int sticker ) {
		super( context, android.R.style.Theme_Translucent_NoTitleBar );
		this.context = context;
		theme = new Appearance( context );
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		//Full-screen host: a tap outside the card hits this backdrop and dismisses.
		root = new FrameLayout( context );
		root.setBackgroundColor( 0x99000000 );
		// cancel() rather than dismiss(), so a cancel listener also runs for outside taps.
		root.setOnClickListener( new View.OnClickListener() { public void onClick( View view ) { cancel(); } } );

		//The holder sizes the card and the sticker that overlaps its top edge.
		holder = new DialogHolder( context );
		FrameLayout.LayoutParams holderParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER );
		holderParams.leftMargin = dp( 20 );
		holderParams.rightMargin = dp( 20 );
		root.addView( holder, holderParams );

		//The card absorbs clicks so only real outside touches reach the backdrop.
		cardView = new LinearLayout( context );
		cardView.setOrientation( LinearLayout.VERTICAL );
		cardView.setBackgroundDrawable( theme.plate( context, theme.surface ) );
		cardView.setClickable( true );
		// The card is added first and the sticker after: FrameLayout draws later children on top,
		// so the sticker overlaps the card's top edge.
		holder.addView( cardView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT ) );

		//Sticker is drawn above the card inside the same holder coordinate space.
		stickerView = new ImageView( context );
		stickerView.setImageResource( sticker );
		stickerView.setScaleType( ImageView.ScaleType.FIT_CENTER );
		// Zero size here; DialogHolder assigns the real sticker size on every measure.
		holder.addView( stickerView, new FrameLayout.LayoutParams( 0, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL ) );

		//Centered heading.
		heading = text( title, 19, theme.ink );
		heading.setGravity( Gravity.CENTER );
		cardView.addView( heading );

		body = new LinearLayout( context );
		body.setOrientation( LinearLayout.VERTICAL );
		//The scroller's height is capped by the limit the holder computes.
		scroll = new ScrollView( context ) {
			@Override
			protected void onMeasure( int widthSpec, int heightSpec ) {
				//A scroller with no offered size grows to content and never scrolls, so
				//the cap is imposed here (the holder hands down its known height bound).
				int height = bodyHeightLimit;
				if( MeasureSpec.getMode( heightSpec ) != MeasureSpec.UNSPECIFIED ) {
					height = Math.min( height, MeasureSpec.getSize( heightSpec ) );
				}
				// AT_MOST lets a short body stay short while a long one stops at the cap and
				// scrolls. bodyHeightLimit is written by DialogHolder before it measures its
				// children.
				super.onMeasure( widthSpec, MeasureSpec.makeMeasureSpec( height, MeasureSpec.AT_MOST ) );
			}
		};
		scroll.addView( body );
		cardView.addView( scroll, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );

		buttons = new LinearLayout( context );
		buttons.setPadding( 0, dp( 12 ), 0, 0 );
		cardView.addView( buttons );

		setContentView( root );

		Window window = getWindow();
		window.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		window.setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		// The window shrinks when the keyboard opens, so the holder measures a smaller height and
		// the body cap drops with it.
		window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
	}

	@Override
	protected void onStart() {
		super.onStart();
		if( Tween.enabled() ) {
			// With Tween disabled there is no entry motion and the views appear in place.
			ViewFx.enter( cardView, dp( 18 ), 1f, 0, Motion.POPUP_ENTER_MS, Motion.POPUP_ENTER );
			ViewFx.enter( stickerView, 0f, 0.4f, 60, Motion.WOBBLE_MS, Motion.WOBBLE );
		}
	}

	private int dp( float value ) { return theme.dp( context, value ); }

	private TextView text( String value, int size, int color ) {
		TextView view = new TextView( context );
		view.setText( value );
		view.setTextSize( size );
		view.setTextColor( color );
		view.setTypeface( Typeface.createFromAsset( context.getAssets(), "fonts/Rubik-Regular.ttf" ) );
		return view;
	}

	void message( String value ) {
		TextView view = text( value, 15, theme.muted );
		view.setGravity( Gravity.CENTER );
		view.setPadding( 0, dp( 12 ), 0, dp( 4 ) );
		body.addView( view );
	}

	void field( EditText input ) {
		body.addView( input, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
	}

	void choice( String label, boolean selected, final Runnable action ) {
		TextView item = text( label, 16, selected ? theme.accent : theme.ink );
		if( selected ) {
			//Check mark at the trailing end of the selected row.
			Drawable check = context.getResources().getDrawable( R.drawable.shiro_check ).mutate();
			check.setColorFilter( theme.accent, PorterDuff.Mode.SRC_IN );
			check.setBounds( 0, 0, dp( 22 ), dp( 22 ) );
			item.setCompoundDrawables( null, null, check, null );
		}
		item.setGravity( Gravity.CENTER );
		item.setPadding( dp( 8 ), dp( 14 ), dp( 8 ), dp( 14 ) );
		item.setFocusable( true );
		item.setBackgroundDrawable( theme.rowSelection( context, selected ) );
		item.setOnClickListener( new View.OnClickListener() { public void onClick( View view ) {
			// Choosing a row always closes the dialog first, then runs its action.
			dismiss();
			action.run();
		}} );
		body.addView( item, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
	}

	void button( String label, View.OnClickListener action ) {
		//Buttons share the row equally.
		TextView button = text( label, 15, theme.accent );
		button.setGravity( Gravity.CENTER );
		button.setFocusable( true );
		button.setBackgroundDrawable( theme.selection( context ) );
		button.setOnClickListener( action );
		// Zero width with weight 1 splits the row equally whatever the label lengths.
		buttons.addView( button, new LinearLayout.LayoutParams( 0, dp( 48 ), 1 ) );
	}

	void cancelButton() { button( context.getString( android.R.string.cancel ), new View.OnClickListener() { public void onClick( View view ) { cancel(); }} ); }

	/** Limits the card to 400dp wide and places the sticker over its top edge. */
	private final class DialogHolder extends FrameLayout {
		DialogHolder( Context context ) { super( context ); }

		@Override
		protected void onMeasure( int widthSpec, int heightSpec ) {
			int width = Math.min( dp( 400 ), MeasureSpec.getSize( widthSpec ) );
			// An unbounded height falls back to the display height, so the sticker size and body
			// cap still have a bound.
			int height = MeasureSpec.getMode( heightSpec ) == MeasureSpec.UNSPECIFIED
					? getResources().getDisplayMetrics().heightPixels : MeasureSpec.getSize( heightSpec );

			//The sticker is 64dp on short screens and 100dp otherwise, limited to half the
			//spare height; the card starts at 72% of the sticker's height.
			int stickerSize = Math.min( dp( height < dp( 460 ) ? 64 : 100 ), Math.max( 0, (height - dp( 140 ) ) / 2 ) );
			int stickerOverlap = stickerSize * 72 / 100;
			int cardTop = stickerOverlap;
			// For a 100dp sticker the card starts 72dp down and its content starts 48dp below that
			// (28dp of sticker plus 20dp).
			int cardPaddingTop = stickerSize - stickerOverlap + dp( 20 );

			FrameLayout.LayoutParams stickerParams = (FrameLayout.LayoutParams) stickerView.getLayoutParams();
			stickerParams.width = stickerSize;
			stickerParams.height = stickerSize;
			FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) cardView.getLayoutParams();
			cardParams.topMargin = cardTop;

			int side = dp( 18 );
			// Padding is set only when it differs, because setPadding during measure requests
			// another layout.
			if( cardView.getPaddingTop() != cardPaddingTop || cardView.getPaddingLeft() != side ) {
				cardView.setPadding( side, cardPaddingTop, side, dp( 16 ) );
			}

			//When body plus chrome overflow the screen the body shrinks to scroll while
			//heading and actions stay in view.
			int innerWidth = MeasureSpec.makeMeasureSpec( Math.max( 0, width - dp( 36 ) ), MeasureSpec.EXACTLY );
			int unbounded = MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED );
			heading.measure( innerWidth, unbounded );
			buttons.measure( innerWidth, unbounded );
			// This must be set before super.onMeasure, which measures the scroller that reads it;
			// it never goes below 0.
			bodyHeightLimit = Math.max( 0, height - cardTop - cardPaddingTop - dp( 16 ) - heading.getMeasuredHeight() - buttons.getMeasuredHeight() );

			super.onMeasure( MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY ), heightSpec );
		}
	}
}
