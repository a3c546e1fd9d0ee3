/*
 * Builds, prepares and shows the dialogs and popups of one host Activity, keyed by the integer ids
 * declared below, and reports their button presses, dismissals and cancels back through
 * DialogListener. The host Activity forwards its own onCreateDialog and onPrepareDialog calls
 * here. Each id is therefore created once and then cached, while onPrepareDialog binds whatever
 * depends on the bundle of each show. Share and save actions run combineLogo or savePublic on a
 * background UtilTask. While that task runs, the progress dialog is shown and the shared
 * _isCombining flag makes the action sheets ignore clicks until onPostExecute clears it. Several
 * flows chain dialogs, such as keyword input to its NG dialog and back, or the album item sheet to
 * the delete confirmation.
 */
package jp.melnerex.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.melnerex.R;
import jp.melnerex.orm.Database;
import jp.melnerex.ormsub.AlbumData;
import jp.melnerex.ormsub.AlbumDatabase;

/*
 * ダイアログの全般管理.
 * 
 * DialogManager mgr = new DialogManager(this, this);
 * mgr.onCreateDialog(id, bundle);
 * mgr.onPrepareDialog(id, dialog, bundle);
 * mgr.showDialog(id, bundle);
 * mgr.dissmissDialog(id);
 */
public class DialogManager {
	
	/**
	 * Bundle keys. KEY_STRING carries one value, such as a file name, a keyword mode or error
	 * detail. KEY_STRINGS carries an array, such as file paths or a push title, message and link.
	 * KEY_STRING2 carries the share text for the item sheet.
	 */
	public static final String KEY_STRING = "str";
	public static final String KEY_STRINGS = "strs";
	public static final String KEY_STRING2 = "str2";
	public static final String KEY_OBJECT = "obj";
	
	/**
	 * Values passed as which to DialogListener.onDialogBtnClick by the alert dialogs; the action
	 * sheets pass the pressed view id there instead.
	 */
	public static final int BTN_POSITIVE = 0;
    public static final int BTN_NEGATIVE = 1;
    
    /**
     * Dialog ids serve both as the switch keys here and as the ids the Activity caches dialogs
     * under, so each must stay unique.
     */
    public static final int DIALOG_EFFECT_PROGRESS = 0;
    
	/**
	 * The ids from here through DIALOG_CHRISTMAS_NG are built as AlertDialogs, apart from the two
	 * progress ids and the two action sheets.
	 */
	public static final int DIALOG_NO_EXTRASTRAGE = 1;	// 外部ストレージなし.
	public static final int DIALOG_FAILT_WRITE_FILE = 2;		// ファイル書き込み失敗.
	public static final int DIALOG_ERROR_DO_NOT_COPY_FILTERED_PICTURES		= 3;	//  カメラフォルダへのコピーエラー
	
	public static final int DIALOG_DELETE_ALBUM_ITEM	= 4;
	public static final int DIALOG_ACTIONSHEET_EFFECT_SHARE	= 5;
	public static final int DIALOG_ACTIONSHEET_ITEM_SHARE	= 6;
	public static final int DIALOG_CAMERA_EXIT	= 7;
	public static final int DIALOG_ALLOW_GPS	= 8;
	public static final int DIALOG_ALLOW_DIR	= 9;
	public static final int DIALOG_SAVED_ALBUM	= 10;
	
	public static final int DIALOG_SNS_CONNECT_PROGRESS	= 11;
	public static final int DIALOG_SAVED_CAMERA_DIR	= 12;
	public static final int DIALOG_SNS_SEND_NOSELECT	= 13;
	public static final int DIALOG_SNS_SEND_SUCCESS	= 14;
	public static final int DIALOG_SNS_SEND_ERROR	= 15;
	public static final int DIALOG_EFFECT2CAM	= 16;
	public static final int DIALOG_SNS_DELETE	= 17;
	public static final int DIALOG_GPS_SETTING_DIALOG	= 18;	// GPS設定に遷移を促すダイアログ
	public static final int DIALOG_ERROR_PHOTOLIB_LOAD	= 19;
	public static final int DIALOG_DOWNLOAD_ERROR_CON	= 20;
	public static final int DIALOG_DOWNLOAD_ERROR_STRAGE	= 21;
	public static final int DIALOG_DOWNLOAD_CANCEL	= 22;
	public static final int DIALOG_PUSH_INIT	= 30;
	public static final int DIALOG_ALBUMDETAIL_CONNECT_ERROR	= 31;
	public static final int DIALOG_ALBUMDETAIL_STRAGE_ERROR	= 32;
	public static final int DIALOG_PUSH_MESSAGE	= 34;
	public static final int DIALOG_INPUT_KEYWORD	= 35;
	public static final int DIALOG_KEYWORD_NG	= 36;
	public static final int DIALOG_CHRISTMAS_INPUTNAME	= 37;
	public static final int DIALOG_CHRISTMAS_NG	= 38;
	/**
	 * Ids 100 to 111 are built from a PopupWindow and a layout, and each has a close button that
	 * dismisses it by id.
	 */
	public static final int DIALOG_POPUP_SMILE	= 100;	// ※100-200はポップアップ用
	public static final int DIALOG_POPUP_FIRSTMAP	= 101;
	public static final int DIALOG_POPUP_SECRET_EFFECT	= 102;
	public static final int DIALOG_POPUP_NEW_EFFECT_SNS	= 103;
	public static final int DIALOG_POPUP_PARK	= 104;
	public static final int DIALOG_POPUP_DISNEY_PHOTO	= 105;
	public static final int DIALOG_POPUP_POSTER	= 106;	// ポスター応募
	public static final int DIALOG_POPUP_SECRET_EFFECT_KEYWORD	= 107;
	public static final int DIALOG_POPUP_VALENTINE_ANNOUNCE	= 108;	// バレンタイン
	public static final int DIALOG_POPUP_CHRISTMAS_INPUTNAME	= 109;	// クリスマス
	public static final int DIALOG_POPUP_DUFFY	= 110;
	public static final int DIALOG_POPUP_DIARY	= 111;
	/**
	 * DIALOG_ERROR is the only id whose message is rewritten in onPrepareDialog, from the
	 * KEY_STRING value of the current show.
	 */
	public static final int DIALOG_ERROR	= 9000;
	
	/**
	 * Hosts all dialogs: showDialog, dismissDialog and removeDialog go through it, and it is the
	 * Context given to every builder.
	 */
	private final Activity _activity;
	/**
	 * Receives button, dismiss and cancel events; it may be null, so every call site checks it
	 * before use.
	 */
	private DialogListener _dialogListener = null;
	/**
	 * Set when a background share or save task starts and cleared in that task's onPostExecute.
	 * Both action sheet listeners return early while it is true, so a second task can't start over
	 * the same files.
	 */
	private boolean _isCombining = false;
	
	/**
	 * The listener may be null, in which case the dialogs still work but no events leave this
	 * class.
	 */
	public DialogManager(Activity activity, DialogListener listener) {
		_activity = activity;
		_dialogListener = listener;
	}
	
	/**
	 * Delegates to the Activity's managed dialog API. That API calls onCreateDialog the first time
	 * an id is shown and onPrepareDialog on every show, with a null bundle in this form.
	 */
	public void showDialog(final int id) {
		_activity.showDialog(id);
	}
	
	/**
	 * The bundle reaches onCreateDialog only on the first show of an id, but it reaches
	 * onPrepareDialog on every show.
	 */
	public void showDialog(final int id, Bundle bundle) {
		Debug.log("showDialog " + id + ", bundle");
		_activity.showDialog(id, bundle);
	}
	
	/**
	 * Dismissing keeps the cached instance, and its state, for the next show; only removeDialog
	 * discards it.
	 */
	public void dissmissDialog(final int id) {
		_activity.dismissDialog(id);
	}
	
	/**
	 * Form for Activity hooks that have no bundle. Ids whose builder reads the bundle at once,
	 * such as DIALOG_PUSH_MESSAGE, need the two-argument form.
	 */
	public Dialog onCreateDialog(final int id) {
		return onCreateDialog(id, null);
	}
	
	/**
	 * Builds the dialog for an id, and the Activity reuses it for later shows unless it is removed
	 * on dismissal below. Anything that must follow the current bundle therefore belongs in
	 * onPrepareDialog. Every id handed in needs a case, because the lines after the switch call
	 * methods on the result.
	 */
	public Dialog onCreateDialog(final int id, Bundle bundle) {
		Dialog dialog = null;
		switch (id){
		// Shown by combineLogo and savePublic while they run. Because it is not cancelable, the
		// back key can't close it, so it stays until onPostExecute dismisses it.
		case DIALOG_EFFECT_PROGRESS:
			dialog = new CustomProgressDialog(_activity);
			dialog.setCancelable(false);
			break;
		case DIALOG_ERROR:
			dialog = createError(_activity);
			break;
		case DIALOG_NO_EXTRASTRAGE:
			dialog = createDialogNoExtrastrage(_activity);
			break;
		case DIALOG_FAILT_WRITE_FILE:
			dialog = createDialogFailWriteFile(_activity);
			break;
		case DIALOG_ERROR_DO_NOT_COPY_FILTERED_PICTURES:
			dialog = createDialogErrorSave2Album(_activity);
			break;
		// Built without using its bundle; the positive button's action is bound in
		// onPrepareDialog, so it deletes the item named by the current show.
		case DIALOG_DELETE_ALBUM_ITEM:
			dialog = createDialogDeleteAlbum(_activity, bundle);
			break;
		// The two action sheets get their button listeners in onPrepareDialog, because the item
		// file name and share text differ on each show.
		case DIALOG_ACTIONSHEET_EFFECT_SHARE:
			dialog = createActionsheetEffectShare(_activity, bundle);
			break;
		case DIALOG_ACTIONSHEET_ITEM_SHARE:
			dialog = createActionsheetItemShare(_activity, bundle);
			break;
		case DIALOG_CAMERA_EXIT:
			dialog = createCameraExit(_activity);
			break;
		case DIALOG_ALLOW_GPS:
			dialog = createGpsAllow(_activity);
			break;
		case DIALOG_ALLOW_DIR:
			dialog = createDirAllow(_activity);
			break;
		case DIALOG_SAVED_ALBUM:
			dialog = createDialogSavedAlbum(_activity);
			break;
		case DIALOG_SNS_CONNECT_PROGRESS:
			dialog = new CustomProgressDialog(_activity);
			dialog.setCancelable(false);
			break;
		case DIALOG_SAVED_CAMERA_DIR:
			dialog = createSaved2Library(_activity);
			break;
		case DIALOG_SNS_SEND_NOSELECT:
			dialog = createSnsSendNoSelected(_activity);
			break;
		case DIALOG_SNS_SEND_SUCCESS:
			dialog = createSnsSendSuccess(_activity);
			break;
		case DIALOG_SNS_SEND_ERROR:
			dialog = createSnsSendError(_activity);
			break;
		case DIALOG_EFFECT2CAM:
			dialog = createEffet2Cam(_activity);
			break;
		case DIALOG_SNS_DELETE:
			dialog = createSnsDelete(_activity);
			break;
		case DIALOG_GPS_SETTING_DIALOG:
			dialog = createGpsSetting(_activity);
			break;
		case DIALOG_ERROR_PHOTOLIB_LOAD:
			dialog = createPhotoLibLoadError(_activity);
			break;
		case DIALOG_DOWNLOAD_ERROR_CON:
			dialog = createDownloadErrorCon(_activity);
			break;
		case DIALOG_DOWNLOAD_ERROR_STRAGE:
			dialog = createDownloadErrorStrage(_activity);
			break;
		case DIALOG_DOWNLOAD_CANCEL:
			dialog = createDownloadCancel(_activity);
			break;
		case DIALOG_PUSH_INIT:
			dialog = createPushInit(_activity);
			break;
		case DIALOG_ALBUMDETAIL_CONNECT_ERROR:
			dialog = createAlbumDetailConnectError(_activity);
			break;
		case DIALOG_ALBUMDETAIL_STRAGE_ERROR:
			dialog = createAlbumDetailStrageError(_activity);
			break;
		case DIALOG_PUSH_MESSAGE:
			// Title, message and link are taken from the bundle at creation time, since
			// onPrepareDialog has no case for this id.
			dialog = createPushMessageDialog(_activity, bundle);
			break;
		case DIALOG_INPUT_KEYWORD:
			// The handlers keep this bundle. Its KEY_STRING holds the keyword mode, n11 or n13,
			// which the popups set.
			dialog = createDialogInputKeyword(_activity, bundle);
			break;
		case DIALOG_KEYWORD_NG:
			dialog = createDialogKeywordNg(_activity, bundle);
			break;
		case DIALOG_CHRISTMAS_INPUTNAME:
			dialog = createDialogChristmasInput(_activity);
			break;
		case DIALOG_CHRISTMAS_NG:
			dialog = createDialogChristmasNg(_activity);
			break;
		// Each popup case builds a PopupWindow whose buttons call dissmissDialog with the popup's
		// own id.
		case DIALOG_POPUP_SMILE:
			dialog = createPopupSmile(_activity);
			break;
		case DIALOG_POPUP_FIRSTMAP:
			dialog = createPopupFirstMap(_activity);
			break;
		case DIALOG_POPUP_SECRET_EFFECT:
			dialog = createPopupSecretEffect(_activity);
			break;
		case DIALOG_POPUP_NEW_EFFECT_SNS:
			dialog = createPopupNewEffectSns(_activity);
			break;
		case DIALOG_POPUP_PARK:
			dialog = createPopupPark(_activity);
			break;
		case DIALOG_POPUP_DISNEY_PHOTO:
			dialog = createPopupDisneyPhoot(_activity);
			break;
		case DIALOG_POPUP_POSTER:
			dialog = createPopupPoster(_activity);
			break;
		case DIALOG_POPUP_SECRET_EFFECT_KEYWORD:
			dialog = createPopupSecretEffectKeyword(_activity);
			break;
		case DIALOG_POPUP_VALENTINE_ANNOUNCE:
			dialog = createPopupValentineAnnounce(_activity);
			break;
		case DIALOG_POPUP_CHRISTMAS_INPUTNAME:
			dialog = createPopupChristmas(_activity);
			break;
		case DIALOG_POPUP_DUFFY:
			dialog = createPopupDuffy(_activity);
			break;
		case DIALOG_POPUP_DIARY:
			dialog = createPopupDiary(_activity);
			break;
		default:
			break;
		}
		// The id captured by these listeners lets one DialogListener tell every dialog apart when
		// it reports a dismissal or cancel.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (_dialogListener != null)
					_dialogListener.onDissmiss(id);
				// These are built from their bundle, so they are dropped to be built again on the next show.
				if (id == DIALOG_INPUT_KEYWORD || id == DIALOG_KEYWORD_NG)
					_activity.removeDialog(id);
			}
		});
		// A cancel comes from the back key, or from an outside touch where that is enabled, on
		// cancelable dialogs only. The platform follows a cancel with a dismiss, so the listener
		// sees onCancel and then onDissmiss.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (_dialogListener != null)
					_dialogListener.onCancel(id);
			}
		});
		return dialog;
	}
	
	/**
	 * Runs before every show of a cached dialog, including the first, and binds what depends on
	 * the current bundle. Ids without a case here need nothing per show.
	 */
	public void onPrepareDialog(final int id, final Dialog dialog, Bundle bundle) {
		Debug.log("onPrepareDialog: id = " + id);
		switch (id) {
		case DIALOG_ACTIONSHEET_EFFECT_SHARE:
			setActionSheetEffetLayout(dialog, bundle);
			break;
		case DIALOG_ACTIONSHEET_ITEM_SHARE:
			setActionSheetItemLayout(dialog, bundle);
			break;
		case DIALOG_DELETE_ALBUM_ITEM:
			{
				// KEY_STRING is the album record's file name and KEY_STRINGS holds the paths of
				// its files, as deleteAlbumItem packs them; the bundle must carry both.
				final String fileName = bundle.getString(KEY_STRING);
				final String[] files = bundle.getStringArray(KEY_STRINGS);
				AlertDialog alert = (AlertDialog)dialog;
				// Setting the button's View listener replaces AlertDialog's own click handling.
				// The dialog then no longer closes itself on this button, so the handler calls
				// dismiss at the end.
				Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row is deleted inside a transaction, and the connection is closed
						// even if the transaction throws. Files are removed only after the
						// database step has returned.
						final AlbumDatabase database = new AlbumDatabase(_activity);
						try {
							database.transaction(new Database.Transaction() {
								@Override
								public boolean exec() {
									database.deletePicture(fileName);
									return true;
								}
							});
						} finally {
							database.close();
						}
						// Each path is checked with exists first, so entries whose file is already
						// gone are skipped.
						for (String path : files) {
							Debug.log("delete file: " + path);
							File file = new File(path);
							if (file.exists()) {
								file.delete();
							}
						}
						// The listener hears BTN_POSITIVE before the dismiss, and then hears
						// onDissmiss once dismiss runs.
						Toast.makeText(_activity, _activity.getString(R.string.deleted_txt), Toast.LENGTH_SHORT).show();
						if (_dialogListener != null)
							_dialogListener.onDialogBtnClick(DIALOG_DELETE_ALBUM_ITEM, BTN_POSITIVE);
						dialog.dismiss();
					}
				});
			}
			break;
		case DIALOG_ERROR:
			// Without KEY_STRING (or without a bundle, as showDialog(id) passes) the message is left
			// as is, so the reused dialog shows whatever it showed last time.
			if (bundle != null && bundle.containsKey(KEY_STRING)) {
				String msg = bundle.getString(KEY_STRING);
				AlertDialog ad = (AlertDialog)dialog;
				// The shown text is the default error message, a new line, then the detail. For
				// example, a KEY_STRING of "timeout" gives the default text with "timeout" on the
				// line below it.
				ad.setMessage(_activity.getString(R.string.dialog_error_def_text) + "\n" + msg);
			}
			break;
		default:
			break;
		}
	}
	
	/*
	 * ActionSheetのレイアウト設定
	 */
	private void setActionSheetEffetLayout(final Dialog dialog, Bundle bundle) {
		// Binds one listener to the six buttons of the effect share sheet. A click is ignored
		// while _isCombining is set and acts only when the host is a BaseActivity.
		final Activity activity = _activity;
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Debug.log("ActionSheet onClick " + v.getId());
				if (_isCombining) return;
				if (activity instanceof BaseActivity) {
					BaseActivity baseActivity = (BaseActivity)activity;
					switch (v.getId()) {
					// Save ends the effect screen with RESULT_OK through finishSuper when the host
					// is an EffectActivity, or with a plain finish otherwise.
					case R.id.shareActButtonSave:
						baseActivity.gaEventSave("COMPLETE", "TO_COMPLETE");
						if (activity instanceof EffectActivity) {
							EffectActivity effectActivity = (EffectActivity)activity;
							effectActivity.setResult(Activity.RESULT_OK);
							effectActivity.finishSuper();
						} else {
							activity.finish();
						}
						break;
					// Sns, Line and Mail all compose the logo image through combineLogo first, and
					// the sheet stays open while that task runs.
					case R.id.shareActButtonSns:
						baseActivity.gaEventShare("SHARE", "TO_SHARE");
						startShareActivity(_activity, null);
						break;
					case R.id.shareActButtonLine:
						baseActivity.gaEventSave("LINE", "TO_LINE");
						bootLine(_activity);
						break;
					case R.id.shareActButtonMail:
						baseActivity.gaEventSave("MAIL", "TO_MAIL");
						bootMailer(activity);
						break;
					// Public save starts the background copy and closes the sheet at once; the
					// task reports the outcome with its own dialog.
					case R.id.shareActButtonPublic:
						savePublic();
						dialog.dismiss();
						break;
					case R.id.shareActButtonExit:
						baseActivity.gaEventSave("BACK", "TO_BACK");
						dialog.dismiss();
						break;
					}
					// Called after every button, including those that closed the sheet, with the
					// view id as which.
					if (_dialogListener != null)
						_dialogListener.onDialogBtnClick(DIALOG_ACTIONSHEET_EFFECT_SHARE, v.getId());
				}
			}
		};
		final int[] ids = {
			R.id.shareActButtonSave,
			R.id.shareActButtonSns,
			R.id.shareActButtonLine,
			R.id.shareActButtonMail,
			R.id.shareActButtonPublic,
			R.id.shareActButtonExit
		};
		// Every listed id must exist in the sheet layout, since the cast result of findViewById is
		// used directly.
		for (int i=0; i<ids.length; i++) {
			Button button = (Button)dialog.findViewById(ids[i]);
			button.setOnClickListener(listener);
		}
	}
	
	/**
	 * Same pattern for the album item sheet. itemFilename and bundle are captured per show, which
	 * is why this runs from onPrepareDialog and not at creation.
	 */
	private void setActionSheetItemLayout(final Dialog dialog, final Bundle bundle) {
		// KEY_STRING names the album item that the Delete button will look up.
		final String itemFilename = bundle.getString(KEY_STRING);
		Debug.log("onPrepareDialog: filename = " + itemFilename);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Debug.log("ActionSheet onClick " + v.getId());
				if (_isCombining) return;
				switch (v.getId()) {
				case R.id.shareActButtonSns:  
					if (_isCombining) return;
					// When KEY_STRING2 is absent, text is null and ShareActivity.start receives
					// null.
					String text = bundle.getString(KEY_STRING2);
					startShareActivity(_activity, text);
					break;
				case R.id.shareActButtonLine:
					bootLine(_activity);
					break;
				case R.id.shareActButtonMail:
					bootMailer(_activity);
					break;
				case R.id.shareActButtonPublic:
					savePublic();
					break;
				// Delete closes the sheet first and then opens the delete confirmation with the
				// item's paths, so the two are never shown together.
				case R.id.shareActButtonDelete:
					dialog.dismiss();
					deleteAlbumItem(itemFilename);
					break;
				case R.id.shareActButtonCancel:
					dialog.dismiss();
					break;
				}
				if (_dialogListener != null)
					_dialogListener.onDialogBtnClick(DIALOG_ACTIONSHEET_ITEM_SHARE, v.getId());
			}
		};
		final int[] ids = {
			R.id.shareActButtonSns,
			R.id.shareActButtonLine,
			R.id.shareActButtonMail,
			R.id.shareActButtonPublic,
			R.id.shareActButtonCancel,
			R.id.shareActButtonDelete
		};
		for (int i=0; i<ids.length; i++) {
			Button button = (Button)dialog.findViewById(ids[i]);
			button.setOnClickListener(listener);
		}
	}
	
	/*
	 * ダイアログ構築用各メソッド
	 */
	private Dialog createSnsSendNoSelected(Context context) {
		// A plain notice whose button has no listener. Pressing it only dismisses, so the listener
		// hears only onDissmiss.
		Debug.log("create sns send no selected.");
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_sns_send_noselected_text);
		dialog.setPositiveButton(R.string.dialog_sns_send_noselected_btn, null);
		dialog.setCancelable(true);
		return dialog.create();
	}
	
	/**
	 * The positive press is reported to the listener, which decides what follows the error. A
	 * back-key cancel reports onCancel instead of a button press.
	 */
	private Dialog createAlbumDetailConnectError(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_error_albumdetail_connect_text);
		dialog.setPositiveButton(R.string.dialog_error_albumdetail_connect_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (_dialogListener != null)
					_dialogListener.onDialogBtnClick(DIALOG_ALBUMDETAIL_CONNECT_ERROR, BTN_POSITIVE);
			}
		});
		dialog.setCancelable(true);
		return dialog.create();
	}
	
	/**
	 * Same shape as the connection error above, for the storage error id.
	 */
	private Dialog createAlbumDetailStrageError(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_error_albumdetail_strage_text);
		dialog.setPositiveButton(R.string.dialog_error_albumdetail_strage_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (_dialogListener != null)
					_dialogListener.onDialogBtnClick(DIALOG_ALBUMDETAIL_STRAGE_ERROR, BTN_POSITIVE);
			}
		});
		dialog.setCancelable(true);
		return dialog.create();
	}
	
	/**
	 * Not cancelable, so the user must pick a button. Both buttons record the push prompt as
	 * answered, then register for push on the positive button or unregister on the negative one.
	 */
	private Dialog createPushInit(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.dialog_push_init_title);
		dialog.setMessage(R.string.dialog_push_init_text);
		dialog.setPositiveButton(R.string.dialog_push_init_btn_pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PrefActivity.setPushInit(context, true);
				CorePushUtil.regist(context);
			}
		});
		dialog.setNegativeButton(R.string.dialog_push_init_btn_neg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PrefActivity.setPushInit(_activity, true);
				CorePushUtil.unregist(context);
			}
		});
		dialog.setCancelable(false);
		return dialog.create();
	}
	
	/**
	 * The button finishes the host Activity, and as the dialog is not cancelable the button is the
	 * only way out.
	 */
	private Dialog createSnsSendSuccess(final Activity activity) {
		Debug.log("create sns send success");
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(R.string.dialog_sns_send_success_text);
		dialog.setPositiveButton(R.string.dialog_sns_send_success_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		dialog.setCancelable(false);
		return dialog.create();
	}
	
	/**
	 * Dismiss-only notice; since it is cancelable, the back key also closes it and the listener
	 * hears onCancel.
	 */
	private Dialog createSnsSendError(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_sns_send_error_text);
		dialog.setPositiveButton(R.string.dialog_sns_send_error_btn, null);
		dialog.setCancelable(true);
		return dialog.create();
	}
	
	/**
	 * This notice and the two download notices after it differ only in their text, and each closes
	 * without any action of its own.
	 */
	private Dialog createDownloadErrorCon(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_res_download_con_error_text);
		dialog.setPositiveButton(R.string.dialog_res_download_con_error_btn, null);
		dialog.setCancelable(true);
		return dialog.create();
	}
	
	private Dialog createDownloadErrorStrage(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_res_download_reg_error_text);
		dialog.setPositiveButton(R.string.dialog_res_download_reg_error_btn, null);
		dialog.setCancelable(true);
		return dialog.create();
	}
	
	private Dialog createDownloadCancel(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_res_download_cancel_text);
		dialog.setPositiveButton(R.string.dialog_res_download_cancel_btn, null);
		dialog.setCancelable(true);
		return dialog.create();
	}
	
	/**
	 * Positive clears the stored SNS settings through PrefActivity.deleteSns; negative only
	 * closes.
	 */
	private Dialog createSnsDelete(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_delete_sns_text);
		dialog.setPositiveButton(R.string.dialog_delete_sns_btn_pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PrefActivity.deleteSns(context);
			}
		});
		dialog.setNegativeButton(R.string.dialog_delete_sns_btn_neg, null);
		dialog.setCancelable(true);
		return dialog.create();
	}
	
	/**
	 * This storage or file error and the two alerts after it are not cancelable. Each closes only
	 * through its yes button, which does nothing beyond dismissing.
	 */
	private Dialog createDialogNoExtrastrage(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_error_noextrastrage_text);
		dialog.setPositiveButton(R.string.dialog_btn_yes, null);
		dialog.setCancelable(false);
		return dialog.create();
	}
	private Dialog createDialogFailWriteFile(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_error_writefile_text);
		dialog.setPositiveButton(R.string.dialog_btn_yes, null);
		dialog.setCancelable(false);
		return dialog.create();
	}
	
	private Dialog createDialogErrorSave2Album(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_error_savepicture_text);
		dialog.setPositiveButton(R.string.dialog_btn_yes, null);
		dialog.setCancelable(false);
		return dialog.create();
	}
	
	/**
	 * Shown by savePublic after the image reaches the camera directory.
	 */
	private Dialog createSaved2Library(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_saved2library_text);
		dialog.setPositiveButton(R.string.dialog_saved2library_btn, null);
		dialog.setCancelable(false);
		return dialog.create();
	}
	
	/**
	 * Both buttons start with null listeners. The positive action is attached per show in
	 * onPrepareDialog, and the bundle argument is not read here.
	 */
	private Dialog createDialogDeleteAlbum(Context context, final Bundle bundle) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_trash_text);
		dialog.setPositiveButton(R.string.dialog_btn_yes, null);
		dialog.setNegativeButton(R.string.dialog_btn_no, null);
		dialog.setCancelable(false);
		return dialog.create();
	}
	
	/**
	 * Built from the bundle of the current show. strs needs at least three entries: title, message and
	 * link target. A null title or message is left out, and a null or blank link means no link
	 * button.
	 */
	private Dialog createPushMessageDialog(final Context context, Bundle bundle) {
		// A missing KEY_STRINGS or an array shorter than three entries throws here, because
		// indexes 0 to 2 are read unchecked.
		final String[] strs = bundle.getStringArray(KEY_STRINGS);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		if (strs[0] != null)
			dialog.setTitle(strs[0]);
		if (strs[1] != null)
			dialog.setMessage(strs[1]);
		if (strs[2] != null && strs[2].trim().length() > 0) {
			String temp = strs[2].trim();
			String value = "";
			try {
				// UTF-8 is always supported, so the catch is not reached in practice. The encoded
				// value is melnerex%3A%2F%2F.
				value = URLEncoder.encode("melnerex://", "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Debug.error(e);
			}
			// The return scheme is appended as an rurl query parameter, joined with & when the
			// target already has a query. For example, page?id=1 becomes
			// page?id=1&rurl=melnerex%3A%2F%2F, and page becomes
			// page?rurl=melnerex%3A%2F%2F.
			if (temp.indexOf("?") != -1) {
				temp = temp + "&";
			} else {
				temp = temp + "?";
			}
			final String url = temp + "rurl=" + value;
			// The link is offered on the negative button, which opens the built URL with
			// ACTION_VIEW. The positive button only closes.
			dialog.setNegativeButton(R.string.dialog_push_msg_btn_neg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(i);
				}
			});
		}
		dialog.setPositiveButton(R.string.dialog_push_msg_btn_pos, null);
		return dialog.create();
	}

	private Dialog createDialogInputKeyword(final Context context,final Bundle bundle) {
		// A new EditText is made per dialog instance, and this id is removed on dismissal, so each
		// show starts with an empty field.
		final EditText editText = new EditText(context);
		editText.setHint(R.string.dialog_keyword_hint);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setView(editText);
		
		dialog.setPositiveButton(R.string.dialog_keyword_btn_pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = editText.getText().toString();
				Debug.log("入力キーワード: " + text);
				// Empty input does nothing beyond the button's own dismissal.
				if (text != null && text.length() > 0) {
					String keyword = null;
					// The mode selects the keyword to compare against. A mode other than n11 or
					// n13 leaves keyword null, so text.equals(null) is false and the NG branch
					// runs.
					String mode = bundle.getString(KEY_STRING);
					if (mode.equals("n11")) {
						keyword = context.getString(R.string.secret_effect_keyword_n11);
					} else if (mode.equals("n13")) {
						keyword = context.getString(R.string.secret_effect_keyword_n13);
					}
					// On a match, the unlock flag for that mode is stored and the listener
					// receives the mode as its extra string.
					if (text.equals(keyword)) {
						Debug.log("keyword 一致 ○");
						if (mode.equals("n11")) {
							PrefActivity.setSecretEffectKeyword(context, true);
						} else if (mode.equals("n13")) {
							PrefActivity.setSecretEffectKeywordN13(context, true);
						}
						if (_dialogListener != null)
							_dialogListener.onDialogBtnClick(DIALOG_INPUT_KEYWORD, BTN_POSITIVE, mode);
					} else {
						Debug.log("keyword 不一致 ×");
						// Input is closed first, then DIALOG_KEYWORD_NG opens with the same
						// bundle, so its retry button reopens input in the same mode.
						dissmissDialog(DIALOG_INPUT_KEYWORD);
						showDialog(DIALOG_KEYWORD_NG, bundle);
					}
				}
			}
		});
		dialog.setNegativeButton(R.string.dialog_keyword_btn_neg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing by id also triggers the removal set up in onCreateDialog, so the next
				// show is built fresh.
				dissmissDialog(DIALOG_INPUT_KEYWORD);
			}
		});
		return dialog.create();
	}
	
	/**
	 * Retry reopens keyword input with the bundle captured at creation, which holds the mode of
	 * the failed attempt. This id is also removed on dismissal, so each failure builds it again
	 * with its own bundle.
	 */
	private Dialog createDialogKeywordNg(final Context context, final Bundle bundle) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_keyword_ng_text);
		dialog.setPositiveButton(R.string.dialog_keyword_ng_btn_pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialog(DIALOG_INPUT_KEYWORD, bundle);
			}
		});
		dialog.setNegativeButton(R.string.dialog_keyword_ng_btn_neg, null);
		return dialog.create();
	}
	
	// クリスマス
	private Dialog createDialogChristmasInput(final Activity activity) {
		// Unlike keyword input, this id is not removed on dismissal, so the cached instance and
		// its typed text come back on a retry.
		final EditText editText = new EditText(activity);
		editText.setHint(R.string.dialog_inputname_text);
		editText.setMaxLines(1);
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setView(editText);
		dialog.setPositiveButton(R.string.dialog_inputname_btn_pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = editText.getText().toString();
				Debug.log("入力テキスト: " + text);
				// Input is closed by id before the check, so on failure the NG dialog shows alone.
				dissmissDialog(DIALOG_CHRISTMAS_INPUTNAME);
				// The text is passed through convertToHanAa and then convertToZenKana before the
				// check, and the listener receives the converted form.
				text = StringConverter.convertToZenKana(StringConverter.convertToHanAa(text));
				Debug.log("変換後: " + text);
				if (checkInputTextForChristmas(text)) {
					Debug.log("入力文字フォーマットOK!");
					// 回答した名前をそのまま利用
					BaseActivity baseActivity = (BaseActivity)activity;		//@ トラッキングに必要
					baseActivity.gaEventCamera2NoPark("NM", "COMP");        //@ トラッキングに必要
					baseActivity.trackingPostWhere("NMcomp_point", baseActivity.getBaseApplication().isParkIn());	//@ トラッキングに必要
					// On success the popup that opened this flow is closed too, and only then is
					// the listener given the converted name.
					dissmissDialog(DIALOG_POPUP_CHRISTMAS_INPUTNAME);
					if(_dialogListener != null)_dialogListener.onDialogBtnClick(DIALOG_CHRISTMAS_INPUTNAME, BTN_POSITIVE, text);
				} else {
					Debug.log("入力文字フォーマットエラー");
					showDialog(DIALOG_CHRISTMAS_NG);
				}
			}
		});
		dialog.setNegativeButton(R.string.dialog_inputname_btn_neg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dissmissDialog(DIALOG_CHRISTMAS_INPUTNAME);
				// The extras are a one-element array holding null, so the listener sees a length
				// of 1 with strings[0] null.
				if(_dialogListener != null)_dialogListener.onDialogBtnClick(DIALOG_CHRISTMAS_INPUTNAME, BTN_NEGATIVE, new String[]{null});
			}
		});
		return dialog.create();
	}
	
	/**
	 * 引数の文字列がクリスマスイベント要件に沿っているかチェックする.
	 */
	private boolean checkInputTextForChristmas(String text) {
		String s = text.trim();
		boolean res = false;
		if(s != null && s.length() > 0 && s.length() <= 8){
			res = FormatCheck.isMatches(s, 
					"\\u3040-\\u309F",	//全ひらがな
					"\\u30A0-\\u30FF",	//全カタカナ
					"a-zA-Z",		//半角英字
					"0-9",			//半角数字
					"\\uff21-\\uff3a\\uff41-\\uff5a",	//全角英字(Ａ-Ｚａ-ｚ)
					"\\uff10-\\uff19");	//全角数字
		}
		return res;
	}
	
	// クリスマス
	private Dialog createDialogChristmasNg(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_inputname_ng_text);
		dialog.setPositiveButton(R.string.dialog_inputname_ng_btn_pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialog(DIALOG_CHRISTMAS_INPUTNAME);
			}
		});
		dialog.setNegativeButton(R.string.dialog_inputname_ng_btn_neg, null);
		return dialog.create();
	}
	
	/**
	 * Shown after a save to the album; it is not cancelable, and its button finishes the host
	 * Activity.
	 */
	private Dialog createDialogSavedAlbum(final Activity activity) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(R.string.dialog_saved_text);
		dialog.setPositiveButton(R.string.dialog_saved_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		dialog.setCancelable(false);
		Dialog dialog2 = dialog.create();
		dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.finish();
			}
		});
		return dialog2;
	}
	
	/**
	 * Yes ends the screen the same way as the Save sheet button: RESULT_OK through finishSuper for
	 * an EffectActivity, a plain finish otherwise.
	 */
	private Dialog createCameraExit(final Activity activity) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(R.string.dialog_camera_exit_text);
		dialog.setPositiveButton(R.string.dialog_btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (activity instanceof EffectActivity) {
					EffectActivity effectActivity = (EffectActivity)activity;
					effectActivity.setResult(Activity.RESULT_OK);
					effectActivity.finishSuper();
				} else {
					activity.finish();
				}
			}
		});
		dialog.setNegativeButton(R.string.dialog_btn_no, null);
		dialog.setCancelable(false);
		return dialog.create();
	}
	
	/**
	 * Going back to the camera sets RESULT_CANCELED on an EffectActivity host before finishing,
	 * which sets this exit apart from the RESULT_OK exits.
	 */
	private Dialog createEffet2Cam(final Activity activity) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(R.string.dialog_exit2cam_text);
		dialog.setPositiveButton(R.string.dialog_exit2cam_btn_pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (activity instanceof EffectActivity)
					((EffectActivity)activity).setResult(Activity.RESULT_CANCELED);
				activity.finish();
			}
		});
		dialog.setNegativeButton(R.string.dialog_exit2cam_btn_neg, null);
		dialog.setCancelable(false);
		return dialog.create();
	}
	// GPS設定に遷移を促すダイアログを表示
	private Dialog createGpsSetting(final Activity activity) {
		// The host is cast to MainActivity at creation, so this id can only be shown from
		// MainActivity. Positive opens the system GPS settings, and negative starts the camera
		// without them.
		final MainActivity ma= (MainActivity)activity;		

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(R.string.dialog_gps_setting_title);
		dialog.setMessage(R.string.dialog_gps_setting_text);
		dialog.setPositiveButton(R.string.dialog_gps_setting_btn_setting, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Util.startGpsSetting(activity);
				
			}
		});
		dialog.setNegativeButton(R.string.dialog_gps_setting_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ma.startCamera();
			}
		});
		dialog.setCancelable(false);
		return dialog.create();
	}

	/**
	 * First-run consent chain. Accepting GPS goes to the main screen if the directory consent is
	 * already stored, or shows DIALOG_ALLOW_DIR next. Declining finishes MainActivity.
	 */
	private Dialog createGpsAllow(final Activity activity) {
		final MainActivity ma = (MainActivity)activity;
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(R.string.dialog_gps_allow_text);
		dialog.setPositiveButton(R.string.dialog_btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PrefActivity.setAllowGps(ma);
				if (PrefActivity.isAllowDir(ma)) {
					ma.change2Main();
				} else {
					ma.showDialog2(DIALOG_ALLOW_DIR);
				}
			}
		});
		dialog.setNegativeButton(R.string.dialog_btn_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ma.finish();
			}
		});
		dialog.setCancelable(false);
		return dialog.create();
	}
	
	/**
	 * Second step of the chain: accepting stores the directory consent and goes to the main
	 * screen, and declining finishes MainActivity.
	 */
	private Dialog createDirAllow(final Activity activity) {
		final MainActivity ma = (MainActivity)activity;
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(R.string.dialog_dir_allow_text);
		dialog.setPositiveButton(R.string.dialog_btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PrefActivity.setAllowDir(ma);
				ma.change2Main();
			}
		});
		dialog.setNegativeButton(R.string.dialog_btn_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ma.finish();
			}
		});
		dialog.setCancelable(false);
		return dialog.create();
	}
	
	/**
	 * Tapping the sheet's root layout closes the sheet; the button listeners are attached later in
	 * setActionSheetEffetLayout.
	 */
	private Dialog createActionsheetEffectShare(final Activity activity, Bundle bundle) {
		final ActionSheet sheet = new ActionSheet(activity);
		sheet.setCancelable(true);
		sheet.setContentView(R.layout.actionsheet_effect_share);
		View view= (View)sheet.findViewById(R.id.actionsheet_root_layout);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sheet.dismiss();
			}
		});
		return sheet;
	}
	
	public void startLine(ContextWrapper cw, String imagePath) {
		if (Util.existsPackage(cw, "jp.naver.line.android")) {
			// LINEが起動可能
			String contentType ="image";
			String contentKey = imagePath;
			Debug.log("content key = " + contentKey);
			String str = "line://msg/" + contentType + "/" + contentKey; 
			Debug.log("line : " + str);
			Util.startBrowser(cw, Uri.parse(str));
			if (!PrefActivity.isSecretEffectSns(cw)) {
				PrefActivity.setSecretEffectSns(cw, true);
				showDialog(DialogManager.DIALOG_POPUP_NEW_EFFECT_SNS);
			}
		} else {
			// LINEが起動不可→マーケットへ
			Util.startMarket(cw, "jp.naver.line.android");
		}
	}
	
	/**
	 * On a UtilTask, this copies the captured image into a new bitmap, draws the call_to_action
	 * drawable across its bottom at full width, and writes the result to the SNS send path.
	 * _isCombining stays true from here until onPostExecute.
	 */
	private void combineLogo(final Activity activity, final UtilListener listener) {
		_isCombining = true;
		final String src = CameraActivity.getCapturedPath(activity);
		final String dst = CameraActivity.getSnsSendPath(activity);
		UtilTask task = new UtilTask() {
			@Override
			protected Exception doInBackground(String... params) {
				// publishProgress(0) has onProgressUpdate show the progress dialog on the UI
				// thread, since doInBackground runs off that thread.
				publishProgress(0);
				Exception res = null;
				try {
					String srcPath = params[0];
					String dstPath = params[1];
					Bitmap srcBmp = BitmapFactory.decodeFile(srcPath);
					Bitmap dstBmp = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), srcBmp.getConfig());
					Canvas canvas = new Canvas(dstBmp);
					Paint paint = new Paint();
					canvas.drawBitmap(srcBmp, 0, 0, paint);
					// The source bitmap is recycled as soon as it has been drawn, because only the
					// copy is used after this.
					srcBmp.recycle();
					BitmapDrawable logo = 
							(BitmapDrawable)activity.getResources().getDrawable(R.drawable.call_to_action);
					int w = dstBmp.getWidth();
					// The logo keeps its aspect ratio at the image width, and the float cast
					// avoids integer truncation. For example, a 200x50 logo on a 1000x1000 image
					// gives h = round(50 * 1000 / 200) = 250, so the logo fills rows 750 to 1000;
					// a width of 333 gives round(83.25) = 83.
					int h = Math.round((float)logo.getIntrinsicHeight() * w / logo.getIntrinsicWidth());
					Rect rect = new Rect(0, dstBmp.getHeight() - h, w, dstBmp.getHeight());
					logo.setBounds(rect);
					logo.draw(canvas);
					Util.compress(dstBmp, dstPath);
					dstBmp.recycle();
				} catch (Exception e) {
					res = e;
				}
				return res;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				int progress = values[0];
				if (progress == 0) {
					showDialog(DIALOG_EFFECT_PROGRESS);
				}
			}
			@Override
			protected void onPostExecute(Exception result) {
				// The progress dialog closes first. The listener is then given dst, the composed
				// image path, only when no exception came back.
				dissmissDialog(DIALOG_EFFECT_PROGRESS);
				if (result == null) {
					if (listener != null)
						listener.onExe(dst);
				} else {
					showDialog(DIALOG_ERROR);
				}
				// Cleared last, after both outcomes, which unblocks the action sheets.
				_isCombining = false;
			}
		};
		task.execute(src, dst);
	}
	
	/**
	 * Composes the logo image and starts ShareActivity only after that succeeds; text may be null.
	 */
	private void startShareActivity(final Activity activity, final String text) {
		combineLogo(activity, new UtilListener() {
			@Override
			public void onExe(String... strings) {
				ShareActivity.start(_activity, text);
			}
		});
	}
	
	/**
	 * The default error alert; onPrepareDialog appends the KEY_STRING detail to this message when
	 * one is given.
	 */
	private Dialog createError(final Activity activity) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(R.string.dialog_error_def_title);
		dialog.setMessage(R.string.dialog_error_def_text);
		dialog.setPositiveButton(R.string.dialog_error_def_btn, null);
		dialog.setCancelable(false);
		return dialog.create();
	}
	
	/**
	 * Not cancelable, so the positive press is the only event the listener gets before the
	 * dismissal.
	 */
	private Dialog createPhotoLibLoadError(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(R.string.dialog_photolib_load_error_text);
		dialog.setPositiveButton(R.string.dialog_photolib_load_error_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (_dialogListener != null)
					_dialogListener.onDialogBtnClick(DIALOG_ERROR_PHOTOLIB_LOAD, BTN_POSITIVE);
			}
		});
		dialog.setCancelable(false);
		return dialog.create();
	}
	
	/**
	 * Unlike the effect sheet, this one also closes on a touch outside its window.
	 */
	private Dialog createActionsheetItemShare(final Activity activity, Bundle bundle) {
		Debug.log("createActionsheetItemShare");
		final ActionSheet sheet = new ActionSheet(activity);
		sheet.setCancelable(true);
		sheet.setCanceledOnTouchOutside(true);
		sheet.setContentView(R.layout.actionsheet_item_share);
		View view = sheet.findViewById(R.id.share_act_root_layout);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sheet.dismiss();
			}
		});
		return sheet;
	}
	/**
	 * Looks up the record by file name and closes the database either way. It then opens
	 * DIALOG_DELETE_ALBUM_ITEM with the original, filtered and thumbnail paths in KEY_STRINGS and
	 * the file name in KEY_STRING.
	 */
	private void deleteAlbumItem(String itemFilename) {
		Debug.log("deleteAlbumItem: " + itemFilename);
		AlbumDatabase albumDatabase = new AlbumDatabase(_activity);
		AlbumData item;
		try {
			item = albumDatabase.selectPicture(itemFilename);
		} finally {
			albumDatabase.close();
		}
		Bundle bundle = new Bundle();
		bundle.putStringArray(KEY_STRINGS, new String[]{
			item.getOriginalPath(),
			item.getFilteredPath(),
			item.getThumbPath()
		});
		bundle.putString(KEY_STRING, item.getFileName());
		showDialog(DIALOG_DELETE_ALBUM_ITEM, bundle);
	}
	
	/**
	 * Copies the captured image into the camera directory on a background task. The progress
	 * dialog shows while it runs, then DIALOG_SAVED_CAMERA_DIR or DIALOG_ERROR; _isCombining
	 * blocks sheet clicks meanwhile.
	 */
	private void savePublic() {
		_isCombining = true;
		UtilTask task = new UtilTask() {
			@Override
			protected Exception doInBackground(String... params) {
				publishProgress(0);
				Exception res = null;
				try {
					String path = CameraActivity.getCapturedPath(_activity);
					Util.writeImage2CameraDir(_activity, path);
				} catch (Exception e) {
					res = e;
				}
				return res;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				int progress = values[0];
				if (progress == 0) {
					showDialog(DIALOG_EFFECT_PROGRESS);
				}
			}
			@Override
			protected void onPostExecute(Exception result) {
				dissmissDialog(DIALOG_EFFECT_PROGRESS);
				if (result == null) {
					showDialog(DIALOG_SAVED_CAMERA_DIR);
				} else {
					Debug.error(result);
					showDialog(DialogManager.DIALOG_ERROR);
				}
				_isCombining = false;
			}
		};
		task.execute();
	}
	/**
	 * Composes the logo image, then passes its path with the mail title and text to
	 * Util.bootMailer. The first such share sets the SNS flag and shows the new effect popup.
	 */
	private void bootMailer(final Activity activity) {
		combineLogo(activity, new UtilListener() {
			@Override
			public void onExe(String... strings) {
				String path = strings[0];
				Util.bootMailer(activity, 
						activity.getString(R.string.share_mail_title),
						activity.getString(R.string.share_mail_text), 
						path);
				if (!PrefActivity.isSecretEffectSns(activity)) {
					PrefActivity.setSecretEffectSns(activity, true);
					_activity.showDialog(DialogManager.DIALOG_POPUP_NEW_EFFECT_SNS);
				}
			}	
		});
	}
	/**
	 * When the package is missing it goes straight to the store without composing. Otherwise
	 * startLine runs after composing and sets the SNS flag itself on first use, so the check that
	 * follows finds the flag set and shows nothing more.
	 */
	private void bootLine(final Activity activity) {
		if (!Util.existsPackage(activity, "jp.naver.line.android")) {
			Util.startMarket(activity, "jp.naver.line.android");
		} else {
			combineLogo(activity, new UtilListener() {
				@Override
				public void onExe(String... strings) {
					String path = strings[0];
					startLine(activity, path);
					if (!PrefActivity.isSecretEffectSns(activity)) {
						PrefActivity.setSecretEffectSns(activity, true);
						_activity.showDialog(DialogManager.DIALOG_POPUP_NEW_EFFECT_SNS);
					}
				}	
			});
		}
	}
	
	/**
	 * A full-screen popup whose single button closes it by id, which also reports onDissmiss to
	 * the listener.
	 */
	private Dialog createPopupSmile(final Context context) {
		PopupWindow popup = new PopupWindow(context);
		popup.setContentView(R.layout.popup_smile);
		popup.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageButton button = (ImageButton)popup.findViewById(R.id.popupImageButton1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dissmissDialog(DIALOG_POPUP_SMILE);
			}
		});
		return popup;
	}
	
	private Dialog createPopupPark(Context context) {
		PopupWindow popup = new PopupWindow(context);
		popup.setContentView(R.layout.popup_park);
		popup.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageButton button = (ImageButton)popup.findViewById(R.id.popupImageButton1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dissmissDialog(DIALOG_POPUP_PARK);
			}
		});
		return popup;
	}
	
	// ポスター応募用ダイアログ
	private Dialog createPopupPoster(Context context) {
		PopupWindow popup = new PopupWindow(context);
		popup.setContentView(R.layout.popup_poster);
		ImageButton button = (ImageButton)popup.findViewById(R.id.popupImageButtonClose);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dissmissDialog(DIALOG_POPUP_POSTER);
			}
		});
		return popup;
	}
	
	/**
	 * The keyword button opens input in mode n11 over the open popup; the detail button opens the
	 * url_halloween_web page in the browser.
	 */
	private Dialog createPopupSecretEffectKeyword(final Context context) {
		PopupWindow popup = new PopupWindow(context);
		popup.setContentView(R.layout.popup_effect_keyword);
		ImageButton button = (ImageButton)popup.findViewById(R.id.popupImageButtonClose);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dissmissDialog(DIALOG_POPUP_SECRET_EFFECT_KEYWORD);
			}
		});
		ImageButton button1 = (ImageButton)popup.findViewById(R.id.popupImageButtonKeyword);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString(KEY_STRING, "n11");
				showDialog(DIALOG_INPUT_KEYWORD, bundle);
			}
		});
		ImageButton button2 = (ImageButton)popup.findViewById(R.id.popupImageButtonDetail);
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Util.startBrowser(context, Uri.parse(context.getString(R.string.url_halloween_web)));
			}
		});
		return popup;
	}
	// クリスマス
	private Dialog createPopupChristmas(final Activity context) {
		// The host must be a BaseActivity. The close and input buttons each send tracking events
		// before acting.
		PopupWindow popup = new PopupWindow(context);
		popup.setContentView(R.layout.popup_effect_christmas);
		final BaseActivity baseActivity = (BaseActivity)context;		//@ トラッキングに必要
		
		ImageButton button = (ImageButton)popup.findViewById(R.id.popupImageButtonClose);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				baseActivity.gaEventCamera2NoPark("NM", "CLOSE");        	//@ トラッキングに必要
				baseActivity.trackingPostWhere("NMclose_point", baseActivity.getBaseApplication().isParkIn());		//@ トラッキングに必要
				dissmissDialog(DIALOG_POPUP_CHRISTMAS_INPUTNAME);
			}
		});
		ImageButton button1 = (ImageButton)popup.findViewById(R.id.popupImageButtonInputname);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				baseActivity.gaEventCamera2NoPark("NM", "GO"); 		//@ トラッキングに必要 
				baseActivity.trackingPostWhere("NMgo_point", baseActivity.getBaseApplication().isParkIn());	 	//@ トラッキングに必要
				showDialog(DIALOG_CHRISTMAS_INPUTNAME);		//ポップアップを消すとダイアログも消えてしまうのを回避するためPositiveボタンでpopupを消す
			}
		});
		return popup;
	}
	
	/**
	 * Closes by id from its single button and keeps the layout's own size.
	 */
	private Dialog createPopupFirstMap(Context context) {
		PopupWindow popup = new PopupWindow(context);
		popup.setContentView(R.layout.popup_firstmap);
		ImageButton button = (ImageButton)popup.findViewById(R.id.popupImageButton1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dissmissDialog(DIALOG_POPUP_FIRSTMAP);
			}
		});
		return popup;
	}
	
	/**
	 * The download button opens the URL from its string resource and leaves the popup open.
	 */
	private Dialog createPopupDisneyPhoot(final Context context) {
		PopupWindow popup = new PopupWindow(context);
		popup.setContentView(R.layout.popup_disney_photo);
		ImageButton button = (ImageButton)popup.findViewById(R.id.popupImageButtonClose);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dissmissDialog(DIALOG_POPUP_DISNEY_PHOTO);
			}
		});
		ImageButton button1 = (ImageButton)popup.findViewById(R.id.popupImageButtonDownload);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Uri uri = Uri.parse(context.getString(R.string.url_disney_photo_download));
				Util.startBrowser(context, uri);
			}
		});
		return popup;
	}
	
	/**
	 * Full-screen popup built from popup_share, closed by its single button.
	 */
	private Dialog createPopupSecretEffect(Context context) {
		PopupWindow popup = new PopupWindow(context);
		popup.setContentView(R.layout.popup_share);
		popup.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageButton button = (ImageButton)popup.findViewById(R.id.popupImageButton1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dissmissDialog(DIALOG_POPUP_SECRET_EFFECT);
			}
		});
		return popup;
	}
	
	/**
	 * The close button sends an incentive event first when the host is a BaseActivity.
	 */
	private Dialog createPopupNewEffectSns(final Activity activity) {
		PopupWindow popup = new PopupWindow(activity);
		popup.setContentView(R.layout.popup_effect);
		ImageButton button = (ImageButton)popup.findViewById(R.id.popupImageButton1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (activity instanceof BaseActivity)
					((BaseActivity)activity).gaEventShare("INCENTIVE", "GET_INCENTIVE");
				dissmissDialog(DIALOG_POPUP_NEW_EFFECT_SNS);
			}
		});
		popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.finish();
			}
		});
		return popup;
	}
	
	// バレンタイン用ポップアップ
	private Dialog createPopupValentineAnnounce(final Context context) {
		PopupWindow popup = new PopupWindow(context);
		popup.setContentView(R.layout.popup_effect_valentine);
		ImageButton button = (ImageButton)popup.findViewById(R.id.popupImageButtonClose);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dissmissDialog(DIALOG_POPUP_VALENTINE_ANNOUNCE);
			}
		});
		ImageButton button1 = (ImageButton)popup.findViewById(R.id.popupImageButtonDetail);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Util.startBrowser(context, Uri.parse(context.getString(R.string.url_valentine_web)));
			}
		});
		ImageButton button2 = (ImageButton)popup.findViewById(R.id.popupImageButtonKeyword);
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString(KEY_STRING, "n13");
				showDialog(DIALOG_INPUT_KEYWORD, bundle);
			}
		});
		return popup;
	}
	
	/**
	 * Full-screen popup closed by its single button.
	 */
	private Dialog createPopupDuffy(Context context) {
		PopupWindow popup = new PopupWindow(context);
		popup.setContentView(R.layout.popup_duffy);
		popup.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageButton button = (ImageButton)popup.findViewById(R.id.popupImageButton1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dissmissDialog(DIALOG_POPUP_DUFFY);
			}
		});
		return popup;
	}

	/**
	 * Full-screen popup closed by its single button.
	 */
	private Dialog createPopupDiary(Context context) {
		PopupWindow popup = new PopupWindow(context);
		popup.setContentView(R.layout.popup_diary);
		popup.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageButton button = (ImageButton)popup.findViewById(R.id.popupImageButton1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dissmissDialog(DIALOG_POPUP_DIARY);
			}
		});
		return popup;
	}
	
	
	/**
	 * which is BTN_POSITIVE or BTN_NEGATIVE for alerts and the pressed view id for the action
	 * sheets. Strings carries extras such as the keyword mode or the entered name, and it is empty
	 * when none are passed.
	 */
	public interface DialogListener {
		void onDialogBtnClick(int id, int which, String... Strings);
		void onDissmiss(int id);
		void onCancel(int id);
	}
	
	/**
	 * combineLogo calls this from onPostExecute with the composed image path as strings[0], and
	 * only when composing succeeded.
	 */
	private interface UtilListener {
		void onExe(String... strings);
	}
}
