/*
 * Feeds a view pager with one AlbumDataFragment per AlbumData in an in-memory list, filled through
 * add and clear and ordered newest first by sort. getItem derives the page title from the effect
 * type and builds the subtitle from a place name and the formatted date. It passes the list
 * position as the item index that the fragment reports back on a click.
 */
package jp.melnerex.core;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.melnerex.ormsub.AlbumData;

public class AlbumDataPagerAdapter extends FragmentStatePagerAdapter {
  
  private Context _context;
  private ArrayList<AlbumData> _datas = null;

  public AlbumDataPagerAdapter(FragmentManager fm, Context context) {
    super(fm);
    _context = context;
    _datas = new ArrayList<AlbumData>();
  }
  
  public void add(AlbumData data) {
    _datas.add(data);
  }
  
  public void clear() {
    _datas.clear();
  }
  
  public AlbumData get(int index) {
    return _datas.get(index);
  }

  @Override
  public Fragment getItem(final int position) {
    final AlbumData data = _datas.get(position);
    final String imagePath = data.getThumbPath();
    final String title = getTitle(data.getEffectType());
    
    // 場所名と日付をサブタイトルにする
    final String loc = getPlaceName(getContext(), data.getEffectType());
    final String date = getDateStr(data.getDate());
    // With a place name the subtitle is the name, one space, then the date; with an empty place
    // name it is the date alone.
    final String subTitle = (loc.length() > 0) ? (loc + " " + date) : date;
    
    return AlbumDataFragment.create(imagePath, title, subTitle, position);
  }
  
  @Override
  public int getItemPosition(Object object) {
      // By returning POSITION_NONE, we say that every position has changed, and therefor the adapter will reload.
    return POSITION_NONE;
  }
  
  private Context getContext() {
    return _context;
  }
  
  /**
   * Returns an empty string when the effect type is -1 or EffectType reports -1 for its title
   * resource.
   */
  private String getTitle(final int effectType) {
    String title = "";
    if(effectType != -1) {
      final int titleId = EffectType.getAlbumTitleId(effectType);
      if (titleId != -1) {
        title = getContext().getString(titleId);
      }
    }
    return title;
  }
  
  /**
   * Same lookup pattern as getTitle, but static so callers outside the adapter can resolve a place
   * name with their own Context.
   */
  public static String getPlaceName(final Context context, final int effectType) {
    String placeName = "";
    if(effectType != -1) {
      final int placeNameId = EffectType.getPlaceNameResId(effectType);
      if (placeNameId != -1) {
        placeName = context.getString(placeNameId);
      }
    }
    return placeName;
  }
  
  private String getDateStr(final Date date) {
    // myalbumのリストにあわせる
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    return sdf.format(date);
  }

  @Override
  public int getCount() {
    return _datas.size();
  }
  
  public void sort() {
    Collections.sort(_datas, new ItemComparator());
  }

  /**
   * Compares o1 to o0, reversing natural Date order so later dates sort first.
   */
  private class ItemComparator implements Comparator<AlbumData> {
    @Override
    public int compare(final AlbumData o0, final AlbumData o1) {
      return o1.getDate().compareTo(o0.getDate());
    }
  }
}
