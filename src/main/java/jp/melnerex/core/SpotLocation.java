/*
 * Models a circle as a centre latitude and longitude plus a radius, and measures a point's
 * distance from the centre through LandLocation.getDistance.
 */
package jp.melnerex.core;

public class SpotLocation {
	private float _latitude;
	private float _longitude;
	private float _distance;

	public SpotLocation(float lat, float lon, float dist) {
		_latitude = lat;
		_longitude = lon;
		_distance = dist;
	}

	public float getLatitude() {
		return _latitude;
	}

	public float getLongitude() {
		return _longitude;
	}

	public float getDistance() {
		return _distance;
	}
	
	/**
	 * A point exactly on the radius counts as inside; otherwise -1 is returned, which Spot.isIn
	 * skips.
	 */
	public float isIn(double lat, double lon) {
		double dir = getDistance(lat, lon);
		return dir <= (double)_distance ? (float)dir : -1.0f;
	}

	
	public double getDistance(double lat, double lon) {
		double dist = (double)LandLocation.getDistance((double)_latitude, (double)_longitude,
				(double)lat, (double)lon, 0.1f); 
		return dist;
	}


}
