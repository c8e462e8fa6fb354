/*
 * A TextView that shows white, centred text on a red rounded-rectangle background and sizes itself
 * to that text inside an AbsoluteLayout. Both setText and setLayoutParams end by calling Invalid.
 * Invalid measures the text, chooses the background and applies new layout params built from the
 * stored mLeft and mTop. The caller's x and y are kept, but width and height are always
 * recomputed.
 */
package com.lorvelin.mobile_windows;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

/**
 * A small red rounded badge showing a short text.
 */
public class BadgeView extends TextView {
	private int mLeft = 0;
	private int mTop = 0;

	private final int BADGE_TEXT_SIZE = 14;

	public BadgeView(Context context) {
		super(context);

		// White, centered text without extra font padding.
		this.setTextColor(0xFFFFFFFF);
		this.setGravity(Gravity.CENTER);
		this.setIncludeFontPadding(false);
		this.setTextSize(BADGE_TEXT_SIZE);
	}

	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel; for example, 7 dp at density 1.5 gives 10.5 + 0.5, which
		// truncates to 11.
		return (int) (dpValue * scale + 0.5f);
	}

	public void Invalid() {
		String my_text = this.getText().toString();
		Paint pFont = new Paint();
		Rect r = new Rect();
		pFont.setTextSize(BADGE_TEXT_SIZE);
		// Measures with a fresh Paint at a raw size of 14 pixels, not with the view's scaled text
		// size.
		pFont.getTextBounds(my_text, 0, my_text.length(), r);

		if (my_text.length() > 0) {
			int iRadius = dip2px(7.0f);
			float[] outerR = new float[] { iRadius, iRadius, iRadius, iRadius, iRadius, iRadius, iRadius, iRadius };
			RoundRectShape rect = new RoundRectShape(outerR, null, null);
			ShapeDrawable shapeDrawable = new ShapeDrawable(rect);
			shapeDrawable.getPaint().setColor(0xFFFF0000);
			this.setBackgroundDrawable(shapeDrawable);
		} else {
			// With empty text the background is fully transparent.
			this.setBackgroundColor(0x00FFFFFF);
		}

		// Calls super so that this class's override does not recurse. For example, text 20 px wide
		// at density 2 gives 40 + 28 = 68 px by 32 px.
		super.setLayoutParams(new AbsoluteLayout.LayoutParams(dip2px(r.width()) + dip2px(14.0f), dip2px(16.0f), mLeft,
				mTop));
	}

	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// The params must be AbsoluteLayout.LayoutParams, or this cast throws ClassCastException.
		mLeft = ((AbsoluteLayout.LayoutParams) params).x;
		mTop = ((AbsoluteLayout.LayoutParams) params).y;
		this.Invalid();
	}

	public void setText(String title) {
		super.setText(title);
		this.Invalid();
	}
}
