/*
 * Feeds a ViewPager with one intro page per spot, each holding a spot id and a download flag.
 * getItem builds a new fragment that carries the effect version from BootStatus at that moment.
 * Returning POSITION_NONE makes the pager rebuild every fragment on notifyDataSetChanged, so later
 * flag or version changes show after that call.
 */
package jp.melnerex.core;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import java.util.ArrayList;

public class ParkIntroItemAdapter extends FragmentStatePagerAdapter {

	/**
	 * The spot id is set only by addPage, while the download flag can change later.
	 */
	public class Page {
		private String _spotId;
		private boolean _canDownload;
		
		public String getSpotId() {
			return _spotId;
		}
		
		public boolean canDownload() {
			return _canDownload;
		}
		
		public void setCanDownload(boolean canDownload) {
			_canDownload = canDownload;
		}
	}
	
	private ArrayList<Page> _pages = new ArrayList<Page>();
	private View.OnClickListener _clickPage = null;
	private View.OnClickListener _clickDownload = null;
	private Activity _activity;
	
	public ParkIntroItemAdapter(FragmentManager fm, Activity activity) {
		super(fm);
		
		_activity = activity;
	}
	
	private Activity getActivity() {
		return _activity;
	}
	
	@Override
	public int getCount() {
		return _pages.size();
	}
	
	public Page getPage(int position) {
		return _pages.get(position);
	}
	
	public void addPage(String spotId, boolean canDownload) {
		Page page = new Page();
		page._spotId = spotId;
		page._canDownload = canDownload;
		_pages.add(page);
	}
	
	/**
	 * Only fragments created after this call receive these listeners.
	 */
	public void setOnClickListener(View.OnClickListener pageListener, View.OnClickListener downloadListener) {
		_clickPage = pageListener;
		_clickDownload = downloadListener;
	}

	@Override
	public Fragment getItem(int position) {
		Page page = _pages.get(position);
		
		BaseApplication application = (BaseApplication) getActivity().getApplication();
		int effectType = MapSpots.spotId2EffectType(page._spotId);
		// The version is looked up per effect type each time a fragment is created.
		int version = application.getBootStatus().getEffectVersion(effectType);

		return new ParkIntroPageFragmentItem(page._spotId, version, page._canDownload, _clickPage, _clickDownload);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
	
}
