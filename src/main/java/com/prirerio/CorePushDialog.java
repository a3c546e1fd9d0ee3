/*
 * Shows a pushed notification as a full-screen popup activity built in code, with a title, an
 * icon, a message and two buttons. onCreate reads the cp_ extras from the launching intent, picks
 * the icon resource, sizes every view from the display dimensions and sets the layout. onNewIntent
 * reuses that layout and only swaps the text and icon, so it depends on onCreate having run. One
 * button closes the popup and the other opens the app's chosen activity, passing the same extras
 * on.
 */
package com.prirerio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CorePushDialog extends Activity {
	
	/**
	 * Kept as fields so onNewIntent can update these views in place.
	 */
	protected TextView titleText;
	protected ImageView icon;
	protected TextView msgText;
	protected Button positiveButton;
	protected Button negativeButton;
	
	/**
	 * Extras held so the open button can forward them unchanged.
	 */
	protected String cpDate;
	protected String cpTitle;
	protected String cpMessage;
	protected String cpUrl;
	protected String cpPushId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		cpDate = intent.getStringExtra("cp_date");
		cpTitle = intent.getStringExtra("cp_title");
		cpMessage = intent.getStringExtra("cp_message");
		cpUrl = intent.getStringExtra("cp_url");
		cpPushId = intent.getStringExtra("cp_push_id");
		
		int iconResourceId;
		// A nonzero id set on the manager wins; otherwise the saved preference is used, or 0 if
		// none was saved.
		if (CorePushManager.getInstance().getIconResourceId() != 0) {
			iconResourceId = CorePushManager.getInstance().getIconResourceId();
		} else {
			SharedPreferences preferences = getApplicationContext().getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE);
			iconResourceId = preferences.getInt("CORE_PUSH_ICON_RESOURCE_ID", 0);
		}
		
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// Example for a 720 by 1280 display: the popup column is 648 wide, each button is
		// 720*0.9/2-10 = 314 wide, and the icon is 115 square.
		int dWidth = disp.getWidth();
		int dHeight = disp.getHeight();
		
		// This local button, not the field, is the one shown; clicking it finishes the activity.
		Button positiveButton = new Button(CorePushDialog.this);
		positiveButton.setText("閉じる");
		positiveButton.setLayoutParams(new LinearLayout.LayoutParams((int)(dWidth * 0.9/2 - 10), LinearLayout.LayoutParams.FILL_PARENT));
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CorePushDialog.this.finish();
			}
		});
		
		Button negativeButton = new Button(CorePushDialog.this);
		negativeButton.setText("表示");
		negativeButton.setLayoutParams(new LinearLayout.LayoutParams((int)(dWidth * 0.9/2 - 10), LinearLayout.LayoutParams.FILL_PARENT));
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity class set on the manager is preferred; the class name saved in
				// preferences is the fallback when none is set.
				String className = getApplicationContext().getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE).getString("CORE_PUSH_ACTIVITY_CLASS", null);
				Class<?> clazz = null;
				if (CorePushManager.getInstance().getActivity() == null) {
					try {
						clazz = Class.forName(className);
					} catch (ClassNotFoundException e) {
					} catch (Exception e) {
					}
				} else {
					clazz = CorePushManager.getInstance().getActivity();
				}
				Intent notificationIntent = new Intent(getApplicationContext(), clazz);
				notificationIntent.putExtra("cp_date", cpDate);
				notificationIntent.putExtra("cp_title", cpTitle);
				notificationIntent.putExtra("cp_message", cpMessage);
				notificationIntent.putExtra("cp_url", cpUrl);
				notificationIntent.putExtra("cp_push_id", cpPushId);
				// NEW_TASK is needed because the start goes through the application context;
				// CLEAR_TOP removes any activities above an existing instance of the target.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getApplicationContext().startActivity(notificationIntent);
				// Closes the popup once the target has been started.
				CorePushDialog.this.finish();
			}
		});
		
		// title bar and button row heights are based on half the screen height
		int halfHeight = dHeight / 2;
		
		LinearLayout ll1 = new LinearLayout(CorePushDialog.this);
		ll1.setOrientation(LinearLayout.VERTICAL);
		ll1.setLayoutParams(new LinearLayout.LayoutParams((int)(dWidth * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout ll2 = new LinearLayout(CorePushDialog.this);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		ll2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll2.setBackgroundColor(Color.argb(230, 255, 255, 255));
		// The row is at least as tall as the icon plus 20 pixels, e.g. 115 + 20 = 135 at width
		// 720.
		ll2.setMinimumHeight((int) (dWidth * 0.8/5) + 20);
		
		LinearLayout ll3 = new LinearLayout(CorePushDialog.this);
		ll3.setOrientation(LinearLayout.HORIZONTAL);
		// At height 1280, halfHeight is 640, so this button row is 128 + 32 = 160 tall.
		ll3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, halfHeight/5 + (halfHeight/20)));
		
		titleText = new TextView(CorePushDialog.this);
		titleText.setText(cpTitle);
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(20);
		
		LinearLayout tv1 = new LinearLayout(CorePushDialog.this);
		tv1.setOrientation(LinearLayout.HORIZONTAL);
		// The title strip is a fifth of half the height, which is 128 at height 1280.
		tv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (halfHeight/5)));
		tv1.setGravity(Gravity.CENTER_VERTICAL);
		tv1.setPadding(15,0,15,0);
		tv1.addView(titleText);
		ll1.addView(tv1);

		icon = new ImageView(CorePushDialog.this);
		icon.setImageResource(iconResourceId);
		icon.setScaleType(ScaleType.FIT_START);
		icon.setLayoutParams(new LinearLayout.LayoutParams((int)(dWidth * 0.8/5), (int)(dWidth * 0.8/5)));
		
		LinearLayout tv2 = new LinearLayout(CorePushDialog.this);
		// The icon cell is a quarter of 80% of the width, 144 at width 720, which leaves room
		// around the 115-pixel icon.
		tv2.setLayoutParams(new LinearLayout.LayoutParams((int) (dWidth * 0.8/4), LinearLayout.LayoutParams.FILL_PARENT));
		tv2.setGravity(Gravity.CENTER);
		tv2.setPadding(15,0,5,0);
		tv2.addView(icon);

		msgText = new TextView(CorePushDialog.this);
		msgText.setText(cpMessage);
		msgText.setTextColor(Color.rgb(50, 50, 50));
		msgText.setTextSize(20);
		// Long messages are cut to ten lines.
		msgText.setMaxLines(10);
		
		LinearLayout tv3 = new LinearLayout(CorePushDialog.this);
		tv3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		tv3.setGravity(Gravity.CENTER_VERTICAL);
		tv3.addView(msgText);
		tv3.setPadding(15,15,15,15);
		
		ll2.addView(tv2);
		ll2.addView(tv3);

		ll1.addView(ll2);
		
		LinearLayout btn = new LinearLayout(CorePushDialog.this);
		btn.setOrientation(LinearLayout.HORIZONTAL);
		btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		btn.setPadding(0,5,0,0);
		btn.addView(positiveButton);
		btn.addView(negativeButton);
		
		ll3.setGravity(Gravity.CENTER);
		ll3.addView(btn);
		
		ll1.addView(ll3);
		
		LinearLayout wrap = new LinearLayout(CorePushDialog.this);
		wrap.setOrientation(LinearLayout.VERTICAL);
		// The outer layout fills the whole display, and the popup column sits at its top left.
		wrap.setLayoutParams(new LinearLayout.LayoutParams(dWidth, dHeight));
		wrap.addView(ll1);
		
		setContentView(wrap);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this notification.
		this.setIntent(intent);

		cpDate = intent.getStringExtra("cp_date");
		cpTitle = intent.getStringExtra("cp_title");
		cpMessage = intent.getStringExtra("cp_message");
		cpUrl = intent.getStringExtra("cp_url");
		cpPushId = intent.getStringExtra("cp_push_id");
		
		int iconResourceId;
		// Same icon choice as in onCreate, so a newer manager setting or preference takes effect.
		if (CorePushManager.getInstance().getIconResourceId() != 0) {
			iconResourceId = CorePushManager.getInstance().getIconResourceId();
		} else {
			iconResourceId = getApplicationContext().getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE).getInt("CORE_PUSH_ICON_RESOURCE_ID", 0);
		}

		// The views from onCreate are updated in place while sizes and buttons are kept; the open
		// button reads the cp fields when clicked, so it acts on the new notification.
		titleText.setText(cpTitle);
		msgText.setText(cpMessage);
		icon.setImageResource(iconResourceId);
	}
}
