// Stand-in for the closed Umeng SDK, written for this project: no network, just enough for the app to run.
package com.umeng.socialize.bean;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

public class SocializeConfig {

	public void removePlatform(SHARE_MEDIA... platforms) {
	}

	public UMWXHandler supportWXPlatform(Context context, String appId, String url) {
		return new UMWXHandler();
	}

	public UMWXHandler supportWXCirclePlatform(Context context, String appId, String url) {
		return new UMWXHandler();
	}

	public void supportQQPlatform(Activity activity, String appId, String url) {
	}

	public void setSsoHandler(UMSsoHandler handler) {
	}

	public void setSinaSsoHandler(SinaSsoHandler handler) {
	}

	/** No SSO login happens here, so no handler waits for an activity result. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
