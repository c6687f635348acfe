/*
 * Robolectric tests of the product detail page and the screens it leads to: comments, related
 * products, favourites, cart, buy now, share and the more menu. open builds ProductDetail from a
 * productId extra and waits until the buy bar rl_user_relate is shown, which the tests treat as
 * the page being fully loaded. One test checks that the bar stays hidden until the name, the
 * attribute rows and the related rows have all arrived. Favourites are checked in the app's SQLite
 * table as well as on screen, and the cart is read from a freshly launched MainActivity. Logging
 * in as dealer or member, or not at all, changes which prices show and whether buying leads to
 * LoginActivity.
 */
package com.dordetor.app.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordetor.app.mall.fragment.CartFragment;
import com.dordetor.app.mall.fragment.HomeFragment;
import com.dordetor.app.mall.fragment.MyTaofuFragment;
import com.dordetor.app.mall.person.MyFavorityActivity;
import com.dordetor.app.mall.product.ProductComment;
import com.dordetor.app.mall.product.ProductDetail;
import com.dordetor.app.mall.sqlite.SqliteHelper;

import mallserver.MallServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class ProductDetailTest extends AppTestCase {

	@Test
	public void detailShowsProductImagesRelatedAttributesDealerPriceAndComments() throws Exception {
		// As dealer, the page shows the dealer price and dealer fufen block (priceAndFufen) and
		// hides noShow; without a login, priceAndFufen stays hidden, as a later test checks.
		login("dealer", "123456");
		ProductDetail page = open("101");
		// text joins the fields with single spaces in id order, so one string checks eight fields
		// at once.
		assertEquals("纯棉男士T恤 ￥59.00 ￥49.00 原价￥99.00 福分10 福分8 棉之家 FZ101", text(page, R.id.tv_product_name,
				R.id.tv_product_price, R.id.tv_product_dealer_price, R.id.tv_product_scprice, R.id.tv_product_fufen,
				R.id.tv_product_dealer_fufen, R.id.tv_product_brand, R.id.tv_product_id));
		assertTrue(page.findViewById(R.id.priceAndFufen).isShown());
		assertFalse(page.findViewById(R.id.noShow).isShown());
		String attributes = texts(page.findViewById(R.id.product_attribute));
		// texts flattens every row, so this only checks that the colour values and the size values
		// each appear side by side.
		assertTrue(attributes, attributes.contains("白色 黑色") && attributes.contains("M L XL"));

		ViewGroup thumbnails = page.findViewById(R.id.ll_product_small_image);
		assertEquals(2, thumbnails.getChildCount());
		thumbnails.getChildAt(1).performClick();
		assertTrue(page.findViewById(R.id.rl_product_detail_big_image).isShown());
		assertEquals(1, ((ViewPager) page.findViewById(R.id.vp_product_big_image)).getCurrentItem());

		page.findViewById(R.id.product_comments).performClick();
		ProductComment comment = startNext(page, ProductComment.class);
		WebView web = comment.findViewById(R.id.webView1);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("100%纯棉，透气舒适。"));

		ViewGroup related = page.findViewById(R.id.ll_relate_product);
		// The related list shows each product's name and then its price, in list order.
		assertEquals("速干运动T恤 ￥79.00 商务长袖衬衫 ￥139.00", texts(related));
		related.getChildAt(0).performClick();
		// The second page's three replies are held, then let in one at a time: its buy bar must
		// wait for all of them.
		ProductDetail second;
		// The MallServer.class monitor is held only while the second page is created and set up;
		// the loop below then lets the main looper run.
		synchronized (MallServer.class) {
			second = startNext(page, ProductDetail.class);
		}
		View bar = second.findViewById(R.id.rl_user_relate);
		ViewGroup attributeRows = second.findViewById(R.id.product_attribute);
		ViewGroup relatedRows = second.findViewById(R.id.ll_relate_product);
		TextView name = second.findViewById(R.id.tv_product_name);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The deadline is 20 s ahead: 20,000,000,000 ns.
		long end = System.nanoTime() + 20000000000L;
		// Loops until the name, the attribute rows and the related rows are all filled, checking
		// on every pass that the buy bar has not appeared yet.
		while (name.length() == 0 || attributeRows.getChildCount() == 0 || relatedRows.getChildCount() == 0) {
			assertFalse("buy bar shown before the page is loaded", bar.isShown());
			assertTrue(System.nanoTime() < end);
			// An idle looper means the next reply has not come in, so the thread sleeps 5 ms;
			// otherwise exactly one task runs, so the bar is checked after each task.
			if (main.isIdle())
				Thread.sleep(5);
			else
				main.runOneTask();
		}
		// The bar must show only once all three parts are in.
		waitShown(bar);
		// The second page is the first related product, the one clicked above.
		assertEquals("速干运动T恤", name.getText().toString());
	}

	@Test
	public void starAddsThenRemovesFavourite() throws Exception {
		ProductDetail page = open("201");
		// The star toggles: the first click stores the product in the favority table and the
		// second removes it, each with its own toast.
		page.findViewById(R.id.add_fav).performClick();
		assertEquals("添加收藏成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("西湖龙井茶", favourite("201"));
		page.findViewById(R.id.add_fav).performClick();
		assertEquals("取消收藏成功!", ShadowToast.getTextOfLatestToast());
		assertNull(favourite("201"));
	}

	@Test
	public void myFavouritesListsOpensAndRemovesOnLongPress() throws Exception {
		// Both favourites are added with no one logged in, yet the member's list below must show
		// both.
		open("101").findViewById(R.id.add_fav).performClick();
		open("201").findViewById(R.id.add_fav).performClick();
		login("member", "123456");
		MainActivity main = launch();
		main.findViewById(R.id.radio_my_taofu).performClick();
		waitFor(() -> main.findViewById(R.id.listView1) != null
				&& ((ListView) main.findViewById(R.id.listView1)).getAdapter() != null);
		ListView menu = main.findViewById(R.id.listView1);
		// Position 1 of the My Taofu menu is the favourites entry; performItemClick gets no view,
		// only position 1 and id 1.
		assertEquals("我的收藏", menu.getAdapter().getItem(1));
		menu.performItemClick(null, 1, 1);
		// The controller is kept so the favourites screen can be taken through pause, stop and
		// destroy at the end.
		ActivityController<MyFavorityActivity> opened = Robolectric.buildActivity(MyFavorityActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		MyFavorityActivity favourites = opened.get();

		ListView list = (ListView) favourites.findViewById(R.id.myFavority);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("纯棉男士T恤 ￥59.00 西湖龙井茶 ￥168.00", texts(list));
		// Row 1 is the tea, so clicking it must start a page with productId 201.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("201", shadowOf(favourites).getNextStartedActivity().getStringExtra("productId"));

		// Long-pressing row 0 (the T-shirt, id 101) opens a dialog whose item 0 removes the
		// favourite.
		list.getChildAt(0).performLongClick();
		AlertDialog menuDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("取消收藏", menuDialog.getListView().getAdapter().getItem(0).toString());
		shadowOf(menuDialog).clickOnItem(0);
		// The list drops to one row, and the row is also gone from the database.
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("取消收藏成功!", ShadowToast.getTextOfLatestToast());
		assertNull(favourite("101"));
		opened.pause().stop().destroy(); // the screen's rows are let go as it closes
		assertTrue(((CursorAdapter) list.getAdapter()).getCursor().isClosed());
	}

	@Test
	public void addToCartAsksForAttributesAndLoginThenCartShowsIt() throws Exception {
		ProductDetail page = open("101");
		// With no login, the price and fufen block stays hidden.
		assertFalse(page.findViewById(R.id.priceAndFufen).isShown());
		choose(page, "黑色");
		page.findViewById(R.id.add_cart).performClick();
		// Only the colour is chosen, so adding is refused with a size prompt.
		assertEquals("请选择商品尺码", ShadowToast.getTextOfLatestToast());
		// After the refusal, the attribute area is also expected to get a positive layout height.
		waitFor(() -> page.findViewById(R.id.product_attribute).getLayoutParams().height > 0);

		choose(page, "XL");
		page.findViewById(R.id.add_cart).performClick();
		// With both attributes chosen, the next check is login.
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		LoginActivity login = startNext(page, LoginActivity.class);
		((EditText) login.findViewById(R.id.editText1)).setText("member");
		((EditText) login.findViewById(R.id.editText2)).setText("123456");
		login.findViewById(R.id.button1).performClick();
		waitFor(login::isFinishing);
		// Login finishes and starts ProductDetail again; that page is a fresh instance, so the
		// choices are made again on it below.
		ProductDetail back = startNext(login, ProductDetail.class);
		waitShown(back.findViewById(R.id.rl_user_relate));
		assertEquals("纯棉男士T恤", text(back, R.id.tv_product_name));

		choose(back, "黑色");
		choose(back, "XL");
		back.findViewById(R.id.add_cart).performClick();
		waitFor(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh MainActivity started from the launcher intent; its cart tab must list the new
		// row with its size and colour.
		MainActivity main = launch();
		main.findViewById(R.id.radio_card).performClick();
		String cart = cart(main);
		assertTrue(cart, cart.contains("纯棉男士T恤") && cart.contains("XL") && cart.contains("黑色"));
	}

	@Test
	public void buyNowAtMemberPriceClosesPageAndShowsCart() throws Exception {
		login("dealer", "123456");
		ProductDetail page = open("202");
		// As dealer, choosing standardMember buys at ￥128.00; buy now then finishes the page and
		// starts MainActivity.
		page.findViewById(R.id.standardMember).performClick();
		page.findViewById(R.id.imme_buy).performClick();
		waitFor(page::isFinishing);
		MainActivity main = startNext(page, MainActivity.class);
		String cart = cart(main);
		assertTrue(cart, cart.contains("碧螺春茶") && cart.contains("￥128.00"));
	}

	@Test
	public void shareButtonOpensSharePanel() throws Exception {
		ProductDetail page = open("101");
		page.findViewById(R.id.ib_share).performClick();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(share.isShowing());
		assertEquals("分享", shadowOf(share).getTitle());
		assertEquals("纯棉男士T恤", shadowOf(share).getMessage().toString());
	}

	@Test
	public void addToCartAfterRefusedBuyNowKeepsPageOpen() throws Exception {
		login("member", "123456");
		ProductDetail page = open("203");
		// The count box is the first EditText found in the attribute area.
		EditText count = findCount(page.findViewById(R.id.product_attribute));
		count.setText("5");
		page.findViewById(R.id.imme_buy).performClick();
		// Five is above the three in stock, so buy now is refused.
		waitFor(() -> "库存不足，仅剩3件".equals(ShadowToast.getTextOfLatestToast()));
		count.setText("12345678901"); // too long for a count: the last one stays
		count.setText("0"); // below the least count: one is added
		// After the refused buy, add to cart must still go through with the corrected count.
		page.findViewById(R.id.add_cart).performClick();
		waitFor(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		// Unlike buy now, adding to the cart keeps the page open and starts nothing.
		assertFalse(page.isFinishing());
		assertNull(shadowOf(page).getNextStartedActivity());
		MainActivity main = launch();
		main.findViewById(R.id.radio_card).performClick();
		String cart = cart(main);
		assertTrue(cart, cart.contains("正山小种红茶"));
	}

	@Test
	public void moreMenuItemsOpenTheirMainTab() throws Exception {
		login("dealer", "123456");
		ProductDetail page = open("201");
		// The more button is reached as the second child of the star's parent; the text check
		// guards that position.
		View more = ((ViewGroup) page.findViewById(R.id.add_fav).getParent()).getChildAt(1);
		assertEquals("更多", ((TextView) more).getText().toString());
		// Four parallel arrays, indexed by k: menu item, expected type extra, tab that must be
		// checked, and fragment that must be shown.
		int[] items = { R.id.home, R.id.cart, R.id.mytf };
		String[] types = { "home", "cart", "mytf" };
		int[] tabs = { R.id.radio_home, R.id.radio_card, R.id.radio_my_taofu };
		Class<?>[] fragments = { HomeFragment.class, CartFragment.class, MyTaofuFragment.class };
		for (int k = 0; k < items.length; k++) {
			more.performClick();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			// The popup's listener is called directly with the item and must report the click as
			// handled.
			assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[k])));
			Intent next = shadowOf(page).peekNextStartedActivity();
			assertEquals(types[k], next.getStringExtra("type"));
			// The flags must be exactly CLEAR_TOP and SINGLE_TOP, so the main screen below this
			// page is brought back rather than stacked again.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
			// Each pass starts MainActivity from that intent; its type extra must check the
			// matching tab and put the matching fragment in fl_main_content.
			MainActivity main = startNext(page, MainActivity.class);
			assertTrue(((RadioButton) main.findViewById(tabs[k])).isChecked());
			assertTrue(fragments[k].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fl_main_content)));
		}
	}

	/**
	 * A depth-first search for the first EditText, giving null if there is none.
	 */
	private static EditText findCount(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText found = findCount(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static ProductDetail open(String productId) throws Exception {
		Intent intent = new Intent(context(), ProductDetail.class).putExtra("productId", productId);
		ProductDetail page = Robolectric.buildActivity(ProductDetail.class, intent).setup().get();
		// The buy bar appearing is taken as the page being loaded, as the first test checks.
		waitShown(page.findViewById(R.id.rl_user_relate));
		return page;
	}

	private static MainActivity launch() {
		// The app's own launcher intent, so MainActivity starts as it would from the home screen.
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage("com.dordetor.app.mall");
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	/**
	 * Clicks every child whose text equals value in every ViewGroup row of the attribute area;
	 * rows that are not groups are skipped, and each child of a row is cast to TextView.
	 */
	private static void choose(Activity page, String value) {
		ViewGroup rows = page.findViewById(R.id.product_attribute);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i) instanceof ViewGroup) {
				ViewGroup row = (ViewGroup) rows.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++)
					if (value.equals(((TextView) row.getChildAt(j)).getText().toString()))
						row.getChildAt(j).performClick();
			}
	}

	/** The Cart tab's rows, as text, once they are in. */
	private static String cart(MainActivity main) throws Exception {
		// Waits until the adapter has more than one entry.
		waitFor(() -> {
			ListView list = main.findViewById(R.id.pinnedHeaderListView1);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
		});
		ListView list = main.findViewById(R.id.pinnedHeaderListView1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		return sb.toString();
	}

	private static String favourite(String id) {
		// Reads dordetor.db directly, where the favourites are kept in the favority table.
		SQLiteDatabase db = new SqliteHelper(context(), "dordetor.db").getReadableDatabase();
		Cursor c = db.query("favority", new String[] { "productName" }, "id=?", new String[] { id }, null, null, null);
		// Gives the first matching row's name, or null when the product is not a favourite.
		String name = c.moveToNext() ? c.getString(0) : null;
		c.close();
		db.close();
		return name;
	}

	private static String text(Activity a, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids)
			sb.append(sb.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText());
		return sb.toString();
	}

	/** The texts shown in a view and its children, space separated. */
	private static String texts(View v) {
		// A TextView, EditText and Button included, gives its own text and stops the descent;
		// empty texts are left out of the join.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0)
					sb.append(sb.length() > 0 ? " " : "").append(t);
			}
		return sb.toString();
	}
}
