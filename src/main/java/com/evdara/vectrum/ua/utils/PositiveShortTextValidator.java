package com.evdara.vectrum.ua.utils;

import android.widget.EditText;

/**
 * Puts an error on the field while its text is empty, is not a whole number that fits a short, or
 * is not above zero. PreferenceActivity saves the field only while it shows no error.
 */
public class PositiveShortTextValidator extends PositiveLongTextValidator {

	public PositiveShortTextValidator(EditText parent) {
		super(parent, 1);
	}

	@Override
	long parse(String numberText) {
		// Numbers beyond 32767 do not fit a short and get the "not a valid number" message.
		return Short.parseShort(numberText);
	}
}
