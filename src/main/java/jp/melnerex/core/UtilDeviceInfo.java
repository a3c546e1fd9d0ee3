/*
 * Reads the SIM operator code through the platform TelephonyManager; the constants hold codes that
 * callers can compare with the result.
 */
package jp.melnerex.core;

import android.content.Context;
import android.telephony.TelephonyManager;

public class UtilDeviceInfo {
	public static final String CARRIER_DOCOMO = "44010";
	public static final String CARRIER_SOFTBANK = "44020";
	public static final String CARRIER_AU = "44070";

	public static String getCarrier(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		return telephonyManager.getSimOperator();
	}
}
