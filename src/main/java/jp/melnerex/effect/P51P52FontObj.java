/*
 * Lays out a year/month/day date as a row of up to three atlas textures and fades them in one
 * after another. onLoadTexture must run before setDate, because setDate looks each piece up in the
 * atlas and records each piece's left offset and the row's total width. startAnimation gives each
 * piece an alpha animation with a staggered start, update advances them, and draw centers the row
 * on the given point.
 */
package jp.melnerex.effect;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.animation.Locus;
import jp.melnerex.animation.LocusAnimation;
import jp.melnerex.animation.TextureObject;
import jp.melnerex.gl.Texture;
import jp.melnerex.gl.atlas.TextureAtlas;

public class P51P52FontObj {

	// アニメーション出現の間隔(ミリ秒)
	private final static int FONT_ANIME_DISTANCE = 60;
	/**
	 * Time in milliseconds at which the fade locus reaches its second point, so it sets how long
	 * each piece takes to fade in.
	 */
	private final static int FONT_ANIME_ALPHA = 300;
	
	private TextureObject[] _texObj;
	/**
	 * Left offset of each piece from the start of the row; setDate fills these values and draw
	 * adds them to the row's left edge.
	 */
	private float[] _texX;
	private float _width;
	
	private Context _context;
	private TextureAtlas _atlas = null;
	
	/** コンストラクタ
	 * 
	 */
	public P51P52FontObj(Context context)
	{
		_context = context;
		
		_texObj = new TextureObject[3];
		_texX = new float[3];
		
		// All three pieces start fully transparent, so nothing shows before startAnimation runs.
		for(int i = 0; i < _texObj.length; i++){
			_texObj[i] = new TextureObject();
			_texObj[i].setAnchor(10);
			_texObj[i].setAlpha(0);
		}
	}
	
	/** テクスチャーアトラスの読み込み
	 * 
	 * @param gl
	 * @param jsonPath
	 * @param isDownloadImage
	 * 	ダウンロードしたリソースを使う場合true
	 * @throws Exception
	 */
	public void onLoadTexture(GL10 gl, String jsonPath, boolean isDownloadImage) throws Exception
	{
		// The last argument is 1 when the resources were downloaded and 0 otherwise.
		_atlas = TextureAtlas.createTextureAtlas(
				_context, gl, jsonPath, (isDownloadImage) ? 1 : 0);
	}
	
	/** 日付情報のセット
	 * 
	 * @param date
	 * 	写真プレビュー用の日時情報
	 */
	public void setDate(Date date)
	{
		Calendar calendar = Calendar.getInstance(Locale.JAPAN);
		calendar.setTime(date);
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		float x,w;

		x = 0;
		
		// 最初のテクスチャーを決定するためにx座標を設定
		_texX[0] = x;
		
		// Only these two years get a year texture. For any other year, slot 0 gets no texture and
		// zero width, so the month piece starts at x = 0.
		if(year == 2014 || year == 2015){
			Texture t = _atlas.get("y"+(year%100)+".png");
			_texObj[0].setTexture(t);
			w = t.getWidth();
		}
		else{
			_texObj[0].setTexture(null);
			w = 0;
		}
		x += w;
		
		_texX[1] = x;

		// Calendar.MONTH counts from zero, hence the +1; March gives 2, which becomes "m03.png".
		Texture t = _atlas.get("m"+getNumber(month+1)+".png");
		w = t.getWidth();
		_texObj[1].setTexture(t);
		x += w;

		_texX[2] = x;
		
		t = _atlas.get("d"+getNumber(day)+".png");
		w = t.getWidth();
		_texObj[2].setTexture(t);
		x += w;
		
		_width = x;
	}
	
	/** アニメーションの開始
	 * 
	 * @param startDelay
	 * 	開始タイミング(ミリ秒)
	 */
	public void startAnimation(int startDelay)
	{
		Locus locus = new Locus(0);
		locus.addPoint(0, 0);
		locus.addPoint(1, FONT_ANIME_ALPHA);
		
		// Each piece starts FONT_ANIME_DISTANCE later than the one before: with startDelay 1000,
		// the pieces start at 1000, 1060 and 1120. All three share one locus.
		for(int i = 0; i < 3; i++){
			LocusAnimation texAnimeAlpha = new LocusAnimation();
			texAnimeAlpha.setLocus(locus, 0);
			texAnimeAlpha.setRepeat(false);
			_texObj[i].setAlphaAnime(texAnimeAlpha);
			_texObj[i].start(startDelay+FONT_ANIME_DISTANCE*i);
		}
	}
	
	/** 数値を二桁の文字列にする
	 * 
	 * @param n
	 * 	0~99の数
	 * @return
	 * 	テクスチャー名を出すための文字列
	 */
	private String getNumber(int n)
	{
		String retVal = "0"+n;
		// A "0" is prefixed and the last two characters are kept: 7 becomes "07", and 12 becomes
		// "012" and then "12".
		return retVal.substring(retVal.length()-2);
	}

	/** アニメーションさせる
	 * 
	 */
	public void update()
	{
		for(int i = 0; i < _texObj.length; i++) {
			_texObj[i].update();
		}
	}
	
	/** 日付情報の描画
	 * 
	 * @param gl
	 * @param x
	 * 	中央x座標
	 * @param y
	 * 	中央y座標
	 */
	public void draw(GL10 gl, float x, float y)
	{
		// The row is shifted left by half its width to center it; for a width of 200 at x = 480,
		// the row starts at 380.
		x -= _width / 2;
		
		for(int i = 0; i < _texObj.length; i++){
			_texObj[i].setX(x + _texX[i]);
			_texObj[i].setY(y);
			
			_texObj[i].draw(gl);
		}
	}
}
