/*
 * Stand-in for the push SDK (cn.jpush.android.api.JPushInterface), which no registry reached here
 * serves. It holds only what the app uses: the action and extra names, a registration id made and
 * kept on this device and handed to the app with an ACTION_REGISTRATION_ID broadcast, and whether
 * pushes are wanted. No push server is rebuilt: in a run, the push service's part is to send the
 * app's receiver these broadcasts.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
	/**
	 * These action and extra strings are not the push SDK's own, so receivers have to match them
	 * through these constants rather than the SDK's literal strings.
	 */
	public static final String ACTION_REGISTRATION_ID = "standin.push.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "standin.push.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "standin.push.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "standin.push.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "standin.push.intent.RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "standin.push.intent.CONNECTION_CHANGE";

	public static final String EXTRA_REGISTRATION_ID = "standin.push.extra.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "standin.push.extra.MESSAGE";
	public static final String EXTRA_EXTRA = "standin.push.extra.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "standin.push.extra.NOTIFICATION_ID";
	public static final String EXTRA_CONNECTION_CHANGE = "standin.push.extra.CONNECTION_CHANGE";

	private static final String PREFS = "standin_push";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Gives the device a registration id once, keeps it, and hands it to the app's receiver.
	 */
	public static void init(Context context) {
		String regId = getRegistrationID(context);
		if (regId.isEmpty()) {
			regId = UUID.randomUUID().toString().replace("-", "");
			prefs(context).edit().putString("regId", regId).commit();
		}
		Intent intent = new Intent(ACTION_REGISTRATION_ID);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.sendBroadcast(intent);
	}

	public static String getRegistrationID(Context context) {
		return prefs(context).getString("regId", "");
	}

	/**
	 * Unlike the SDK, which stops its push service, this only stores a flag, and nothing in this
	 * class reads it.
	 */
	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean("stopped", true).commit();
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean("stopped", false).commit();
	}
}
