/*
 * Holds one startup configuration: a version string, the latest news id and title, a park-effect
 * flag, growing lists of spots and news items, and effect versions keyed by effect type. The
 * constructor sets the scalar values, and spots and news are appended afterwards through the add
 * methods, as BootTask does when it merges spots and attaches news. Lookups are by position in
 * insertion order, and getSpotId scans every spot to find the closest match for a coordinate.
 */
package jp.melnerex.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class BootStatus {
	private String _vesion;
	private int _latestNewsId;
	private String _latestNewsTitle;
	private int _canParkEffect = 0;

	public static final int CAN_PARK_EFFECT_NO = 0;
	public static final int CAN_PARK_EFFECT_OK = 1;

	private ArrayList<Spot> _spots = new ArrayList<Spot>();
	private ArrayList<NewsItem> _news = new ArrayList<NewsItem>();
	private HashMap<String, UpdatableEffectVersion> _updatableEffects = new HashMap<String, UpdatableEffectVersion>();

	public BootStatus(String v, int latestNewsId, String latestNewsTitle, int effect) {
		_vesion = v;
		_latestNewsId = latestNewsId;
		_latestNewsTitle = latestNewsTitle;
		_canParkEffect = effect;
	}

	public String getVersion() {
		return _vesion;
	}

	/**
	 * A true debug preference forces CAN_PARK_EFFECT_OK; otherwise the value given to the
	 * constructor is returned unchanged.
	 */
	public int canParkEffect(Context context){
        if(DebugPreference.isParkin(context)) {
            return CAN_PARK_EFFECT_OK;
        }
        return _canParkEffect;
	}

	public int getLatestNewsId() {
		return _latestNewsId;
	}
	public String getLatestNewsTitle() {
		return _latestNewsTitle;
	}

	public void addSpot(Spot spot) {
		_spots.add(spot);
	}
	public int getSpotNum() {
		return _spots.size();
	}
	public Spot getSpot(int index) {
		return _spots.get(index);
	}

	public void addNews(NewsItem item) {
		_news.add(item);
	}
	public int getNewsNum() {
		return _news.size();
	}
	public NewsItem getNews(int index) {
		return _news.get(index);
	}

	/**
	 * Keeps the spot with the smallest non-negative isIn result, and negative results are skipped.
	 * For results -1, 3.5 and 2.0 it returns the third spot's ID. With strict less-than the first
	 * of two equal results wins, and null comes back when there are no spots or all results are
	 * negative.
	 */
	public String getSpotId(double lat, double lng) {
		String id = null;
		float step = Float.MAX_VALUE;

		for(Spot spot : _spots) {
			float f = spot.isIn(lat, lng);
			if(0 <= f && f < step) {
				id = spot.getID();
				step = f;
			}
		}
		return id;
	}

	/**
	 * Entries are keyed by the type number as a string, so a later id of the same type overwrites
	 * the earlier one. Ids whose type lookup gives -1 are dropped.
	 */
	public void setEffectVersion(String effectId, int version) {
		int type = EffectType.getEffectType(effectId);
		if(type != -1) {
			_updatableEffects.put(String.valueOf(type), new UpdatableEffectVersion(effectId, version));
		}
	}
	public int getEffectVersion(int type) {
		// Types with no stored entry report version 1.
		int v = 1;
		String key = String.valueOf(type);
		if(_updatableEffects.containsKey(key)) {
			v = _updatableEffects.get(key).getVersion();
		}
		return v;
	}
}
