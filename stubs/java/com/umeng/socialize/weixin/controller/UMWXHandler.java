// Stand-in for the closed Umeng SDK, written for this project: no network, just enough for the app to run.
package com.umeng.socialize.weixin.controller;

public class UMWXHandler {

	public void setWXTitle(String title) {
	}

	public void setCircleTitle(String title) {
	}
}
