package com.evdara.vectrum.ua;

/**
 * Receives orientation values along with the provider that produced them.
 */
public abstract interface IOrientationConsumer {

	/**
	 * invoked from the sub-class when a new orientation value is determined
	 * 
	 * @param orientation
	 */
	abstract public void onOrientationChanged(float orientation, IOrientationProvider orientationProvider);
}
