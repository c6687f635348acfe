/*
 * Drives the main screen's cart tab and the fill-order, ship-cart and order-list screens that
 * follow it, logged in as the dealer or member account or with no session at all. Most tests begin
 * with openCart, which logs in when given a user, rebuilds the main activity from the launcher
 * intent into the mainCtl and main fields, switches to the cart tab and waits until the cart has
 * loaded or another activity has been started. The helpers cartView, countDialog and backOnTab
 * read those fields, so they only work after openCart, or after a test has set the fields itself.
 * Server state carries across calls within one test: an edited count or a deleted row is seen
 * again when the cart is reopened.
 */
package com.dordetor.app.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordetor.app.mall.fragment.CartFragment;
import com.dordetor.app.mall.fragment.HomeFragment;
import com.dordetor.app.mall.fragment.MyTaofuFragment;
import com.dordetor.app.mall.person.MyFavorityActivity;
import com.dordetor.app.mall.person.MyOrderListActivity;
import com.dordetor.app.mall.product.ProductDetail;
import com.dordetor.app.mall.service.ApiService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CartCheckoutTest extends AppTestCase {

	/**
	 * Controller of the latest main activity; backOnTab delivers intents through it, so it must
	 * always belong to the same activity as main.
	 */
	private ActivityController<MainActivity> mainCtl;
	private MainActivity main;

	@Test
	public void cartShowsRowsTicksAndOpensProduct() throws Exception {
		ListView list = openCart("dealer");
		View row = row(list);
		assertEquals("西湖龙井茶", text(row, R.id.textView1));
		assertEquals("￥148.00", text(row, R.id.textView3));
		assertEquals("1", text(row, R.id.productCount));
		assertEquals("250g", text(row, R.id.textView2));
		CheckBox all = (CheckBox) main.findViewById(R.id.checkBox1);
		// Unticking the only product row also clears the select-all box.
		row.findViewById(R.id.checkBox1).performClick();
		assertFalse(all.isChecked());
		// Each check reads the row again through row(list), so it sees the view the list shows
		// now.
		assertFalse(((CheckBox) row(list).findViewById(R.id.checkBox1)).isChecked());
		// Select-all reticks every row; unticking and reticking the one row then leaves all rows
		// ticked, so select-all is checked again.
		all.performClick();
		assertTrue(((CheckBox) row(list).findViewById(R.id.checkBox1)).isChecked());
		row(list).findViewById(R.id.checkBox1).performClick();
		row(list).findViewById(R.id.checkBox1).performClick();
		assertTrue(all.isChecked());

		// Position 1 is the first product row, after the shop header.
		list.performItemClick(row(list), 1, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("201", detail.getStringExtra("productId"));
	}

	@Test
	public void noSessionOpensLoginAndEmptyCartShowsNotice() throws Exception {
		// With no session, the cart tab starts the login screen, tagged with the cart type,
		// instead of showing the cart, and the main screen falls back to home.
		openCart(null);
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("cart", login.getStringExtra("type"));
		waitFor(() -> MainActivityTest.content(main) instanceof HomeFragment);

		// The member account's cart is empty, so both delete and submit refuse with a toast.
		openCart("member");
		assertEquals(View.VISIBLE, cartView().findViewById(R.id.noData).getVisibility());
		main.findViewById(R.id.delete).performClick();
		assertEquals("购物车中无商品", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.submitOrder).performClick();
		assertEquals("请先去购物", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void countDialogStepsFromBoxAndEditsCart() throws Exception {
		ListView list = openCart("dealer");
		AlertDialog dialog = countDialog(list);
		EditText box = (EditText) dialog.findViewById(R.id.editText1);
		// button4 adds one and button3 takes one away: 1 + 1 + 1 - 1 = 2, and button2 then saves
		// it, so the line price becomes 2 × 148.00 = 296.00.
		dialog.findViewById(R.id.button4).performClick();
		dialog.findViewById(R.id.button4).performClick();
		assertEquals("3", box.getText().toString());
		dialog.findViewById(R.id.button3).performClick();
		assertEquals("2", box.getText().toString());
		dialog.findViewById(R.id.button2).performClick();
		waitFor(() -> "2".equals(text(row(list), R.id.productCount)));
		assertEquals("￥296.00", text(row(list), R.id.textView3));

		// unchanged and empty values send nothing: no progress dialog follows the count dialog
		for (String typed : new String[] { "2", "" }) {
			dialog = countDialog(list);
			((EditText) dialog.findViewById(R.id.editText1)).setText(typed);
			dialog.findViewById(R.id.button2).performClick();
			// The latest dialog is still the count dialog, now closed.
			assertTrue(ShadowDialog.getLatestDialog() == dialog && !dialog.isShowing());
		}
		// the server holds the new count
		assertEquals("2", text(row(openCart(null)), R.id.productCount));
	}

	@Test
	public void deleteTickedRowsAfterConfirm() throws Exception {
		ListView list = openCart("dealer");
		// Unticking the only row leaves delete with nothing to act on; the next click reticks it.
		row(list).findViewById(R.id.checkBox1).performClick();
		main.findViewById(R.id.delete).performClick();
		assertEquals("请先勾选需要删除的商品", ShadowToast.getTextOfLatestToast());
		row(list).findViewById(R.id.checkBox1).performClick();
		main.findViewById(R.id.delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认要删除吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// A single adapter item is left once the product row is gone.
		assertEquals(1, list.getAdapter().getCount());
		// Reopening loads the cart from the server, which shows the deletion was made there.
		openCart(null);
		assertEquals(View.VISIBLE, cartView().findViewById(R.id.noData).getVisibility());
	}

	@Test
	public void favouriteTickedRowsAtUnitPrice() throws Exception {
		login("dealer", "123456");
		// Adds two of product 202 through the API before the cart opens, so the cart holds two
		// product rows.
		List<NameValuePair> add = new ArrayList<NameValuePair>();
		add.add(new BasicNameValuePair("id", "202"));
		add.add(new BasicNameValuePair("number", "2"));
		add.add(new BasicNameValuePair("isdxs", "0"));
		add.add(new BasicNameValuePair("spec_arr", ""));
		ApiService.addToCart(context(), add);
		ListView list = openCart(null);
		// More than two children means the header and both product rows are drawn.
		waitFor(() -> list.getChildCount() > 2);
		main.findViewById(R.id.addFav).performClick();
		assertEquals("添加收藏成功!", ShadowToast.getTextOfLatestToast());

		Activity favourites = Robolectric.buildActivity(MyFavorityActivity.class).setup().get();
		ListView rows = (ListView) favourites.findViewById(R.id.myFavority);
		waitFor(() -> rows.getChildCount() == 2);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 2; i++)
			shown.add(text(rows.getChildAt(i), R.id.textView1) + " " + text(rows.getChildAt(i), R.id.textView3));
		int tea = shown.indexOf("碧螺春茶 ￥128.00"); // two in the cart for ￥256.00
		assertTrue(shown.toString(), tea >= 0 && shown.contains("西湖龙井茶 ￥148.00"));
		rows.performItemClick(rows.getChildAt(tea), tea, tea);
		assertEquals("202", startNext(favourites, ProductDetail.class).getIntent().getStringExtra("productId"));

		main.findViewById(R.id.checkBox1).performClick(); // unticks every row
		main.findViewById(R.id.addFav).performClick();
		assertEquals("请先勾选需要收藏的商品", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkoutFillsAddressAndFeeThenSubmitsCart() throws Exception {
		openCart("dealer");
		main.findViewById(R.id.submitOrder).performClick();
		// Peeking leaves the intent queued so startNext can still start it; it is kept to deliver
		// the order screen's result later.
		Intent request = shadowOf(main).peekNextStartedActivity();
		assertEquals(148f, request.getFloatExtra("total", 0), 0);
		FillOrderActivity fill = startNext(main, FillOrderActivity.class);
		// 148.00 in the cart plus 10.00 freight for the default address gives 158.0.
		waitFor(() -> "￥158.0".equals(text(fill, R.id.textView12)));
		assertEquals("10.00", text(fill, R.id.textView10));
		assertEquals("王经理", text(fill, R.id.editText1));
		assertEquals("13800000001", text(fill, R.id.editText2));
		assertEquals("东华门大街1号", text(fill, R.id.editText3));
		Spinner province = (Spinner) fill.findViewById(R.id.spinner2);
		Spinner city = (Spinner) fill.findViewById(R.id.spinner3);
		Spinner area = (Spinner) fill.findViewById(R.id.spinner4);
		// The area spinner is awaited first; once it holds its code, the province and city codes
		// are checked.
		waitFor(() -> "110101".equals(code(area)));
		assertEquals("110000", code(province));
		assertEquals("110100", code(city));

		province.setSelection(1); // 上海市
		// 148.00 plus 12.00 freight gives 160.0.
		waitFor(() -> "12.00".equals(text(fill, R.id.textView10)) && "310100".equals(code(city)));
		assertEquals("￥160.0", text(fill, R.id.textView12));
		province.setSelection(2); // 西藏自治区: no freight, no delivery
		// Freight shows as 0 for this region, and submitting is refused with a toast.
		waitFor(() -> "0".equals(text(fill, R.id.textView10)));
		fill.findViewById(R.id.button1).performClick();
		assertEquals("您所在的地址暂时无法送达，我们正在努力扩充到您所在的地区", ShadowToast.getTextOfLatestToast());

		// Going back to the first province restores 10.00 freight and the default area before the
		// order is made.
		province.setSelection(0);
		waitFor(() -> "10.00".equals(text(fill, R.id.textView10)) && "110101".equals(code(area)));
		fill.findViewById(R.id.button1).performClick();
		assertFalse(fill.findViewById(R.id.button1).isEnabled()); // no second order while this one is made
		waitFor(fill::isFinishing);
		// The order screen shows 158.00 and joins province, district and street into one address.
		ShipCartActivity ship = startNext(fill, ShipCartActivity.class);
		waitFor(() -> "158.00".equals(text(ship, R.id.orderPrice)));
		assertEquals("北京市东城区东华门大街1号", text(ship, R.id.addressDetail));
		// the cart, reloaded on the order screen's result, is empty
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(fill).getResultIntent());
		waitFor(() -> cartView().findViewById(R.id.noData).getVisibility() == View.VISIBLE);
	}

	@Test
	public void payOrderChecksRepeatMoneyAndListsItPaid() throws Exception {
		login("dealer", "123456");
		// Opens the payment screen straight from an order id, without going through the cart.
		ShipCartActivity ship = Robolectric.buildActivity(ShipCartActivity.class,
				new Intent(context(), ShipCartActivity.class).putExtra("orderId", "9001")).setup().get();
		waitFor(() -> "128.00".equals(text(ship, R.id.orderPrice)));
		// The cap line is 30.00% of 128.00 = 38.4.
		String[] shown = { "20", "0.60", "202405019001", "北京市东城区东华门大街1号", "10.00", "5000.00", "300.00",
				"重复消费最多可支付产品总价的30.00%(￥38.4元)" };
		int[] ids = { R.id.incomeCount, R.id.totalWeightCount, R.id.orderDetail, R.id.addressDetail, R.id.wuLiuPayDetail,
				R.id.balance, R.id.textView7, R.id.textView9 };
		for (int i = 0; i < ids.length; i++)
			assertEquals(shown[i], text(ship, ids[i]));

		ship.findViewById(R.id.checkBox1).performClick();
		EditText repeat = (EditText) ship.findViewById(R.id.editText1);
		assertTrue(repeat.isEnabled());
		// Refused in turn: a negative amount, 301 above the 300.00 of repeat money available, and
		// 40 above the 38.4 cap.
		String[][] refused = { { "-1", "您输入有误，请重新输入" }, { "301", "您输入的重销金额大于您可用的重复消费金额，请重新输入" },
				{ "40", "您输入的重销金额最多为38.4，请重新输入" } };
		for (String[] r : refused) {
			repeat.setText(r[0]);
			ship.findViewById(R.id.button1).performClick();
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
		}
		// 30 passes all three checks.
		repeat.setText("30");
		ship.findViewById(R.id.button1).performClick();
		assertFalse(ship.findViewById(R.id.button1).isEnabled()); // no second payment while this one runs
		waitFor(ship::isFinishing);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		Activity orders = startNext(ship, MyOrderListActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.orderList);
		waitFor(() -> list.getChildCount() > 0 && "202405019001".equals(text(list.getChildAt(0), R.id.textView2)));
		assertEquals("已付款", text(list.getChildAt(0), R.id.textView8));
		// the balance paid the rest: 128.00 - 30 repeat money
		mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainCtl.get();
		main.findViewById(R.id.radio_my_taofu).performClick();
		waitFor(() -> MainActivityTest.content(main) instanceof MyTaofuFragment
				&& MainActivityTest.content(main).getView() != null
				&& hasText(MainActivityTest.content(main).getView(), "4902.00"));
	}

	@Test
	public void orderScreensMenuBringsMainBackOnTab() throws Exception {
		openCart("dealer");
		main.findViewById(R.id.submitOrder).performClick();
		Activity fill = startNext(main, FillOrderActivity.class);
		Activity ship = Robolectric.buildActivity(ShipCartActivity.class,
				new Intent(context(), ShipCartActivity.class).putExtra("orderId", "9001")).setup().get();
		// For each order screen, every menu item must start main with CLEAR_TOP and bring up the
		// matching tab.
		for (Activity from : new Activity[] { fill, ship }) {
			backOnTab(from, R.id.action_home, HomeFragment.class);
			backOnTab(from, R.id.action_mytfu, MyTaofuFragment.class);
			backOnTab(from, R.id.action_cart, CartFragment.class);
		}
	}

	/**
	 * Uses mainCtl and main from openCart; newIntent hands the intent to that existing activity,
	 * as CLEAR_TOP brings it to the front.
	 */
	private void backOnTab(Activity from, int item, Class<?> tab) throws Exception {
		shadowOf(from).clickMenuItem(item);
		Intent back = shadowOf(from).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		mainCtl.newIntent(back);
		waitFor(() -> tab.isInstance(MainActivityTest.content(main)));
	}

	/**
	 * A spinner item here is a database Cursor row, and its sCode column is read; the result is
	 * null while nothing is selected.
	 */
	private static String code(Spinner spinner) {
		Cursor c = (Cursor) spinner.getSelectedItem();
		return c == null ? null : c.getString(c.getColumnIndex("sCode"));
	}

	/**
	 * Depth-first search for a TextView whose whole text equals s; hidden views count too.
	 */
	private static boolean hasText(View v, String s) {
		if (v instanceof TextView)
			return s.equals(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (hasText(((ViewGroup) v).getChildAt(i), s))
					return true;
		return false;
	}

	/**
	 * Must be called just after the click, because it takes whichever alert dialog was shown last.
	 */
	private AlertDialog countDialog(ListView list) throws Exception {
		row(list).findViewById(R.id.productCount).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Waits until either some activity was started, such as login with no session, or the cart
	 * fragment's view exists and its loading view is gone or its empty notice shows. Callers that
	 * expect the login screen ignore the returned list.
	 */
	private ListView openCart(String user) throws Exception {
		if (user != null)
			login(user, "123456");
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage("com.dordetor.app.mall");
		mainCtl = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		main = mainCtl.get();
		main.findViewById(R.id.radio_card).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
				|| MainActivityTest.content(main) instanceof CartFragment && cartView() != null
						&& (cartView().findViewById(R.id.loadding).getVisibility() == View.GONE
								|| cartView().findViewById(R.id.noData).getVisibility() == View.VISIBLE));
		return (ListView) cartView().findViewById(R.id.pinnedHeaderListView1);
	}

	/**
	 * The view of whichever fragment fills the main content, which need not be the cart.
	 */
	private View cartView() {
		return MainActivityTest.content(main).getView();
	}

	/** The first product row as the list draws it (position 0 is the shop header). */
	private static View row(ListView list) throws Exception {
		// More than one child, so a product row exists after the header.
		waitFor(() -> list.getChildCount() > 1);
		return list.getChildAt(1);
	}

	private static String text(Activity a, int id) {
		// Searches the decor view, so it finds views anywhere in the window.
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Fails with a ClassCastException when the id is not a TextView.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
