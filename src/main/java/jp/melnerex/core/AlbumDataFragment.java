/*
 * Shows one album entry as a pager page: a title, a subtitle line and an image, each taken from
 * the arguments Bundle that create fills. onCreateView reads those arguments back every time the
 * view is built, so a page rebuilt by the pager shows the same data without saved instance state.
 * A tap on the page is forwarded, with the page's item index, to the hosting activity when it
 * implements OnAlbumDataFragmentListener; otherwise the tap does nothing.
 */
package jp.melnerex.core;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.melnerex.R;

public class AlbumDataFragment extends Fragment {
  // fragment の引数 に Bundle(ここに引数をセット)

  private static final String KEY_IMAGE_PATH = "imagepath";
  private static final String KEY_TITLE = "title";
  private static final String KEY_SUBTITLE = "subtitle";
  private static final String KEY_ITEM_INDEX = "itemindex";

  private String _imagePath = null;
  private String _title = null;
  private String _subTitle = null;
  /**
   * Stays -1 until onCreateView copies the index from the arguments; the click listener is
   * attached after that copy, so it reads the copied value.
   */
  private int _itemIndex = -1;

  public static AlbumDataFragment create(final String imagePath, final String title, final String subtitle, final int itemIndex) {
    final Bundle arg = new Bundle();
    arg.putString(KEY_IMAGE_PATH, imagePath);
    arg.putString(KEY_TITLE, title);
    arg.putString(KEY_SUBTITLE, subtitle);
    arg.putInt(KEY_ITEM_INDEX, itemIndex);
    final AlbumDataFragment fragment = new AlbumDataFragment();
    fragment.setArguments(arg);
    return fragment;
  }
  
  private int getItemIndex() {
    return _itemIndex;
  }

  /**
   * The fields are refilled here rather than in create, because the Bundle given to setArguments
   * is what survives the fragment being recreated.
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    _imagePath = getArguments().getString(KEY_IMAGE_PATH);
    _title = getArguments().getString(KEY_TITLE);
    _subTitle = getArguments().getString(KEY_SUBTITLE);
    _itemIndex = getArguments().getInt(KEY_ITEM_INDEX);
    
    final View view = inflater.inflate(R.layout.album_pager_item, container, false);
    
    // Both typefaces are loaded from the activity's assets each time a page view is built; the
    // title uses the first and the subtitle the second.
    Typeface tfFui = Typeface.createFromAsset(getActivity().getAssets(), "font_fui.ttf");
    Typeface tfDin = Typeface.createFromAsset(getActivity().getAssets(), "font_din.ttf");
    
    final TextView textViewTitle = (TextView)view.findViewById(R.id.albumItem2TitleTextView);
    textViewTitle.setTypeface(tfFui);
    textViewTitle.setText(_title);

    final TextView textViewDate = (TextView)view.findViewById(R.id.albumItem2DateTextView);
    textViewDate.setText(_subTitle);
    textViewDate.setTypeface(tfDin);

    final ImageView imageView = (ImageView)view.findViewById(R.id.albumItem2MainImageView);
    imageView.setImageURI(Uri.parse(_imagePath));
    
    view.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        final FragmentActivity activity = getActivity();
        if(activity instanceof OnAlbumDataFragmentListener) {
          final OnAlbumDataFragmentListener listener = (OnAlbumDataFragmentListener)activity;
          listener.onAlbumDataFragmentClick(v, getItemIndex());
        }
      }
    });
    
    return view;
  }
  
  public interface OnAlbumDataFragmentListener {
    public void onAlbumDataFragmentClick(final View v, final int itemIndex);
  }
}
