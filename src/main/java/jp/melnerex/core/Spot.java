/*
 * Holds one spot's id, status, supported version string, map placement and a list of SpotLocation
 * circles, and answers whether, and how far, a coordinate lies from them. isIn only matches when
 * the status is STATUS_OK and reports the nearest circle that contains the point. getDistance
 * ignores status and reports the nearest circle centre whether or not the point is inside.
 */
package jp.melnerex.core;

import java.util.ArrayList;

public class Spot {
	public static final int STATUS_OK = 1;
	public static final int STATUS_DISABLE = -1;
	/**
	 * Marks the map position as unset; _mapX and _mapY keep this value until setMapXY is called.
	 */
	public static final float MAP_XY_NON = -10000.0f;

	private ArrayList<SpotLocation> _spotLocations = new ArrayList<>();
	private String _id;
	private int _status;
	private String _supportedVertion;
	private float _mapX = MAP_XY_NON;
	private float _mapY = MAP_XY_NON;
	private float _mapDx = 0f;
	private float _mapDy = 0f;

	public Spot(String id, int status, String supportedVertion) {
		_id = id;
		_status = status;
		_supportedVertion = supportedVertion;
	}

	public void addSpotLocation(SpotLocation spotLocation) {
		_spotLocations.add(spotLocation);
	}

	public int getSpotLocationNum() {
		return _spotLocations.size();
	}
	
	public SpotLocation getSpotLocation(int indx) {
		return _spotLocations.get(indx);
	}

	public String getID() {
		return _id;
	}

	public int getStatus() {
		return _status;
	}
	
	public String getSupportedVersion() {
		return _supportedVertion;
	}

	public void setMapXY(float x, float y, float dx, float dy) {
		_mapX = x;
		_mapY = y;
		_mapDx = dx;
		_mapDy = dy;
	}

	public float getMapX() {
		return _mapX;
	}

	public float getMapY() {
		return _mapY;
	}

	public float getMapDx() {
		return _mapDx;
	}

	public float getMapDy() {
		return _mapDy;
	}

	/**
	 * Returns the smallest distance among locations whose radius contains the point, or -1 when
	 * none does or the status is not STATUS_OK. Example: one location at distance 50 inside its
	 * radius and one at 20 outside it (which reports -1) give 50.
	 */
	public float isIn(double lat, double lon) {
		if (getStatus() == Spot.STATUS_OK) {
			float min = Float.MAX_VALUE;
			for (SpotLocation loc : _spotLocations) {
				float d = loc.isIn(lat, lon);
				if (d >= 0.0f) {
					if (d < min) {
						min = d;
					}
				}
			}
			// Still Float.MAX_VALUE means no location matched, including an empty list, so the
			// result becomes -1.
			if (min == Float.MAX_VALUE) {
				min = -1.0f;
			}
			return min;
		} else {
			return -1.0f;
		}
	}

	/**
	 * Unlike isIn, an empty list returns Float.MAX_VALUE rather than -1.
	 */
	public float getDistance(double lat, double lon) {
		float min = Float.MAX_VALUE;
		for (SpotLocation loc : _spotLocations) {
			float d = (float) loc.getDistance(lat, lon);
			if (d >= 0.0f) {
				if (d < min) {
					min = d;
				}
			}
		}
		return min;
	}

}
