/*
 * Robolectric tests of the package detail screen and of buying a package. Each test opens
 * PackageDetail from an intent with a packID extra and first waits until the product name is
 * filled in. It then drives views by id or by child position and checks their text, toasts and
 * started intents. The second test follows one order from the detail page through
 * FillOrderActivity and ShipCartActivity, so each step depends on the one before it having started
 * the next activity. It ends by reading the member data back through ApiService. context, waitFor,
 * login and startNext come from AppTestCase.
 */
package com.dordetor.app.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dordetor.app.mall.person.MyOrderListActivity;
import com.dordetor.app.mall.product.PackageDetail;
import com.dordetor.app.mall.product.ProductComment;
import com.dordetor.app.mall.service.ApiService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PackageTest extends AppTestCase {

	/** Opens PackageDetail as the home page's packages row does, and waits for packagesView. */
	private static PackageDetail openPackage(String packID) throws Exception {
		Intent intent = new Intent(context(), PackageDetail.class).putExtra("packID", packID);
		// setup() takes the activity through create, start and resume, so the layout exists before
		// the wait begins.
		final PackageDetail detail = Robolectric.buildActivity(PackageDetail.class, intent).setup().get();
		// A non-empty name box is taken as the sign that the package has loaded; the checks on
		// price, thumbnails and stepper all assume that load is complete.
		waitFor(() -> text(detail, R.id.tv_product_name).length() > 0);
		return detail;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The count stepper: −, the count box, +. */
	private static ViewGroup stepper(PackageDetail detail) {
		// Depends on the stepper being the first child of product_attribute; if that order
		// changes, every getChildAt index used on the stepper below points at the wrong view.
		return (ViewGroup) ((ViewGroup) detail.findViewById(R.id.product_attribute)).getChildAt(0);
	}

	@Test
	public void packageDetailShowsThePackageImagesDescriptionAndStepper() throws Exception {
		PackageDetail detail = openPackage("2");
		assertEquals("夏日T恤两件套", text(detail, R.id.tv_product_name));
		assertEquals("￥119.00", text(detail, R.id.tv_product_price));
		assertEquals("原价￥138.00", text(detail, R.id.tv_product_scprice));
		assertEquals("福分18", text(detail, R.id.tv_product_fufen));

		ViewGroup thumbs = (ViewGroup) detail.findViewById(R.id.ll_product_small_image);
		assertEquals(2, thumbs.getChildCount());
		// Thumbnail index 1 must open the big image view on pager page 1, so thumbnail order and
		// page order have to match.
		thumbs.getChildAt(1).performClick();
		assertTrue(detail.findViewById(R.id.rl_product_detail_big_image).isShown());
		assertEquals(1, ((ViewPager) detail.findViewById(R.id.vp_product_big_image)).getCurrentItem());
		// The back key goes straight to the activity; while the big image view is up, it must only
		// hide that view and not leave the page.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, detail.findViewById(R.id.rl_product_detail_big_image).getVisibility());

		detail.findViewById(R.id.product_comments).performClick();
		ProductComment comment = startNext(detail, ProductComment.class);
		// The comment page hands its HTML to loadDataWithBaseURL, which the WebView shadow
		// records, so the description is searched in that data.
		String html = shadowOf((WebView) comment.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("纯棉T恤加速干T恤。"));

		ViewGroup stepper = stepper(detail);
		EditText count = (EditText) stepper.getChildAt(1);
		// Trace: the box starts at 1 and minus leaves it at 1; two pluses give 3; four minuses
		// stop at 1 rather than reaching 0.
		stepper.getChildAt(0).performClick();
		assertEquals("1", count.getText().toString());
		stepper.getChildAt(2).performClick();
		stepper.getChildAt(2).performClick();
		assertEquals("3", count.getText().toString());
		for (int i = 0; i < 4; i++)
			stepper.getChildAt(0).performClick();
		assertEquals("1", count.getText().toString());
		count.setText("12345678901"); // too long for a count: the last one stays
		// The 11-digit entry was refused and the box still holds 1, so plus gives 2.
		stepper.getChildAt(2).performClick();
		assertEquals("2", count.getText().toString());
	}

	@Test
	public void buyingAPackageChecksStockThenOrdersAndPaysIt() throws Exception {
		// Without a session, checkPackages sends the user to log in, to come back to this package.
		PackageDetail anonymous = openPackage("2");
		anonymous.findViewById(R.id.imme_buy).performClick();
		// peek leaves the intent queued, so the get on the next line can still take it.
		waitFor(() -> shadowOf(anonymous).peekNextStartedActivity() != null);
		Intent toLogin = shadowOf(anonymous).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// The login intent carries this screen's class name and the packID; the packID read back
		// from it is what reopens the package after login.
		assertEquals(PackageDetail.class.getName(), toLogin.getStringExtra("className"));

		login("dealer", "123456");
		final PackageDetail detail = openPackage(toLogin.getStringExtra("packID"));
		ViewGroup stepper = stepper(detail);
		((EditText) stepper.getChildAt(1)).setText("3");
		detail.findViewById(R.id.imme_buy).performClick();
		waitFor(() -> "库存不足，仅剩2套".equals(ShadowToast.getTextOfLatestToast()));
		// null means the refused purchase started no activity.
		assertNull(shadowOf(detail).getNextStartedActivity());

		// Minus brings the count down to 2, which is within stock.
		stepper.getChildAt(0).performClick();
		detail.findViewById(R.id.imme_buy).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent next = shadowOf(detail).peekNextStartedActivity();
		assertEquals("2", next.getStringExtra("packAgesID"));
		assertEquals("2", next.getStringExtra("packAgesNumber"));
		// 238 = 2 packages × the 119.00 price shown on the detail page.
		assertEquals(238f, next.getFloatExtra("total", 0), 0.001);

		final FillOrderActivity form = startNext(detail, FillOrderActivity.class);
		waitFor(() -> "王经理".equals(text(form, R.id.textView1)));
		assertEquals("东华门大街1号", text(form, R.id.textView5));
		assertEquals("￥238.0", text(form, R.id.textView12));
		form.findViewById(R.id.button1).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);

		// The new order, as the server holds it: two packages plus the freight to Beijing.
		final ShipCartActivity pay = startNext(form, ShipCartActivity.class);
		waitFor(() -> text(pay, R.id.orderPrice).length() > 0);
		// 248.00 is the 238.0 goods total plus 10.00 freight.
		assertEquals("248.00", text(pay, R.id.orderPrice));
		// 36 = 2 packages × the 18 fufen shown on the detail page.
		assertEquals("36", text(pay, R.id.incomeCount));
		assertEquals("王经理", text(pay, R.id.receivePersoDetail));
		pay.findViewById(R.id.button1).performClick();
		waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(MyOrderListActivity.class.getName(),
				shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
		// Paid from the balance: 5000.00 - 248.00.
		JSONObject member = new JSONObject(ApiService.getMemberInfo(context(), null));
		assertEquals("4752.00", member.getJSONObject("data").getString("k"));
	}
}
