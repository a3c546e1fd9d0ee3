/*
 * Runs a camera screen that shows a live preview, the spot found for the current coordinates, and
 * buttons for shutter, autofocus, flash, camera switch and gallery import. Accelerometer and
 * magnetic readings are turned into an attention type (upright, tilted left or tilted right), and
 * that type decides how a captured JPEG is rotated and sized by a background task. After saving,
 * control goes to the trimming screen for tilted shots or straight to the effect screen, and
 * onActivityResult either finishes, chains the next screen or restarts the preview. Taps are gated
 * by the shared flags _taking, _autofocusing and _isCameraChanging. Callers start it through
 * start(), whose extras onCreate reads back; onResume registers sensors and may start location,
 * and onPause undoes both.
 */
package jp.melnerex.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melnerex.R;

public class CameraActivity extends BaseActivity implements
				View.OnClickListener, Camera.AutoFocusCallback, Camera.ShutterCallback, Camera.PictureCallback,
				LandLocation.LandLocationListener, CompoundButton.OnCheckedChangeListener
{

	/** View ID Main Camera */
	private static final int CAMERA_VIEW_ID = 4097;
	/**
	 * Intent extra keys written by start() and read in onCreate; both sides must use these same
	 * constants.
	 */
	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LONGITUDE = "lng";
	private static final String KEY_ISLAND = "land";
	private static final String KEY_ACCUARACY = "acc";
	/**
	 * Best (smallest) accuracy seen so far. Starting at Double.MAX_VALUE lets the first location
	 * update always pass the accuracy <= _accuracy test in onChangeLocation.
	 */
	private double _accuracy = Double.MAX_VALUE;

	/** カメラビュー */
	private CameraView _cameraView = null;

	/**
	 * Both onCreateDialog overrides delegate to this instance, so every dialog raised with
	 * showDialog here is built by it.
	 */
	private DialogManager _dialogManager = new DialogManager(this, null);
	
	/** ファイル名 */
	private static final String TEMP_CAPTURE_FILENAME = "happiness.jpg";
	/**
	 * Each getter below joins one of these names to getTempDirPath, so each new capture overwrites
	 * the previous file of the same kind.
	 */
	private static final String TEMP_RAW_FILENAME = "raw.jpg";
	private static final String TEMP_ORIGINAL_FILENAME = "org.jpg";
	private static final String TEMP_EFFECTED_FILENAME = "flt.jpg";
	private static final String TEMP_SNS_SEND_FILENAME = "image.jpg";
	
	/** エフェクト */
	private static final int REQUEST_CODE_EFFECT = 100;

	/**
	 * Request codes that onActivityResult uses to tell the effect, gallery and trimming results
	 * apart; they must stay distinct.
	 */
	private static final int REQUEST_CODE_PHOTOLIBLARY = 200;
	private static final int REQUEST_CODE_TRIMMING = 300;

	/**
	 * Set from the intent, then replaced only by an accepted fix in onChangeLocation; it picks
	 * placeType 1 (true) or 0 and decides whether the GPS toggle is shown.
	 */
	private boolean _isLand = false;

	/**
	 * Spot id from the last setLocation call that found a boot status, handed to trimming and
	 * effect; it can become null when no spot matches.
	 */
	private String _locationId = "xxxxx";

	private double _latitude = 0.0;

	private double _longitude = 0.0;

	private LandLocation _landLocation = null;

	/**
	 * Set by the shutter and cleared by the effect or trimming result or by a failed save; while
	 * true, onClick ignores all taps.
	 */
	private boolean _taking = false;

	/**
	 * True from a preview tap until onAutoFocus runs; it blocks other taps meanwhile.
	 */
	private boolean _autofocusing = false;
	
	
	// attention view
	private static final int ATTENTION_TYPE_NO = 0;
	private static final int ATTENTION_TYPE_L = 1;
	private static final int ATTENTION_TYPE_R = 2;
	/**
	 * Latest tilt class from the sensors; onPictureTaken passes it to the save task as the
	 * rotation selector.
	 */
	private int _showAttentionType = ATTENTION_TYPE_NO;
	

	private Handler _handler = new Handler();
	/**
	 * Raised by changeCamera and lowered CAMERA_CHANGE_DELAY ms (2000) later on _handler, so taps
	 * are ignored while the camera reopens.
	 */
	private boolean _isCameraChanging = false;
	private static final int CAMERA_CHANGE_DELAY = 2000;

	
	private ToggleButton _toggleButtonGps = null;
	
	/**
	 * Scratch matrices reused on every sensor event; 16 entries is the 4x4 form accepted by
	 * getRotationMatrix and remapCoordinateSystem.
	 */
	private float[] _inR = new float[16];
	private float[] _outR = new float[16];
	private float[] _I = new float[16];
	private float _orientationValues[] = new float[3];
	/**
	 * Copies of the latest reliable readings; they stay null until each sensor has reported, and
	 * orientation is only computed once both are set.
	 */
	private float[] _acceleValues = null;
	private float[] _magneticValues = null;
	
	/**
	 * Record that registSensor attached the listener, so onPause unregisters only when needed.
	 */
	private boolean _isSensorAccele = false;
	private boolean _isSensorMagnetic = false;

	private SensorManager _sensorManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

		setContentView(R.layout.camera);

		{
			ImageButton button = ((ImageButton) findViewById(R.id.camImageButtonCancel));
			button.setOnClickListener(this);
		}
		{
			ImageButton button = ((ImageButton) findViewById(R.id.camImageButtonFlash));
			button.setOnClickListener(this);
		}
		{
			ImageButton button = ((ImageButton) findViewById(R.id.camImageButtonTake));
			button.setOnClickListener(this);
		}
		{
			// Built in code with the fixed id CAMERA_VIEW_ID so onClick can recognise taps on the
			// preview; it is inserted at child index 0 so the layout's other views draw above it.
			_cameraView = new CameraView(this);
			_cameraView.setId(CAMERA_VIEW_ID);
			_cameraView.setOnClickListener(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			_cameraView.setLayoutParams(params);
			RelativeLayout layout = ((RelativeLayout) findViewById(R.id.camRelativeLayoutMain));
			layout.addView(_cameraView, 0);
		}
		{
			ImageButton button = ((ImageButton) findViewById(R.id.camImageButtonChange));
			// With fewer than two cameras the switch button is removed and gets no listener.
			if (Camera.getNumberOfCameras() < 2) {
				button.setVisibility(View.GONE);
			} else {
				button.setOnClickListener(this);
			}
		}
		{
			RelativeLayout frameView = (RelativeLayout)findViewById(R.id.camPrevArea);
			// A transparent 3:4 AspectView is added beneath the preview area's other children.
			AspectView aspectView = new AspectView(this, 3.0f, 4.0f);
			aspectView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			aspectView.setBackgroundColor(Color.argb(0x0, 0x0, 0x0, 0x0));
			frameView.addView(aspectView, 0);
		}
		
		// start camera view
		_cameraView.statrPreview();
		
		
		((ViewGroup)findViewById(R.id.camViewSpot)).setVisibility(View.GONE);
		
		// Extras are read after the views exist because setLocation below updates them.
		_isLand = getIntent().getBooleanExtra(KEY_ISLAND, false);

		_latitude = getIntent().getDoubleExtra(KEY_LATITUDE, 0.0);
		_longitude = getIntent().getDoubleExtra(KEY_LONGITUDE, 0.0);
		_accuracy = getIntent().getDoubleExtra(KEY_ACCUARACY, Double.MAX_VALUE);
		
		// Shows the spot panel, or the out-of-spot message, for the passed coordinates before any
		// live fix arrives.
		setLocation(_latitude, _longitude);
		
		_toggleButtonGps = (ToggleButton)findViewById(R.id.toggleButtonGps);
		// The listener is attached only after setChecked(true), so this first check does not run
		// onCheckedChanged; the toggle stays disabled until a fix within 30 m unchecks it.
		_toggleButtonGps.setChecked(true);
		_toggleButtonGps.setOnCheckedChangeListener(this);
		_toggleButtonGps.setEnabled(false);
		
		
		((ViewGroup)findViewById(R.id.camLocationMsg)).setVisibility(View.GONE);
		
		
		Button button;
		button = (Button)findViewById(R.id.buttonLocationMsgClose);
		button.setOnClickListener(this);
		
		TextView textView = (TextView)findViewById(R.id.textViewCamLocationHere);
		textView.setOnClickListener(this);
		
		ViewGroup loadingMsg = (ViewGroup)findViewById(R.id.camLocationLoadingMsg);
		button = (Button)findViewById(R.id.buttonLocationLoadingMsgClose);
		button.setOnClickListener(this);

		// Outside the land the loading message and GPS toggle are hidden from the start.
		if(!_isLand) {
			loadingMsg.setVisibility(View.GONE);
			_toggleButtonGps.setVisibility(View.GONE);
		}
		
		{
			ImageButton button2 = ((ImageButton) findViewById(R.id.camImageButtonLib));
			button2.setOnClickListener(this);
		}
		
		// Created here but started only through startLocation and stopped in onPause.
		_landLocation = new LandLocation(this, this);

		changeAttention(ATTENTION_TYPE_NO);
	}

	/**
	 * エフェクト画面に遷移。
	 * 
	 * @param placeType
	 * @param locationId
	 */
	private void bootEffect(int placeType, final String locationId) {
		// Sends a timestamp file name, the place type and the effect type mapped from the spot id;
		// the answer returns under REQUEST_CODE_EFFECT.
		Intent intent = new Intent(this, EffectActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("filename", getTimeString());
		intent.putExtra("place", placeType);
		intent.putExtra("effid", MapSpots.spotId2EffectType(locationId));
		startActivityForResult(intent, REQUEST_CODE_EFFECT);
		overridePendingTransition(R.anim.effect_act_open_enter, R.anim.effect_act_open_exit);
	}

	private static String getTimeString() {
		// Year down to second as 14 digits in the device's default zone, so names only collide
		// within the same second.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		return formatter.format(new Date());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.log("CameraActivity#onActivityResult " + requestCode + ", "
				+ resultCode);
		// Stays true unless a branch hands control to another screen or finishes; when true the
		// preview is reopened on camera index 0.
		boolean bootCam = true;

		if (requestCode == REQUEST_CODE_EFFECT) {
			if (resultCode == RESULT_OK) {
				// A successful effect ends this screen too, and the camera is not restarted.
				finish();
				bootCam = false;
			}
			// Cleared for any effect result so the shutter works again.
			_taking = false;
		} else if(requestCode == REQUEST_CODE_PHOTOLIBLARY) {
			// No resultCode check: any returned data with a URI goes on to trimming.
			if (data != null) {
				// Get the image file URI
				Uri selectedImage = data.getData();
				Debug.log("contents = " + selectedImage.toString());
				int placeType = 0;
				// Place type 1 means inside the land, 0 outside.
				if(_isLand) placeType = 1;
				startTrimming(selectedImage, placeType, _locationId);
				bootCam = false;
				
				gaEventCamera2("LOAD", "LOAD");
			} else {
				Debug.log("contents = data is null.");
			}
		}
		else if(requestCode == REQUEST_CODE_TRIMMING) {
			if(resultCode == RESULT_OK) {
				// 戻り値を取り出す
				Bundle ext = data.getExtras();
				int placeType = 0;
				String spotId = null;
				if(ext != null) {
					// Without extras the defaults 0 and null spot id go to bootEffect.
					placeType = ext.getInt("ptype", 0);
					spotId = ext.getString("effid");
				}
				
				bootEffect(placeType, spotId);
				bootCam = false;
			}
			_taking = false;
		}
		
		Debug.log("bootCam = " + bootCam);
		if (bootCam) {
			// restart camera
			changeCamera(0);
		}
	}
	
	private void startTrimming(Uri uri, int placeType, String spotId) {
		TrimActivity.start(this, uri, REQUEST_CODE_TRIMMING, placeType, spotId);
		overridePendingTransition(R.anim.effect_act_open_enter, R.anim.effect_act_open_exit);
	}

	@Override
	public void onChangeLocation(double latitude, double longitude, double accuracy, boolean isLand, double distance, int mode) {
		// The park-in flag is stored on every update, even for fixes that are then ignored.
		getBaseApplication().setParkIn(isLand);
		// Only fixes at least as accurate as the best so far are kept: with a best of 50, a fix of
		// 80 is ignored and one of 20 is accepted.
		if (accuracy <= _accuracy) {
			_accuracy = accuracy;
			_isLand = isLand;
			_latitude = latitude;
			_longitude = longitude;
			setLocation(latitude, longitude);
		}
		if(!_isLand) {
			_toggleButtonGps.setVisibility(View.GONE);
		}
		else {
			_toggleButtonGps.setVisibility(View.VISIBLE);
		}
		// Within 30 the toggle is unchecked, which via onCheckedChanged stops LandLocation, hides
		// the loading message and re-enables the toggle.
		if(accuracy <= 30.0) {
			_toggleButtonGps.setChecked(false);
		}
	}
	
	public void setLocation(double latitude, double longitude) {
		// Falls back to the local config when the application has no boot status; if both fail,
		// nothing changes, not even _locationId.
		BootStatus bootStatus = getBaseApplication().getBootStatus();
		if(bootStatus == null) {
			try {
				bootStatus = BootTask.loadConfigFromLocal(this);
			} catch (Exception e) {
				Debug.error(e);
			}
		}
		if (bootStatus == null) {
			return;
		}
		final String id = bootStatus.getSpotId(latitude, longitude);
		final int type = MapSpots.spotId2EffectType(id);
		final int version = bootStatus.getEffectVersion(type);
		
		// View changes go through runOnUiThread so this method may be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup layout = (ViewGroup)findViewById(R.id.camViewSpot);
				boolean isShow = false;
				if (id != null) {
					// A result other than -1 for key 6 means the spot has an icon for this effect
					// version; only then is the panel filled, using key 6 as the image and keys 16
					// and 0 as the texts.
					if(MapSpots.getResId(id, 6, version) != -1) {
						isShow = true;

						// duffy icon
						ImageView iconImageView = (ImageView)findViewById(R.id.camSpotIconDuffyImageView);
						if(EffectType.isDuffyEffect(type)) {
							iconImageView.setVisibility(View.VISIBLE);
						}
						else {
							iconImageView.setVisibility(View.GONE);
						}
							
						layout.setVisibility(View.VISIBLE);
						MapSpots.getResId(id, 6, version);
						ImageView spotIconView = (ImageView)findViewById(R.id.camImageViewSpotIcon);
						spotIconView.setImageResource(MapSpots.getResId(id, 6, version));
						TextView spotTitleNowView = (TextView)findViewById(R.id.camTextViewSpotTitleNow);
						spotTitleNowView.setText(MapSpots.getResId(id, 16, version));
						TextView spotTitleView = (TextView)findViewById(R.id.camTextViewSpotTitle);
						spotTitleView.setText(MapSpots.getResId(id, 0, version));
					}
				}
				// No id or no icon: the spot panel is hidden and the out-of-spot message shown.
				if(!isShow) {
					layout.setVisibility(View.GONE);
					ViewGroup msgView = (ViewGroup)findViewById(R.id.camLocationMsg);
					msgView.setVisibility(View.VISIBLE);
				}
			}
		});
		// Assigned at once, possibly before the runnable above has run.
		_locationId = id;
	}
	
	private void onChangeOrientation(float azimuth, float pitch, float roll) {
		// Worked case: pitch 0.2 rad is 11 degrees and roll -1.5 rad is floor(-85.9) = -86, so
		// pitch is in [-40, 40], roll is in [-135, -45] and the type is L. A pitch of 0.9 rad (51)
		// gives NO whatever the roll.
		int a = radianToDegree(azimuth);
		int p = radianToDegree(pitch);
		int r = radianToDegree(roll);
		
		final int PITCH_MIN = -40;
		final int PITCH_MAX = 40;
		// right
		final int ROLL_1_MIN = 45;
		final int ROLL_1_MAX = 135;
		// left
		final int ROLL_2_MIN = -135;
		final int ROLL_2_MAX = -45;
		int changeType = ATTENTION_TYPE_NO;
		if(PITCH_MIN <= p && p <= PITCH_MAX) {
			if((ROLL_2_MIN <= r && r <= ROLL_2_MAX)) {
				changeType = ATTENTION_TYPE_L;
			}
			else if((ROLL_1_MIN <= r && r <= ROLL_1_MAX)) {
				changeType = ATTENTION_TYPE_R;
			}
		}
		changeAttention(changeType);
		
	}
	
	private void changeAttention(int type) {
		// Stores and logs only on a real change, so repeated events with the same class do
		// nothing.
		if(_showAttentionType != type) {
			Debug.log("change attention type = " + type);
			_showAttentionType = type;
		}
	}
	
	private int radianToDegree(float rad) {
		// Floors rather than truncates: -0.5 degrees becomes -1.
		return (int)Math.floor(Math.toDegrees(rad));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location starts only while the GPS toggle is checked; sensors are registered on every
		// resume.
		if(_toggleButtonGps.isChecked()) {
			startLocation();
		}
		// センサー監視
		registSensor();
	}
	
	private boolean startLocation() {
		// Starts LandLocation only inside the land when canParkEffect returns 1, and returns
		// whether it started.
		BootStatus bootStatus = _isLand ? getBootStatus() : null;
		if(bootStatus != null && bootStatus.canParkEffect(this) == 1) {
			_landLocation.start();
			return true;
		}
		return false;
	}
	
	/** 起動ステータスを取得する。未取得の場合はローカルの設定から読み込む。
	 * 
	 * @return 起動ステータス。読み込みに失敗した場合は null。
	 */
	private BootStatus getBootStatus() {
		BootStatus bootStatus = getBaseApplication().getBootStatus();
		if (bootStatus == null) {
			try {
				bootStatus = BootTask.loadConfigFromLocal(this);
			} catch (Exception e) {
				Debug.error(e);
			}
		}
		return bootStatus;
	}

	private void registSensor() {
		// Every accelerometer and magnetic field sensor in the list is attached to the same
		// listener at UI rate.
		List<Sensor> listSensor = _sensorManager.getSensorList(Sensor.TYPE_ALL);
		for (Sensor sensor : listSensor)
		{
			switch (sensor.getType()) {

				case Sensor.TYPE_ACCELEROMETER:
					_isSensorAccele = true;
					_sensorManager.registerListener(_sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
					break;
	
				case Sensor.TYPE_MAGNETIC_FIELD:
					_isSensorMagnetic = true;
					_sensorManager.registerListener(_sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location is stopped on every pause; the one unregisterListener call detaches the
		// listener from all its sensors.
		_landLocation.stop();
		if(_isSensorAccele || _isSensorMagnetic) {
			_sensorManager.unregisterListener(_sensorEventListener);
			_isSensorAccele = _isSensorMagnetic = false;
		}
	}

	/**
	 * フィルタが適用された保存する画像のパスを取得。
	 * 
	 * @param context
	 */
	public static String getFilteredPath(Context context) {
		// These getters all point into the external cache dir returned by getTempDirPath.
		return getTempDirPath(context) + TEMP_EFFECTED_FILENAME;
	}

	/**
	 * 画像取得時の保存する画像のパスを取得。
	 * 
	 * @param context
	 */
	public static String getPicturePath(Context context) {
		return getTempDirPath(context) + TEMP_ORIGINAL_FILENAME;
	}

	/**
	 * 未加工JPEG画像のパス。
	 * 
	 * @param context
	 */
	public static String getRawPath(Context context) {
		return getTempDirPath(context) + TEMP_RAW_FILENAME;
	}

	/**
	 * 画像取得時の保存する画像のパスを取得。
	 * 
	 * @param context
	 */
	public static String getCapturedPath(Context context) {
		return getTempDirPath(context) + TEMP_CAPTURE_FILENAME;
	}
	
	/**
	 * SNSに送信する画像のパスを取得。
	 * @param context
	 */
	public static String getSnsSendPath(Context context) {
		return getTempDirPath(context) + TEMP_SNS_SEND_FILENAME;
	}

	/**
	 * storage/Android/data/パッケージ名/cacheのフォルダを取得.
	 * 
	 * @param context
	 * @return 一時ファイルの保存ディレクトリ
	 */
	public static String getTempDirPath(Context context) {
		// Shared storage must be available; the trailing separator lets callers append a bare file
		// name.
		return context.getExternalCacheDir().getAbsolutePath() + File.separator;
	}

	/**
	 * 非加工画像 を保存するフォルダを取得.
	 * 
	 * @param context
	 */
	public static String getPictureDirectoryPath(Context context) {
		// The File is turned into its path string by concatenation, giving the files dir followed
		// by picture and a separator.
		return context.getExternalFilesDir(null) + File.separator + "picture" + File.separator;
	}

	/**
	 * 加工済み画像 を保存するフォルダを取得.
	 * 
	 * @param context
	 */
	public static String getFilteredDirectoryPath(Context context) {
		return context.getExternalFilesDir(null) + File.separator + "filtered" + File.separator;
	}

	/**
	 * サムネイル画像 を保存するフォルダを取得.
	 * 
	 * @param context
	 */
	public static String getThumbDirectoryPath(Context context) {
		return context.getExternalFilesDir(null) + File.separator + "thumb" + File.separator;
	}

	@Override
	public synchronized void onClick(View v) {
		Debug.log("onClick = " + v.getId());
		// One guard for all buttons: taps are dropped while a capture, screen change, camera
		// switch or autofocus is in progress.
		if (_taking || isChangingActivity() || _isCameraChanging || _autofocusing)
			return;
		switch (v.getId()) {
			case CAMERA_VIEW_ID:
				// onAutoFocus clears this flag when focusing ends.
				_autofocusing = true;
				_cameraView.autofocus(this);
				break;
			case R.id.camImageButtonTake:
				gaEventCamera("SHUTTER", "SHUTTER");
				// isLand , latitude , longitude
				{
					Map<String, String> map = new HashMap<String, String>();
					double latitude = _latitude;
					double longitude = _longitude;
					if (Debug.DEBUG_TRACKING_GPS_ROUNG) {
						// With DEBUG_TRACKING_GPS_ROUNG the coordinates are cut to one decimal:
						// 35.6329 becomes round(356.329) = 356, then 35.6.
						latitude = Math.round(_latitude * 10) / 10.0;
						longitude = Math.round(_longitude * 10) / 10.0;
					}
					map.put("shutter_point", _isLand ?  "park" : "outside");
					map.put("shutter_gps", "" + latitude + "+" + longitude);
					trackingPostAction(map);
				}
				// Stays true until onActivityResult handles the effect or trimming request, or a failed
				// save clears it, so the shutter cannot fire twice meanwhile.
				_taking = true;
				// オートフォーカス中でなければすぐに撮影、それ以外はフォーカス完了後に撮影
				if (_autofocusing == false) {
					// get picture
					_cameraView.takePicture(this, null, this);
				}
				break;
			case R.id.camImageButtonCancel:
				this.finish();
				break;
			case R.id.camImageButtonChange: {
				int camInx = 0;
				// Alternates between index 0 and 1; only the move to index 1 is tracked.
				if (_cameraView.getCameraIndex() == 0) {
					camInx = 1;
					// impression insideCAmera
					trackingPostWhere("inCamera_point", getBaseApplication().isParkIn());
				}
				changeCamera(camInx);
			} break;
			case R.id.camImageButtonFlash:
				changeFlashMode();
				break;
			case R.id.camImageButtonLib: {
				// action
				double latitude = _latitude;
				double longitude = _longitude;
				if (Debug.DEBUG_TRACKING_GPS_ROUNG) {
					latitude = Math.round(_latitude * 10) / 10.0;
					longitude = Math.round(_longitude * 10) / 10.0;
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("loadcameroll_point", trackingGetWhereString(_isLand));
				map.put("loadcameroll_gps", "" + latitude + "+" + longitude);
				trackingPostAction(map);

				// Start the image explorer
				bootPhotoExplorer();
				break;
			}
			case R.id.buttonLocationMsgClose:
				// 位置情報メッセージ非表示
				((ViewGroup)findViewById(R.id.camLocationMsg)).setVisibility(View.GONE);
				break;
			case R.id.buttonLocationLoadingMsgClose:
				// 位置情報ロード中メッセージ非表示
				((ViewGroup)findViewById(R.id.camLocationLoadingMsg)).setVisibility(View.GONE);
				break;
			case R.id.textViewCamLocationHere:
				Debug.log("onclick here");
				// here webview	
				WebviewActivity.start(this, getString(R.string.url_out_of_spot));
				break;
			default:
				break;
		}
	}

	private void changeCamera(int camIndex) {
		// ボタン禁止
		_isCameraChanging = true;

		// 禁止を解除
		_handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				_isCameraChanging = false;
			}
		}, CAMERA_CHANGE_DELAY);
		
		// Flash visibility is refreshed after the switch because support depends on the camera now
		// open; INVISIBLE keeps its layout space.
		_cameraView.changeCamera(camIndex);

		ImageButton flashButton = (ImageButton) findViewById(R.id.camImageButtonFlash);
		if (_cameraView.isSupportFlash()) {
			flashButton.setVisibility(View.VISIBLE);
		} else {
			flashButton.setVisibility(View.INVISIBLE);
		}
	}

	/** Boot Photo Library Application,得到照片 */
	private void bootPhotoExplorer() {

		// Create an intent to start the content selection from the Gallery
		Intent photoPickerIntent = new Intent();
		// Any image type may be picked; the returned URI is sent to trimming under
		// REQUEST_CODE_PHOTOLIBLARY.
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Finally, start the image explorer
		this.startActivityForResult(photoPickerIntent, REQUEST_CODE_PHOTOLIBLARY);

	}

	/**
	 * フラッシュモードを次のモードに切り替え、ボタン画像を更新する。
	 */
	private void changeFlashMode() {
		// Does nothing when the current camera has no flash.
		if (_cameraView.isSupportFlash()) {
			// present mode
			int mode = _cameraView.getFlashMode();
			// next mode
			int nextMode = getNextFlashMode(mode);
			Debug.log("changeFlashMode next = " + nextMode);

			_cameraView.setFlashMode(nextMode);
			ImageButton button = null;
			int resId = R.drawable.cam_flash_off;
			// 1 shows the on image, 2 auto and 0 off; any other value keeps the off image.
			switch (nextMode) {
			case 1:
				resId = R.drawable.cam_flash_on;
				break;
			case 0:
				resId = R.drawable.cam_flash_off;
				break;
			case 2:
				resId = R.drawable.cam_flash_auto;
				break;
			}
			button = (ImageButton) findViewById(R.id.camImageButtonFlash);
			button.setImageResource(resId);
		}
	}

	// off(0) -> on(1) -> auto(2) -> off(0) の順に、サポートされているモードを探す
	private int getNextFlashMode(int mode) {
		// Recurses past unsupported modes: from 0 with 1 unsupported and 2 supported, 1 is
		// rejected and the next call returns 2. At least one of 0, 1 and 2 must be supported for
		// this to end.
		int nextMode = -1;
		switch (mode) {
		case 0:
			nextMode = 1;
			break;
		case 1:
			nextMode = 2;
			break;
		case 2:
			nextMode = 0;
			break;
		}

		if (_cameraView.isSupportFlashMode(nextMode) == false) {
			nextMode = getNextFlashMode(nextMode);
		}

		return nextMode;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		Debug.log("onAutoFocus success = " + success);
		// If the shutter was pressed while focusing, the picture is taken here.
		_autofocusing = false;
		if (_taking) {

			// get picture
			_cameraView.takePicture(this, null, this);
		}
	}

	@Override
	public void onShutter() {
		Debug.log("onShutter");
	}

	@Override
	public void onPictureTaken(final byte[] data, Camera camera) {
		// The task gets the camera facing and attention type in that order, matching the reads in
		// doInBackground.
		TakenPictureTask task = new TakenPictureTask() {

			private int camRotate = 0;

			@Override
			protected Boolean doInBackground(Integer... params) {
				int camFace = params[0].intValue();
				camRotate = params[1].intValue();
				boolean success = false;
				
				// Tilt L gives rotate 0 and R gives 2 for either camera; upright gives 3 for the
				// front camera and 1 for the back.
				int rotate = 1;
				if (camFace == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// front camera
					switch (camRotate) {
						case ATTENTION_TYPE_L:
							rotate = 0;
							break;
						case ATTENTION_TYPE_R:
							rotate = 2;
							break;
						case ATTENTION_TYPE_NO:
						default:
							rotate = 3;
							break;
					}
				} else {
					// back camera
					switch (camRotate) {
						case ATTENTION_TYPE_L:
							rotate = 0;
							break;
						case ATTENTION_TYPE_R:
							rotate = 2;
							break;
						case ATTENTION_TYPE_NO:
						default:
							rotate = 1;
							break;
					}
				}
				
				success = savePicture(data, rotate);

				return success;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					// goto effect
					int placeType = 0;
					if(_isLand) placeType = 1;
					// A tilted shot goes through trimming of the saved picture; an upright one
					// goes straight to the effect.
					if(camRotate != ATTENTION_TYPE_NO) {
						String contents = CameraActivity.getPicturePath(CameraActivity.this);
						startTrimming(Uri.parse(contents), placeType, _locationId);
					}
					else {
						bootEffect(placeType, _locationId);
					}
				} else {
					// error
					_taking = false;
					_cameraView.statrPreview();
					_dialogManager.showDialog(DialogManager.DIALOG_FAILT_WRITE_FILE);
				}
			}
		};
		task.execute(_cameraView.getCamFacing(), _showAttentionType);

	}
	
	/**
	 * Runs inside doInBackground; writes the raw bytes, rotates and resizes them into org.jpg and
	 * stamps the current time into its EXIF. Null data, storage that isn't ready or any exception
	 * returns false.
	 */
	private boolean savePicture(byte[] data, int rotateType) {
		boolean success = false;
		if (data != null) {
			Debug.log("onPicture length = " + data.length);

			// in thread
			if (!Util.isReadyExtrastrage()) {
				//失敗
				_dialogManager.showDialog(DialogManager.DIALOG_NO_EXTRASTRAGE);
			} else {
				String pathRaw = CameraActivity.getRawPath(this);
				String outPath = CameraActivity.getPicturePath(this);
				try {
					// 未加工画像保存
					Util.writeFile(data, pathRaw);
					
					// 加工済み画像のサイズ
					int resizeW = 960;
					int resizeH = 1280;
					// Types 0 and 2 are the tilted cases and get the wide size; 1706 is 1280 * 4 /
					// 3 rounded down.
					if(rotateType == 0 || rotateType == 2) {
						resizeW = 1706;
						resizeH = 1280;
					}
					Debug.log("save picture " + resizeW + "x" + resizeH);
					// 端末位置による画像回転と圧縮リサイズ 
					ImageFilter.rotateResize(pathRaw, outPath, rotateType, resizeW, resizeH);
					
					//現在時刻を上書き
					ExifAppData.writeDate(outPath, new Date());

					success = true;
				} catch (Exception e) {
					Debug.error(e);
				}
			}
		} else {
			Debug.error(new Exception("onPicture data is null."));
		}
		return success;
	}
	
	/**
	 * A bounds-only decode comes first: an exact 960x1280 JPEG is written unchanged; anything else
	 * is decoded in full, scaled to 960 wide and centered vertically on a 960x1280 canvas at
	 * quality 100.
	 */
	private void writeResizeJpeg(byte[] data, String filePath) throws Exception {
		final int SAVE_PIC_WIDTH = 960;
		final int SAVE_PIC_HEIGHT = 1280;
		Bitmap tokenBitmap = null;
		BufferedOutputStream out = null;
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			Debug.log("token pic size = " + options.outWidth + "x" + options.outHeight);
			if(options.outWidth == SAVE_PIC_WIDTH && options.outHeight == SAVE_PIC_HEIGHT) {
				writeFile(filePath, data);
			}
			else {
				// 960x1280で保存するパターン
				tokenBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				out = new BufferedOutputStream(new FileOutputStream(filePath));
				Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
				
				// jpegへ変換
				BitmapDrawable drawable = new BitmapDrawable(getResources(), tokenBitmap);
				Bitmap bmpCop = Bitmap.createBitmap(SAVE_PIC_WIDTH, SAVE_PIC_HEIGHT, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmpCop);
				
				int base_width = options.outWidth;
				int base_height = options.outHeight;

				// Scaled height: a 1280x960 source gives 960 * 960 / 1280 = 720 and a top offset
				// of (1280 - 720) / 2 = 280, so it spans rows 280 to 1000.
				int w =  base_height * SAVE_PIC_WIDTH / base_width;
				int h = (SAVE_PIC_HEIGHT - w) / 2 ;
				drawable.setBounds(0, h, SAVE_PIC_WIDTH ,  w + h);
				drawable.draw(canvas);
				bmpCop.compress(format, 100, out);
				bmpCop.recycle();

				tokenBitmap.recycle();
				Debug.log("token pic size = " + options.outWidth + "x" + options.outHeight
						+ " -> " + bmpCop.getWidth() + "x" + bmpCop.getHeight());
			}
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			if(out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			
		}
	}
	
	/**
	 * Write errors are rethrown to the caller, while an error on close is ignored.
	 */
	private void writeFile(String filePath, byte[] data) throws Exception {
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(filePath));
			out.write(data);
			out.flush();
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			if(out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**    
	 * Activityを起動する。
	 */
	public static void start(Activity activity, boolean isLand, double latitude, double longitude, double accuracy) {
		// Uses plain startActivity, so the caller gets no result; onCreate reads these extras back
		// with the same keys.
		Intent intent = new Intent(activity, CameraActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(KEY_LATITUDE, latitude);
		intent.putExtra(KEY_LONGITUDE, longitude);
		intent.putExtra(KEY_ISLAND, isLand);
		intent.putExtra(KEY_ACCUARACY, accuracy);
		activity.startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return _dialogManager.onCreateDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return _dialogManager.onCreateDialog(id, args);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()) {
		case R.id.toggleButtonGps:
			ViewGroup loadingMsg = (ViewGroup)findViewById(R.id.camLocationLoadingMsg);
			if(isChecked) {
				buttonView.setEnabled(false);
				// 位置情報を取得する
				// ローディングメッセージ表示
				loadingMsg.setVisibility(View.VISIBLE);
				// 位置確認メッセージ非表示
				ViewGroup outofparkView = (ViewGroup)findViewById(R.id.camLocationMsg);
				outofparkView.setVisibility(View.GONE);
				startLocation();
			}
			else {
				buttonView.setEnabled(true);
				// ローディングメッセージ非表示
				loadingMsg.setVisibility(View.GONE);
				// stop location
				_landLocation.stop();
			}
			break;
		}
	}

	/**
	 * Merges accelerometer and magnetic readings into an orientation and passes azimuth, pitch and
	 * roll in radians to onChangeOrientation.
	 */
	private SensorEventListener _sensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Events flagged unreliable are ignored entirely, including for orientation.
			if(event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
				// 信頼性が無い値は無視する
			}
			else {
				switch (event.sensor.getType()) {
	
					case Sensor.TYPE_ACCELEROMETER:
						// The values are copied because the event object belongs to the framework
						// and is not owned by the listener.
						_acceleValues = event.values.clone();
						break;
					case Sensor.TYPE_MAGNETIC_FIELD:
						_magneticValues = event.values.clone();
						break;
					case Sensor.TYPE_GYROSCOPE:
					default:
						break;
				}
				
				if(_acceleValues==null || _magneticValues==null) {
				}
				else {
					// calc
					SensorManager.getRotationMatrix(_inR, _I, _acceleValues, _magneticValues);
					// Remapping X to X and Y to Y keeps the device axes as they are.
					SensorManager.remapCoordinateSystem(_inR, SensorManager.AXIS_X, SensorManager.AXIS_Y, _outR);
					SensorManager.getOrientation(_outR, _orientationValues);
					onChangeOrientation(_orientationValues[0], _orientationValues[1], _orientationValues[2]);
				}
			}
		}
	};

}
