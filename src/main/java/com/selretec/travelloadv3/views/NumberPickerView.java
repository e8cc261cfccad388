/*
 * Keeps one int value clamped to [minValue, maxValue] and shows it in an EditText between a minus
 * and a plus button. Clicks and typing both go through userChange, which clamps the value, stores
 * it and notifies the listener only when the value really changes. updateText then writes the
 * stored value back into the field. Leaving the field rewrites it from the stored value, which
 * drops any unparsable or out-of-range text.
 */
package com.selretec.travelloadv3.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selretec.travelload.R;

/**
 * Whole number field with minus and plus buttons. The listener hears only what the user does
 * (buttons or typing); setValue, setMinValue and setMaxValue change the value silently, clamped to
 * the range.
 */
public class NumberPickerView extends LinearLayout {

	/**
	 * Told when the user changes the value.
	 */
	public interface OnValueChangeListener {
		void onValueChange(NumberPickerView picker, int newVal);
	}

	private final EditText edit;
	private int minValue = 0;
	private int maxValue = Integer.MAX_VALUE;
	private int value = 0;
	/**
	 * True only while updateText writes the field, so afterTextChanged can tell the program's own
	 * setText from typing.
	 */
	private boolean settingText;
	private OnValueChangeListener listener;

	public NumberPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		Button down = new Button(context);
		down.setId(R.id.number_down);
		down.setText("-");
		edit = new EditText(context);
		edit.setId(R.id.number_edit);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.setGravity(Gravity.CENTER);
		edit.setMinEms(3);
		Button up = new Button(context);
		up.setId(R.id.number_up);
		up.setText("+");
		addView(down);
		addView(edit);
		addView(up);

		down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// At minValue, value - 1 clamps back to value and no callback fires. updateText
				// still runs and puts the shown text back in line with the value.
				userChange(value - 1);
				updateText();
			}
		});
		up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userChange(value + 1);
				updateText();
			}
		});
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!settingText) {
					try {
						int typed = Integer.parseInt(s.toString());
						// a number out of range waits until the user finishes it
						if (typed >= minValue && typed <= maxValue) {
							userChange(typed);
						}
					} catch (NumberFormatException e) {
						// empty or too long: keep the value
					}
				}
			}
		});
		edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus replaces half-typed or out-of-range text, e.g. 150 with maxValue
				// 100, with the stored value.
				if (!hasFocus) {
					updateText();
				}
			}
		});
		updateText();
	}

	/**
	 * The value is clamped first, so a listener never sees a number out of range. Nothing is
	 * reported when the clamped value equals the current one.
	 */
	private void userChange(int newValue) {
		newValue = clamp(newValue);
		if (newValue != value) {
			value = newValue;
			if (listener != null) {
				listener.onValueChange(this, value);
			}
		}
	}

	private int clamp(int v) {
		return Math.max(minValue, Math.min(maxValue, v));
	}

	private void updateText() {
		settingText = true;
		edit.setText(String.valueOf(value));
		// Moves the cursor after the last digit so typing goes on at the end.
		edit.setSelection(edit.length());
		settingText = false;
	}

	public void setValue(int value) {
		this.value = clamp(value);
		updateText();
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		// Keeps min <= max. With max 10, setMinValue(20) raises max to 20, and setValue then
		// clamps the value into the new range.
		this.maxValue = Math.max(minValue, maxValue);
		setValue(value);
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		this.minValue = Math.min(minValue, maxValue);
		setValue(value);
	}

	/**
	 * @param listener null to stop listening
	 */
	public void setOnValueChangeListener(OnValueChangeListener listener) {
		this.listener = listener;
	}
}
