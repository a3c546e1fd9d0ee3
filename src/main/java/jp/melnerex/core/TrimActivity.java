/*
 * Lets the user crop a chosen photo into a 960x1280 picture. onCreate resolves the path, rejects
 * images that are too small, then rotates and resizes the photo by its EXIF orientation into a
 * temp file on a background task and shows it in TrimSurfaceView. Pressing OK crops the selected
 * rectangle from that temp file into the picture path on a second task, deletes the temp file, and
 * returns RESULT_OK with the place type and spot id. Both tasks show a progress dialog on their
 * first progress update and dismiss it when they finish.
 */
package jp.melnerex.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import jp.melnerex.R;

public class TrimActivity extends BaseActivity implements View.OnClickListener, DialogManager.DialogListener {
	/**
	 * Also used as the key in the result data, so the caller gets the spot id back.
	 */
	public static final String EXTRA_EFFECT_ID = "effid";
	public static final String EXTRA_PLACE_TYPE = "ptype";
	/**
	 * Private because only start() writes this extra, as a URI string.
	 */
	private static final String EXTRA_CONTENT_URI = "contenturi";
	private TrimSurfaceView _surfaceView = null;
	private DialogManager _dialog = null;
	private int _placeType;

	/**
	 * Null when the caller passed no spot id; the result carries it back unchanged.
	 */
	private String _spotId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trim_activity);

		Intent intent = getIntent();
		String uriString = intent.getStringExtra(EXTRA_CONTENT_URI);
		_placeType = intent.getIntExtra(EXTRA_PLACE_TYPE, 0);
		_spotId = intent.getStringExtra(EXTRA_EFFECT_ID);
		Debug.log("uri = " + uriString);
		Uri contentUri = null;
		String path = null;
		
		// Content URIs are resolved to a file path through the MediaStore DATA column; any other
		// string is used directly as a path.
		if(uriString.startsWith("content://")) {
			contentUri = Uri.parse(uriString);
			path = getPath(getContentResolver(), contentUri);
		} else {
			path = uriString;
		}
		
		// These sizes match both the minimum enforced by checkSize and the output size in
		// trimming.
		_surfaceView = new TrimSurfaceView(this, 960.0f, 1280.0f);
		LinearLayout lLayout = (LinearLayout)findViewById(R.id.trimLinearLayout);
		lLayout.addView(_surfaceView);

		Button cancelButton = (Button)findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(this);
		Button okButton = (Button)findViewById(R.id.buttonOk);
		okButton.setOnClickListener(this);
		
		_dialog = new DialogManager(this, this);

		// Setting this first means any finish before a successful crop reports a cancel to the
		// caller.
		setResult(RESULT_CANCELED);
		
		boolean check = checkSize(path);
		
		// A too-small or unreadable image shows the load error dialog; dismissing it, or pressing
		// its first button, finishes the activity.
		if(!check) {
			_dialog.showDialog(DialogManager.DIALOG_ERROR_PHOTOLIB_LOAD);
		} else {
			int ori = getOrientation(path);
			createRotateImage(path, ori);
		}
		
		trackingPostWhere("selectphoto_point", getBaseApplication().isParkIn());
	}
	
	private void createRotateImage(String path, int orientation) {
		final String fp = path;
		final int ori = orientation;
		
		// The background step returns its exception instead of throwing it, so onPostExecute can
		// report it on the UI thread.
		UtilTask task = new UtilTask() {
			private String _dstPath = null;
			@Override
			protected Exception doInBackground(String... params) {
				// Publishing progress at the start makes onProgressUpdate show the progress dialog
				// on the UI thread.
				publishProgress(0);
				Exception res = null;
				try {				
					// These sizes are already swapped for 90 and 270 degree orientations, so w and
					// h give the upright size.
					int[] size = getImageSize(fp);
					int type = 0;
					int w = size[0];
					int h = size[1];
					
					// Maps the EXIF orientation to a quarter-turn count for rotateResize:
					// ROTATE_90 to 1, ROTATE_180 to 2, ROTATE_270 to 3. Every other value keeps 0.
					switch(ori) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						type = 1;
						
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						type = 2;
						
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						type = 3;
						
						break;
					case ExifInterface.ORIENTATION_UNDEFINED:
					case ExifInterface.ORIENTATION_NORMAL:
						type = 0;
						break;
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						type = 0;
						break;
					}
					
					// The fixed temp path is reused later as the source for trimming.
					_dstPath = getTempFile(TrimActivity.this);
					
					Debug.log("rotate : " + fp + ", " + _dstPath + ", " + type + ", " + w + "x" + h);
					ImageFilter.rotateResize(fp, _dstPath, type, w, h);
				} catch (Exception e) {
					res = e;
				}
				
				return res;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				_dialog.showDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
			}
			
            @Override
			protected void onPostExecute(Exception result) {
            	_dialog.dissmissDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
            	Debug.log("rotate success.");
            	// A failure in setContentImage is folded into result, so it shows the same load
            	// error dialog as a failed rotation.
            	try {
	            	if(result == null) {
	            		_surfaceView.setContentImage(_dstPath);
	            	}
            	} catch (Exception e ) {
            		result = e;
            	}
            	
            	if(result != null) {
            		Debug.error(result);
            		_dialog.showDialog(DialogManager.DIALOG_ERROR_PHOTOLIB_LOAD);
            	}
			}
		};
		task.execute();
	}
	
	private String getTempFile(Context context) {
		// One fixed file name in the camera temp directory links the rotation output to the
		// trimming input.
		String tmpPath = CameraActivity.getTempDirPath(context) + "tmp.jpg";
		return tmpPath;
	}
	
	private boolean checkSize(String path) {
		int[] size = getImageSize(path);
		Debug.log("size = " + size[0] + "x" + size[1]);
		// Requires at least 960*1280 = 1,228,800 pixels and a shorter side of at least 960.
		// Example: 1000x1200 passes the side check but fails on area (1,200,000), while 960x1280
		// passes both.
		long PIC_S = 960 * 1280;
		long picS = size[0] * size[1];
		int PIC_MIN = Math.min(960, 1280);
		int picMin = Math.min(size[0], size[1]);
		if(picS >= PIC_S && picMin >= PIC_MIN) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns {width, height} as displayed after EXIF rotation. Only the bounds are decoded, so no
	 * pixel data is loaded. If an exception occurs, the array stays {0, 0}, and checkSize then
	 * rejects the image.
	 */
	private int[] getImageSize(String path) {
		int[] size = new int[2];
		InputStream is = null;
		
		try {
			int ori = getOrientation(path);
			
			is = new BufferedInputStream(new FileInputStream(path));
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opt);
			// rotated by 90 or 270 degrees: width and height swap
			switch(ori) {
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_ROTATE_270:
				size[0] = opt.outHeight;
				size[1] = opt.outWidth;
				break;
			default:
				size[0] = opt.outWidth;
				size[1] = opt.outHeight;
				break;
			}
		} catch (Exception e) {
			Debug.error(e);
		} finally {
			try {
				if(is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
		
		return size;
	}
	
	/**
	 * Falls back to ORIENTATION_UNDEFINED when reading fails, and both callers treat that value as
	 * no rotation.
	 */
	private int getOrientation(String path) {
		int orientation = ExifInterface.ORIENTATION_UNDEFINED;
		
		try {
			orientation = ExifAppData.readExifOrientation(path);
			Debug.log("orientation: " + orientation);
		} catch (Exception e) {
			Debug.error(e);
		} 
		
		return orientation;
	}

	/**
	 * Reads the DATA column of the first row and returns null when there is no row or no such
	 * column. The finally block closes the cursor even if reading fails.
	 */
	public static String getPath(ContentResolver cr, Uri uri) {
        String path = null;
        String[] cols = {Images.Media.DATA};
        Cursor c = cr.query(uri, cols, null, null, null);
        try {
            int idx = c.getColumnIndex(Images.Media.DATA);
            if(c.moveToFirst() && idx >= 0) {
                path = c.getString(idx);
            }
        } finally {
            c.close();
        }
        
        return path;
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return _dialog.onCreateDialog(id);
	}
	
	/**
	 * The spot id extra is added only when it is non-null, so onCreate reads null otherwise.
	 */
	public static void start(Activity activity, Uri uri, int requestCode, int placeType, String spotId) {
		Intent intent = new Intent(activity, TrimActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(EXTRA_CONTENT_URI, uri.toString());
		intent.putExtra(EXTRA_PLACE_TYPE, placeType);
		if (spotId != null) {
			intent.putExtra(EXTRA_EFFECT_ID, spotId);
		}
	    activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCancel:
			finish();
			break;
		case R.id.buttonOk:
			trackingPostWhere("crop_point", getBaseApplication().isParkIn());
			
			RectF rect = _surfaceView.getImageRect();
			taskTrimming(rect);
			break;
		default:
			break;
		}
	}

	/**
	 * On success, returns the place type and spot id with RESULT_OK and finishes. On failure,
	 * shows the generic error dialog and leaves the activity open, so OK can be pressed again.
	 */
	private void taskTrimming(final RectF rect) {
		UtilTask task = new UtilTask() {
			@Override
			protected Exception doInBackground(String... params) {
				publishProgress(0);
				Exception res = null;
				try {
					trimming(rect);					
				} catch (Exception e) {
					res = e;
				}
				
				return res;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				_dialog.showDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
			}
			
			
			@Override
            protected void onPostExecute(Exception result) {
            	_dialog.dissmissDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
            	if(result == null) {
            		Intent data = new Intent();
					Bundle extra = new Bundle();
					extra.putInt(EXTRA_PLACE_TYPE, _placeType);
					extra.putString(EXTRA_EFFECT_ID, _spotId);
					data.putExtras(extra);
            		setResult(RESULT_OK, data);
					finish();
            	} else {
            		Debug.error(result);
					_dialog.showDialog(DialogManager.DIALOG_ERROR);
            	}
			}
		};

		task.execute();

	}
	
	/**
	 * Converts the rectangle to origin and size. Example: left 10, top 20, right 970, bottom 1300
	 * gives a 960x1280 crop at (10,20). The temp file is deleted only after trimming returns, so a
	 * thrown exception leaves it in place for another attempt.
	 */
	private void trimming(RectF dstRect) throws Exception {
		String srcPath = getTempFile(this);
		String dstPath = CameraActivity.getPicturePath(this);
		
		float x = dstRect.left;
		float y = dstRect.top;
		float w = dstRect.right - x;
		float h = dstRect.bottom - y;
		
		int imgW = 960;
		int imgH = 1280;
		ImageFilter.trimming(srcPath, dstPath, x, y, w, h, imgW, imgH);
		
		File tmpFile = new File(srcPath);
		tmpFile.delete();
	}
	
	@Override
	public void finish() {
		// The surface view is released before finishing and is null-checked because it is created
		// only partway through onCreate.
		if (_surfaceView != null) {
			_surfaceView.destroy();
		}
		
		super.finish();

		overridePendingTransition(R.anim.effect_act_close_enter, R.anim.effect_act_close_exit);
	}

	@Override
	public void onCancel(int id) {
	}

	@Override
	public void onDissmiss(int id) {
		// Only dismissing the load error dialog closes the activity, because no image is left to
		// crop.
		switch(id) {
		case DialogManager.DIALOG_ERROR_PHOTOLIB_LOAD:
			finish();
			break;
		}
	}

	@Override
	public void onDialogBtnClick(int id, int indx, String... objs) {
		switch(id) {
		case DialogManager.DIALOG_ERROR_PHOTOLIB_LOAD:
			// Only the first button closes the activity; other buttons do nothing here.
			if(indx == 0) {
				finish();
			}
			break;
		}
		
	}
	
	
}
