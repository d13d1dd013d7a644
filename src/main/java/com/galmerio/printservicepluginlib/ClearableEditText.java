/*
 * Builds a horizontal, edit-box-styled row from a layout holding an EditText and a clear button;
 * the button empties the text, focuses the field and asks for the soft keyboard. The android
 * scrollHorizontally, singleLine, maxLength and inputType XML attributes are read from the
 * constructor's attrs and applied to the inner EditText, which getEditText exposes.
 */
package com.galmerio.printservicepluginlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class ClearableEditText extends LinearLayout {
	EditText editText;
	ImageButton clearButton;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context,attrs);
	}
	
	private void initView(final Context context,AttributeSet attrs) {
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundResource(android.R.drawable.editbox_background);
		setFocusable(false);
		
        // Density-independent insets converted to pixels: 7dp at the sides and 4dp at top and
        // bottom, which at density 2.0 gives 14 and 8 pixels.
        int editTextPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7F, getResources().getDisplayMetrics());
        int editTextHeightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, getResources().getDisplayMetrics());
		this.setPadding(editTextPadding, editTextHeightPadding, editTextPadding, editTextHeightPadding);
		
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attached to this layout, which must hold views with the ids editText and clear, or the
		// calls that follow fail.
		factory.inflate(R.layout.clearable_edit_text, this, true);
		editText = (EditText)findViewById(R.id.editText);
		editText.setPadding(0, editTextHeightPadding, 0, editTextHeightPadding);
		clearButton = (ImageButton)findViewById(R.id.clear);
		clearButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editText.setText("");
				editText.requestFocus();
				
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);				
			}
		});
		
		if (attrs == null) return;
		
		editText.setHorizontallyScrolling(attrs.getAttributeBooleanValue(
				"http://schemas.android.com/apk/res/android", "scrollHorizontally", false));
		
		editText.setSingleLine(attrs.getAttributeBooleanValue(
				"http://schemas.android.com/apk/res/android", "singleLine", false));
		
		// An absent maxLength reads as 2048, so a length filter is installed unless a negative
		// limit is given; the filter replaces any filters the layout set.
		int maxLength = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "maxLength", 2048);
		if (maxLength > -1) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxLength);
			editText.setFilters(FilterArray);
		}		
		
		int inputType = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "inputType", InputType.TYPE_CLASS_TEXT);
		
		// Class and variation bits of the input type
		int classAndVariation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
		boolean isPasswordText =
				classAndVariation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		boolean isWebPasswordText =
				classAndVariation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
		boolean isNumberPassword =
				classAndVariation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			
		// A value of 0 leaves the layout's own input type.
		if (inputType != 0) {
			editText.setInputType(inputType);			
		}
		
		if (isPasswordText || isWebPasswordText || isNumberPassword) {
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		
		String.valueOf(editText.getTransformationMethod());
	}
	
	public EditText getEditText() {
		return editText;
	}

}
