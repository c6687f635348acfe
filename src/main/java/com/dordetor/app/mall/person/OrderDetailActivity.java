/*
 * Shows one order's details, fetched by the id passed in the launching Intent's "id" extra.
 * onCreate starts LoadOrderDetailTask, whose worker calls ApiService.orderInfo and wraps the reply
 * or a network failure into a JSONObject with "resultCode" and "result". On the UI thread the task
 * parses the reply. On success, initView(JSONObject) fills the summary fields and inflates one row
 * per ordered product into the goods container, loading each image through the shared ImageLoader.
 * A reply carrying "isLogin" opens LoginActivity, and other failures become toasts.
 */
package com.dordetor.app.mall.person;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dordetor.app.mall.LoginActivity;
import com.dordetor.app.mall.R;
import com.dordetor.app.mall.exceptions.AccessInternetException;
import com.dordetor.app.mall.service.ApiService;
import com.dordetor.app.mall.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends SherlockActivity {

	/**
	 * ImageLoader singleton and its display options, both set in onCreate before the task starts
	 * and used by each product row.
	 */
	private ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	/**
	 * Points at this activity; the inner task and showToast use it as their Context.
	 */
	private OrderDetailActivity mActivity;
	private LayoutInflater mInflater;

	/**
	 * Loading indicator, made visible in onPreExecute and hidden at the start of onPostExecute.
	 */
	private View loadding;

	private TextView orderNo;
	private TextView orderStatus;
	private TextView goodsPrice;
	private TextView orderPrice;
	private TextView yunfei;
	private TextView orderDate;
	private TextView receiveName;
	private TextView receivePhone;
	private TextView receiveAddress;
	private TextView totalFufen;

	/**
	 * Logistics fields, filled only for status_no 2, 3 or 4 and otherwise left at the empty text
	 * set by initView().
	 */
	private TextView wuliuInc;
	private TextView wuliuId;

	private LinearLayout goodsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_view);
		setTitle("订单详情");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		setContentView(R.layout.activity_order_detail);
		// Must be bound before execute(), because AsyncTask runs onPreExecute synchronously inside
		// execute(), and that method makes this view visible.
		loadding = findViewById(R.id.loadding);
		mActivity = this;
		imageLoader = ImageLoader.getInstance();
		mInflater = LayoutInflater.from(mActivity);
		// The loading, empty-URI and failure states all show the same loading_image placeholder.
		// Images are cached in memory and on disc, and RoundedBitmapDisplayer gets a corner radius
		// of 0.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_image)
				.showImageForEmptyUri(R.drawable.loading_image)
				.showImageOnFail(R.drawable.loading_image).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();
		// initView() runs after execute() but before any data is used: onPostExecute is posted to
		// the main thread and cannot run until onCreate returns, so the views are bound and
		// cleared first.
		new LoadOrderDetailTask().execute(getIntent().getStringExtra("id"));
		initView();
	}

	private void initView() {
		goodsView = (LinearLayout) findViewById(R.id.goodsInfo);
		orderNo = (TextView) findViewById(R.id.textView2);
		orderStatus = (TextView) findViewById(R.id.textView4);
		goodsPrice = (TextView) findViewById(R.id.textView6);
		orderPrice = (TextView) findViewById(R.id.textView8);
		yunfei = (TextView) findViewById(R.id.textView10);
		orderDate = (TextView) findViewById(R.id.textView12);

		receiveName = (TextView) findViewById(R.id.textView14);
		receivePhone = (TextView) findViewById(R.id.textView16);
		receiveAddress = (TextView) findViewById(R.id.textView18);
		totalFufen = (TextView) findViewById(R.id.textView20);

		wuliuInc = (TextView) findViewById(R.id.textView22);
		wuliuId = (TextView) findViewById(R.id.textView24);
		// Clearing the texts leaves the fields blank if the load fails or the reply has no usable
		// data.
		orderNo.setText("");
		orderStatus.setText("");
		goodsPrice.setText("");
		orderPrice.setText("");
		yunfei.setText("");
		orderDate.setText("");
		receiveName.setText("");
		receivePhone.setText("");
		receiveAddress.setText("");
		totalFufen.setText("");

		wuliuInc.setText("");
		wuliuId.setText("");
	}

	/**
	 * Every field is read with getString or getInt, so a missing key throws JSONException out to
	 * onPostExecute's catch, which shows the failure toast. Fields set before the missing key keep
	 * their values.
	 */
	private void initView(JSONObject json) throws JSONException {
		orderNo.setText(json.getString("orderno"));
		orderStatus.setText(json.getString("status"));
		goodsPrice.setText(json.getString("price"));
		orderPrice.setText(json.getString("discount"));
		yunfei.setText(json.getString("shippingFee"));
		orderDate.setText(json.getString("addtime"));
		receiveName.setText(json.getString("consignee"));
		receivePhone.setText(json.getString("telephone"));
		receiveAddress.setText(json.getString("address"));
		totalFufen.setText(json.getString("pv"));

		// For example, status_no 3 shows wl_company and wl_id, while status_no 1 leaves both
		// logistics fields blank.
		if(json.getInt("status_no") == 2 || json.getInt("status_no") == 3 || json.getInt("status_no") == 4){
			wuliuInc.setText(json.getString("wl_company"));
			wuliuId.setText(json.getString("wl_id"));
		}
		
		JSONArray orderGoods = json.getJSONArray("orderGoods");
		// Each element of orderGoods gets its own inflated row, appended to goodsView in array
		// order.
		for (int i = 0; i < orderGoods.length(); i++) {
			// The row shows name, price and count with fixed decorations: price "59.00" and num
			// "2" appear as "￥59.00元" and "X2".
			View productView = mInflater.inflate(
					R.layout.layout_order_detail_product_item, null);
			((TextView) productView.findViewById(R.id.textView1)).setText(orderGoods.getJSONObject(i)
							.getString("productname"));
			((TextView) productView.findViewById(R.id.textView2)).setText("￥"
					+ orderGoods.getJSONObject(i).getString("price") + "元");
			((TextView) productView.findViewById(R.id.textView3)).setText("X"
					+ orderGoods.getJSONObject(i).getString("num"));
			ImageView imageView = (ImageView) productView.findViewById(R.id.imageView1);
			String url = "";
			try {
				url = "http://"+orderGoods.getJSONObject(i).getString("pathImage");
			} catch (Exception e) {
				e.printStackTrace();
				url = "";
			}
			imageLoader.displayImage(url, imageView, options);
			goodsView.addView(productView);
		}
	}

	// 参数
	// id 订单id
	private class LoadOrderDetailTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadding.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			// The order id from the Intent is posted as the single "id" parameter.
			list.add(new BasicNameValuePair("id", params[0]));
			try {
				String resultStr = ApiService.orderInfo(mActivity, list);
				// Success is marked with the http_normal_code resource that onPostExecute compares
				// against. Each network exception instead stores its own code and message resource
				// pair, and a JSONException from put yields null.
				result.put("resultCode", Util.getString(mActivity,
						R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put("resultCode",
							Util.getString(mActivity,
									R.string.client_protocol_exception_code));
					result.put("result",
							Util.getString(mActivity,
									R.string.client_protocol_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(mActivity,
							R.string.io_exception_code));
					result.put("result",
							Util.getString(mActivity, R.string.io_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			} catch (AccessInternetException e) {
				e.printStackTrace();
				try {
					result.put("resultCode",
							Util.getString(mActivity,
									R.string.access_internet_exception_code));
					result.put("result",
							Util.getString(mActivity,
									R.string.access_internet_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Hidden first, so the indicator goes away whatever the reply holds.
			loadding.setVisibility(View.GONE);
			if (TextUtils.isEmpty(result.toString())) {
				showToast("获取订单详情失败,请稍后重试");
			} else {
				try {
					if (result.getString("resultCode").equals(
							Util.getString(mActivity, R.string.http_normal_code))) {
						JSONObject json = new JSONObject(
								result.getString("result"));
						// A false "success" shows "msg"; only a present "isLogin" sends the user to
						// LoginActivity. This activity stays open underneath.
						if (json.isNull("isLogin") && json.getBoolean("success")) {
							// Only the nested "data" object reaches initView(JSONObject).
							JSONObject data = json.getJSONObject("data");
							initView(data);
						} else if (json.isNull("isLogin")) {
							showToast(json.getString("msg"));
						} else {
							Intent i = new Intent(mActivity, LoginActivity.class);
							OrderDetailActivity.this.startActivity(i);
							mActivity.overridePendingTransition(
									R.anim.enter_anim, R.anim.exit_anim);
						}
					} else {
						// A non-normal code carries the ready-made error text stored by
						// doInBackground.
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("获取订单详情失败,请稍后重试");
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow closes the screen with the back animation pair, the same as the back
			// key.
			finish();
			overridePendingTransition(R.anim.enter_back_anim,
					R.anim.exit_back_anim);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_back_anim, R.anim.exit_back_anim);
	}

	private void showToast(String msg) {
		// Short toast on mActivity, used for every error message in this screen.
		Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
	}

}
