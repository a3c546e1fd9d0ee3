/*
 * Backs the settings screen loaded from R.xml.preference and also serves as a static accessor
 * layer for flags and values kept in the default SharedPreferences. onCreate wires three kinds of
 * listener: click listeners that open web pages or the SNS delete dialog, change listeners that
 * post tracking events or toggle push registration, and SNS change listeners that can start a
 * login. It then fills the SNS checkboxes with updateUI and refreshes them again after a
 * background status fetch. The SNS login path runs from onChangeCheck through a SnsConnectTask and
 * SnsWebviewActivity back to onActivityResult, sharing the stored check, name and connect values.
 * Each static getter and setter maps to one preference key, and the setters write through
 * Editor.commit.
 */
package jp.melnerex.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Map;

import jp.melnerex.R;
import jp.melnerex.tracking.Tracking;

public class PrefActivity extends PreferenceActivity {
	
	/**
	 * Values stored under the per-SNS connect keys and returned by isConnectSns; SNS_NODATA (-1)
	 * is also what isConnectSns returns for a missing entry or an unmapped type.
	 */
	public static final int SNS_CONNECTED = 1;
	public static final int SNS_NO_CONNECT = 0;
	public static final int SNS_NODATA = -1;
	
	/**
	 * Page types for onClickPreference and bootWebViewActivity. Three of them also act as SNS type
	 * ids across this class: TYPE_KIYAKU selects the pref_key_sns_twitter* keys, TYPE_STORY
	 * selects the pref_key_sns_mixi* keys, and TYPE_DISNEY_SITE selects the pref_key_sns_facebook*
	 * keys.
	 */
	private static final int TYPE_SUPPORT 			= 0;
	private static final int TYPE_KIYAKU 			= 1;
	private static final int TYPE_STORY 			= 2;
	private static final int TYPE_DISNEY_SITE 		= 3;
	private static final int TYPE_POLICY			= 4;
	
	private static final int TYPE_SNS_DELETE		= 5;
	
	private static final int TYPE_DISNEYNEWS_SITE 	= 6;
	
	/**
	 * Passed to SnsWebviewActivity.start and matched in onActivityResult, so both places must use
	 * this same value.
	 */
	private static int REQUEST_CODE_SNS = 111;
	private static final int SPOT_KEY_TYPE_OPEN = 0;
	private static final int SPOT_KEY_TYPE_NEW = 1;
	
	/**
	 * Row index comes from getSpotKeyId; column SPOT_KEY_TYPE_OPEN (0) holds the opened-flag key
	 * and column SPOT_KEY_TYPE_NEW (1) holds the new-flag key for the same spot.
	 */
	private static final int[][] SPOT_KEY_IDS = {
		{ R.string.pref_key_spot_open_castle , R.string.pref_key_spot_new_castle },			// 0
		{ R.string.pref_key_spot_open_prome , R.string.pref_key_spot_new_prome },			// 1
		{ R.string.pref_key_spot_open_entrance , R.string.pref_key_spot_new_entrance },		// 2
		{ R.string.pref_key_spot_open_aqua , R.string.pref_key_spot_new_aqua },				// 3
		{ R.string.pref_key_spot_open_star , R.string.pref_key_spot_new_star },				// 4
		{ R.string.pref_key_spot_open_toystory , R.string.pref_key_spot_new_toystory },		// 5
		{ R.string.pref_key_spot_open_haunted , R.string.pref_key_spot_new_haunted },		// 6
		{ R.string.pref_key_spot_open_atr20000 , R.string.pref_key_spot_new_atr20000 },		// 7
		{ R.string.pref_key_spot_open_big , R.string.pref_key_spot_new_big },				// 8
		{ R.string.pref_key_spot_open_ss , R.string.pref_key_spot_new_ss },					// 9
		{ R.string.pref_key_spot_open_jungle , R.string.pref_key_spot_new_jungle },			// 10
		{ R.string.pref_key_spot_open_tot , R.string.pref_key_spot_new_tot },				// 11
		{ R.string.pref_key_spot_open_venezia , R.string.pref_key_spot_new_venezia }		// 12
	};
	
	private DialogManager _dialogManager = null;
	/**
	 * One-shot flag set by setPrefCheck; the next onChangeCheck call consumes it, resets it to
	 * false and accepts the change without the login or logout events or the connect flow.
	 */
	private boolean _isNoCheck = false;
	/**
	 * Stays null until the last step of onCreate, so no tracking call may run earlier in onCreate;
	 * listeners only fire on later user input.
	 */
	private Tracking _tracking = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		
		// The tracker gets its context here, before onStart calls activityStart on it.
		EasyTracker.getInstance().setContext(this);
		
		{ // version
			
			PreferenceScreen about_version = (PreferenceScreen)find(R.string.pref_key_about_version);
			// Appends the package version name to the XML title; for example a title "About" with
			// version "1.2" becomes "About ver.1.2". If the version lookup fails, only " ver." is
			// appended.
			String title_version = String.valueOf(about_version.getTitle());
			title_version = title_version + " ver." + getVersion(this);
			about_version.setTitle(title_version);
			
		}
		
		setPrefOnClick(R.string.pref_key_support, TYPE_SUPPORT);
		setPrefOnClick(R.string.pref_key_kiyaku, TYPE_KIYAKU);
		setPrefOnClick(R.string.pref_key_disney_site, TYPE_DISNEY_SITE );
		setPrefOnClick(R.string.pref_key_disneynews_site, TYPE_DISNEYNEWS_SITE );
		setPrefOnClick(R.string.pref_key_policy, TYPE_POLICY);
		setPrefOnClick(R.string.pref_key_sns_delete, TYPE_SNS_DELETE);
		
		// The type passed here is the SNS id for that checkbox, matching the key and type pairs
		// that updateUI uses.
		setPrefOnChange(R.string.pref_key_sns_facebook_check, TYPE_DISNEY_SITE);
		setPrefOnChange(R.string.pref_key_sns_twitter_check, TYPE_KIYAKU);
		setPrefOnChange(R.string.pref_key_sns_mixi_check, TYPE_STORY);
		
		{
			PreferenceCategory about_anniv = (PreferenceCategory)find(R.string.pref_key_about );
			about_anniv.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Returning true marks the click as handled.
					trackingPostWhere( "about_point" );
					return true;
				}
			});
		}
		
		{ // onsound_point offsound_point
			
			CheckBoxPreference sound_auto = (CheckBoxPreference)find(R.string.pref_key_sound_auto);
			sound_auto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(
						Preference preference, Object newValue
				) {
					// For a CheckBoxPreference the new value arrives as a Boolean. Returning true
					// lets the box persist under pref_key_sound_auto, the key that isSoundAuto
					// reads.
					boolean ischeck = (Boolean)newValue;
					if( ischeck ){
						trackingPostWhere( "onsound_point" );
					}else{
						trackingPostWhere( "offsound_point" );
					}
					return true;
				}
			});
			
		}
		
		{ // register_push
			
			CheckBoxPreference registed = (CheckBoxPreference)find(R.string.pref_key_corepush_registed);
			registed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(
						Preference preference, Object newValue
				) {
					// Returning true persists the new state under pref_key_corepush_registed, the
					// same key that isRegistedCorePushToken and setRegistedCorePushToken use,
					// while CorePushUtil performs the registration or removal.
					boolean ischeck = (Boolean)newValue;
					if( ischeck ){
						CorePushUtil.regist(PrefActivity.this);
					}else{
						CorePushUtil.unregist(PrefActivity.this);
					}
					return true;
				}
			});
			
		}
		
		// Created before updateUI and before any listener can fire, because the dialog callbacks
		// and the SNS listeners all go through it.
		_dialogManager = new DialogManager(this, null);
		
		updateUI();
		
		{
			// sns loading
			UtilTask task = new UtilTask() {
				// With no stored user id the status fetch is skipped. Either way doInBackground
				// returns null, so onPostExecute always reaches updateUI unless the activity is
				// finishing.
				protected Exception doInBackground(String... params) {
					String user_id = getUserId(PrefActivity.this);
					if( user_id != null ){
						ConnectManager conn = new ConnectManager(PrefActivity.this);
						conn.connectSnsStatus(user_id);
					}
					return null;
				} 
				protected void onPostExecute(Exception result) {
					// Skipping the refresh once the activity is finishing avoids touching
					// preferences of a screen that is going away.
					if( isFinishing() ){
						return;
					}
					if( result != null ){
						return;
					}
					updateUI();
				}
			};
			task.execute();
		}
		
		_tracking = Tracking.getInstance(this);
	}
	
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
    }
	
	protected  void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
    }
	
	/**
	 * Copies the stored SNS state into the three checkboxes: each summary gets the stored user
	 * name (null when none is stored) and each checked state gets the stored check flag. The type
	 * in column 0 picks the stored values and the key in column 1 picks the widget.
	 */
	private void updateUI(){
		
		Debug.log("update ui");
		
		int[][] normals = {
				{ TYPE_DISNEY_SITE, R.string.pref_key_sns_facebook_check },
				{ TYPE_STORY, R.string.pref_key_sns_mixi_check },
				{ TYPE_KIYAKU, R.string.pref_key_sns_twitter_check },
		};
		
		for( int i = 0 ; i < normals.length ; i++ ){
			String username = getSnsUserName( this, normals[i][0] );
			boolean ischeck = isSnsCheck(this, normals[i][0]);
			CheckBoxPreference cpref = (CheckBoxPreference)find( normals[i][1] );
			cpref.setSummary(username);
			
			cpref.setChecked(ischeck);
		}
		
	}
	
	
	/**
	 * Both overloads forward to _dialogManager, so the ids passed to showDialog in this class are
	 * resolved there.
	 */
	protected Dialog onCreateDialog(int id) { // 非推奨
		return _dialogManager.onCreateDialog(id);
	}
	
	protected Dialog onCreateDialog(int id, Bundle args) {
		return _dialogManager.onCreateDialog(id, args);
	}
	
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		_dialogManager.onPrepareDialog(id, dialog, args);
	}
	
	/**
	 * Registers the SNS checkbox listener: it posts an on or off tracking event chosen by keyId,
	 * then lets onChangeCheck decide. A false return from onChangeCheck makes the preference
	 * framework keep the old checked state and skip persisting it.
	 */
	private void setPrefOnChange(int keyId, int type) {
		CheckBoxPreference pref = (CheckBoxPreference)find( keyId );
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				boolean ischeck = (Boolean)newValue;
				
				switch( keyId ){
					case R.string.pref_key_sns_facebook_check:
						if( ischeck ){
							trackingPostWhere( "onfb_point" );
						}else{
							trackingPostWhere( "offfb_point" );
						}
						break;
					case R.string.pref_key_sns_twitter_check:
						if( ischeck ){
							trackingPostWhere( "ontw_point" );
						}else{
							trackingPostWhere( "offtw_point" );
						}
						break;
					case R.string.pref_key_sns_mixi_check:
						if( ischeck ){
							trackingPostWhere( "onmx_point" );
						}else{
							trackingPostWhere( "ofmx_point" );
						}
						break;
				}
				
				return onChangeCheck(keyId, type, ischeck );
			}
		});
	}
	
	/**
	 * Sets _isNoCheck before changing the box so that a change callback triggered by this call can
	 * be told apart from a user toggle.
	 */
	private void setPrefCheck(int keyId, boolean isCheck, boolean isNoCheck) {
		_isNoCheck = isNoCheck;
		CheckBoxPreference pref = (CheckBoxPreference)find(keyId);
		pref.setChecked(isCheck);
	}
	
	/**
	 * Returns whether the checkbox may take the new value. When unchecking, it only sends a logout
	 * event and returns true. When checking, it sends a login event and reads the stored connect
	 * state. For SNS_CONNECTED (1), or any other value besides -1 and 0, it returns true at once.
	 * For -1 or 0 it starts a SnsConnectTask and returns false.
	 */
	private boolean onChangeCheck(int keyId, int type, boolean ischeck) {
		
		if( _isNoCheck ){
			_isNoCheck = false;
			return true;
		}
		
		if( ischeck == true ){
			
			switch( type ){
				case TYPE_KIYAKU:
					gaEventSetting("LOGIN", "LOGIN_MX");
					break;
				case TYPE_STORY:
					gaEventSetting("LOGIN", "LOGIN_TW");
					break;
				case TYPE_DISNEY_SITE:
					gaEventSetting("LOGIN", "LOGIN_FB");
					break;
			}
			
			switch (isConnectSns(this, type)) {
				case -1:
				case 0:
				{
					SnsConnectTask task = new SnsConnectTask(this){
						
						// Ensures the progress dialog is shown at most once per task and is
						// dismissed only if it was shown.
						private boolean _isShowDialog = false;
						
						protected void onProgressUpdate(Integer... values) {
							super.onProgressUpdate(values);
							// Only a progress value of 0 opens the waiting dialog; other values
							// are ignored here.
							if( values[0] == 0 ){
								if( _isShowDialog == false ){
									Debug.log("sns progress show");
									_dialogManager.showDialog(DialogManager.DIALOG_SNS_CONNECT_PROGRESS); // sns waiting dialog
									_isShowDialog = true;
								}
							}
						};
						
						protected void onPostExecute(String result) {
							Debug.log( "url = " + result );
							
							if( _isShowDialog ){
								_dialogManager.dissmissDialog(DialogManager.DIALOG_SNS_CONNECT_PROGRESS);
							}
							
							// A non-null result is treated as a URL to open in SnsWebviewActivity
							// for the task's type. On null, the stored state is re-read, and the
							// error dialog is shown only if it is still not SNS_CONNECTED.
							if( result != null ){
								SnsWebviewActivity.start( PrefActivity.this, REQUEST_CODE_SNS, result, getType() );
							}else{
								int con = isConnectSns( getApplicationContext(), getType() );
								if( con != SNS_CONNECTED ){
									_dialogManager.showDialog(DialogManager.DIALOG_ERROR); // sns connect error dialog
								}
							}
							
						}
					};
					task.execute(type);
				}
					return false; // the check is set after the login finishes
				default:
					return true;
			}
			
		}else{
			switch( type ){
				case TYPE_KIYAKU:
					gaEventSetting("LOGOUT", "LOGOUT_MX");
					break;
				case TYPE_STORY:
					gaEventSetting("LOGOUT", "LOGOUT_TW");
					break;
				case TYPE_DISNEY_SITE:
					gaEventSetting("LOGOUT", "LOGOUT_FB");
					break;
			}
		}
		
		return true;
	}
	
	/**
	 * Handles only REQUEST_CODE_SNS. On RESULT_OK it ticks the box matching the returned "type"
	 * extra, which defaults to -1 and then matches no case. updateUI then runs for every result
	 * code, so a cancelled login shows the stored state again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if( requestCode == REQUEST_CODE_SNS ){
			int type = data.getIntExtra( "type", -1 );
			
			Debug.log( "sns result OK. type = " + type );
			
			if( resultCode == RESULT_OK ){
				switch( type ){
					case TYPE_KIYAKU:
						// Passing false for isNoCheck leaves _isNoCheck cleared, so a change
						// callback from this call would still go through the normal login checks.
						setPrefCheck(R.string.pref_key_sns_twitter_check, true, false);
						break;
					case TYPE_STORY:
						setPrefCheck(R.string.pref_key_sns_mixi_check, true, false);
						break;
					case TYPE_DISNEY_SITE:
						setPrefCheck(R.string.pref_key_sns_facebook_check, true, false);
						break;
				}
			}
			
			updateUI();
			
		}
		
	}
	
	/**
	 * The type is captured per preference, so every screen entry routes its click to
	 * onClickPreference with its own page type.
	 */
	private void setPrefOnClick(int keyId, int type) {
		PreferenceScreen pref = (PreferenceScreen)find(keyId);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				onClickPreference( type );
				return true;
			}
		});
	}
	
	/**
	 * Looks preferences up by the string behind a key resource. A key missing from the XML gives
	 * null, and callers cast the result to the widget type declared there.
	 */
	private Preference find(int keyId) {
		return findPreference( getText( keyId ) );
	}
	
	/**
	 * The six page types post a tracking event and then open their page in WebviewActivity;
	 * TYPE_SNS_DELETE posts its own event and only shows the confirmation dialog. Any other type
	 * does nothing after logging.
	 */
	private void onClickPreference(int type) {
		Debug.log("on click type = " + type);
		
		switch (type) {
			case TYPE_SUPPORT:
			case TYPE_KIYAKU:
			case TYPE_STORY:
			case TYPE_DISNEY_SITE:
			case TYPE_POLICY:
			case TYPE_DISNEYNEWS_SITE:
				
				switch (type) {
					case PrefActivity.TYPE_KIYAKU:
						trackingPostWhere( "tos_point" );
						break;
					case PrefActivity.TYPE_POLICY:
						trackingPostWhere( "pp_point" );
						break;
					case PrefActivity.TYPE_SUPPORT:
						trackingPostWhere( "faq_point" );
						break;
					case PrefActivity.TYPE_DISNEY_SITE:
						trackingPostWhere( "disneylink_point" );
						break;
					case PrefActivity.TYPE_DISNEYNEWS_SITE:
						trackingPostWhere( "infolink_point" );
						break;
					case PrefActivity.TYPE_STORY:
						trackingPostWhere( "story_point" );
						break;
				}
				
				bootWebViewActivity(type);
				break;
				
			case TYPE_SNS_DELETE:
				trackingPostWhere( "offall_point" );
				_dialogManager.showDialog(DialogManager.DIALOG_SNS_DELETE); // confirm sns delete dialog
				break;
		}
	}
	
	// -------------------------------------------------------------
	// static util
	// -------------------------------------------------------------
	
	public static void deleteSns(Context context) {
		int[] targets = {
				TYPE_DISNEY_SITE,
				TYPE_STORY,
				TYPE_KIYAKU
		};

		for( int i = 0, len = targets.length ; i < len ; i++ ){
			setSnsUserName(context, targets[i], null);
			setIsConnectSns(context, targets[i], SNS_NODATA);
			setSnsCheck(context, targets[i], false);
		}
		
		if( context instanceof PrefActivity ){
			((PrefActivity)context).updateUI();
		}
	}
	
	/**
	 * Returns false for an unmapped type or a check flag that was never stored.
	 */
	public static boolean isSnsCheck(Context context, int connectType) {
		String key = null;
		switch (connectType) {
			case PrefActivity.TYPE_DISNEY_SITE:
				key = context.getString( R.string.pref_key_sns_facebook_check );
				break;
			case PrefActivity.TYPE_KIYAKU:
				key = context.getString( R.string.pref_key_sns_twitter_check );
				break;
			case PrefActivity.TYPE_STORY:
				key = context.getString( R.string.pref_key_sns_mixi_check );
				break;
		}
		
		boolean result = false;
		if( key != null ){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			result = pref.getBoolean(key, false);
		}
		
		return result;
	}
	
	/**
	 * An unmapped type writes nothing.
	 */
	public static void setSnsCheck(
			Context context, int connectType, boolean isCheck
	) {
		String key = null;
		switch (connectType) {
			case PrefActivity.TYPE_DISNEY_SITE:
				key = context.getString( R.string.pref_key_sns_facebook_check );
				break;
			case PrefActivity.TYPE_KIYAKU:
				key = context.getString( R.string.pref_key_sns_twitter_check );
				break;
			case PrefActivity.TYPE_STORY:
				key = context.getString( R.string.pref_key_sns_mixi_check );
				break;
		}
		
		if( key != null ){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			Editor ed = pref.edit();
			ed.putBoolean(key, isCheck);
			ed.commit();
		}
	}
	
	/**
	 * rid starts as the support URL, so a type with no case still opens that page, but without any
	 * analytics event. For example, TYPE_POLICY loads pref_about_policy_url and sends SETTING /
	 * PRIVACYPOLICY / TO_PRIVACYPOLICY.
	 */
	private void bootWebViewActivity(int type) {
		
		int rid = R.string.pref_about_support_url;
		
		switch (type) {
			case TYPE_KIYAKU:
				rid = R.string.pref_kiyaku_url;
				gaEventSetting("TOS", "TO_TOS");
				break;
			case TYPE_SUPPORT:
				rid = R.string.pref_about_support_url;
				gaEventSetting("QUESTION", "TO_QUESTION");
				break;
			case TYPE_DISNEY_SITE:
				rid = R.string.pref_about_disney_url;
				gaEventSetting("LINK", "TO_LINK_1");
				break;
			case TYPE_STORY:
				rid = R.string.pref_story_url;
				gaEventSetting("STORY", "TO_STORY");
				break;
			case TYPE_POLICY:
				rid = R.string.pref_about_policy_url;
				gaEventSetting("PRIVACYPOLICY", "TO_PRIVACYPOLICY");
				break;
			case TYPE_DISNEYNEWS_SITE:
				rid = R.string.pref_about_disneynews_url;
				gaEventSetting("LINK", "TO_LINK_2");
				break;
		}
		
		WebviewActivity.start(this, getString(rid));
		
	}
	
	// -------------------------------------------------------------
	// static param
	// -------------------------------------------------------------
	
	/**
	 * @param context
	 * @return version name, or an empty string if the package is not found
	 */
	public static String getVersion(Context context) {
		String pkgName = context.getPackageName();
		String versionName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					pkgName, PackageManager.GET_META_DATA
			);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Debug.error(e);
		}
		return versionName;
	}
	
	// -------------------------------------------------------------
	// landin
	
	
	public static boolean wasLandin(Context context) {
		// The setters for this flag and for the gps, dir, first-map and saved-picture flags only
		// ever write true, and this class has no method that clears them; reads default to false.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(R.string.pref_key_land_num), false);
	}
	
	public static void setLandin(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_land_num), true);
		e.commit();
	}
	
	// -------------------------------------------------------------
	// gps
	
	
	public static boolean isAllowGps(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(R.string.pref_key_allow_gps), false);
	}
	
	public static void setAllowGps(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_allow_gps), true);
		e.commit();
	}
	
	// -------------------------------------------------------------
	// dir
	
	public static boolean isAllowDir(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(R.string.pref_key_allow_dir), false);
	}
	
	public static void setAllowDir(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_allow_dir), true);
		e.commit();
	}
	
	// -------------------------------------------------------------
	// first map
	
	public static boolean isFirstMap(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(R.string.pref_key_firstmap), false);
	}
	
	public static void setFirstMap(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_firstmap), true);
		e.commit();
	}
	
	/**
	 * Returns "" when nothing is stored, the same value setFirstMapVer stores when the version
	 * lookup fails.
	 */
	public static String getFirstMapVer(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(context.getString(R.string.pref_key_firstmap_ver), "");
	}
	
	public static void setFirstMapVer(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		// Stores the version name of the running package as read by getVersion at the time of the
		// call.
		e.putString(context.getString(R.string.pref_key_firstmap_ver), getVersion(context));
		e.commit();
	}
	
	// -------------------------------------------------------------
	// user id
	
	public static void setUserId(Context context, String userid) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putString(context.getString(R.string.pref_key_userid), userid);
		e.commit();
	}
	
	/**
	 * @param context
	 * @return user id or null
	 */
	public static String getUserId(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null until setUserId has stored a value; onCreate uses that null to skip the SNS
		// status fetch.
		return pref.getString(context.getString(R.string.pref_key_userid), null);
	}
	
	// -------------------------------------------------------------
	// first guide
	
	public static boolean isFirstHelp(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(R.string.pref_key_isfirsthelp), false);
	}
	
	public static void setFirstHelp(Context context, boolean is) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_isfirsthelp), is);
		e.commit();
	}
	
	// -------------------------------------------------------------
	// secret effect
	
	public static boolean isSecretEffectSns(Context context) {
		return true;
	}
	
	public static void setSecretEffectSns(Context context, boolean sns) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_secret_effect_sns), sns);
		e.commit();
	}
	
	public static boolean isSecretEffectKeyword(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the n11 key; the N13 pair below reads and writes a separate key.
		boolean is_effect = pref.getBoolean(context.getString(R.string.pref_key_secret_effect_n11), false);
		return is_effect;
	}
	
	public static void setSecretEffectKeyword(Context context, boolean is) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_secret_effect_n11), is);
		e.commit();
	}
	
	public static boolean isSecretEffectKeywordN13(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(R.string.pref_key_secret_effect_n13), false);
	}
	
	public static void setSecretEffectKeywordN13(Context context, boolean is) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_secret_effect_n13), is);
		e.commit();
	}
	
	// -------------------------------------------------------------
	// picture
	
	public static boolean isHaveSavedPicture(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(R.string.pref_key_saved_picture), false);
	}
	
	public static void setHaveSavedPicture(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_saved_picture), true);
		e.commit();
	}
	
	// -------------------------------------------------------------
	// sns user name
	
	public static void setSnsUserName(Context context, int type, String val) {
		switch (type) {
			case PrefActivity.TYPE_KIYAKU:
				putString(context, R.string.pref_key_sns_twitter_name, val);
				break;
			case PrefActivity.TYPE_STORY:
				putString(context, R.string.pref_key_sns_mixi_name, val);
				break;
			case PrefActivity.TYPE_DISNEY_SITE:
				putString(context, R.string.pref_key_sns_facebook_name, val);
				break;
		}
	}
	
	/**
	 * Despite its name, key holds the stored user name, which is null for an unmapped type or a
	 * name that was never stored.
	 */
	public static String getSnsUserName(Context context, int type) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		String key = null;
		
		switch (type) {
			case PrefActivity.TYPE_KIYAKU:
				key = pref.getString( context.getString(R.string.pref_key_sns_twitter_name), null);
				break;
			case PrefActivity.TYPE_STORY:
				key = pref.getString( context.getString(R.string.pref_key_sns_mixi_name), null);
				break;
			case PrefActivity.TYPE_DISNEY_SITE:
				key = pref.getString( context.getString(R.string.pref_key_sns_facebook_name), null);
				break;
		}
		
		return key;
	}
	
	/**
	 * Removing the key on null makes later getString calls with a null default return null again.
	 */
	private static void putString(Context context, int keyId, String val) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		if( val == null ){
			e.remove( context.getString(keyId) );
		}else{
			e.putString( context.getString(keyId), val);
		}
		e.commit();
	}
	
	// -------------------------------------------------------------
	// sns is connect
	
	public static int isConnectSns(Context context, int type) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		int key_id = -1;
		int result = -1;
		
		switch (type) {
			case PrefActivity.TYPE_KIYAKU:
				key_id = R.string.pref_key_sns_twitter;
				break;
			case PrefActivity.TYPE_STORY:
				key_id = R.string.pref_key_sns_mixi;
				break;
			case PrefActivity.TYPE_DISNEY_SITE:
				key_id = R.string.pref_key_sns_facebook;
				break;
		}
		
		if( key_id != -1 ){
			result = pref.getInt( context.getString(key_id), -1);
		}
	
		return result;
	}
	
	/**
	 * An unmapped type writes nothing, since key_id stays -1.
	 */
	public static void setIsConnectSns(Context context, int type, int flag) {
		int key_id = -1;
		
		switch (type) {
			case PrefActivity.TYPE_KIYAKU:
				key_id = R.string.pref_key_sns_twitter;
				break;
			case PrefActivity.TYPE_STORY:
				key_id = R.string.pref_key_sns_mixi;
				break;
			case PrefActivity.TYPE_DISNEY_SITE:
				key_id = R.string.pref_key_sns_facebook;
				break;
		}
		
		if( key_id != -1 ){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			Editor e = pref.edit();
			e.putInt( context.getString(key_id), flag);
			e.commit();
		}
	}
	
	// -------------------------------------------------------------
	// sound check
	
	public static boolean isSoundAuto(Context context) {
		boolean result = true;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// When the key was never written, the default comes from the
		// R.bool.pref_sound_auto_default_value resource, so the initial true is always replaced.
		result = pref.getBoolean(context.getString(R.string.pref_key_sound_auto), context.getResources().getBoolean(R.bool.pref_sound_auto_default_value));
		return result;
	}
	
	// -------------------------------------------------------------
	// other
	// -------------------------------------------------------------
	// boot
	
	public static void start(Activity activity) {
		Intent it = new Intent( activity, PrefActivity.class );
		activity.startActivity(it);
	}
	
	// -------------------------------------------------------------
	// ga
	
	private void gaEventSetting(String key, String label) {
		// Every event from this screen uses category "SETTING" and value 0.
		EasyTracker.getTracker().sendEvent("SETTING", key, label, 0l);
	}
	
	// -------------------------------------------------------------
	// map new pin
	
	public static void setMapNew(Context context, boolean isnew) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_map_new), isnew);
		e.commit();
	}
	
	public static boolean isMapNew(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(R.string.pref_key_map_new), false);
	}
	
	// -------------------------------------------------------------
	// park in
	
	public static void setParkIn(Context context, boolean isin) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_isparkin), isin);
		e.commit();
	}
	
	public static boolean isParkIn(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(R.string.pref_key_isparkin), false);
	}
	
	// -------------------------------------------------------------
	// push and spots
	
	public static boolean isPushInit(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(R.string.pref_key_corepush_init), false);
	}
	
	public static void setPushInit(Context context, boolean isflag) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_corepush_init), isflag);
		e.commit();
	}
	
	/**
	 * Effect types that getSpotKeyId does not map are ignored here, and the matching getter
	 * returns false for them.
	 */
	public static void setSpotNew(Context context, int effectType, boolean isnew) {
		int id = getSpotKeyId(effectType, SPOT_KEY_TYPE_NEW);
		if( id == -1 ){
			return;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(id), isnew);
		e.commit();
	}
	
	public static boolean isSpotNew(Context context, int effectType) {
		int id = getSpotKeyId(effectType, SPOT_KEY_TYPE_NEW);
		if( id == -1 ){
			return false;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(id), false);
	}
	
	/**
	 * The parameter named isnew is written to the opened-flag column of SPOT_KEY_IDS, not to the
	 * new-flag column.
	 */
	public static void setSpotOpended(Context context, int effectType, boolean isnew) {
		int id = getSpotKeyId(effectType, SPOT_KEY_TYPE_OPEN);
		if( id == -1 ){
			return;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(id), isnew);
		e.commit();
	}
	
	public static boolean isSpotOpened(Context context, int effectType) {
		int id = getSpotKeyId(effectType, SPOT_KEY_TYPE_OPEN);
		if( id == -1 ){
			return false;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(id), false);
	}
	
	public static boolean isRegistedCorePushToken(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(R.string.pref_key_corepush_registed), false);
	}
	
	public static void setRegistedCorePushToken(Context context, boolean isflag) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putBoolean(context.getString(R.string.pref_key_corepush_registed), isflag);
		e.commit();
	}
	
	public static void setBootTime(Context context, long time) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putLong(context.getString(R.string.pref_key_boottime), time);
		e.commit();
	}
	
	public static long getBootTime(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when no boot time has been stored.
		return pref.getLong(context.getString(R.string.pref_key_boottime), 0l);
	}
	
	public static void setParkInDate(Context context, String date) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = pref.edit();
		e.putString(context.getString(R.string.pref_key_parkin_date), date);
		e.commit();
	}
	
	public static String getParkInDate(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(context.getString(R.string.pref_key_parkin_date), "");
	}
	
	/**
	 * Maps an effect type to a row of SPOT_KEY_IDS, then picks the column given by type. For
	 * example, effectType 33 gives row 0, and with SPOT_KEY_TYPE_NEW the result is
	 * pref_key_spot_new_castle. An unlisted effect type such as 5 leaves inx at -1, and the method
	 * returns -1.
	 */
	private static int getSpotKeyId(int effectType, int type) {
		int result = -1;
		int inx = -1;
		
		// maps an effect type to its row in SPOT_KEY_IDS
		switch( effectType ){
			case 0:
			case 10:
			case 30:
			case 33:
			case 38:
			case 42:
				inx = 0;
				break;
			case 1:
			case 11:
			case 31:
			case 34:
			case 39:
			case 43:
				inx = 1;
				break;
			case 2:
			case 44:
				inx = 2;
				break;
			case 3:
			case 45:
				inx = 3;
				break;
			case 24:
				inx = 4;
				break;
			case 25:
				inx = 5;
				break;
			case 28:
				inx = 6;
				break;
			case 29:
				inx = 7;
				break;
			case 35:
				inx = 8;
				break;
			case 36:
				inx = 9;
				break;
			case 40:
				inx = 10;
				break;
			case 41:
				inx = 11;
				break;
			case 48:
				inx = 12;
				break;
		}
		
		if( inx != -1 ){
			result = SPOT_KEY_IDS[inx][type];
		}
		
		return result;
	}
	
	// -------------------------------------------------------------
	// ga tracknig
	
	private BaseApplication getBaseApplication(){
		return (BaseApplication)getApplication();
	}
	
	/**
	 * Wraps a single key and value pair in a map so that both overloads reach
	 * BaseActivity.trackingPostAction the same way.
	 */
	public void trackingPostAction(String key, String cls) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(key, cls);
		trackingPostAction(params);
	}
	
	public void trackingPostAction(Map<String, String> params) {
		BaseActivity.trackingPostAction(this, _tracking, params);
	}
	
	/**
	 * The event name becomes the map key, and the value is the where-string that BaseActivity
	 * builds from the application's park-in state at call time.
	 */
	public void trackingPostWhere(String cls) {
		trackingPostAction( cls, BaseActivity.trackingGetWhereString(getBaseApplication().isParkIn()));
	}
	
}
