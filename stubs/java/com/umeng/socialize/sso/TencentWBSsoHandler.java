// Stand-in for the closed Umeng SDK, written for this project: no network, just enough for the app to run.
package com.umeng.socialize.sso;

public class TencentWBSsoHandler extends UMSsoHandler {
}
