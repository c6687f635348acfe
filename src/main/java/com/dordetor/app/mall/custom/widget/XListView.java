/*
 * A ListView whose header grows with downward drags while the first row is visible. Released past
 * refreshHeight, the header holds at that height and calls onRefresh; otherwise it collapses. A
 * clickable footer calls onLoadMore. The refreshing and loading flags block repeat callbacks until
 * the owner calls stopRefresh or stopLoadMore. The footer stays hidden until
 * setPullLoadEnable(true).
 */
package com.dordetor.app.mall.custom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordetor.app.mall.util.Util;

/** Pull-to-refresh ListView: a header grown by dragging down, and an optional load-more footer. */
public class XListView extends ListView {
	/**
	 * Drag distance is divided by this, so the header grows slower than the finger: 36 px of
	 * movement adds 20 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private LinearLayout headerContent;
	private TextView hintView;
	private TextView timeView;
	private TextView footerView;
	private int refreshHeight;
	/**
	 * -1 means no gesture is tracked; every action other than DOWN and MOVE resets it.
	 */
	private float lastY = -1;
	private boolean enablePullRefresh = true;
	private boolean enablePullLoad;
	private boolean refreshing;
	private boolean loading;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Release threshold and footer height of 50 dp, e.g. 100 px at density 2.
		refreshHeight = Util.dip2px(context, 50);
		// The outer layout wraps the content, whose height is what the pull changes.
		LinearLayout header = new LinearLayout(context);
		headerContent = new LinearLayout(context);
		headerContent.setOrientation(LinearLayout.VERTICAL);
		headerContent.setGravity(Gravity.CENTER);
		hintView = new TextView(context);
		hintView.setText("下拉刷新");
		timeView = new TextView(context);
		headerContent.addView(hintView);
		headerContent.addView(timeView);
		header.addView(headerContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footerView = new TextView(context);
		footerView.setGravity(Gravity.CENTER);
		footerView.setText("查看更多");
		footerView.setVisibility(View.GONE);
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading flag ignores further clicks until stopLoadMore clears it.
				if (enablePullLoad && !loading && listener != null) {
					loading = true;
					footerView.setText("正在加载…");
					listener.onLoadMore();
				}
			}
		});
		footer.addView(footerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, refreshHeight));
		addFooterView(footer, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			hintView.setText("下拉刷新");
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (loading) {
			loading = false;
			footerView.setText("查看更多");
		}
	}

	public void setRefreshTime(String time) {
		timeView.setText(time);
	}

	private int getHeaderHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Clamps negative heights from an upward drag to 0.
		headerContent.getLayoutParams().height = Math.max(height, 0);
		headerContent.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// DOWN may have gone to a child, so the first MOVE can also start the tracking.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Once the header shows, upward moves shrink it too; without a header, only a downward
			// move at the top starts a pull.
			if (enablePullRefresh && !refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				hintView.setText(getHeaderHeight() > refreshHeight ? "松开刷新" : "下拉刷新");
				// Keeps the list pinned at its first row, and returning true stops the ListView
				// from scrolling as well.
				setSelection(0);
				return true;
			}
			break;
		default:
			// UP, CANCEL and other actions end the gesture. Past the threshold the header snaps to
			// refreshHeight and the listener fires once; otherwise the header collapses.
			lastY = -1;
			if (!refreshing && getHeaderHeight() > 0) {
				if (enablePullRefresh && getHeaderHeight() > refreshHeight) {
					refreshing = true;
					hintView.setText("正在刷新…");
					setHeaderHeight(refreshHeight);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
