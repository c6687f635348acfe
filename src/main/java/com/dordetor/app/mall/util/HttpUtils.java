/*
 * Static pass-throughs send HTTP POST and GET requests and file uploads through CustomHttpClient
 * and return its String result. Protocol, IO and access exceptions from those calls propagate to
 * the caller. The network-state checks delegate to NetWorkHelper: three of them catch any
 * Exception, log it, and fall back to false or do nothing. The roaming check lets exceptions
 * through. The class holds no state, so its calls need no particular order.
 */
package com.dordetor.app.mall.util;

import android.content.Context;
import android.util.Log;

import com.dordetor.app.mall.api.CustomHttpClient;
import com.dordetor.app.mall.api.NetWorkHelper;
import com.dordetor.app.mall.exceptions.AccessInternetException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

public class HttpUtils {

	/**
	 * 以http post的方式提交api数据 *
	 */
	public static String postApi(Context context, String strUrl,
			List<NameValuePair> nvps) throws ClientProtocolException,
			IOException, AccessInternetException {
		// Uses the three-argument client call, without the login flag that the other postApi
		// overload forwards.
		return CustomHttpClient.PostFromWebByHttpClient(context, strUrl, nvps);
	}

	/**
	 * 以http post的方式提交api数据 *
	 */
	public static String postApi(Context context, String strUrl,
			List<NameValuePair> nvps, boolean isLogin)
			throws ClientProtocolException, IOException,
			AccessInternetException {
		// isLogin is passed through unchanged; its effect is decided inside CustomHttpClient.
		return CustomHttpClient.PostFromWebByHttpClient(context, strUrl, nvps,
				isLogin);
	}

	/**
	 * 以http get的方式提交api数据 *
	 */
	public static String getApi(Context context, String strUrl)
			throws ClientProtocolException, IOException,
			AccessInternetException {
		return CustomHttpClient.getFromWebByHttpClient(context, strUrl);
	}

	/**
	 * 以http get的方式提交api数据 *
	 */
	public static String getApi(Context context, String strUrl, boolean isLogout)
			throws ClientProtocolException, IOException,
			AccessInternetException {
		// Same as the one-argument getApi, but also forwards isLogout to the client.
		return CustomHttpClient.getFromWebByHttpClient(context, strUrl,
				isLogout);
	}

	/**
	 * 上传文件到服务器
	 */
	public static String uploadFile(Context context, File file, String actionUrl)
			throws ClientProtocolException, IOException,
			AccessInternetException {
		// Upload failures surface only as the declared exceptions; the returned String is whatever
		// the client yields.
		return CustomHttpClient.uploadFile(context, file, actionUrl);
	}

	/**
	 * 确认手机是否打开gprs 3G *
	 */
	public static boolean isMobileDataEnable(Context context) {
		String TAG = "httpUtils.isMobileDataEnable()";
		// Starts as false, so any exception thrown by the helper reads as mobile data being off.
		boolean isMobileDataEnable = false;
		try {
			isMobileDataEnable = NetWorkHelper.isMobileDataEnable(context);
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null" before it is
			// logged.
			Log.e(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
		return isMobileDataEnable;
	}

	/**
	 * 判断是否有wifi连接 *
	 */
	public static boolean isWifiDataEnable(Context context) {
		String TAG = "httpUtils.isWifiDataEnable()";
		// Starts as false, so a failed check reports no Wi-Fi.
		boolean isWifiDataEnable = false;
		try {
			isWifiDataEnable = NetWorkHelper.isWifiDataEnable(context);
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
		return isWifiDataEnable;
	}

	/**
	 * 打开关闭网络数据开关 *
	 */
	public static void setMobileDataEnabled(Context context,
			boolean enabledFlag) {
		String TAG = "httpUtils.setMobileDataEnabled";
		try {
			// Failures are only logged, so callers get no sign that the switch did not change.
			NetWorkHelper.setMobileDataEnabled(context, enabledFlag);
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * 判断是否处于漫游状态 *
	 */
	public static boolean isNetworkRoaming(Context context) {
		// Unlike the other checks, exceptions from the helper are not caught here and reach the
		// caller.
		return NetWorkHelper.isNetworkRoaming(context);
	}
}
