/*
 * Robolectric tests that drive the member area through the real activities against the server
 * started by AppTestCase. They cover login checks and the return to the Mine tab, the menu and
 * person info for two account kinds, avatar capture, crop and upload, the shop share dialog, and
 * logout. Helpers open the Mine tab from the launch intent and poll the main looper for menus,
 * avatars and toasts. They also hand activity results back by hand, because Robolectric does not
 * run started activities itself.
 */
package com.dordetor.app.mall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordetor.app.mall.fragment.HomeFragment;
import com.dordetor.app.mall.person.PersonInfoActivity;
import com.dordetor.app.mall.service.ApiService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestCase {

	/** Starts the app as the launcher does and opens the Mine tab. */
	private static MainActivity mine() throws Exception {
		// The launch intent starts MainActivity as a fresh app start would.
		Intent intent = context().getPackageManager().getLaunchIntentForPackage("com.dordetor.app.mall");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Without a session, this tab starts LoginActivity, which the tests pick up with
		// peekNextStartedActivity or startNext.
		main.findViewById(R.id.radio_my_taofu).performClick();
		return main;
	}

	private static ListView menu(Activity main) throws Exception {
		// Polls because the list or its adapter may not exist yet, and returns the list once both
		// do.
		waitFor(() -> main.findViewById(R.id.listView1) != null
				&& ((ListView) main.findViewById(R.id.listView1)).getAdapter() != null);
		return (ListView) main.findViewById(R.id.listView1);
	}

	/** Waits until the dealer's avatar (seed: avatar1.png; the server draws 120 px, the placeholder is 48 px) is shown. */
	private static ImageView waitAvatar(Activity main) throws Exception {
		menu(main);
		ImageView avatar = (ImageView) main.findViewById(R.id.imageView2);
		waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 120);
		// The memory cache keys must contain the avatar's image path, so the bitmap came through
		// ImageLoader.
		assertTrue(ImageLoader.getInstance().getMemoryCache().keys().toString().contains("api.mall.example/img/avatar1.png"));
		return avatar;
	}

	private static void waitToast(String text) throws Exception {
		// Only the newest toast counts, so an older matching toast followed by another one does
		// not satisfy the wait.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static JSONObject memberInfo() throws Exception {
		// Goes through the app's ApiService, so the answer depends on whatever session the app has
		// stored.
		return new JSONObject(ApiService.getMemberInfo(context(), null));
	}

	@Test
	public void loginFromMineTabChecksInputAndReopensMineTab() throws Exception {
		// a stored session the server no longer knows (expired): the new login's cookie must replace it
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("sessionid", "{\"SID\":\"gone\"}").commit();
		MainActivity main = mine();
		// The Mine tab starts login after a delay, so the test waits for a started activity before
		// taking it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		LoginActivity login = startNext(main, LoginActivity.class);
		EditText name = (EditText) login.findViewById(R.id.editText1);
		EditText pwd = (EditText) login.findViewById(R.id.editText2);

		// An empty name and then an empty password must each be refused with its own toast.
		login.findViewById(R.id.button1).performClick();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		name.setText("dealer");
		login.findViewById(R.id.button1).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt may have shown any dialog.
		assertNull(ShadowDialog.getLatestDialog());

		pwd.setText("654321");
		login.findViewById(R.id.button1).performClick();
		// A wrong password keeps LoginActivity open; the right one below must finish it.
		waitToast("用户名或密码错误");
		assertFalse(login.isFinishing());

		pwd.setText("123456");
		login.findViewById(R.id.button1).performClick();
		waitToast("登录成功");
		assertTrue(login.isFinishing());
		// the password is kept neither in the settings nor in the log, where a request's URL goes
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).contains("userpwd"));
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, String.valueOf(item.msg).contains("123456"));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The restart carries type "mytf", and the new MainActivity built from that intent must
		// show the logged-in name in textView2.
		assertEquals("mytf", next.getStringExtra("type"));

		MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TextView shown = (TextView) again.findViewById(R.id.textView2);
		waitFor(() -> shown != null && "dealer".equals(shown.getText().toString()));
	}

	@Test
	public void memberCentreShowsUserMenuAndPersonInfo() throws Exception {
		login("member", "123456");
		ListView lv = menu(mine());
		// A member gets five rows ending in logout, while a dealer gets six with the shop entry at
		// index 4. Index 4 therefore triggers a different action for each account kind.
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals("退出登录", lv.getAdapter().getItem(4));

		login("dealer", "123456");
		MainActivity main = mine();
		lv = menu(main);
		assertEquals("dealer", ((TextView) main.findViewById(R.id.textView2)).getText().toString());
		assertEquals("5000.00", ((TextView) main.findViewById(R.id.textView4)).getText().toString());
		assertEquals(6, lv.getAdapter().getCount());
		assertEquals("我的网店", lv.getAdapter().getItem(4));
		waitAvatar(main);

		// Row 0 opens PersonInfoActivity, whose eight rows are key/value maps checked through
		// their toString.
		lv.performItemClick(null, 0, 0);
		PersonInfoActivity info = startNext(main, PersonInfoActivity.class);
		ListView rows = (ListView) info.findViewById(R.id.userInfo);
		assertEquals(8, rows.getAdapter().getCount());
		assertEquals("{value=王经理, key=用户姓名}", rows.getAdapter().getItem(1).toString());
		assertEquals("{value=5000.00, key=帐户余额}", rows.getAdapter().getItem(5).toString());
	}

	@Test
	public void avatarFromCameraOrGalleryIsCroppedAndUploaded() throws Exception {
		// Marks external storage as mounted and registers MediaScanner under the media authority,
		// which the camera branch below goes through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		login("dealer", "123456");
		MainActivity main = mine();
		ImageView avatar = waitAvatar(main);

		avatar.performClick();
		// The avatar click shows the inflated stub; button1 starts a camera capture for a result.
		assertTrue(main.findViewById(R.id.viewStub1).isShown());
		main.findViewById(R.id.button1).performClick();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Acts as the camera: writes a 40x30 PNG where EXTRA_OUTPUT points and returns RESULT_OK
		// with no data.
		writePng(new File(out.getPath()), 40, 30);
		cropAndUpload(main, camera, null);
		// The centred square of 40x30 is 30x30, so the avatar must now be 30 wide.
		assertEquals(30, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

		avatar.performClick();
		main.findViewById(R.id.button2).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(context().getCacheDir(), "photo.png");
		// A 20x50 gallery image crops to 20x20.
		writePng(photo, 20, 50);
		String cropped = cropAndUpload(main, pick, new Intent().setData(Uri.fromFile(photo)));
		Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		assertEquals(20, shown.getWidth());
		assertEquals(20, shown.getHeight());
		String img = memberInfo().getJSONObject("data").getString("headimg1");
		// The server's stored headimg1 must serve exactly the cropped file's bytes, so the upload
		// sent it unchanged.
		assertArrayEquals(Files.readAllBytes(new File(cropped).toPath()), new URL("http://" + img).openStream().readAllBytes());

		// a picked image the media provider has no row for is refused, and nothing is cropped
		avatar.performClick();
		main.findViewById(R.id.button2).performClick();
		pick = shadowOf(main).getNextStartedActivityForResult().intent;
		// MediaScanner answers every query with an empty cursor, so this content uri resolves to
		// no file.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertEquals("图片没找到", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	/** Android asks the media provider to scan the file:// output of a camera intent; this one leaves the uri as it is. */
	public static class MediaScanner extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public boolean onCreate() { return true; }
		/**
		 * An empty cursor with the requested columns, so any lookup finds no row.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static void writePng(File file, int width, int height) throws Exception {
		// Creates the parent dirs first, because the camera output path may point into a directory
		// that does not exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Hands the picker's result to the fragment as Android does, runs the crop it starts and returns its result to it. */
	private static String cropAndUpload(MainActivity main, Intent picker, Intent data) throws Exception {
		// Clearing toasts stops waitToast below from matching one left over from an earlier
		// upload.
		ShadowToast.reset();
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, data);
		// The app answers the picker result by starting the crop for a result, and that intent is
		// run here in a real activity.
		Intent cropIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		// The crop's root LinearLayout is the content frame's only child; its child 1 is the
		// button row, whose child 0 is OK.
		ViewGroup root = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(1)).getChildAt(0).performClick();
		assertTrue(crop.isFinishing());
		// Delivers the crop's result code and intent back to MainActivity by hand.
		shadowOf(main).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		waitToast("头像上传成功");
		// The returned path is the crop's cache PNG, which the caller compares with the uploaded
		// bytes.
		return shadowOf(crop).getResultIntent().getStringExtra("path");
	}

	@Test
	public void shopShareShowsFumaLink() throws Exception {
		login("dealer", "123456");
		ListView lv = menu(mine());
		// For a dealer, index 4 is the shop entry, and its dialog message must be the shop link.
		lv.performItemClick(null, 4, 0);
		assertEquals("http://shop1001.mall.example",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void logoutDropsSessionAndMineTabAsksForLogin() throws Exception {
		login("member", "123456");
		MainActivity main = mine();
		ListView lv = menu(main);
		// For a member, index 4 is logout; confirming it must clear the stored sessionid and start
		// LoginActivity.
		lv.performItemClick(null, 4, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("已退出登录");
		assertNull(PreferenceManager.getDefaultSharedPreferences(context()).getString("sessionid", null));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Advances the looper 60 ms before checking that the content fragment is HomeFragment
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		assertTrue(MainActivityTest.content(main) instanceof HomeFragment);
		main.findViewById(R.id.radio_my_taofu).performClick();
		// With no session stored, returning to Mine must start LoginActivity again.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(memberInfo().has("isLogin"));
	}
}
