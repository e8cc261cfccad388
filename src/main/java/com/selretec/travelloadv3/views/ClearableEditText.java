/*
 * Puts an AutoCompleteTextView and an ImageButton into one FrameLayout, with the button laid over
 * the right end of the field. A text watcher shows the button after each edit that leaves text and
 * hides it when the field is empty. Clicking the button clears the field and gives it focus again.
 * The inner field starts with one shared id, which is replaced when an edit_id attribute is given.
 */
package com.selretec.travelloadv3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.selretec.travelload.R;

/**
 * Text field with suggestions and a clear button, shown while the field holds text. The text
 * calls are forwarded to the inner field. Give each instance in a layout its own inner id with
 * app:edit_id or setEditId, so that their states are saved apart.
 */
public class ClearableEditText extends FrameLayout {

	private final AutoCompleteTextView editText;
	private final ImageButton clearButton;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		editText = new AutoCompleteTextView(context);
		// Shared default id for every instance; it stays unless edit_id or setEditId replaces it.
		editText.setId(R.id.clearable_edit);
		editText.setSingleLine(true);
		// keeps the text clear of the button
		editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()), editText.getPaddingBottom());
		clearButton = new ImageButton(context);
		clearButton.setId(R.id.clearable_button_clear);
		clearButton.setImageResource(R.drawable.clear_button);
		clearButton.setBackgroundResource(R.color.transparent);
		clearButton.setContentDescription(context.getString(android.R.string.cancel));
		addView(editText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Gravity right and centre vertical places the button inside the 40 dp right padding set
		// above.
		addView(clearButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL));

		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
				// Focus returns to the field so the user can type right after clearing.
				editText.requestFocus();
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Also fires for setText calls, including the clear button's, so visibility always
				// follows the text.
				updateClearButton();
			}
		});
		// The watcher fires only on changes, so this call sets the starting state: an empty field
		// starts with the button GONE.
		updateClearButton();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClearableEditText);
		// 0 means the attribute is absent, so the default id stays.
		int editId = a.getResourceId(R.styleable.ClearableEditText_edit_id, 0);
		a.recycle();
		if (editId != 0) {
			setEditId(editId);
		}
	}

	private void updateClearButton() {
		// GONE rather than INVISIBLE, so the hidden button takes no layout space.
		clearButton.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * @return the inner field
	 */
	public AutoCompleteTextView getEditText() {
		return editText;
	}

	public void setEditId(int id) {
		// After this, lookups by the old id no longer find this field.
		editText.setId(id);
	}

	public void setText(CharSequence text) {
		editText.setText(text);
	}

	public Editable getText() {
		return editText.getText();
	}

	public void setHint(int resId) {
		editText.setHint(resId);
	}

	public void setHint(CharSequence hint) {
		editText.setHint(hint);
	}

	public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
		editText.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		editText.setOnItemClickListener(listener);
	}
}
