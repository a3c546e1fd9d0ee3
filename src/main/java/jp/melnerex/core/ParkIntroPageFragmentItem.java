/*
 * Builds one page of the park intro pager for a single spot, with an "off" image, an "on" image
 * stacked above it that starts hidden, and a download button shown only when allowed. The spot id
 * is set as the tag on the clickable layout and on the download view, so listeners shared across
 * pages can read which spot was tapped. startAnimUp and startAnimDown play the enter or exit
 * animation on the layout and fade the "on" image in or out. Both call getView(), so they work
 * only after onCreateView has run. With a null spot id, both images fall back to the default panel
 * drawable.
 */
package jp.melnerex.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import jp.melnerex.R;

public class ParkIntroPageFragmentItem extends Fragment {
	private final String _spotId;
	private final int _version;
	private final boolean _canDownload;

	private View.OnClickListener _clickPageListener;
	private View.OnClickListener _clickDownloadListener;

	/**
	 * For the framework, which rebuilds saved fragments with no arguments. MainActivity then
	 * replaces such pages with ones built by the adapter.
	 */
	public ParkIntroPageFragmentItem() {
		// With this constructor the page shows the default panel, hides the download button, and
		// passes null to setOnClickListener, so taps do nothing.
		this(null, 0, false, null, null);
	}

	public ParkIntroPageFragmentItem(String spotId, int version, boolean canDownload, View.OnClickListener clickPage, View.OnClickListener clickDownload) {
		_spotId = spotId;
		_version = version;
		_canDownload = canDownload;

		_clickPageListener = clickPage;
		_clickDownloadListener = clickDownload;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.park_intro_item, null);

		View clickView = view.findViewById(R.id.park_intro_item_layout);
		// Listeners read the tapped spot from the view tag, so one listener instance can serve
		// every page.
		clickView.setTag(_spotId);
		clickView.setOnClickListener(_clickPageListener);

		int imageOffId = R.drawable.spot_intro_panel;
		if (_spotId != null) {
			// The off and on images come from the same spot and version with different selector
			// arguments; only a non-null spot id gets spot images.
			imageOffId = MapSpots.getResId(_spotId, 21, _version);
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.park_intro_item_off_imageview);
		imageView.setImageResource(imageOffId);

		int imageOnId = R.drawable.spot_intro_panel;
		if (_spotId != null) {
			imageOnId = MapSpots.getResId(_spotId, 22, _version);
		}

		imageView = (ImageView) view.findViewById(R.id.park_intro_item_on_imageview);
		imageView.setImageResource(imageOnId);
		// The "on" image starts hidden; animFade makes it visible just before it plays the fade.
		imageView.setVisibility(View.INVISIBLE);

		View dlView = view.findViewById(R.id.park_intro_item_dl_imageview);
		dlView.setTag(_spotId);
		dlView.setOnClickListener(_clickDownloadListener);
		// GONE rather than INVISIBLE, so the hidden button also takes no layout space.
		dlView.setVisibility(_canDownload ? View.VISIBLE : View.GONE);

		return view;
	}

	public void startAnimUp() {
		Animation animEnter = AnimationUtils.loadAnimation(getActivity(), R.anim.park_intro_item_enter);
		// These fill flags keep the animation's last frame after it ends, so the layout stays
		// where the animation left it instead of snapping back.
		animEnter.setFillAfter(true);
		animEnter.setFillBefore(true);
		animEnter.setFillEnabled(true);

		View view = getView().findViewById(R.id.park_intro_item_layout);
		view.startAnimation(animEnter);

		animFade(true);
	}

	public void startAnimDown() {
		Animation animEnter = AnimationUtils.loadAnimation(getActivity(), R.anim.park_intro_item_exit);
		animEnter.setFillAfter(true);
		animEnter.setFillBefore(true);
		animEnter.setFillEnabled(true);

		View view = getView().findViewById(R.id.park_intro_item_layout);
		view.startAnimation(animEnter);

		animFade(false);
	}

	/**
	 * Fill-after keeps the final alpha, so after a fade-out the "on" image stays transparent even
	 * though its visibility is VISIBLE.
	 */
	private void animFade(boolean isFadeIn) {
		int animOnId = isFadeIn ? R.anim.park_intro_item_fadein : R.anim.park_intro_item_fadeout;
		Animation animOn = AnimationUtils.loadAnimation(getActivity(), animOnId);
		animOn.setFillAfter(true);
		animOn.setFillEnabled(true);
		animOn.setFillBefore(true);

		ImageView onImageView = (ImageView) getView().findViewById(R.id.park_intro_item_on_imageview);
		onImageView.setVisibility(View.VISIBLE);
		onImageView.startAnimation(animOn);

		ImageView offImageView = (ImageView) getView().findViewById(R.id.park_intro_item_off_imageview);
		offImageView.setVisibility(View.VISIBLE);
	}
}
