package com.selretec.travelloadv3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.selretec.travelload.R;

/**
 * Radio button that draws its android:button drawable centred in the view instead of at the
 * start, so that it can sit under or behind the text.
 */
public class RadioButtonCenter extends RadioButton {

	private Drawable buttonDrawable;

	public RadioButtonCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
		buttonDrawable = a.getDrawable(R.styleable.CompoundButton_android_button);
		a.recycle();
		// the framework must not draw it a second time at the start
		setButtonDrawable(null);
		if (buttonDrawable != null) {
			buttonDrawable.setCallback(this);
		}
		setGravity(Gravity.CENTER);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (buttonDrawable != null && buttonDrawable.setState(getDrawableState())) {
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == buttonDrawable || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (buttonDrawable != null) {
			int width = buttonDrawable.getIntrinsicWidth() > 0 ? buttonDrawable.getIntrinsicWidth() : getWidth();
			int height = buttonDrawable.getIntrinsicHeight() > 0 ? buttonDrawable.getIntrinsicHeight() : getHeight();
			int left = (getWidth() - width) / 2;
			int top = (getHeight() - height) / 2;
			buttonDrawable.setBounds(left, top, left + width, top + height);
			buttonDrawable.draw(canvas);
		}
		super.onDraw(canvas);
	}
}
