package com.evdara.vectrum.ua.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Puts an error on the field while its text is empty, is not a whole number that fits a long, or
 * is below minValue (inclusive bound). PreferenceActivity saves the field only while it shows no
 * error.
 */
public class PositiveLongTextValidator implements TextWatcher {
	EditText parent;
	long minValue;

	public PositiveLongTextValidator(EditText parent, long minValue) {

		this.parent = parent;
		this.minValue=minValue;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String numberText = parent.getText().toString();

		if (numberText==null || numberText.length()==0){
			parent.setError("Not a valid number");
		} else{
			try{
				long l=parse(numberText);
				if(l < minValue){
					parent.setError("Must be at least " + minValue);
				} else{
					//just for sure - if previous error was there
					parent.setError(null);
				}
			} catch (Exception e){
				parent.setError("Not a valid number");
			}
		}
	}

	/**
	 * The number the text stands for; throws when it is not one.
	 */
	long parse(String numberText) {
		return Long.parseLong(numberText);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}


}
