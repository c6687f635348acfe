/*
 * Unit conversion, resource lookup and a thread-safe view id counter.
 */
package com.dordetor.app.mall.util;

import java.util.concurrent.atomic.AtomicInteger;

import android.content.Context;

public class Util {
	private static final AtomicInteger nextId = new AtomicInteger(1);

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 rounds to nearest: 33 dp at density 1.5 is 49.5 and becomes 50.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public static String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	/** Like View.generateViewId (API 17): ids below 0x00FFFFFF never clash with aapt's 0x7f ids. */
	public static int autogenerateId() {
		for (;;) {
			int result = nextId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) {
				newValue = 1;
			}
			// A failed compareAndSet means another thread took this value, so the loop retries and
			// no two callers get the same id before it wraps.
			if (nextId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
}
