package com.evdara.vectrum.ua.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The app's settings for the tile cache, tile loading and location waits. load and save move them
 * to and from the default SharedPreferences; between the two they live only in memory.
 */
public interface IConfigurationProvider {

	/**
	 * Replaces every value in memory with the stored one, or with its default when none is stored.
	 */
	void load(Context ctx, SharedPreferences prefs);

	/**
	 * Stores every value held in memory.
	 */
	void save(Context ctx, SharedPreferences prefs);

	/**
	 * The storage folder chosen for the app; the tile cache is its "tiles" folder.
	 */
	File getVectrumBasePath();

	void setVectrumBasePath(File path);

	/**
	 * The folder holding vectrum.db. Null only after setVectrumTileCache(null) and until the next
	 * load.
	 */
	File getVectrumTileCache();

	void setVectrumTileCache(File path);

	long getTileFileSystemCacheMaxBytes();

	void setTileFileSystemCacheMaxBytes(long bytes);

	long getTileFileSystemCacheTrimBytes();

	void setTileFileSystemCacheTrimBytes(long bytes);

	/**
	 * How long a stored tile stays fresh, in milliseconds, when no override is set.
	 */
	long getExpirationExtendedDuration();

	void setExpirationExtendedDuration(long duration);

	/**
	 * Expiry in milliseconds that replaces the extended duration, or null when none is set.
	 */
	Long getExpirationOverrideDuration();

	void setExpirationOverrideDuration(Long duration);

	String getUserAgentValue();

	void setUserAgentValue(String userAgentValue);

	short getTileDownloadThreads();

	void setTileDownloadThreads(short threads);

	short getTileDownloadMaxQueueSize();

	void setTileDownloadMaxQueueSize(short size);

	short getTileFileSystemThreads();

	void setTileFileSystemThreads(short threads);

	short getTileFileSystemMaxQueueSize();

	void setTileFileSystemMaxQueueSize(short size);

	short getCacheMapTileCount();

	void setCacheMapTileCount(short count);

	/**
	 * Milliseconds to wait for a location fix.
	 */
	long getGpsWaitTime();

	void setGpsWaitTime(long millis);

	boolean isMapViewHardwareAccelerated();

	void setMapViewHardwareAccelerated(boolean accelerated);
}
