/*
 * Slides a view between two offsets over 200 ms, and setFillAfter leaves it drawn at the end
 * position.
 */
package com.dordetor.app.mall.util;

import android.view.View;
import android.view.animation.TranslateAnimation;

public class MoveBg {
	public static void moveFrontBg(View v, int startX, int toX, int startY, int toY) {
		TranslateAnimation anim = new TranslateAnimation(startX, toX, startY, toY);
		anim.setDuration(200);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}
}
