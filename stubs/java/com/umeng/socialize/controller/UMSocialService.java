// Stand-in for the closed Umeng SDK, written for this project: no network, just enough for the app to run.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMediaObject;

public class UMSocialService {

	private final SocializeConfig config = new SocializeConfig();
	private String shareContent;
	private UMediaObject shareMedia;
	private String appWebSite;

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareMedia(UMediaObject media) {
		shareMedia = media;
	}

	public void setAppWebSite(SHARE_MEDIA platform, String url) {
		appWebSite = url;
	}

	/** Shows the share text and link in a plain dialog instead of the SDK's platform board. */
	public void openShare(Activity activity, boolean forceLogin) {
		String text = shareContent;
		String link = appWebSite;
		if (shareMedia instanceof BaseShareContent) {
			BaseShareContent media = (BaseShareContent) shareMedia;
			if (text == null) text = media.getShareContent();
			if (link == null) link = media.getTargetUrl();
		}
		String message = text == null ? "" : text;
		if (link != null && !link.equals(text)) {
			message = message + "\n" + link;
		}
		new AlertDialog.Builder(activity).setTitle("分享").setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
