/*
 * Draws ruled horizontal lines across the whole width and down the whole height of the view, one
 * per 18dp step, each drawn 1px above the bottom of its step.
 */
package jp.melnerex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * アンダーライン用のカスタムViewクラス。
 *
 */
public class UnderlineView extends View {
	
	private float _lineHeightDp = 18; // ライン間スペース(dp)。
	private int _lineColor = 0xFF9B9B9B; // カラー
	private int _lineSize = 1; // ラインのサイズ
	
	private Paint _paint = new Paint();
	
	public UnderlineView(Context context, AttributeSet att) {
		super(context, att);
	}
	
	public UnderlineView(Context context) {
        super(context);
    }
        
    public UnderlineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    private float dp2px(Context context, float dp) {
    	// Converts dp to pixels; e.g. 18dp at density 2.0 gives 36px.
    	float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	float lineHeight = dp2px(getContext(), _lineHeightDp);
    	float size = (float) _lineSize;
    	
        // The loop advances i by lineHeight cast to int, dropping the fraction each step.
        int canvasW = canvas.getWidth();
    	// ラインの色を設定。
        _paint.setColor(_lineColor);
        // キャンバスの高さ分繰り返し表示させる
        for (int i=0; i<=canvas.getHeight(); i=(int)(i+lineHeight)) {
        	// 底上げ分を先にセットしておく
        	float pos = i+lineHeight-size;
        	// With lineHeight 36 and size 1, lines fall at y=35, 71, 107 and so on; i runs up to
        	// the height itself, so the last line may fall outside the canvas.
        	canvas.drawLine(0, pos , canvasW, pos , _paint);
        }
        super.onDraw(canvas);

    }
	
}
