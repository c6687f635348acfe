/*
 * Static helpers that read connectivity state from ConnectivityManager and TelephonyManager, plus
 * one that switches mobile data through reflection. Each call looks the manager up again from the
 * given Context, and nothing is cached between calls.
 */
package com.dordetor.app.mall.api;

import java.lang.reflect.Method;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetWorkHelper {
	private static ConnectivityManager cm(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean isMobileDataEnable(Context context) throws Exception {
		// isConnectedOrConnecting also counts a network that is still being set up as enabled.
		return cm(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
	}

	public static boolean isWifiDataEnable(Context context) throws Exception {
		return cm(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
	}

	/** Calls ConnectivityManager's hidden setMobileDataEnabled (gone on newer platforms). */
	public static void setMobileDataEnabled(Context context, boolean enabled) throws Exception {
		Method m = ConnectivityManager.class.getMethod("setMobileDataEnabled", boolean.class);
		m.invoke(cm(context), enabled);
	}

	public static boolean isNetworkRoaming(Context context) {
		NetworkInfo info = cm(context).getActiveNetworkInfo();
		// Roaming is reported only for an active mobile network, so no active network or Wi-Fi
		// yields false.
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.isNetworkRoaming();
	}
}
