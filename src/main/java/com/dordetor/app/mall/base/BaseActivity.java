/*
 * Subclasses pass their layout id to the constructor. onCreate sets that layout and then calls
 * initView before initData; both hooks are empty by default.
 */
package com.dordetor.app.mall.base;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {
	private final int layoutResId;

	public BaseActivity(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		initView();
		initData();
	}

	public void initView() {
	}

	public void initData() {
	}
}
