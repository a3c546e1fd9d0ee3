package jp.melnerex.core;

import android.content.Context;
import android.view.View;

/**
 * A view that measures itself to the largest size of the given width:height aspect that fits
 * the space its parent offers.
 */
public class AspectView extends View {
	private final float _aspectW;
	private final float _aspectH;

	public AspectView(Context context, float aspectW, float aspectH) {
		super(context);
		_aspectW = aspectW;
		_aspectH = aspectH;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int fitH = Math.round(w * _aspectH / _aspectW);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && fitH > h) {
			w = Math.round(h * _aspectW / _aspectH);
		} else {
			h = fitH;
		}
		setMeasuredDimension(w, h);
	}
}
