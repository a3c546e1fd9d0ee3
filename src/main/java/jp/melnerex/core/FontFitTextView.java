/*
 * Shrinks the text size after each layout until the measured text width fits the view width; it
 * never enlarges the text again.
 */
package jp.melnerex.core;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTextView extends TextView {

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FontFitTextView(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		checkFit();
	}

	private void checkFit() {
		// A new Paint carrying only the current size does the measuring.
		Paint textViewPaint = new Paint();
		int textViewWidth = this.getWidth();
		float textSize = this.getTextSize();
		textViewPaint.setTextSize(textSize);
		String text = this.getText().toString();
		float textWidth = textViewPaint.measureText(text);

		// Steps down 0.5px at a time; a size that has dropped below 6 and still does not fit is
		// raised to 6, but 5.5 is kept if the text fits at that size.
		while (textViewWidth < textWidth) {
			if (textSize < MIN_TEXTSIZE) {
				textSize = MIN_TEXTSIZE;
				break;
			}
			textSize -= 0.5f;
			textViewPaint.setTextSize(textSize);
			textWidth = textViewPaint.measureText(text);
		}
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	private static final float MIN_TEXTSIZE = 6.0f;
}
