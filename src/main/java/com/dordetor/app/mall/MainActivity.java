/*
 * Hosts the main tabbed screen: three radio buttons switch the content area between the home
 * fragment, a cart fragment and a "mytaofu" fragment, and a sliding side menu shows the category
 * list. The home fragment is added once as the base content; the other tabs are placed over it by
 * a replace that is recorded on the back stack, so returning home is just a pop. preTab remembers
 * the last tab chosen, so clicking the current tab again does nothing. An intent with a "type"
 * extra, whether at creation or through onNewIntent, picks the tab the same way a click would.
 */
package com.dordetor.app.mall;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dordetor.app.mall.fragment.CartFragment;
import com.dordetor.app.mall.fragment.CategoryListFragment;
import com.dordetor.app.mall.fragment.HomeFragment;
import com.dordetor.app.mall.fragment.MyTaofuFragment;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private RadioButton homeRb = null;
	private RadioButton cartRb = null;
	private RadioButton myTaofuRb = null;
	private RadioGroup radioGroup = null;
	private SlidingMenu menu = null;
	/**
	 * Last tab switched to by onClick: "home", "card" or "taofu". Null means none yet, so the
	 * first click on any tab acts.
	 */
	private String preTab;
	/**
	 * Set by returnHome and saved with the instance state, so a recreated activity comes back on
	 * the home tab.
	 */
	private boolean isHome = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (isHome) {
			outState.putBoolean("fragment", isHome);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("fragment")) {
			// onClick performs the fragment switch, while setChecked only updates the radio button
			// state.
			onClick(homeRb);
			homeRb.setChecked(true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			String type = intent.getStringExtra("type");
			if (!TextUtils.isEmpty(type)) {
				if ("cart".equals(type)) {
					onClick(cartRb);
					cartRb.setChecked(true);
				} else if ("tdp".equals(type)) {
					// nothing to switch for this type
				} else if ("mytf".equals(type)) {
					String pre = intent.getStringExtra("preTab");
					// A preTab extra of "0" clears the remembered tab, so the onClick below
					// rebuilds the mytaofu fragment even if it is already the current tab.
					if ("0".equals(pre)) {
						preTab = null;
					}
					onClick(myTaofuRb);
					myTaofuRb.setChecked(true);
				} else if ("home".equals(type)) {
					onClick(homeRb);
					homeRb.setChecked(true);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UmengUpdateAgent.update(this);
		setContentView(R.layout.activity_main);
		initView(savedInstanceState);
	}

	private void initView(Bundle savedInstanceState) {
		homeRb = (RadioButton) findViewById(R.id.radio_home);
		cartRb = (RadioButton) findViewById(R.id.radio_card);
		myTaofuRb = (RadioButton) findViewById(R.id.radio_my_taofu);

		homeRb.setOnClickListener(this);
		cartRb.setOnClickListener(this);
		myTaofuRb.setOnClickListener(this);

		radioGroup = (RadioGroup) findViewById(R.id.activity_group_rg);

		menu = new SlidingMenu(this);
		menu.setMode(1);
		menu.setTouchModeAbove(1);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// Swiping is off while the menu is closed, so it opens only through menuToggle; the
		// listeners below enable swiping while it is open, so it can be swiped shut, and disable
		// it again once it closes.
		menu.setSlidingEnabled(false);

		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				menu.setSlidingEnabled(false);
			}
		});

		menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				menu.setSlidingEnabled(true);
			}
		});

		menu.setMenu(R.layout.menu_frame);
		menu.setBehindScrollScale(0.0f);
		menu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Scales the menu around the canvas centre from 0.75 when closed to 1.0 when fully
				// open; at percentOpen 0.5 the scale is 0.875.
				float scale = (float) (percentOpen * 0.25 + 0.75);
				canvas.scale(scale, scale, canvas.getWidth() / 2,
						canvas.getHeight() / 2);
			}
		});

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new CategoryListFragment()).commit();

		Intent intent = getIntent();
		if (intent != null) {
			String type = intent.getStringExtra("type");
			// Home is added only on a fresh start; after recreation the fragment manager restores
			// the existing fragments itself.
			if (null == savedInstanceState) {
				HomeFragment homeFragment = new HomeFragment();
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(R.id.fl_main_content, homeFragment);
				ft.commit();
				homeRb.setChecked(true);
			}
			if (null != type && !TextUtils.isEmpty(type)) {
				if ("cart".equals(type)) {
					onClick(cartRb);
					cartRb.setChecked(true);
				} else if ("tdp".equals(type)) {
					// nothing to switch for this type
				} else if ("mytf".equals(type)) {
					onClick(myTaofuRb);
					myTaofuRb.setChecked(true);
				} else if ("home".equals(type)) {
					onClick(homeRb);
					homeRb.setChecked(true);
				}
			}
		}
	}

	public void returnHome() {
		isHome = true;
		onClick(homeRb);
		homeRb.setChecked(true);
	}

	public void menuToggle() {
		menu.toggle();
	}

	@Override
	public void onBackPressed() {
		if (menu.isMenuShowing()) {
			menu.showContent();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Pops the current tab's entry first; for home a second pop follows, and for the other
		// tabs addFragment pops once more before replacing.
		getSupportFragmentManager().popBackStack();
		switch (checkedId) {
		case R.id.radio_home:
			getSupportFragmentManager().popBackStack();
			break;
		case R.id.radio_card:
			Fragment cartFragment = new CartFragment();
			addFragment(cartFragment, null);
			break;
		case R.id.radio_my_taofu:
			Fragment mytaofuFragment = new MyTaofuFragment();
			addFragment(mytaofuFragment, "mytaofu");
			break;
		}
	}

	/**
	 * The previous tab's entry is popped before the replace is recorded, so tab switches don't
	 * pile up on the back stack and a pop returns to the home fragment.
	 */
	private void addFragment(Fragment fragment, String tag) {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fl_main_content, fragment, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only back leaves a tab for home; other keys, such as volume, leave the tabs as they are.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		boolean handled = true;
		// Found by the tag given in addFragment; it is null when that tab was never opened.
		MyTaofuFragment mytaofuFragment = (MyTaofuFragment) getSupportFragmentManager()
				.findFragmentByTag("mytaofu");
		// The mytaofu fragment gets the first chance at back. Only when it is absent, detached, or
		// returns false does the activity mark home as current and let the default back handling
		// pop the tab or finish.
		if (mytaofuFragment != null) {
			if (mytaofuFragment.isDetached()) {
				homeRb.setChecked(true);
				preTab = "home";
				handled = super.onKeyDown(keyCode, event);
			} else if (mytaofuFragment.onKeyDown(keyCode, event)) {
				// the fragment consumed the key
			} else {
				homeRb.setChecked(true);
				preTab = "home";
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			homeRb.setChecked(true);
			preTab = "home";
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio_home:
			// A repeated click on the tab that is already current is ignored, which stops a second
			// copy of the same fragment being pushed.
			if (!"home".equals(preTab)) {
				getSupportFragmentManager().popBackStack();
				preTab = "home";
			}
			break;
		case R.id.radio_card:
			if (!"card".equals(preTab)) {
				Fragment cartFragment = new CartFragment();
				addFragment(cartFragment, null);
				preTab = "card";
			}
			break;
		case R.id.radio_my_taofu:
			if (!"taofu".equals(preTab)) {
				Fragment mytaofuFragment = new MyTaofuFragment();
				addFragment(mytaofuFragment, "mytaofu");
				preTab = "taofu";
			}
			break;
		}
	}
}
