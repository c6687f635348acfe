/*
 * Starts the main activity with the member account logged in and checks that the bottom radio tabs
 * swap the fragment in the main content frame; content() is also used by other test classes to
 * read that fragment.
 */
package com.dordetor.app.mall;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.dordetor.app.mall.fragment.CartFragment;
import com.dordetor.app.mall.fragment.HomeFragment;
import com.dordetor.app.mall.fragment.MyTaofuFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

	@Test
	public void startShowsHomeAndTabsSwitchFragments() throws Exception {
		login("member", "123456");
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage("com.dordetor.app.mall");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		assertTrue(content(main) instanceof HomeFragment);

		main.findViewById(R.id.radio_card).performClick();
		// The switch is awaited because the fragment may be committed after the click returns.
		waitFor(() -> content(main) instanceof CartFragment);
		// a volume key leaves the tab as it is, so the home tab still switches back
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		main.findViewById(R.id.radio_home).performClick();
		waitFor(() -> content(main) instanceof HomeFragment);
		main.findViewById(R.id.radio_my_taofu).performClick();
		waitFor(() -> content(main) instanceof MyTaofuFragment);
	}

	/**
	 * The fragment now in the content frame, or null before any has been added.
	 */
	static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fl_main_content);
	}
}
