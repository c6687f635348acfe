// Stand-in for the closed Umeng SDK, written for this project: no network, just enough for the app to run.
package com.umeng.socialize.controller;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new UMSocialService();
	}
}
