/*
 * Base for the app's activities that wires up analytics and a shared "changing activity" flag. The
 * flag is set by finish and by every startActivity and startActivityForResult override here, and
 * cleared in onResume, so subclasses can ignore input while a transition is under way. onStart and
 * onStop report the activity to EasyTracker, and the gaEvent methods send events whose category
 * gains a "PARK_" prefix while the application's park flag is on. The tracking methods post
 * key-value actions through a Tracking instance after refreshing user properties, and onDestroy
 * releases drawables across the content view tree.
 */
package jp.melnerex.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Map;

import jp.melnerex.surface.BaseSurfaceView;
import jp.melnerex.tracking.Tracking;

public abstract class BaseActivity extends FragmentActivity {
  
  private boolean _isChangingActivity = false;
  private Tracking _tracking = null;

  
  /* (非 Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // EasyTracker is given a context here so that activityStart in onStart can report this
    // activity.
    EasyTracker.getInstance().setContext(this);
    
    _tracking = Tracking.getInstance(this);
  }
  
  protected BaseApplication getBaseApplication() {
    return (BaseApplication)super.getApplication();
  }
  
  /**
   * Runs after super.onDestroy and walks the whole content view tree through disposeViews,
   * dropping the drawable references held by its views.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // メモリリーク対策
    ViewGroup root = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
    BaseActivity.disposeViews(root);
  }
  
  /**
   * dispose Views 
   * @param view
   */
  public static void disposeViews( View view )
  {
    // is it dispose type?
    if( view instanceof ImageButton ) {
      ImageButton button = (ImageButton)view;
      button.setImageDrawable( null );
    } else if( view instanceof ImageView ) {
      ImageView imageView = (ImageView)view;
      imageView.setImageDrawable( null );
    } else if( view instanceof SeekBar ) {
      SeekBar seekBar = (SeekBar)view;
      seekBar.setProgressDrawable( null );
      seekBar.setThumb( null );
    } else if (view instanceof BaseSurfaceView) {
      BaseSurfaceView baseSurfaceView = (BaseSurfaceView)view;
      baseSurfaceView.destroy();
    }
    // general
    view.setBackgroundDrawable( null );
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup)view;
      final int n = viewGroup.getChildCount();
      for (int i = 0; i < n; i++) {
        disposeViews(viewGroup.getChildAt(i));
      }
    }
  }
  
  
  @Override
  protected void onResume() {
    super.onResume();

    // A resumed activity is no longer leaving, so the guard set by an earlier start or finish is
    // cleared.
    _isChangingActivity = false;
  }
  
  /* (非 Javadoc)
   * @see android.app.Activity#finish()
   */
  @Override
  public void finish() {
    _isChangingActivity = true;
    super.finish();
  }
  
  public void setChangingActivity() {
    _isChangingActivity = true;
  }
  
  public boolean isChangingActivity() {
    return _isChangingActivity;
  }

  @Override
  public void startActivity(final Intent intent) {
    _isChangingActivity = true;
    super.startActivity(intent);
  }
  
  @Override
  public void startActivity(final Intent intent, final Bundle options) {
    _isChangingActivity = true;
    super.startActivity(intent, options);
  }

  @Override
  public void startActivityForResult(final Intent intent, final int requestCode) {
    _isChangingActivity = true;
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  public void startActivityForResult(final Intent intent, final int requestCode, final Bundle options) {
    _isChangingActivity = true;
    super.startActivityForResult(intent, requestCode, options);
  }

  // GA tag ------
  
  @Override
  protected void onStart() {
    super.onStart();
    // For google analytics
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // For google analytics
    EasyTracker.getInstance().activityStop(this);
  }
  
  public void gaViewTop() {
    EasyTracker.getTracker().sendView("/TOP");
  }
  
  public void gaViewForeground() {
    EasyTracker.getTracker().sendView("/FOREGROUND");
  }
  
  /**
   * For example, gaEventAlbum sends the category "PARK_ALBUM" inside the park and "ALBUM" outside
   * it.
   */
  private String getParkGaHeader() {
    // パーク内では"PARK_"をつける
    return getBaseApplication().isParkIn() ? "PARK_" : "";
  }
  
  public void gaEventTop(final String action, final String label) {
    EasyTracker.getTracker().sendEvent(getParkGaHeader() + "TOP", action, label, 0L);
  }
  
  public void gaEventCamera(final String action, final String label) {
    EasyTracker.getTracker().sendEvent(getParkGaHeader() + "CAMERA", action, label, 0L);
  }
  
  /**
   * The prefix sits after "CAMERA/", giving "CAMERA/PARK_CAMERA" or "CAMERA/CAMERA".
   */
  public void gaEventCamera2(final String action, final String label) {
    EasyTracker.getTracker().sendEvent("CAMERA/" + getParkGaHeader() + "CAMERA", action, label, 0L);
  }
  
  /**
   * Always sends "CAMERA/CAMERA", whatever the park flag.
   */
  public void gaEventCamera2NoPark(final String action, final String label) {
    EasyTracker.getTracker().sendEvent("CAMERA/CAMERA", action, label, 0L);
  }
  
  public void gaEventSave(final String action, final String label) {
    EasyTracker.getTracker().sendEvent(getParkGaHeader() + "SAVE", action, label, 0L);
  }
  
  public void gaEventShare(final String action, final String label) {
    EasyTracker.getTracker().sendEvent(getParkGaHeader() + "SHARE", action, label, 0L);
  }
  
  public void gaEventAlbum(final String action, final String label) {
    EasyTracker.getTracker().sendEvent(getParkGaHeader() + "ALBUM", action, label, 0L);
  }
  
  public void gaEventMap(final String action, final String label) {
    EasyTracker.getTracker().sendEvent(getParkGaHeader() + "MAP", action, label, 0L);
  }
  
  public void gaEventNews(final String action, final String label) {
    EasyTracker.getTracker().sendEvent(getParkGaHeader() + "NEWS", action, label, 0L);
  }
  
  public void gaEventSetting(final String action, final String label) {
    EasyTracker.getTracker().sendEvent(getParkGaHeader() + "SETTING", action, label, 0L);
  }
  
  // end of GA tag ------
  
  public void trackingPostWhere(final String param, final boolean isPark) {
    trackingPostAction(param, trackingGetWhereString(isPark));
  }
  
  /**
   * Maps the park flag to the location value posted by trackingPostWhere.
   */
  public static String trackingGetWhereString(final boolean isPark) {
    return (isPark) ? "park" : "outside";
  }
  
  public void trackingPostAction(final String param, final String value) {
    Map<String, String> params = new HashMap<String, String>();
    params.put(param, value);
    trackingPostAction(params);
  }
  
  public void trackingPostAction(final Map<String, String> params) {
    trackingPostAction(this, _tracking, params);
  }
  
  // SNS接続状態などのユーザープロパティを設定してからPOSTする
  public static void trackingPostAction(final Context context, final Tracking tracking, final Map<String, String> params) {
    // A stored value of 1 from PrefActivity.isConnectSns is reported as "true"; any other value is
    // reported as "false".
    final String fb_connected = (PrefActivity.isConnectSns(context, 3) == 1) ? "true" : "false";
    final String tw_connected = (PrefActivity.isConnectSns(context, 1) == 1) ? "true" : "false";
    final String mx_connected = (PrefActivity.isConnectSns(context, 2) == 1) ? "true" : "false";
    tracking.setUserProperty("fb_connected", fb_connected);
    tracking.setUserProperty("tw_connected", tw_connected);
    tracking.setUserProperty("mx_connected", mx_connected);
    // Seeds the park entry counter with "0" when it is missing, so trackingSetParkIn can parse it
    // as an integer.
    final String parkmode_cnt = tracking.getUserProperty("parkmode_cnt");
    if (parkmode_cnt == null) {
      tracking.setUserProperty("parkmode_cnt", "0");
    }
    if (tracking.getUserId() == null)
    {
      String myUuid = PrefActivity.getUserId(context);
      // Without a stored user id the post is skipped entirely, after the user properties above
      // have already been set.
      if( myUuid == null ) {
        return;
      }
      tracking.setUserId(myUuid);
    }
    long l = System.currentTimeMillis();
    // Adds the current time in whole seconds since the epoch, truncated to int, to the caller's
    // map before posting.
    params.put("action_time", "" + (int)(l/1000));
    tracking.post(params);
  }
  
  public void trackingPostBoottime() {
    final long now = System.currentTimeMillis();
    // A stored boot time of 0 means none has been recorded, so nothing is posted on that call; the
    // current time is stored either way.
    if (PrefActivity.getBootTime(this) != 0) {
      // Elapsed time is sent in whole seconds: a stored time of 1000000 ms and a current time of
      // 1005000 ms post "5".
      trackingPostAction("boot_time", String.valueOf((long)(int)((now - PrefActivity.getBootTime(this))/1000)));
    }
    PrefActivity.setBootTime(this, now);
  }
  
  public void trackingPosBootGps(final double lat, final double lng) {
    // Joins the coordinates with a plus sign, so 35.5 and 139.5 give "35.5+139.5".
    trackingPostAction("boot_gps", lat + "+" + lng);
  }
  
  public void trackingSetUserProperty(final String key, final String value) {
    _tracking.setUserProperty(key, value);
  }
  
  public String trackingGetUserProperty(final String key) {
    return _tracking.getUserProperty(key);
  }

  // パークに入った回数をカウントする
  public void trackingSetParkIn(final boolean parkIn) {
    // Counts only a change from outside to inside, judged by the stored preference; repeated calls
    // with true while already inside do not increment.
    if (!PrefActivity.isParkIn(this) && parkIn) {
      final String str = trackingGetUserProperty("parkmode_cnt");
      trackingSetUserProperty("parkmode_cnt", String.valueOf(Integer.parseInt(str) + 1));
    }
    // The preference is updated after the check, so the next call compares against this state.
    PrefActivity.setParkIn(this, parkIn);
  }
}
