// Stand-in for the closed Umeng SDK, written for this project: no network, just enough for the app to run.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {

	public void setShareMedia(UMImage image) {
	}

	public void setAppWebSite(String url) {
	}
}
