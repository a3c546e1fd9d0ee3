/*
 * Debug screen that shows the latitude, longitude, accuracy and range passed as intent extras,
 * then the rounded distance from that point to each boot-config spot. Each distance goes into a
 * fixed TextView chosen by spot id.
 */
package jp.melnerex.core;

import android.os.Bundle;
import android.widget.TextView;

import jp.melnerex.R;

public class DLocationActivity extends BaseActivity {
	
	public static final String KEY_LATITUDE = "lat";
	public static final String KEY_LONGITUDE = "lng";
	public static final String KEY_ACCURACY = "acc";
	public static final String KEY_DISTANCE = "range";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_location);
		
		// Missing extras default to 0, so each field then shows 0.0.
		double lat = getIntent().getDoubleExtra(KEY_LATITUDE, 0);
		double lng = getIntent().getDoubleExtra(KEY_LONGITUDE, 0);
		double acc = getIntent().getDoubleExtra(KEY_ACCURACY, 0);
		double dis = getIntent().getDoubleExtra(KEY_DISTANCE, 0);
		
        TextView l2 = (TextView) findViewById(R.id.debugLocationTextViewLat);
        l2.setText(lat + "");
        l2 = (TextView) findViewById(R.id.debugLocationTextViewLng);
        l2.setText(lng + "");
        l2 = (TextView) findViewById(R.id.debugLocationTextViewAq);
        // Accuracy is shown as the raw double, while range is rounded. Example: range 12.5 becomes
        // "13m".
        l2.setText(acc + "m");
        long distance = Math.round(dis);
        l2 = (TextView) findViewById(R.id.debugLocationTextViewDis);
        l2.setText(distance + "m");

		// Needs the boot status to be loaded already; this loop reads every spot in it.
		BootStatus boot = getBaseApplication().getBootStatus();
		int spotNum = boot.getSpotNum();
		for (int i = 0; i < spotNum; ++i) {
			long l = Math.round(boot.getSpot(i).getDistance(lat, lng));
			String id = boot.getSpot(i).getID();
			// Ids map to views out of order: 2 goes to P03, 4 to P02, 5 to P14 and 6 to P13. Any
			// other id is not shown.
			if (id.equals("1")) {
				l2 = (TextView) findViewById(R.id.debugLocationTextViewP01);
				l2.setText(l + "m");
			} else if (id.equals("2")) {
				l2 = (TextView) findViewById(R.id.debugLocationTextViewP03);
				l2.setText(l + "m");
			} else if (id.equals("3")) {
				l2 = (TextView) findViewById(R.id.debugLocationTextViewP04);
				l2.setText(l + "m");
			} else if (id.equals("4")) {
				l2 = (TextView) findViewById(R.id.debugLocationTextViewP02);
				l2.setText(l + "m");
			} else if (id.equals("6")) {
				l2 = (TextView) findViewById(R.id.debugLocationTextViewP13);
				l2.setText(l + "m");
			} else if (id.equals("5")) {
				l2 = (TextView) findViewById(R.id.debugLocationTextViewP14);
				l2.setText(l + "m");
			}
		}
	}
	
}
