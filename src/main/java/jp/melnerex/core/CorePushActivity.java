/*
 * A screen-less activity opened from a push notification: it forwards the notification intent's
 * extras to MainActivity and finishes at once.
 */
package jp.melnerex.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CorePushActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 通知された内容を取得する
		Intent intent = getIntent();
		checkIntent(intent);
		
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		checkIntent(intent);
		
		finish();
	}

	private void checkIntent(Intent intent) {

		Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
		// Copies all extras of the incoming intent, so MainActivity gets the notification payload.
		myIntent.putExtras(intent);
	    startActivity(myIntent);
	}
}
