// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm, gcm.jar) together
// with the GCM service's side of register/unregister: there is no GCM service here, so this class
// answers the app itself with the REGISTRATION broadcast the service would send.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * The stored registration id, or "" when the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	/**
	 * Answers with a new registration id (a random UUID) in a REGISTRATION broadcast; the app's
	 * GCMBaseIntentService stores it and calls onRegistered.
	 */
	public static void register(Context context, String... senderIds) {
		sendRegistration(context, "registration_id", UUID.randomUUID().toString());
	}

	/**
	 * Answers with an "unregistered" REGISTRATION broadcast; the service clears the id and calls
	 * onUnregistered.
	 */
	public static void unregister(Context context) {
		sendRegistration(context, "unregistered", context.getPackageName());
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static void sendRegistration(Context context, String key, String value) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(key, value);
		context.sendBroadcast(intent, context.getPackageName() + ".permission.C2D_MESSAGE");
	}
}
