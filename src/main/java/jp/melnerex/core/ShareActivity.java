/*
 * Shows a captured image with editable text and lets the user pick SNS targets with three toggles,
 * then posts the image and text through SnsSendTask. The image path comes from
 * CameraActivity.getSnsSendPath, and the text comes from the KEY_TEXT extra set by start().
 * Turning a toggle on calls connectSns. If that service is not yet marked as checked, connectSns
 * runs SnsConnectTask to get a URL and opens SnsWebviewActivity, and onActivityResult then records
 * success or unchecks the toggle. Three flags, _isLoading, _isSending and _isChangeActivity, block
 * back, send and toggle changes while work is in progress. onDestroy frees the bitmap and deletes
 * the image file.
 */
package jp.melnerex.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.melnerex.R;

import org.json.JSONObject;

/**
 * 外部アプリへシェア(FB共有)するためのアクティビティ
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogManager.DialogListener {
	/**
	 * Created with this activity as both context and listener; dialog creation is routed through
	 * the onCreateDialog overrides, and closing a dialog reaches onCancel or onDissmiss.
	 */
	private DialogManager _dialogManager = new DialogManager(this, this);

	private static final String KEY_TEXT   = "share_text";

	private static final int REQUEST_CODE_SNS = 100;
	/**
	 * These are indices into _btnToggle and are not the SNS type codes used by the tasks and
	 * preferences (Facebook 3, mixi 2, Twitter 1); getType(int) maps an index to its code.
	 */
	private static final int INX_FACEBOOK = 0;
	private static final int INX_MIXI = 1;
	private static final int INX_TWITTER = 2;

	private ToggleButton _btnToggle[] = new ToggleButton[3];
	private Bitmap _bitmap = null;
	/**
	 * The same file is both the image that is uploaded and the file that dispose deletes.
	 */
	private String _sendFilePath = null;

	/**
	 * Activity作成
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share);

		Intent intent = getIntent();
		String text = intent.getStringExtra(KEY_TEXT);
		Debug.log("ShareActivity: text = " + text);

		ImageButton btn = (ImageButton) findViewById(R.id.shareImageButtonBack);
		btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.shareImageButtonSend);
		btn.setOnClickListener(this);

		_btnToggle[INX_FACEBOOK] = (ToggleButton) findViewById(R.id.shareBtnFacebook);
		_btnToggle[INX_FACEBOOK].setOnCheckedChangeListener(this);

		_btnToggle[INX_MIXI] = (ToggleButton) findViewById(R.id.shareBtnMixi);
		_btnToggle[INX_MIXI].setOnCheckedChangeListener(this);

		_btnToggle[INX_TWITTER] = (ToggleButton) findViewById(R.id.shareBtnTwitter);
		_btnToggle[INX_TWITTER].setOnCheckedChangeListener(this);

		// 保存先
		_sendFilePath = CameraActivity.getSnsSendPath(this);

		// イメージを表示
		int[] size = Util.getDisplaySize(this);
		// The image is decoded at a power-of-two reduction until it fits the display size, which
		// limits memory use.
		_bitmap = loadBitmap(_sendFilePath, size[0], size[1]);

		// ImageView whose measured height follows the bitmap's aspect ratio at the given width;
		// for example, an 800x600 bitmap in a 480-wide slot measures 480x360 (600*480/800).
		ImageView capImageView = new ImageView(this) {
			private int _imageWidth = 0;
			private int _imageHeight = 0;

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				// Until a bitmap is set, the width is 0 and the default measurement stands, which
				// also avoids dividing by zero.
				if (_imageWidth > 0) {
					int w = MeasureSpec.getSize(widthMeasureSpec);
					int h = _imageHeight * w / _imageWidth;
					setMeasuredDimension(w, h);
				}
			}

			@Override
			public void setImageBitmap(Bitmap bm) {
				super.setImageBitmap(bm);

				// Stores the bitmap size for onMeasure, and requestLayout makes the new aspect
				// ratio take effect.
				_imageWidth = bm.getWidth();
				_imageHeight = bm.getHeight();

				requestLayout();
			}
		};
		capImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		capImageView.setImageBitmap(_bitmap);
		// Given this id so that dispose can find this view with findViewById.
		capImageView.setId(R.id.shareImageViewCap);

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.shareFrameLayout);
		// Puts the custom view in the first child's place at index 0, so it stays beneath later
		// children, which a FrameLayout draws on top.
		frameLayout.removeViewAt(0);
		frameLayout.addView(capImageView, 0);

		ImageView imageView = (ImageView) findViewById(R.id.shareImageViewThumb);
		imageView.setImageBitmap(_bitmap);

		EditText editText = (EditText) findViewById(R.id.shareEditText);
		editText.setText(text);
	}

	/**
	 * ファイルよりbitmapをロードする
	 *
	 * @param path
	 * @return bitmap
	 */
	private Bitmap loadBitmap(String path, int maxWidth, int maxHeight) {
		// ファイルから画像サイズを取得
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// 最適なサイズを算出
		int sampleSize = getOptimizeSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight, 1);
		Debug.log("ShareActivity original size = " + options.outWidth + "x" + options.outHeight + ", max=" + maxWidth + "x" + maxHeight);
		Debug.log("ShareActivity sample size = " + sampleSize);

		// 読み込みなおす
		options = new BitmapFactory.Options();
		// Fresh options are used so the second decode returns real pixels, reduced by the sample
		// size.
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap;
	}

	/**
	 * 最適なサイズを算出する
	 */
	private int getOptimizeSampleSize(int sizeX, int sizeY, int maxWidth, int maxHeight, int sampleSizeIn) {
		int sampleSizeOut = sampleSizeIn;

		// Halves both sides and doubles the sample until both fit; for example, 3264x2448 against
		// 720x1280 goes to 1632x1224 (2), then 816x612 (4), then 408x306 (8), and returns 8.
		if (sizeX > maxWidth || sizeY > maxHeight) {
			sampleSizeOut = getOptimizeSampleSize(sizeX / 2, sizeY / 2, maxWidth, maxHeight, sampleSizeIn * 2);
		}

		return sampleSizeOut;
	}

	/**
	 * object dispose
	 */
	private synchronized void dispose() {
		ImageView iv = (ImageView) findViewById(R.id.shareImageViewCap);
		// Images are cleared before recycle, so no view keeps drawing a recycled bitmap.
		iv.setImageDrawable(null);

		iv = (ImageView) findViewById(R.id.shareImageViewThumb);
		iv.setImageDrawable(null);

		if (_bitmap != null) {
			_bitmap.recycle();
			_bitmap = null;
		}

		// The send file is deleted whenever the activity is destroyed, whether or not it was sent.
		File file = new File(_sendFilePath);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Activity破棄
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		dispose();
	}

	/**
	 * ボタンクリックイベント
	 *
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shareImageButtonBack:
			// Back is ignored while a connect or a send is running.
			if (!isFinishing() && !_isLoading && !_isSending) {
				finish();
			}
			break;
		case R.id.shareImageButtonSend:
			// Send is also ignored from the moment SnsWebviewActivity is launched until this
			// activity resumes.
			if (!isFinishing() && !_isChangeActivity && !_isLoading && !_isSending) {
				sendSns();
			}
			break;
		}
	}

	/**
	 * _isChangeActivity is set when the web view is launched and reset in onResume; _isSending
	 * runs from sendSns until the task completes or the no-selection dialog closes; _isLoading
	 * covers a running SnsConnectTask.
	 */
	private boolean _isChangeActivity = false;
	private boolean _isSending = false;
	private boolean _isLoading = false;
	@Override
	protected void onResume() {
		super.onResume();

		// Clears the launch guard when the user returns from the web view, which re-enables send.
		_isChangeActivity = false;
	}

	/**
	 * ラジオボタン選択変更
	 *
	 * @param buttonView
	 * @param isChecked
	 */
	@Override
	public synchronized void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only switching a toggle on starts a connect; switching it off needs no work.
		if (!_isLoading && !_isSending && !isFinishing()) {
			switch (buttonView.getId()) {
			case R.id.shareBtnMixi:
				if (isChecked) {
					// GoogleAnalytics用
					gaEventShare("CONNECT", "CONNECT_MX");

					// Type codes follow getType: mixi 2, Twitter 1, Facebook 3.
					connectSns(buttonView, 2);
				}
				break;
			case R.id.shareBtnTwitter:
				if (isChecked) {
					// GoogleAnalytics用
					gaEventShare("CONNECT", "CONNECT_TW");

					connectSns(buttonView, 1);
				}
				break;
			case R.id.shareBtnFacebook:
				if (isChecked) {
					// GoogleAnalytics用
					gaEventShare("CONNECT", "CONNECT_FB");

					connectSns(buttonView, 3);
				}
				break;
			}
		} else {
			// While busy or finishing, the user's change is reverted so the toggle keeps its
			// state.
			buttonView.setChecked(!isChecked);
		}
	}

	/**
	 * SNS接続
	 *
	 * @param buttonView ToggleButton
	 * @param type SNSタイプ
	 */
	private void connectSns(CompoundButton buttonView, int type) {
		// すでに認証済み？
		if (PrefActivity.isSnsCheck(ShareActivity.this, type) == false) {
			// A service already marked as checked skips the connect, and the toggle simply stays
			// on; _isLoading blocks other input until onPostExecute.
			_isLoading = true;

			SnsConnectTask task = new SnsConnectTask(this) {
				private boolean _isShowDialog = false;

				/**
				 * プログレス通知処理
				 */
				@Override
	            protected void onProgressUpdate(Integer... values) {
	            	super.onProgressUpdate(values);

					int totalSize = values[0];
					// SnsConnectTask publishes 0 only when it must fetch a user id from the
					// server, so the dialog appears only then; _isShowDialog makes the later
					// dismiss match a real show.
					if (totalSize == 0 && _isShowDialog == false) {
						_dialogManager.showDialog(DialogManager.DIALOG_SNS_CONNECT_PROGRESS);
						_isShowDialog = true;
					}
	            }

				/**
				 * 接続完了処理
				 */
				@Override
				protected void onPostExecute(String result) {
					Debug.log("url = " + result);
					if (_isShowDialog == true) {
						_dialogManager.dissmissDialog(DialogManager.DIALOG_SNS_CONNECT_PROGRESS);
					}

					if (result != null) {
						// 表示
						_isChangeActivity = true;
						// Setting _isChangeActivity first blocks send until onResume; getType()
						// returns the type passed to execute.
						SnsWebviewActivity.start(ShareActivity.this, REQUEST_CODE_SNS, result, getType());
					} else {
						// 接続の場合は「接続中」
						int connectState = PrefActivity.isConnectSns(getApplicationContext(), getType());
						// A null URL means the user id fetch failed. The toggle is kept only if
						// preferences already mark the type connected (1). _isLoading is cleared
						// first so the setChecked(false) callback is not reverted by the busy
						// branch of onCheckedChanged.
						if (connectState != 1) {
							// toggle変更
							_isLoading = false;
							buttonView.setChecked(false);

							_dialogManager.showDialog(DialogManager.DIALOG_ERROR);
						}
					}

					_isLoading = false;
				}
			};

			// The type becomes params[0] in SnsConnectTask.doInBackground.
			task.execute(type);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return _dialogManager.onCreateDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return _dialogManager.onCreateDialog(id, args);
	}

	/**
	 * Activity呼び出し結果
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == REQUEST_CODE_SNS) {
    		// SnsWebviewActivity always puts its type into the result data, on both OK and cancel.
    		int type = data.getIntExtra(SnsWebviewActivity.KEY_TYPE, -1);
    		Debug.log("sns result " + resultCode + ". type = " + type);
			if (resultCode == RESULT_OK) {
				// Marks the service as checked, so the next time this toggle is switched on,
				// connectSns skips the connect.
				PrefActivity.setSnsCheck(ShareActivity.this, type, true);

				// GoogleAnalytics用
				String cmp = "0";
				// The tracking code is the type as a string, with "0" for any other type.
				switch (type) {
				case 1: cmp = "1"; break;
				case 2: cmp = "2"; break;
				case 3: cmp = "3"; break;
				}

	    		// トラッキング
	    		Map<String, String> params = new HashMap<String, String>();
				params.put("snsconnect_point", trackingGetWhereString(getBaseApplication().isParkIn()));
				params.put("snsconnect_type", cmp);
				trackingPostAction(params);
			} else {
				// toggle変更
				switch (type) {
				// On cancel, only the toggle matching the returned type is unchecked.
				case 1: _btnToggle[INX_TWITTER].setChecked(false); break;
				case 2: _btnToggle[INX_MIXI].setChecked(false); break;
				case 3: _btnToggle[INX_FACEBOOK].setChecked(false); break;
				}
			}
    	}
	}

    /**
     * The text goes in as the KEY_TEXT extra, which onCreate puts in the edit box.
     */
    public static void start(Activity activity, String text) {
		Intent intent = new Intent(activity, ShareActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(KEY_TEXT, text);
		activity.startActivity(intent);
    }

	/**
	 * SNS送信
	 */
    private void sendSns() {
    	// Set before the selection check; if nothing is selected, onCancel or onDissmiss of the
    	// no-selection dialog clears it.
    	_isSending = true;

    	// 選択されている選択肢を取得
    	boolean isCheck = false;
    	ArrayList<Integer> types = new ArrayList<Integer>();
		for (int i = 0; i < _btnToggle.length; i++) {
			if (_btnToggle[i].isChecked()) {
				Debug.log("["+i+"] checked.");
				isCheck = true;
				// Stores SNS type codes, not toggle indices, because the send task switches on the
				// codes.
				types.add(getType(i));
			}
		}

		// SNSが一つも選択されていなければダイアログ表示
		if (isCheck == false) {
			_dialogManager.showDialog(DialogManager.DIALOG_SNS_SEND_NOSELECT);
		} else {

			// 画像送信
			EditText editText = (EditText) findViewById(R.id.shareEditText);
			String text = editText.getText().toString().trim();

			SnsSendTask task = new SnsSendTask(this, _sendFilePath, text) {
				int[] _types;

				@Override
	            protected SnsSendResult doInBackground(Integer... params) {
					_types = new int[params.length];
					for (int i = 0; i < params.length; i++) {
						_types[i] = params[i];
					}

					return super.doInBackground(params);
				}

				/**
				 * 送信進行状況
				 */
				@Override
	            protected void onProgressUpdate(Integer... values) {
					int totalSize = values[0];
					if (totalSize == 0) {
						// SnsSendTask publishes 0 before it connects, so the progress dialog opens
						// as the upload starts.
						_dialogManager.showDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
					}
	            }

				/**
				 * 送信完了
				 */
				@Override
				protected void onPostExecute(SnsSendResult result) {
					_dialogManager.dissmissDialog(DialogManager.DIALOG_EFFECT_PROGRESS);

					if (result != null) {
						// Status 0 counts as success; the new-effect popup and its tracking happen
						// only once, guarded by the stored flag.
						if (result.getStatus() == 0) {
							_dialogManager.showDialog(DialogManager.DIALOG_SNS_SEND_SUCCESS);

							// ミラーボール獲得ダイアログ
							if (!PrefActivity.isSecretEffectSns(ShareActivity.this)) {
								PrefActivity.setSecretEffectSns(ShareActivity.this, true);
								_dialogManager.showDialog(DialogManager.DIALOG_POPUP_NEW_EFFECT_SNS);

								// GoogleAnalytics用
								trackingPostWhere("insentiveget_point", getBaseApplication().isParkIn());
							}
						}

						// Each service's success becomes a decimal digit: Facebook adds 1, mixi 10
						// and Twitter 100, so Facebook plus Twitter gives 101. A missing or
						// non-zero status adds nothing, and a parse error keeps the sum reached so
						// far.
						int type = 0;
						JSONObject json = result.getJson();
						if (json != null) {
							try {
								if (!json.isNull("fb_status") && json.getInt("fb_status") == 0) {
									type += 1;
								}
								if (!json.isNull("mx_status") && json.getInt("mx_status") == 0) {
									type += 10;
								}
								if (!json.isNull("tw_status") && json.getInt("tw_status") == 0) {
									type += 100;
								}
							} catch (Exception e) {
								Debug.error(e);
							}
						}

						// GoogleAnalytics用
			    		Map<String, String> params = new HashMap<String, String>();
						params.put("snspost_point", trackingGetWhereString(getBaseApplication().isParkIn()));
						// The sum goes to Util.int2String with 3 as the second argument.
						params.put("snspost_type", Util.int2String(type, 3));
						trackingPostAction(params);
					} else {
						// A null result means the task threw an exception.
						_dialogManager.showDialog(DialogManager.DIALOG_SNS_SEND_ERROR);
					}

					_isSending = false;
				}
			};

			// The checked codes become the task's Integer varargs.
			task.execute(types.toArray(new Integer[0]));
		}
    }

    /**
     * Maps a toggle index to its SNS type code, giving -1 for an index outside the three.
     */
    private int getType(int inx) {
    	int type = -1;
    	switch (inx) {
    	case INX_FACEBOOK: type = 3; break;
    	case INX_MIXI: type = 2; break;
    	case INX_TWITTER: type = 1; break;
    	}
    	return type;
    }

	@Override
	public void onDialogBtnClick(int dialogId, int which, String... args) {
	}

	@Override
	public void onCancel(int dialogId) {
		// Closing the no-selection dialog, by cancel or dismiss, ends the send attempt so send
		// works again.
		if (dialogId == DialogManager.DIALOG_SNS_SEND_NOSELECT) {
			_isSending = false;
		}
	}

	@Override
	public void onDissmiss(int dialogId) {
		if (dialogId == DialogManager.DIALOG_SNS_SEND_NOSELECT) {
			_isSending = false;
		}
	}
}
