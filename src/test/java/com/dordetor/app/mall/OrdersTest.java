/*
 * Tests the order list, the order detail, deleting an order, confirming its points and online
 * recharge, all reached through the menu on the main screen's account tab. mine logs in and opens
 * that tab; menu taps a menu position and starts the activity that position requested; orders
 * opens position 2 and waits for an exact row count. Each call rebuilds the screens, but server
 * changes persist within a test, which the delete and confirm tests check by opening the list
 * again.
 */
package com.dordetor.app.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordetor.app.mall.fragment.MyTaofuFragment;
import com.dordetor.app.mall.person.MyOrderListActivity;
import com.dordetor.app.mall.person.OnlinePayActivity;
import com.dordetor.app.mall.person.OrderDetailActivity;
import com.dordetor.app.mall.person.PayActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OrdersTest extends AppTestCase {

	@Test
	public void myOrdersShowsRowsWithTheirButtonsAndPayOpensTheOrder() throws Exception {
		MyOrderListActivity list = orders("dealer", 2);
		// The unpaid order is listed first and the shipped order second.
		View unpaid = row(list, 0), shipped = row(list, 1);
		assertEquals("202405019001", text(unpaid, R.id.textView2));
		assertEquals("128.00", text(unpaid, R.id.textView4));
		assertEquals("2024-05-01 10:00:00", text(unpaid, R.id.textView6));
		assertEquals("待付款", text(unpaid, R.id.textView8));
		View product = ((LinearLayout) unpaid.findViewById(R.id.productInfo)).getChildAt(0);
		assertEquals("纯棉男士T恤", text(product, R.id.textView1));
		ImageView img = (ImageView) product.findViewById(R.id.imageView1);
		waitFor(() -> img.getDrawable().getIntrinsicWidth() == 60); // the server's 120px image sampled down, not the 48px placeholder
		assertEquals("支付", text(unpaid, R.id.pay));
		// An unpaid row shows both pay and delete; a shipped row relabels pay for confirming
		// points and hides delete.
		assertTrue(unpaid.findViewById(R.id.pay).isShown() && unpaid.findViewById(R.id.button2).isShown());
		assertEquals("已发货", text(shipped, R.id.textView8));
		assertEquals("确认福分", text(shipped, R.id.pay));
		assertFalse(shipped.findViewById(R.id.button2).isShown());

		// Paying opens the payment screen for that order.
		unpaid.findViewById(R.id.pay).performClick();
		ShipCartActivity pay = startNext(list, ShipCartActivity.class);
		TextView orderno = (TextView) pay.findViewById(R.id.orderDetail);
		waitFor(() -> "202405019001".equals(orderno.getText().toString()));

		// The member account has no orders, so only a toast reports it.
		orders("member", 0);
		waitFor(() -> "暂无订单数据".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void orderDetailShowsFieldsGoodsAndCarrierOnlyWhenShipped() throws Exception {
		MyOrderListActivity list = orders("dealer", 2);
		OrderDetailActivity shipped = detail(list, 1);
		assertEquals("202404209002", text(shipped, R.id.textView2));
		assertEquals("已发货", text(shipped, R.id.textView4));
		assertEquals("168.00", text(shipped, R.id.textView6));
		assertEquals("178.00", text(shipped, R.id.textView8));
		assertEquals("10.00", text(shipped, R.id.textView10));
		assertEquals("2024-04-20 15:30:00", text(shipped, R.id.textView12));
		assertEquals("王经理", text(shipped, R.id.textView14));
		assertEquals("13800000001", text(shipped, R.id.textView16));
		assertEquals("北京市东城区东华门大街1号", text(shipped, R.id.textView18));
		assertEquals("25", text(shipped, R.id.textView20));
		assertEquals("顺丰速运", text(shipped, R.id.textView22));
		assertEquals("SF1000000001", text(shipped, R.id.textView24));
		View good = ((LinearLayout) shipped.findViewById(R.id.goodsInfo)).getChildAt(0);
		assertEquals("西湖龙井茶", text(good, R.id.textView1));
		assertEquals("￥168.00元", text(good, R.id.textView2));
		assertEquals("X1", text(good, R.id.textView3));

		OrderDetailActivity unpaid = detail(list, 0);
		assertEquals("待付款", text(unpaid, R.id.textView4));
		assertEquals("", text(unpaid, R.id.textView22));
		assertEquals("", text(unpaid, R.id.textView24));
	}

	@Test
	public void deletingAnUnpaidOrderRemovesItOnTheServerAndInTheList() throws Exception {
		MyOrderListActivity list = orders("dealer", 2);
		// button2 deletes the row once the confirm dialog is accepted.
		row(list, 0).findViewById(R.id.button2).performClick();
		confirm();
		waitFor(() -> "订单已删除".equals(ShadowToast.getTextOfLatestToast()));
		ListView rows = (ListView) list.findViewById(R.id.orderList);
		waitFor(() -> rows.getChildCount() == 1);
		assertEquals("202404209002", text(row(list, 0), R.id.textView2));
		// A freshly loaded list holds one order, so the deletion reached the server.
		assertEquals("202404209002", text(row(orders("dealer", 1), 0), R.id.textView2));
	}

	@Test
	public void confirmingPointsMarksTheOrderAndHidesTheButton() throws Exception {
		MyOrderListActivity list = orders("dealer", 2);
		// On a shipped row the pay button confirms the points.
		View pay = row(list, 1).findViewById(R.id.pay);
		pay.performClick();
		confirm();
		waitFor(() -> "福分确认成功".equals(ShadowToast.getTextOfLatestToast()));
		// The row is fetched again each time, as the list redraws its views.
		waitFor(() -> !row(list, 1).findViewById(R.id.pay).isShown());
		// A freshly loaded list still has two rows, with the button hidden.
		assertFalse(row(orders("dealer", 2), 1).findViewById(R.id.pay).isShown());
	}

	@Test
	public void onlineRechargeChecksTheAmountAndOpensThePageThatMakesNoPayment() throws Exception {
		MainActivity main = mine("dealer");
		// Menu position 3 opens online recharge.
		OnlinePayActivity online = menu(main, 3, OnlinePayActivity.class);
		EditText amount = (EditText) online.findViewById(R.id.editText1);
		// The submit control is taken as the third child of the amount box's parent.
		View go = ((ViewGroup) amount.getParent()).getChildAt(2);
		go.performClick();
		assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
		// A lone dot is refused by the amount format check.
		amount.setText(".");
		go.performClick();
		assertEquals("金额格式不正确，请修改", ShadowToast.getTextOfLatestToast());
		amount.setText("50");
		go.performClick();
		assertFalse(go.isEnabled()); // no second payment while this one runs
		waitFor(() -> shadowOf(online).peekNextStartedActivity() != null);
		PayActivity pay = startNext(online, PayActivity.class);
		WebView page = (WebView) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://api.mall.example/pay/"));
		// Reads the page the web view loaded, to check it says that no payment was made.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("没有进行任何支付"));
		}
		TextView balance = (TextView) MainActivityTest.content(mine("dealer")).getView().findViewById(R.id.textView4);
		// An unchanged balance of 5000.00 shows that the recharge took no money.
		waitFor(() -> "5000.00".equals(balance.getText().toString()));
	}

	private static MainActivity mine(String user) throws Exception {
		login(user, "123456");
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage("com.dordetor.app.mall");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		main.findViewById(R.id.radio_my_taofu).performClick();
		waitFor(() -> MainActivityTest.content(main) instanceof MyTaofuFragment);
		return main;
	}

	/**
	 * Passes a null view, so the menu's item handler must work from the position alone; the
	 * position doubles as the id.
	 */
	private static <T extends Activity> T menu(MainActivity main, int position, Class<T> type) throws Exception {
		ListView menu = (ListView) MainActivityTest.content(main).getView().findViewById(R.id.listView1);
		waitFor(() -> menu.getAdapter() != null);
		menu.performItemClick(null, position, position);
		return startNext(main, type);
	}

	/**
	 * The count must match exactly, and the loading view must be hidden too, so a list of zero
	 * rows is not accepted before loading ends.
	 */
	private static MyOrderListActivity orders(String user, int count) throws Exception {
		MyOrderListActivity list = menu(mine(user), 2, MyOrderListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.orderList);
		waitFor(() -> rows.getChildCount() == count && !list.findViewById(R.id.loadding).isShown());
		return list;
	}

	/**
	 * The index is a child index, which equals the position because the list shows from its top.
	 */
	private static View row(MyOrderListActivity list, int i) {
		return ((ListView) list.findViewById(R.id.orderList)).getChildAt(i);
	}

	/**
	 * Waits for the order number, since the fields fill only after the detail request returns.
	 */
	private static OrderDetailActivity detail(MyOrderListActivity list, int i) throws Exception {
		row(list, i).findViewById(R.id.button1).performClick();
		OrderDetailActivity detail = startNext(list, OrderDetailActivity.class);
		waitFor(() -> text(detail, R.id.textView2).length() > 0);
		return detail;
	}

	/**
	 * Presses the positive button of whichever dialog was shown last.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Accepts an activity or a view as the parent.
	 */
	private static String text(Object parent, int id) {
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
