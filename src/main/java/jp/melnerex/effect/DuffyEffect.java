/*
 * Lets the user place, rotate and scale a face region on screen before a subclass animates it. In
 * edit mode (modifyMode 1) it draws a draggable face handle, two scale buttons and a message over
 * the subclass drawing, and it routes touches to them. Dragging the face moves it, and dragging a
 * button sets rotation and scale from the pointer's position relative to the face center;
 * setDuffyObjs keeps the buttons mirrored through that center. The placement is saved and restored
 * as a slash-separated hex string, and subclasses read it through getMeshAreData. onEffectData
 * creates the objects, so it must run before texture loading, drawing or touch handling.
 */
package jp.melnerex.effect;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.io.File;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import jp.melnerex.animation.DragTextureObject;
import jp.melnerex.animation.TextureObject;
import jp.melnerex.core.Debug;
import jp.melnerex.core.EffectData;
import jp.melnerex.core.EffectType;
import jp.melnerex.gl.GLView;
import jp.melnerex.gl.atlas.TextureAtlas;
import jp.melnerex.ormsub.HexString;

/**
 * 顔の位置・回転・拡大率をユーザーが設定するエフェクトの基底クラス
 *
 */
public abstract class DuffyEffect extends HappinessEffect {

	
	/**
	 * メッシュを適用する領域のデータ。<br>
	 *
	 */
	protected class MeshAreaData{

		/**
		 * Snapshot of the face handle: its center, its rotation in the units stored on the object
		 * (degrees, as setDuffyObjs sets them) and its screen area as an integer Rect.
		 */
		public MeshAreaData(float ox, float oy, float rotate, Rect rect){

			_ox = ox;

			_oy = oy;

			_rotate = rotate;

			_rect = rect;
		}

		public float getOx(){
			return _ox;
		}

		public float getOy(){
			return _oy;
		}

		public float getRoate(){
			return _rotate;
		}

		public Rect getRect(){
			return _rect;
		}

		float _ox,_oy,_rotate;
		Rect _rect;
	}

	
	/**
	 * メッシュを適用する領域のデータを返す。<br>
	 * ここで指定されたエリアに変形したメッシュを合成する。
	 * @param id 領域のID（下記のDuffyEffectのint定数を用いる）
	 * @return 領域のデータ（該当しないIDの場合はnull）
	 */
	protected MeshAreaData getMeshAreData(int id){

		// Only MESH_AREA_ID_FACE is recognised; every other id yields null, so callers must pass
		// that constant or check the result.
		MeshAreaData ret = null;
		if(id == MESH_AREA_ID_FACE){
			ret = createMeshAreaData(_duffyFaceObj);
		}
		return ret;
	}

	
	/**
	 * メッシュ変形対象となるエリア用のIDを示す定数。
	 */
	protected static final int MESH_AREA_ID_FACE            = 100;

	
	/**
	 * DuffyEffectに共通するdrawGlの処理を上書きするため、継承先ではこのメソッドを上書き。
	 * @param gl ^
	 * @param faceFlag ^
	 * @param modifyMode ^
	 */
	public abstract void onDraw2(GL10 gl,boolean faceFlag,int modifyMode);

	/**
	 * Final so every subclass gets the same mode handling, and subclasses draw in onDraw2 instead.
	 * In mode 1 the UI objects are drawn after onDraw2 so they sit on top, and the subclass gets
	 * faceFlag false; only mode 2 forwards faceFlag.
	 */
	@Override
	public final void onDrawGL(GL10 gl, boolean faceFlag, int modifyMode) {

		super.onDrawGL(gl, faceFlag, modifyMode);

		if(modifyMode == 1){

			onDraw2(gl, false, modifyMode);

			_duffyFaceObj.draw(gl);

			for(int i=0;i<_duffyScaleObj.length;i++){
				_duffyScaleObj[i].draw(gl);
			}

			_duffyMsgObj.draw(gl);

		}else if(modifyMode == 2){

			onDraw2(gl, faceFlag == true, modifyMode);
		}else{

			onDraw2(gl, false, modifyMode);
		}
	}

	/**
	 * The one-argument form is final and empty, so all drawing goes through the three-argument
	 * overload.
	 */
	@Override
	public final void onDrawGL(GL10 gl) {
		// nop
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, GLView glView, boolean faceFlag, int modifyMode) {

		// Touches are consumed only while editing; other modes return false without reaching the
		// parent class.
		if(modifyMode != 1){
			return false;
		}

		// 拡大縮小ボタン、顔領域、親クラスの順にタッチを処理
		boolean handled = false;
		// Buttons are offered the event before the face, so where they overlap the face a button
		// takes the touch; the first handler returning true stops the chain.
		for(int i=0;i<_duffyScaleObj.length;i++){
			handled = _duffyScaleObj[i].onTouchEvent(event, glView);
			if(handled){
				break;
			}
		}
		if(!handled){
			handled = _duffyFaceObj.onTouchEvent(event, glView);
		}
		if(!handled){
			handled = super.onTouchEvent(event, glView);
		}
		return handled;
	}

	@Override
	public void onSendMessage(Map<String, String> param) {
		super.onSendMessage(param);
		String value = param.get("duffyeffect");
		if(value != null){
			if(value.equals(SEND_VALUE_NEXT)){
			}
		}
	}

	
	/**
	 * エフェクトのパラメータ用のデータを並べた文字列を取得。<br>
	 * @return パラメータデータの文字列
	 */
	@Override
	public String getEffectExValue(){

		// Rotation is kept in degrees on the object and converted to radians here, because
		// setEffectExValue passes the parsed value straight to setDuffyObjs, which works in
		// radians.
		float ox = _duffyFaceObj.getXAbsolute();
		float oy = _duffyFaceObj.getYAbsolute();
		float rotate = toRadian(_duffyFaceObj.getRotate());
		float scale = _duffyFaceObj.getScale();

		String ret = HexString.toHexString(ox)
				+ DATA_SEPALATER + HexString.toHexString(oy)
				+ DATA_SEPALATER + HexString.toHexString(rotate)
				+ DATA_SEPALATER + HexString.toHexString(scale);

		return ret;
	}

	
	/**
	 * エフェクトのパラメータ文字列から値をセットし、結果を反映。<br>
	 * @param effectType ^
	 * @param value ^
	 */
	@Override
	public void setEffectExValue(int effectType,String value){

		if(!EffectType.isDuffyEffect(effectType)){
			return;
		}

		if(value == null){
			return;
		}

		// Expects four fields in the order x, y, rotation, scale. With fewer fields the index
		// access throws, and that exception or any from parsing is caught and logged; the handles
		// stay where they were, because setDuffyObjs runs only after all four values parse.
		String[] values = value.split(DATA_SEPALATER);

		try{
			float ox = HexString.toFloat(values[0]);
			float oy = HexString.toFloat(values[1]);
			float rotate = HexString.toFloat(values[2]);
			float scale = HexString.toFloat(values[3]);
			setDuffyObjs(ox, oy, rotate, scale);
		}catch(Exception e){
			Debug.error(e);
		}
	}

	@Override
	public void onLoadTexture(GL10 gl) {

		// パス: EffectDir/{JSON名}の形となる
		
		String path  = getDirName() + File.separator + UI_TEXTURE_FILENAME;
		try{
			_uiAtlas = TextureAtlas.createTextureAtlas(getContext(), gl, path,isLocalResource()?1:0);
			_duffyFaceObj.setTexture(_uiAtlas.get("duffyface_mesh_area.png"));

			// Button textures are looked up by index, duffyface_btn_scale0.png and
			// duffyface_btn_scale1.png, matching the two entries of _duffyScaleObj; any exception
			// is logged, leaving the remaining textures unset.
			for(int i=0;i<_duffyScaleObj.length;i++){
				_duffyScaleObj[i].setTexture(_uiAtlas.get("duffyface_btn_scale" + i + ".png"));
			}
			_duffyMsgObj.setTexture(_uiAtlas.get("duffyface_setting_message.png"));
		}catch(Exception e){
			Debug.error(e);
		}
	}

	public DuffyEffect(Context context) {
		super(context);
	}
	
	/**
	 * Face handle, the two scale buttons and the message; all are created in onEffectData.
	 */
	private DragTextureObject _duffyFaceObj = null;
	private DragTextureObject[] _duffyScaleObj = null;
	private TextureObject _duffyMsgObj = null;

	// base obj定数
	private static final float SCALE_OBJ_DX = 245f;
	private static final float SCALE_OBJ_DY = -146f;

	/**
	 * Distance and angle from the face center to button 0 at scale 1 with no rotation: sqrt(245² +
	 * 146²) ≈ 285.2 and atan2(-146, 245) ≈ -0.537 rad. setDuffyObjs places the buttons with these
	 * values, and onMoveScaleObj inverts them.
	 */
	private static final float SCALE_OBJ_LEN = (float)Math.sqrt(SCALE_OBJ_DX * SCALE_OBJ_DX + SCALE_OBJ_DY * SCALE_OBJ_DY);
	private static final double SCALE_OBJ_R = Math.atan2(SCALE_OBJ_DY, SCALE_OBJ_DX);
	/**
	 * Separates the four hex fields; String.split reads it as a regex, in which '/' has no special
	 * meaning.
	 */
	private static final String DATA_SEPALATER = "/";
	private static final String UI_TEXTURE_FILENAME = "duffy_ui.json";
	private static final int UI_BASE_WIDTH = 640;
	
	/**
	 * 次へ進むメッセージの値を示す文字列。<br>
	 */
	public static String SEND_VALUE_NEXT = "next";

	private TextureAtlas _uiAtlas = null;

	/**
	 * Ids of the two scale buttons; onMoveScaleObj tells them apart by DUFFY_OBJ_ID_SCALE_1.
	 */
	private static final int DUFFY_OBJ_ID_SCALE_0 = 200;
	private static final int DUFFY_OBJ_ID_SCALE_1 = 201;

	@Override
	public void onEffectData(EffectData effectData) {

		_duffyFaceObj = new DragTextureObject();
		_duffyScaleObj = new DragTextureObject[2];

		for(int i=0;i<_duffyScaleObj.length;i++){
			_duffyScaleObj[i] = new DragTextureObject();
		}

		_duffyMsgObj = new TextureObject();

		_duffyFaceObj.setId(MESH_AREA_ID_FACE);
		_duffyFaceObj.setOnDragListener(_faceDragListener);
		_duffyFaceObj.setScale(1.5f);
		_duffyFaceObj.setDrawggable(true);

		for(int i=0;i<_duffyScaleObj.length;i++){
			_duffyScaleObj[i].setId(DUFFY_OBJ_ID_SCALE_0 + i);
			_duffyScaleObj[i].setOnDragListener(_scaleDragListener);
			_duffyScaleObj[i].setScale(1.5f);
			_duffyScaleObj[i].setDrawggable(true);
		}

		_duffyMsgObj.setId(300);
		_duffyMsgObj.setScale(1.5f);

		// Starts the face at (480, 640), unrotated. This replaces the face scale of 1.5 set above
		// with 1, while the buttons keep 1.5 because setDuffyObjs never sets their scale.
		setDuffyObjs(480f, 640f, 0f, 1f);

		_duffyMsgObj.setX(480f);
		_duffyMsgObj.setY(1160f);
	}

	/**
	 * Dragging the face keeps its rotation and scale and moves only the center; the press itself
	 * changes nothing.
	 */
	private DragTextureObject.OnDragListener _faceDragListener= new DragTextureObject.OnDragListener() {
		
		@Override
		public void onDragUp(DragTextureObject obj, float x, float y,
				MotionEvent event) {
			onMoveFaceObj(x,y);
		}
		
		@Override
		public void onDragMove(DragTextureObject obj, float x, float y,
				MotionEvent event) {
			onMoveFaceObj(x,y);
		}
		
		@Override
		public void onDragDown(DragTextureObject obj, float x, float y,
				MotionEvent event) {
		}
	};

	/**
	 * A button press records the face center, so every later move is measured from that point.
	 */
	private DragTextureObject.OnDragListener _scaleDragListener= new DragTextureObject.OnDragListener() {
		
		@Override
		public void onDragUp(DragTextureObject obj, float x, float y,
				MotionEvent event) {
			onMoveScaleObj(obj, x, y);
		}
		
		@Override
		public void onDragMove(DragTextureObject obj, float x, float y,
				MotionEvent event) {
			onMoveScaleObj(obj, x, y);
		}
		
		@Override
		public void onDragDown(DragTextureObject obj, float x, float y,
				MotionEvent event) {
			onDownScaleObj(x,y);
		}
	};

	/**
	 * Wraps an angle into 0..2π by whole turns, e.g. -π/2 becomes 3π/2 and 5π becomes π; exactly
	 * 2π is left as is.
	 */
	private float checkRadian(float rotate){

		for(;rotate < 0f;){

			rotate += (float)(Math.PI * 2f);
		}

		for(;rotate > (float)(Math.PI * 2f);){

			rotate -= (float)(Math.PI * 2f);
		}

		return rotate;
	}

	/**
	 * Places the face at (ox, oy) and the buttons at plus and minus SCALE_OBJ_LEN·scale along the
	 * angle SCALE_OBJ_R + rotate, so they stay mirrored. For (480, 640, 0, 1), button 0 lands at
	 * (725, 494) and button 1 at (235, 786). rotate is in radians, and the objects receive
	 * degrees.
	 */
	private void setDuffyObjs(float ox,float oy,float rotate,float scale){

		rotate = checkRadian(rotate);

		float x1 = (float)(ox + SCALE_OBJ_LEN*scale*Math.cos(SCALE_OBJ_R + rotate));
		float y1 = (float)(oy + SCALE_OBJ_LEN*scale*Math.sin(SCALE_OBJ_R + rotate));
		float x2 = (float)(ox - SCALE_OBJ_LEN*scale*Math.cos(SCALE_OBJ_R + rotate));
		float y2 = (float)(oy - SCALE_OBJ_LEN*scale*Math.sin(SCALE_OBJ_R + rotate));

		_duffyFaceObj.setX(ox);
		_duffyFaceObj.setY(oy);

		float rotateDosu = toDosu(rotate);

		_duffyFaceObj.setScale(scale);
		_duffyFaceObj.setRotate(rotateDosu);

		_duffyScaleObj[0].setX(x1);
		_duffyScaleObj[0].setY(y1);
		_duffyScaleObj[0].setRotate(rotateDosu);

		_duffyScaleObj[1].setX(x2);
		_duffyScaleObj[1].setY(y2);
		_duffyScaleObj[1].setRotate(rotateDosu);
	}

	private float toRadian(float dosu){
		return (float)(dosu * Math.PI * 2f / 360f);
	}

	private float toDosu(float radian){
		return (float)(radian * 360f / (Math.PI * 2f));
	}

	private void onMoveFaceObj(float x,float y){

		float rotate = toRadian(_duffyFaceObj.getRotate());
		float scale = _duffyFaceObj.getScale();

		setDuffyObjs(x, y, rotate, scale);
	}

	private float _downScaleOx = 0f;
	private float _downScaleOy = 0f;

	private void onDownScaleObj(float x,float y){
		_downScaleOx = _duffyFaceObj.getX();
		_downScaleOy = _duffyFaceObj.getY();
	}

	/**
	 * Inverse of setDuffyObjs: the pointer's distance from the face center divided by
	 * SCALE_OBJ_LEN is the scale, and its angle minus SCALE_OBJ_R is the rotation. Button 1 sits
	 * opposite, so π is added. E.g. center (480, 640) and pointer (235, 786) on button 1:
	 * atan2(146, -245) ≈ 2.604, minus -0.537 gives π, and adding π gives 2π, which means no
	 * rotation at scale 1.
	 */
	private void onMoveScaleObj(DragTextureObject obj,float x,float y){
		float dx = x - _downScaleOx;
		float dy = y - _downScaleOy;

		float len = (float)Math.sqrt(dx*dx+dy*dy);

		float scale = len / SCALE_OBJ_LEN;
		float rotate = (float)(Math.atan2(dy, dx) - SCALE_OBJ_R);
		if(obj.getId() == DUFFY_OBJ_ID_SCALE_1){
			rotate += Math.PI;
		}
		Debug.log("rotate: " + toDosu(rotate));
		setDuffyObjs(_duffyFaceObj.getX(), _duffyFaceObj.getY(), rotate, scale);
	}

	private MeshAreaData createMeshAreaData(TextureObject obj){

		// The area's float bounds are truncated toward zero into an integer Rect.
		RectF area = obj.getArea();
		int l = (int)area.left;
		int t = (int)area.top;
		int r = (int)area.right;
		int b = (int)area.bottom;

		Rect rect = new Rect(l, t, r, b);

		MeshAreaData ret = new MeshAreaData(obj.getX(), obj.getY(), obj.getRotate(),rect);

		return ret;
	}
}
