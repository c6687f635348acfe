package com.dordetor.app.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordetor.app.mall.custom.widget.XListView;
import com.dordetor.app.mall.entity.CategoryEntity;
import com.dordetor.app.mall.product.PackageDetail;
import com.dordetor.app.mall.product.ProductDetail;
import com.dordetor.app.mall.product.ProductList;
import com.dordetor.app.mall.util.SaveCache;

import java.util.ArrayList;
import java.util.List;

import mallserver.MallServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Browsing: the home page, the category menu, sub-categories, product lists and search. */
public class BrowseTest extends AppTestCase {

	@Test
	public void homeShowsSectionsOpensThemCachesAndRefreshesOnPull() throws Exception {
		ActivityController<MainActivity> start = launcher().create().start();
		XListView list = (XListView) start.get().findViewById(R.id.xListView);
		assertEquals(2, list.getAdapter().getCount()); // nothing cached yet: only the list's own header and footer
		MainActivity main = start.resume().visible().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		waitFor(() -> prefs.getString("indexGoodsIndex", "").contains("纯棉男士T恤") && list.getChildCount() > 3);
		assertEquals(3, ((RadioGroup) main.findViewById(R.id.dotGroupButton)).getChildCount());
		assertEquals(3, ((ViewPager) main.findViewById(R.id.home_banner_vp)).getAdapter().getCount());
		tap(find(list, "茶香礼盒  套装价￥238.00元"));
		assertEquals("1", started(main, PackageDetail.class).getStringExtra("packID"));

		// pulled down at the top, the list asks for the home page again, which rewrites the cache
		prefs.edit().remove("indexGoodsIndex").commit();
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 7; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 7 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, 100 + 40 * i, 0));
		assertTrue(shown(list).startsWith("正在刷新…"));
		list.scrollListBy(260); // scrolled on while it refreshes, so the rows are rebuilt out of order
		waitFor(() -> prefs.contains("indexGoodsIndex") && !shown(list).contains("正在刷新…"));
		StringBuilder seen = new StringBuilder();
		while (list.getFirstVisiblePosition() > 0)
			list.scrollListBy(-200);
		for (int i = 0; i < 8; i++) {
			seen.append(shown(list));
			list.scrollListBy(200);
		}
		for (String section : new String[] { "热卖商品|\n纯棉男士T恤", "\u4f17\u8914\u60e0\u8d2d|\n速干运动T恤", "猜你喜欢|\n商务长袖衬衫",
				"新品上市|\n碎花连衣裙", "买就送|\n天然椴树蜂蜜" })
			assertTrue(section, seen.toString().contains(section));
		tap(find(list, "云南滇红茶"));
		assertEquals("204", started(main, ProductDetail.class).getStringExtra("productId"));

		// the next start shows the cached page before its own request returns
		ActivityController<MainActivity> next = launcher().create().start();
		assertEquals(14, ((XListView) next.get().findViewById(R.id.xListView)).getAdapter().getCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void categoryMenuOpensProductListsAndSubCategories() throws Exception {
		MainActivity main = launcher().setup().get();
		ListView menu = (ListView) main.findViewById(R.id.ev_fragment_home_category_list);
		View button = main.findViewById(R.id.btn_main_activity_category_list);
		assertFalse(menu.isShown());
		button.performClick();
		waitFor(() -> menu.isShown() && shown(menu).equals("服装|\n食品|\n图书|\n"));
		assertTrue(new SaveCache(main).read("category_list").contains("图书"));

		tapRow(menu, "图书"); // no children: its products straight away
		assertEquals(3, started(main, ProductList.class).getIntExtra("productId", -1));
		tapRow(menu, "服装");
		waitFor(() -> shown(menu).startsWith("服装|\n男装|\n女装|\n食品"));
		tapRow(menu, "男装"); // its children have children
		List<CategoryEntity> subs = (List<CategoryEntity>) started(main, SubCategoryActivity.class).getSerializableExtra("subCategory");
		assertEquals("T恤,衬衫", subs.get(0).getCateName() + "," + subs.get(1).getCateName());
		tapRow(menu, "食品");
		waitFor(() -> shown(menu).contains("食品|\n茶叶|\n保健品|\n零食|\n"));
		tapRow(menu, "零食"); // a child without children: its products straight away
		ProductList snacks = startNext(main, ProductList.class);
		ListView rows = (ListView) snacks.findViewById(R.id.lv_product_product_list);
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals("原味腰果|五香牛肉干|", shown(rows).replaceAll("\\|.*", "|").replace("\n", ""));
		button.performClick();
		waitFor(() -> !menu.isShown());
	}

	@Test
	public void subCategoryOpensItsProductList() throws Exception {
		ArrayList<CategoryEntity> subs = new ArrayList<CategoryEntity>(); // as the menu sends 男装's children
		for (String name : new String[] { "T恤", "衬衫" }) {
			CategoryEntity c = new CategoryEntity();
			c.setId(111 + subs.size());
			c.setCateName(name);
			subs.add(c);
		}
		Intent intent = new Intent(context(), SubCategoryActivity.class).putExtra("subCategory", subs);
		SubCategoryActivity sub = Robolectric.buildActivity(SubCategoryActivity.class, intent).setup().get();
		ListView list = (ListView) sub.findViewById(R.id.activity_sub_category_lv);
		waitFor(() -> shown(list).equals("T恤|\n衬衫|\n"));
		tapRow(list, "衬衫");
		ProductList products = startNext(sub, ProductList.class);
		ListView rows = (ListView) products.findViewById(R.id.lv_product_product_list);
		waitFor(() -> shown(rows).startsWith("商务长袖衬衫|"));
		assertEquals(1, rows.getChildCount());
	}

	@Test
	public void productListSortsByTabsPagesOnAndShowsEmptyText() throws Exception {
		Intent intent = new Intent(context(), ProductList.class).putExtra("productId", 3);
		ProductList page = Robolectric.buildActivity(ProductList.class, intent).setup().get();
		ListView rows = (ListView) page.findViewById(R.id.lv_product_product_list);
		waitFor(() -> shown(rows).startsWith("儒林外史|")); // the newest first
		// scrolled to its end, the list loads the 11th and last row and drops its loading footer
		waitFor(() -> {
			rows.scrollListBy(300);
			return shown(rows).contains("唐诗三百首|") && rows.getFooterViewsCount() == 0;
		});
		assertEquals(11, rows.getCount());

		// sorted while at its end: the new first page, then at once its second page, which must change
		// the rows only as the list is told, and then all rows in the new order
		page.findViewById(R.id.tv_product_list_sort_fufen).performClick();
		joinListWorkers();
		while (rows.getVisibility() != View.VISIBLE) // up to the handling of the new first page
			shadowOf(Looper.getMainLooper()).runOneTask();
		joinListWorkers();
		assertEquals(rows.getCount(), rows.getAdapter().getCount());
		int third = page.getResources().getDisplayMetrics().widthPixels / 3;
		sorted(page, "西游记", third);
		waitFor(() -> rows.getCount() == 11 && rows.getFooterViewsCount() == 0);
		StringBuilder fufen = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++)
			fufen.append(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.iv_product_list_product_pv)).getText()).append(' ');
		assertEquals("12 11 10 9 8 7 6 5 4 3 2 ", fufen.toString()); // the 福分 shown, most first
		sortBy(page, R.id.tv_product_list_sort_price, "红楼梦", 0); // dearest first
		sortBy(page, R.id.tv_product_list_sort_price, "论语译注", 0); // then cheapest first
		sortBy(page, R.id.tv_product_list_sort_time_to_market, "唐诗三百首", 2 * third); // time was already descending
		// a sort tapped while the next page still loads is made once that load ends
		ProductList again = Robolectric.buildActivity(ProductList.class, intent).setup().get();
		ListView more = (ListView) again.findViewById(R.id.lv_product_product_list);
		waitFor(() -> shown(more).startsWith("儒林外史|"));
		joinListWorkers();
		synchronized (MallServer.class) { // the server holds its replies until the sort is tapped
			for (int i = 0; listWorkers().isEmpty(); i++) {
				assertTrue("no next page asked for", i < 100);
				shadowOf(Looper.getMainLooper()).idle();
				more.scrollListBy(300);
			}
			again.findViewById(R.id.tv_product_list_sort_price).performClick();
		}
		sorted(again, "红楼梦", 0);

		intent = new Intent(context(), ProductList.class).putExtra("key", "没有这种商品");
		ProductList none = Robolectric.buildActivity(ProductList.class, intent).setup().get();
		waitFor(() -> none.findViewById(R.id.empty).isShown());
	}

	@Test
	public void searchRecordsKeywordsFiltersThemAndSearchesAgain() throws Exception {
		MainActivity main = launcher().setup().get();
		assertEquals("西湖龙井茶|", search(main, "龙井"));
		assertEquals("纯棉男士T恤|", search(main, "男士 T恤")); // two words: the space is sent encoded

		SearchActivity history = openSearch(main);
		ListView keys = (ListView) history.findViewById(R.id.keywordRecodeList);
		waitFor(() -> shown(keys).equals("男士 T恤|\n龙井|\n"));
		((EditText) history.findViewById(R.id.searchText)).setText("龙");
		waitFor(() -> shown(keys).equals("龙井|\n"));
		tapRow(keys, "龙井");
		assertEquals("龙井", started(history, ProductList.class).getStringExtra("key"));
		assertTrue(history.isFinishing());

		SearchActivity cancel = openSearch(main);
		Button button = (Button) cancel.findViewById(R.id.search);
		assertEquals("取消", button.getText().toString());
		button.performClick();
		assertTrue(cancel.isFinishing());
	}

	/** Searches from the home search button; returns the names the product list then shows. */
	private static String search(MainActivity main, String keyword) throws Exception {
		SearchActivity search = openSearch(main);
		((EditText) search.findViewById(R.id.searchText)).setText(keyword);
		Button button = (Button) search.findViewById(R.id.search);
		assertEquals("搜索", button.getText().toString());
		button.performClick();
		ProductList products = startNext(search, ProductList.class);
		ListView rows = (ListView) products.findViewById(R.id.lv_product_product_list);
		waitFor(() -> rows.getChildCount() > 0);
		return shown(rows).replaceAll("\\|.*", "|").replace("\n", "");
	}

	/** Waits, without running the main looper, for the product list's request threads to end. */
	private static void joinListWorkers() throws InterruptedException {
		for (Thread t : listWorkers())
			t.join(20000);
	}

	/** The product list's request threads that are alive now. */
	private static List<Thread> listWorkers() {
		List<Thread> workers = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(ProductList.class.getName() + "$") && t.isAlive())
				workers.add(t);
		return workers;
	}

	private static SearchActivity openSearch(MainActivity main) {
		main.findViewById(R.id.bt_main_activity_pretended_search).performClick();
		return startNext(main, SearchActivity.class);
	}

	/** Taps a sort tab; waits for the first row and checks where the highlight's slide ends. */
	private static void sortBy(ProductList page, int tab, String first, int x) throws Exception {
		page.findViewById(tab).performClick();
		sorted(page, first, x);
	}

	private static void sorted(ProductList page, String first, int x) throws Exception {
		ListView rows = (ListView) page.findViewById(R.id.lv_product_product_list);
		waitFor(() -> rows.isShown() && shown(rows).startsWith(first + "|"));
		RelativeLayout bar = (RelativeLayout) page.findViewById(R.id.rl_product_list_sort);
		Animation slide = bar.getChildAt(bar.getChildCount() - 1).getAnimation();
		Transformation end = new Transformation();
		slide.initialize(0, 0, 0, 0);
		slide.setStartTime(0);
		slide.getTransformation(slide.getDuration(), end);
		float[] m = new float[9];
		end.getMatrix().getValues(m);
		assertEquals(x, m[Matrix.MTRANS_X], 0.5f);
	}

	private static ActivityController<MainActivity> launcher() {
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage("com.dordetor.app.mall");
		return Robolectric.buildActivity(MainActivity.class, launcher);
	}

	private static Intent started(Activity from, Class<?> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The texts of the rows a list shows, one row a line. */
	private static String shown(ViewGroup list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.append(texts(list.getChildAt(i))).append("\n");
		return rows.toString();
	}

	private static String texts(View v) {
		if (v instanceof TextView)
			return v.isShown() ? ((TextView) v).getText() + "|" : "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void tap(View v) {
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	private static void tapRow(AbsListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), text) != null) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return;
			}
		throw new AssertionError("no row " + text + " in\n" + shown(list));
	}
}
