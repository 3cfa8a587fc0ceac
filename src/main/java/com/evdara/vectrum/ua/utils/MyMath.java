package com.evdara.vectrum.ua.utils;

import org.oscim.core.GeoPoint;

public class MyMath implements MathConstants {
	private MyMath() {
	}

	/**
	 * Takes degrees and returns Mercator y on a unit sphere; gudermann reverses it and returns
	 * degrees. Both use float constants.
	 */
	public static double gudermannInverse(double latitude) {
		return Math.log(Math.tan(latitude * DEG2RAD / 2 + PI_4));
	}

	public static double gudermann(double y) {
		return Math.atan(Math.sinh(y)) * RAD2DEG;
	}

	/**
	 * The result lies in [0, mod) for any sign, e.g. mod(-3, 5) = 2 and mod(0, 5) = 0. mod must be
	 * positive or the loop never ends.
	 */
	public static int mod(int value, int mod) {
		if (value > 0)
			return value % mod;

		while (value < 0)
			value += mod;

		return value;
	}
	/**
	 * @param latitude in degree
	 * @return y in meter
	 */
	public static double toMercLat(double latitude) {
		return Math.log(Math.tan(Math.toRadians(latitude / 2) + Math.PI / 4)) * 6378137.0;
	}
	/**
	 * @param longitude in degree
	 * @return x in meter
	 */
	public static double toMercLon(double longitude) {
		return Math.toRadians(longitude) * 6378137.0;
	}

	/**
	 * Returns radians, not degrees, though toMercLat takes degrees.
	 */
	public static double fromMercY(double y) {
		return 2 * Math.atan(Math.exp(y / 6378137.0)) - Math.PI / 2;
	}

	/**
	 * subtract point b from a and return absolute distance
	 * in spherical mercator coordinates
	 */
	public static double mercDistance(GeoPoint from, GeoPoint to) {
		double fromX = toMercLon(from.getLongitude());
		double fromY = toMercLat(from.getLatitude());
		double toX = toMercLon(to.getLongitude());
		double toY = toMercLat(to.getLatitude());
		double deltaX = toX - fromX;
		double deltaY = toY - fromY;
		// Multiplying by cos(start latitude) undoes Mercator stretching at the start point only;
		// at 60° the factor is 0.5. It is close only over short distances.
		return Math.sqrt(deltaX * deltaX + deltaY * deltaY)
			* Math.cos(Math.toRadians(from.getLatitude()));
	}
	/**
	 * Calculates the distance between two geographical points.
	 *
	 * @param source      source geographical point
	 * @param destination destination geographical point
	 * @return distance between these points
	 */
	public static double mercDistanceOrthodromie(final GeoPoint source, final GeoPoint destination) {

		double distance;
		final double lat1, lon1, lat2, lon2;

		lat1 = Math.toRadians(source.getLatitude());
		lon1 = Math.toRadians(source.getLongitude());
		lat2 = Math.toRadians(destination.getLatitude());
		lon2 = Math.toRadians(destination.getLongitude());

		// This is the spherical law of cosines; pi/2 - asin(x) equals acos(x). The result is
		// scaled by a radius of 6378137 m. Rounding can take x just past 1 for one point, hence the cap.
		distance = Math.sin(lat2) * Math.sin(lat1) + Math.cos(lon2 - lon1) * Math.cos(lat2) * Math.cos(lat1);
		distance = Math.PI / 2 - Math.asin(Math.min(distance, 1));
		distance *=  6378137.0;

		return distance;

	}
	/**
	 * @param n number
	 * @param stepSize round steps
	 * @return rounded int value
	 */
	public static int roundInt(float n, int stepSize) {
		// Rounds to the nearest multiple of stepSize, e.g. roundInt(17f, 5) = 15.
		return Math.round(n / stepSize) * stepSize;
	}

	/**
	 * @param x in meter
	 * @return longitude in radians
	 */
	public static double fromMercX(double x) {
		return x / 6378137.0;
	}

}
