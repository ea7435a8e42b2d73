package com.selsalor.shake.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selsalor.shake.R;

/**
 * The recording's progress line: a bar filled from the left to mPercent of the view's width.
 */
public class CustomView extends View {

	private float mPercent = 0;
	private final Paint mPaint = new Paint();

	public CustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(getResources().getColor(R.color.GreenYellow));
	}

	public float getPercent() {
		return mPercent;
	}

	public void setPercent(float percent) {
		mPercent = percent;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth() * mPercent / 100, getHeight(), mPaint);
	}
}
