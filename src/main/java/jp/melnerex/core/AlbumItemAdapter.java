/*
 * Binds AlbumData rows into a list owned by MainActivity, showing a thumbnail, area name, place
 * name and date for each. Tapping a row opens DetailActivity with the paths and names of every
 * item and the tapped position. A guard lets only one start happen until the adapter's onResume
 * clears it. The trash button hands the item's three paths and file name to the main activity's
 * delete dialog. Thumbnails come from the stored thumbnail file when it exists, or are built from
 * the filtered image otherwise.
 */
package jp.melnerex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Vector;

import jp.melnerex.R;
import jp.melnerex.ormsub.AlbumData;

public class AlbumItemAdapter extends ArrayAdapter<AlbumData> {

  private MainActivity _mainActivity;
  private LayoutInflater _inflater;
  /**
   * Set once a detail screen has been started from a row tap and cleared only by onResume;
   * together with the main activity's own flag it blocks repeated starts from quick taps.
   */
  private boolean _isChangeActivity = false;

  public AlbumItemAdapter(final MainActivity mainActivity) {
    super(mainActivity, R.layout.album_item);
    _mainActivity = mainActivity;
    _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  /**
   * Activityからのresume時
   */
  public void onResume() {
    _isChangeActivity = false;
  }
  
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // A recycled row still carries its previous listeners and contents, so everything below is set
    // again for the new position.
    if (convertView == null) {
      Debug.log("getView " + position + " null");
      convertView = _inflater.inflate(R.layout.album_item, null);
    } else {
      Debug.log("getView " + position);
    }
    LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.albumLinearLayoutRoot);
    linearLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (!_isChangeActivity && !_mainActivity.isActivityChange()) {
          // 詳細へ
          
          // GAタグ
          _mainActivity.gaEventAlbum("PHOTO", "PHOTO");
          
          Vector<String> vectOrg = new Vector<String>();
          Vector<String> vectFil = new Vector<String>();
          Vector<String> vectAlbumName = new Vector<String>();
          // The three arrays are parallel: index i of each refers to the same item, and the tapped
          // position indexes into them.
          final int n = getCount();
          for (int i = 0; i < n; i++) {
            AlbumData data = getItem(i);
            vectOrg.add(data.getOriginalPath());
            vectFil.add(data.getFilteredPath());
            vectAlbumName.add(data.getFileName());
          }

          final String[] org = new String[n];
          final String[] fil = new String[n];
          final String[] albumName = new String[n];
          vectOrg.copyInto(org);
          vectFil.copyInto(fil);
          vectAlbumName.copyInto(albumName);

          DetailActivity.start(_mainActivity, albumName, org, fil, position, false);

          // start多重呼ばれないように
          _isChangeActivity = true;
          _mainActivity.setIsActivityChange();
        }
      }

    });
    
    final ImageView imgThumb = (ImageView) convertView.findViewById(R.id.albumImageViewThumb);
    final TextView textViewPlace = (TextView) convertView.findViewById(R.id.albumTextViewPlace);
    final TextView textViewAria = (TextView) convertView.findViewById(R.id.albumTextViewAria);
    final TextView textViewDate = (TextView) convertView.findViewById(R.id.albumTextViewDate);
    final ImageButton imgBtnTrash = (ImageButton) convertView.findViewById(R.id.albumImageButtonTrash);
    final AlbumData albumItem = getItem(position);
    final int effectType = albumItem.getEffectType();
    
    // エリア名
    int areaId = -1;
    // An effect type of -1, or a title id of -1, leaves the area text empty.
    if(effectType != -1) {
      areaId = EffectType.getTitleId(effectType);
    }
    if(areaId != -1) {
      textViewAria.setText(areaId);
    }
    else {
      textViewAria.setText("");
    }
    
    // 場所名
    int placeId = EffectType.getPlaceNameResId(albumItem.getEffectType());
    // A place id of -1 hides the place view with GONE so it takes no space in the row.
    if(placeId == -1) {
      textViewPlace.setVisibility(View.GONE);
    }
    else {
      textViewPlace.setVisibility(View.VISIBLE);
      textViewPlace.setText(placeId);
    }
    
    final Drawable drawable = getThumb(albumItem);
    
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    
    imgThumb.setImageDrawable(drawable);
    textViewDate.setText(sdf.format(albumItem.getDate()));
    
    imgBtnTrash.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final AlbumData item = getItem(position);
        final Bundle bundle = new Bundle();
        // The dialog receives the paths under the "strs" key in the order original, filtered,
        // thumbnail; the file name goes under "str".
        String path[] = { item.getOriginalPath(), item.getFilteredPath(), item.getThumbPath() };
        bundle.putStringArray("strs", path);
        bundle.putString("str", item.getFileName());
        _mainActivity.showDialog2(DialogManager.DIALOG_DELETE_ALBUM_ITEM, bundle);
      }
    });

    return convertView;
  }

  /**
   * Uses ArrayAdapter.sort with ItemComparator, so rows come out with the newest date first.
   */
  public void sort() {
    sort(new ItemComparator());
  }

  private class ItemComparator implements Comparator<AlbumData> {
    @Override
    public int compare(final AlbumData o0, final AlbumData o1) {
      return o1.getDate().compareTo(o0.getDate());
    }
  }

  private Drawable getThumb(final AlbumData albumItem) {
    final Bitmap bmp;
    final String path = albumItem.getThumbPath();
    final File file = new File(path);
    if (file.exists()) {
      bmp = BitmapFactory.decodeFile(path);
    } else {
      // 画像を読み込みフィルタをかける
      Bitmap src = BitmapFactory.decodeFile(albumItem.getFilteredPath());
      // When the filtered image cannot be decoded, no thumbnail is built and the drawable returned
      // below holds no bitmap.
      if (src == null) {
        bmp = null;
      } else {
        bmp = EffectActivity.createAlbumThumb(getContext(), src);
        // The decoded source is recycled right after the thumbnail is made, freeing its pixel
        // memory.
        src.recycle();
      }
    }

    return new BitmapDrawable(getContext().getResources(), bmp);
  }
}
