/*
 * Lifecycle of an orientation source: started with a consumer, stopped, queried for its last
 * value, destroyed.
 */
package com.evdara.vectrum.ua;

public abstract interface IOrientationProvider {

	public abstract boolean startOrientationProvider(IOrientationConsumer orientationConsumer);
	public abstract void stopOrientationProvider();

	public abstract float getLastKnownOrientation();
	public abstract void destroy();
}
