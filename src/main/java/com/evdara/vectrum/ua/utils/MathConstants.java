package com.evdara.vectrum.ua.utils;

/**
 * Float forms of pi, its half and quarter, and degree and radian factors.
 */
public interface MathConstants {
	final static float PI      = (float) Math.PI;
	final static float PI_2    = PI / 2;
	final static float PI_4    = PI / 4;
	final static float RAD2DEG = (float) (180 / Math.PI);
	final static float DEG2RAD = (float) (Math.PI / 180.0);
}
