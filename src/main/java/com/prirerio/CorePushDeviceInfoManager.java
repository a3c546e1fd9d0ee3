package com.prirerio;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Facts about this device that are sent with push registrations and launch reports.
 */
public class CorePushDeviceInfoManager {

	/**
	 * The device's Android id.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Lower-case hex SHA-256 of the device id, so the id itself is not sent.
	 */
	public static String getHashedDeviceId(Context context) {
		try {
			String id = getDeviceId(context);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(id).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Now, as the time of last use, e.g. "2014-03-01 12:34:56".
	 */
	public static String getLastUpdatedDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
}
