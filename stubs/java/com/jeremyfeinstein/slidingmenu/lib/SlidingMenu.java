// Stand-in for the SlidingMenu library, written for this project from MainActivity's calls (button/back-key toggling only, no touch dragging).
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private int mode;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadow;
	private float fadeDegree;
	private float scrollScale;
	private CanvasTransformer transformer;
	private OnOpenedListener openedListener;
	private OnClosedListener closedListener;
	private boolean showing;
	private float percent;
	private ValueAnimator anim;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(GONE);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		this.mode = mode;
		updateBehind();
	}

	/**
	 * The touch mode is ignored here, unlike the SlidingMenu library, where it sets which touches
	 * on the content can drag the menu open.
	 */
	public void setTouchModeAbove(int touchMode) {
	}

	/**
	 * Does nothing here, unlike the library, where false stops the menu from being opened by
	 * dragging.
	 */
	public void setSlidingEnabled(boolean enabled) {
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		updateBehind();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setBehindScrollScale(float scale) {
		scrollScale = scale;
	}

	public void setBehindCanvasTransformer(CanvasTransformer t) {
		transformer = t;
	}

	public void setOnOpenedListener(OnOpenedListener l) {
		openedListener = l;
	}

	public void setOnClosedListener(OnClosedListener l) {
		closedListener = l;
	}

	/** Moves the activity's content view into this layout and puts this layout in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored: the content under android.R.id.content is always moved, as the
		// library does for SLIDING_CONTENT, whereas the library's SLIDING_WINDOW moves the whole
		// window decor.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (contentParent.getChildCount() > 0) {
			View content = contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			above.addView(content);
		}
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		above.setBackgroundResource(a.getResourceId(0, 0));
		a.recycle();
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind);
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void toggle() {
		if (showing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		slide(true);
	}

	public void showContent() {
		slide(false);
	}

	private void slide(final boolean open) {
		showing = open;
		behind.setVisibility(VISIBLE);
		if (anim != null) {
			ValueAnimator old = anim;
			anim = null;
			old.cancel();
		}
		final ValueAnimator va = ValueAnimator.ofFloat(percent, open ? 1f : 0f);
		va.setDuration(250);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setPercent((Float) animation.getAnimatedValue());
			}
		});
		va.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (anim != va) {
					return;
				}
				anim = null;
				if (open) {
					if (openedListener != null) openedListener.onOpened();
				} else {
					behind.setVisibility(GONE);
					if (closedListener != null) closedListener.onClosed();
				}
			}
		});
		anim = va;
		va.start();
	}

	private void updateBehind() {
		LayoutParams lp = (LayoutParams) behind.getLayoutParams();
		lp.leftMargin = mode == 1 ? behindOffset : 0;
		lp.rightMargin = mode == 1 ? 0 : behindOffset;
		behind.setLayoutParams(lp);
	}

	private void setPercent(float p) {
		percent = p;
		int dir = mode == 1 ? -1 : 1;
		int range = getWidth() - behindOffset;
		above.setTranslationX(dir * p * range);
		behind.setTranslationX(-dir * (1 - p) * scrollScale * range);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setPercent(percent);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child != behind) {
			boolean r = super.drawChild(canvas, child, drawingTime);
			if (shadow != null && percent > 0) {
				int edge = (int) (mode == 1 ? child.getRight() + child.getTranslationX()
						: child.getLeft() + child.getTranslationX() - shadowWidth);
				shadow.setBounds(edge, child.getTop(), edge + shadowWidth, child.getBottom());
				shadow.draw(canvas);
			}
			return r;
		}
		canvas.save();
		if (transformer != null) {
			transformer.transformCanvas(canvas, percent);
		}
		boolean r = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		if (fadeDegree > 0 && child.getVisibility() == VISIBLE) {
			canvas.save();
			canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
			canvas.drawColor(Color.argb((int) (fadeDegree * (1 - percent) * 255), 0, 0, 0));
			canvas.restore();
		}
		return r;
	}
}
