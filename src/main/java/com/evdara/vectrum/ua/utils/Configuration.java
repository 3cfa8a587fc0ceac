/*
 * Holds one shared configuration provider. getInstance creates a ConfigurationProvider the first
 * time it is called, unless setConfigurationProvider has already installed one.
 */
package com.evdara.vectrum.ua.utils;

import com.evdara.vectrum.ua.ConfigurationProvider;

public class Configuration {
	private static IConfigurationProvider ref;

	public synchronized static IConfigurationProvider getInstance() {
		if (ref == null)
			ref = new ConfigurationProvider();

		return ref;
	}

	public static void setConfigurationProvider(IConfigurationProvider mRef) {
		ref = mRef;
	}
}
