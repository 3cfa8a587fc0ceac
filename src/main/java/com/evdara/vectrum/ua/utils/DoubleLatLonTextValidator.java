/*
 * Checks an EditText after each edit and sets an error on it when the text is empty, is not a
 * number, or lies outside the inclusive range given to the constructor; a valid value clears the
 * error.
 */
package com.evdara.vectrum.ua.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DoubleLatLonTextValidator implements TextWatcher {
	EditText parent;
	double minValue, maxValue;

	public DoubleLatLonTextValidator(EditText parent, double minValue,double maxValue) {

		this.parent = parent;
		this.minValue=minValue;
		this.maxValue=maxValue;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Reads the field itself rather than the Editable passed in.
		String numberText = parent.getText().toString();

		if (numberText==null || numberText.length()==0){
			parent.setError("Not a valid number");
		} else{
			try{
				// parseDouble ignores surrounding whitespace and accepts exponents, so " 1e1 "
				// reads as 10.
				double d=Double.parseDouble(numberText);
				if(d < minValue){
					parent.setError("Must be at least " + minValue);
				} else if(d > maxValue){
					parent.setError("Must be at most " + maxValue);
				} else{
					//just for sure - if previous error was there
					parent.setError(null);
				}
			} catch (Exception e){
				parent.setError("Not a valid number");
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}


}
