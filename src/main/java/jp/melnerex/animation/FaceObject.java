/*
 * Places a frame-animated sprite relative to face or eye rectangles. Each setFace variant scales a
 * drawing offset by a reference length, turns it into polar form, rotates it by an angle and adds
 * it to a centre point, then sets position, mirror flag, scale and rotation in degrees. The
 * variants differ in the reference rectangle and in how scale and rotation are derived.
 */
package jp.melnerex.animation;

import android.graphics.RectF;

public class FaceObject extends FrameAnimeObject {

	private int _index = 0;
	private int _type = 0;

	public FaceObject( int index ) {
		_index = index;
	}
	public void setIndex( int index ) {
		_index = index;
	}

	public int getIndex() {
		return _index;
	}
	
	public void setFace( RectF face, float baseWidth, float draw_dx, float draw_dy, boolean reflex ) {
		setFace( face, baseWidth, draw_dx, draw_dy,  reflex, 0);
	}

	/**
	 * Example: a 100x80 face centred at (50,40) with draw_dx 0.2, draw_dy 0 and no rotation puts
	 * the sprite at (70,40); baseWidth 50 gives scale 2, and a diff_rotate of PI/2 would set
	 * rotation 90.
	 */
	public void setFace( RectF face, float baseWidth, float draw_dx, float draw_dy, boolean reflex, float diff_rotate ) {

		draw_dx = draw_dx * face.width();
		draw_dy = draw_dy * face.height();
		
		double offset =  Math.sqrt( draw_dx * draw_dx + draw_dy * draw_dy );
		double ro = Math.atan2( draw_dy,  draw_dx );

		float x = (float) ( face.centerX() + Math.cos( ro + diff_rotate )* offset );
		float y = (float) ( face.centerY() + Math.sin( ro+ diff_rotate )* offset );

		// 幅 （face width と比率を合わせる）
		float scale = face.width() / baseWidth;
		
		this.setScale( scale );
		this.setReflex( reflex );
		this.setX( x );
		this.setY( y );
		this.setRotate( (float) ((diff_rotate*180)/Math.PI ) );
	}

	/**
	 * Same placement about the eye line rectangle, with scale taken as given instead of derived
	 * from a base width.
	 */
	public void setFace( RectF eyeLine, float draw_dx, float draw_dy, boolean reflex, float diff_rotate, float scale  ) {

		draw_dx = draw_dx * eyeLine.width();
		draw_dy = draw_dy * eyeLine.height();
		
		double offset =  Math.sqrt( draw_dx * draw_dx + draw_dy * draw_dy );
		double ro = Math.atan2( draw_dy,  draw_dx );

		float x = (float) ( eyeLine.centerX() + Math.cos( ro + diff_rotate )* offset );
		float y = (float) ( eyeLine.centerY() + Math.sin( ro+ diff_rotate )* offset );

		this.setScale( scale );
		this.setReflex( reflex );
		this.setX( x );
		this.setY( y );
		this.setRotate( (float) ((diff_rotate*180)/Math.PI ) );
	}
	
	
	/**
	 * Face width is 2.4 times the eyes' horizontal gap, positive only when eye_l's centre has the
	 * larger x, and the centre is lowered by 15% of it; eye_l at x 60 and eye_r at 40 give width
	 * 48, a 7.2 drop and, with baseWidth 24, scale 2.
	 */
	public void setFace( RectF eye_l, RectF eye_r, float baseWidth, float draw_dx, float draw_dy, boolean reflex, float diff_rotate  ) {

		// 幅
		float eyes_dx = (eye_l.centerX() - eye_r.centerX()) * 2.4f;
		float eyes_dy = eyes_dx;

		// 中心
		float center_x = (eye_l.centerX() + eye_r.centerX()) / 2;
		float center_y = (eye_l.centerY() + eye_r.centerY()) / 2 + (eyes_dy * 0.15f);

		// 中心から目印（draw_dx, draw_dy）のオフセットと回転角を計算
		draw_dx = draw_dx * eyes_dx;
		draw_dy = draw_dy * eyes_dy;
		
		double r =  Math.sqrt( draw_dx * draw_dx +  draw_dy *  draw_dy );
		double ro = Math.atan2( draw_dy, draw_dx );

		// 目印の位置
		float x = (float) ( center_x + r * Math.cos( ro+diff_rotate ) );
		float y = (float) ( center_y + r * Math.sin( ro+diff_rotate ) );
		
		
		// 幅 （face width の幅と比率を合わせる）
		float scale = eyes_dx / baseWidth;
		
		
		
		this.setScale( scale );
		this.setReflex( reflex );
		this.setX( x );
		this.setY( y );
		this.setRotate( (float) ((diff_rotate*180)/Math.PI ) );
	}
	
	/**
	 * Tilt of the line from the left to the right eye centre in radians, e.g. PI/4 when the right
	 * eye is 10 further in both x and y.
	 */
	public static float getRotate( RectF eye_l, RectF eye_r ){
		float dx = eye_r.centerX() -eye_l.centerX();
		float dy = eye_r.centerY() -eye_l.centerY();
		double ro = Math.atan2( dy, dx );
		return (float) ro;
	}

	public void setFace2( RectF eye_l, RectF eye_r, float baseWidth, float draw_dx, float draw_dy, boolean reflex, float diff_rotate ) {
		setFace2( eye_l, eye_r, baseWidth, draw_dx, draw_dy, reflex, diff_rotate, true );
	}
	/**
	 * Uses the true eye distance, so size holds under head tilt, and turns the offset by the eye
	 * line's angle. Eyes at (40,50) and (80,50) give width 96, scale 2 with baseWidth 48, and
	 * draw_dy -0.5 places the sprite at (60,2).
	 */
	public void setFace2( RectF eye_l, RectF eye_r, float baseWidth, float draw_dx, float draw_dy, boolean reflex, float diff_rotate, boolean rotate  ) {
		// 角度
		float eyes_dx = (eye_r.centerX() -eye_l.centerX());
		float eyes_dy = (eye_r.centerY() -eye_l.centerY());

		
		// 中心
		float center_x = (eye_l.centerX() + eye_r.centerX()) / 2;
		float center_y = (eye_l.centerY() + eye_r.centerY()) / 2;

		// 両目の距離と傾き
		double r =  Math.sqrt( eyes_dx * eyes_dx +  eyes_dy *  eyes_dy );
		double ro = Math.atan2( eyes_dy, eyes_dx );
		float eyes_width = (float) (r * 2.4f);
		
		// 幅 （face width の幅と比率を合わせる）
		float scale = eyes_width / baseWidth;
		
		// Mirroring flips the horizontal offset and extra rotation so the sprite lands on the
		// other side of the face.
		if ( reflex ){
			draw_dx = -draw_dx;
			diff_rotate = -diff_rotate;
		}
		// 中心から目印（draw_dx, draw_dy）のオフセットと回転角を計算
		draw_dx = draw_dx* eyes_width;
		draw_dy = draw_dy* eyes_width;
		
		double offset =  Math.sqrt( draw_dx * draw_dx + draw_dy * draw_dy );
		double offset_ro = Math.atan2( draw_dy,  draw_dx );
		
		
		// 目印の位置
		float x = (float) (center_x + offset * Math.cos( offset_ro+ro ) );
		float y = (float) (center_y + offset * Math.sin( offset_ro+ro ) );

		
		// 回転角
		if ( !rotate ) ro = 0;
		ro += diff_rotate;
		
		this.setScale( scale );
		this.setReflex( reflex );
		this.setX( x );
		this.setY( y );
		this.setRotate( (float) ( (ro*180) / Math.PI ));		
	}

	public void setType( int type ){
		_type = type;
	}
	public int getType(){
		return _type;
	}
		
}
