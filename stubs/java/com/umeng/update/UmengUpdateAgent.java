// Stand-in for the closed Umeng SDK, written for this project: no network, just enough for the app to run.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "update check skipped: no update service in this build");
	}
}
