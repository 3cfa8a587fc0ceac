package com.evdara.vectrum.ua.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Puts an error on the field while its text is empty, is not a whole number that fits a short, or
 * is not above zero. PreferenceActivity saves the field only while it shows no error.
 */
public class PositiveShortTextValidator implements TextWatcher {
	EditText parent;

	public PositiveShortTextValidator(EditText parent) {

		this.parent = parent;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String numberText = parent.getText().toString();

		if (numberText==null || numberText.length()==0){
			parent.setError("Not a valid number");
		} else{
			try{
				short n=Short.parseShort(numberText);
				if(n <= 0){
					parent.setError("Must be at least 1");
				} else{
					//just for sure - if previous error was there
					parent.setError(null);
				}
			} catch (Exception e){
				// Numbers beyond 32767 do not fit a short and get this same message.
				parent.setError("Not a valid number");
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}


}
