/*
 * Shows the user's order list and lets them pay, confirm points for, or delete an order. onCreate
 * sets up the action bar, image options and an ArrayAdapter whose getView draws each order with
 * its product rows and action buttons, then starts LoadOrderListTask. Each AsyncTask calls one
 * ApiService method in doInBackground and wraps either the raw response or a resource-defined
 * error code and message into a JSONObject with "resultCode" and "result". Its onPostExecute then
 * parses that on the UI thread and branches on "isLogin" and "success". Loading fills the adapter
 * through setData, ConfirmPvTask updates a row in place, and DeleteOrderTask removes a row.
 */
package com.dordetor.app.mall.person;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dordetor.app.mall.LoginActivity;
import com.dordetor.app.mall.R;
import com.dordetor.app.mall.ShipCartActivity;
import com.dordetor.app.mall.entity.OrderEntity;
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

public class MyOrderListActivity extends SherlockActivity {
	private View loadding;
	private ListView orderList;
	private ArrayAdapter<OrderEntity> mAdapter;
	/**
	 * Holds this activity so anonymous listeners and the inner tasks can use it as their Context
	 * without qualifying this.
	 */
	private MyOrderListActivity mActivity;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化ActionBar
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_view);
		setTitle("我的订单");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		setContentView(R.layout.activity_my_order_list);
		loadding = findViewById(R.id.loadding);
		orderList = (ListView) findViewById(R.id.orderList);

		mActivity = MyOrderListActivity.this;
		imageLoader = ImageLoader.getInstance();
		mInflater = LayoutInflater.from(mActivity);
		// The loading_image drawable serves as the placeholder while loading, for an empty URI and
		// on failure. Images are cached in memory and on disc, and RoundedBitmapDisplayer(0) gives
		// a corner radius of zero.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_image)
				.showImageForEmptyUri(R.drawable.loading_image)
				.showImageOnFail(R.drawable.loading_image).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();

		mAdapter = new ArrayAdapter<OrderEntity>(MyOrderListActivity.this,
				R.layout.layout_list_item) {
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// Rows are recycled, so every bind must reset each child's text, visibility,
				// listeners and product rows; otherwise a reused row would keep another order's
				// state.
				View view = convertView;
				if (convertView == null) {
					view = mInflater.inflate(R.layout.layout_list_item, parent,
							false);
				}
				final OrderEntity item = getItem(position);
				TextView orderSn = (TextView) view.findViewById(R.id.textView2);
				orderSn.setText(item.getOrderno());
				TextView orderPrice = (TextView) view.findViewById(R.id.textView4);
				orderPrice.setText(item.getDiscount());
				TextView orderTime = (TextView) view.findViewById(R.id.textView6);
				orderTime.setText(item.getAddtime());
				TextView status = (TextView) view.findViewById(R.id.textView8);
				status.setText(item.getState());
				LinearLayout productInfo = (LinearLayout) view
						.findViewById(R.id.productInfo);
				// Clearing first keeps a recycled row from piling the new order's products onto
				// the products of the order it showed before.
				productInfo.removeAllViews();
				// One product row is built per product name, and image i pairs with name i. If Img
				// is shorter, for example two names but one image, the second lookup throws, is
				// caught, and imgurl stays empty, so the loader shows the empty-URI placeholder.
				for (int i = 0; i < item.getProductname().length; i++) {
					View product = mInflater.inflate(
							R.layout.layout_list_item_product, null);
					TextView productName = (TextView) product
							.findViewById(R.id.textView1);
					productName.setText(item.getProductname()[i]);
					ImageView img = (ImageView) product
							.findViewById(R.id.imageView1);
					String imgurl = "";
					try {
						imgurl = "http://" + item.getImg()[i];

					} catch (Exception e) {
						e.printStackTrace();
					}
					imageLoader.displayImage(imgurl, img, options);
					productInfo.addView(product);
				}

				// Always shown: opens OrderDetailActivity with the order id under the "id" extra.
				Button btn = (Button) view.findViewById(R.id.button1);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(mActivity,
								OrderDetailActivity.class);
						i.putExtra("id", item.getId());
						startActivity(i);
						mActivity.overridePendingTransition(R.anim.enter_anim,
								R.anim.exit_anim);
					}
				});

				Button pay = (Button) view.findViewById(R.id.pay);
				// The confirm-points case needs state_no "2" or "3", querenff 0, pv above 0 and
				// shenhe 1. For example, state_no "3", querenff 0, pv 12.5 and shenhe 1 shows it.
				// Once confirmed, querenff becomes 1 and the next bind takes another branch.
				if (("2".equals(item.getState_no()) || "3".equals(item
						.getState_no()))
						&& (item.getQuerenff() == 0)
						&& item.getPv() > 0
						&& item.getShenhe() == 1) {
					pay.setVisibility(View.VISIBLE);
					pay.setText("确认福分");
					pay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mActivity);
							builder.setMessage("确认福分后，此订单将不允许退货，您要确认吗");
							builder.setTitle("提示");
							builder.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// AsyncTask params here are Strings, so the bind-time
											// position travels as text and ConfirmPvTask parses it
											// back into an adapter index.
											new ConfirmPvTask()
													.execute(
															item.getId(),
															position
																	+ "");
										}
									});
							builder.setNegativeButton("取消", null);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
				} else if ("0".equals(item.getState_no())) {
					// An unpaid order, state_no "0", gets a pay button instead; it opens
					// ShipCartActivity with the order id under "orderId".
					pay.setVisibility(View.VISIBLE);
					pay.setText("支付");
					pay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(mActivity,
									ShipCartActivity.class);
							i.putExtra("orderId", item.getId());
							startActivity(i);
							mActivity.overridePendingTransition(
									R.anim.enter_anim, R.anim.exit_anim);
						}
					});
				} else {
					// Any other state hides the button; GONE must be set explicitly because a
					// recycled row may have shown it.
					pay.setVisibility(View.GONE);
				}

				Button detele = (Button) view.findViewById(R.id.button2);
				// Delete is offered only for state_no "0", the same state that shows the pay
				// button.
				if ("0".equals(item.getState_no())) {
					detele.setVisibility(View.VISIBLE);
					detele.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mActivity);
							builder.setMessage("您确定要删除该订单吗");
							builder.setTitle("提示");
							builder.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											new DeleteOrderTask()
													.execute(
															item.getId(),
															position
																	+ "");
										}
									});
							builder.setNegativeButton("取消", null);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
				} else {
					detele.setVisibility(View.GONE);
				}

				return view;
			}
		};
		orderList.setAdapter(mAdapter);
		// Started after the adapter is attached, so setData in onPostExecute fills a list that is
		// already on screen.
		new LoadOrderListTask().execute();
	}

	/**
	 * A null list leaves the current rows as they are; otherwise the rows are replaced. addAll
	 * exists only from Honeycomb on, so older releases add items one at a time.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setData(List<OrderEntity> data) {
		if (data != null) {
			mAdapter.clear();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mAdapter.addAll(data);
			} else {
				for (OrderEntity item : data) {
					mAdapter.add(item);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes the screen with the same reverse animation used for Back.
			finish();
			overridePendingTransition(R.anim.enter_back_anim,
					R.anim.exit_back_anim);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Plays the reverse transition so leaving mirrors the enter_anim/exit_anim used when
		// screens are opened.
		overridePendingTransition(R.anim.enter_back_anim, R.anim.exit_back_anim);
	}

	private void showToast(String text) {
		Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * params[0] is the order id sent as orderID, and params[1] is the row's bind-time adapter
	 * position. It is kept in index so onPostExecute can update that row.
	 */
	private class ConfirmPvTask extends AsyncTask<String, Void, JSONObject> {
		private ProgressDialog load;
		private String index;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is cancelable, but setCanceledOnTouchOutside(false) means only the back
			// key dismisses it, and dismissing it does not stop the request.
			load = ProgressDialog.show(mActivity, "温馨提示", "正在确认福分", false,
					true);
			load.setCanceledOnTouchOutside(false);

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("orderID", params[0]));
			// Written on the background thread and read in onPostExecute, which runs only after
			// doInBackground has returned.
			index = params[1];
			try {
				String resultStr = ApiService.querenff(mActivity, list);
				// On success the raw response string is stored as "result" beside the normal code.
				// Each caught exception type puts its own code and message instead, so
				// onPostExecute only toasts "result" for any code other than the normal one.
				result.put("resultCode",
						Util.getString(mActivity, R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put(
							"resultCode",
							Util.getString(mActivity,
									R.string.client_protocol_exception_code));
					result.put(
							"result",
							Util.getString(mActivity,
									R.string.client_protocol_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put("resultCode",
							Util.getString(mActivity, R.string.io_exception_code));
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
				// A JSONException can only come from put here, so the wrapper itself could not be
				// built and null is returned.
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (load != null && load.isShowing()) {
				load.dismiss();
			}

			if (TextUtils.isEmpty(result.toString())) {
				showToast("确认福分失败,请稍后重试");
				return;
			} else {
				try {
					if (result.getString("resultCode").equals(
							Util.getString(mActivity,
									R.string.http_normal_code))) {
						JSONObject json = new JSONObject(
								result.getString("result"));
						// If "isLogin" is absent or null and success is true, the change is
						// applied; if it is absent and success is false, only the server's msg is
						// shown. A non-null "isLogin" sends the user to LoginActivity with this
						// class name as "className", and this screen finishes.
						if (json.isNull("isLogin") && json.getBoolean("success")) {
							showToast(json.getString("msg"));
							// index is the position captured when the row was bound, parsed back
							// from its string form.
							OrderEntity order = mAdapter.getItem(Integer
									.parseInt(index));
							// Setting querenff to 1 makes the confirm condition in getView false.
							// notifyDataSetChanged is needed because changing an item in place
							// does not tell the adapter.
							order.setQuerenff(1);
							mAdapter.notifyDataSetChanged();
						} else if (json.isNull("isLogin")
								&& !json.getBoolean("success")) {
							showToast(json.getString("msg"));
						} else {
							Intent i = new Intent(mActivity, LoginActivity.class);
							i.putExtra("className",
									MyOrderListActivity.class.getName());
							startActivity(i);
							mActivity.overridePendingTransition(
									R.anim.enter_anim, R.anim.exit_anim);
							mActivity.finish();
						}
					} else {
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("确认福分失败,请稍后重试");
				}
			}
		}
	}

	/**
	 * params[0] is the order id sent as id. params[1], the adapter position of the row when it was
	 * bound, is not used; the row is found by order id.
	 */
	private class DeleteOrderTask extends AsyncTask<String, Void, JSONObject> {
		private ProgressDialog load;
		private String id;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			load = ProgressDialog.show(mActivity, "温馨提示", "正在删除订单", false,
					true);
			load.setCanceledOnTouchOutside(false);

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("id", params[0]));
			// Kept so onPostExecute can find the row by order id rather than by position.
			id = params[0];
			try {
				String resultStr = ApiService.deleteOrder(mActivity, list);
				result.put("resultCode",
						Util.getString(mActivity, R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put(
							"resultCode",
							Util.getString(mActivity,
									R.string.client_protocol_exception_code));
					result.put(
							"result",
							Util.getString(mActivity,
									R.string.client_protocol_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put("resultCode",
							Util.getString(mActivity, R.string.io_exception_code));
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
			if (load != null && load.isShowing()) {
				load.dismiss();
			}

			if (TextUtils.isEmpty(result.toString())) {
				showToast("删除订单失败,请稍后重试");
				return;
			} else {
				try {
					if (result.getString("resultCode").equals(
							Util.getString(mActivity,
									R.string.http_normal_code))) {
						JSONObject json = new JSONObject(
								result.getString("result"));
						if (json.isNull("isLogin") && json.getBoolean("success")) {
							showToast(json.getString("msg"));
							// The item is looked up by its order id, since a delete that ended
							// first may have moved it from its bind-time position.
							// ArrayAdapter.remove notifies the list itself, so no explicit
							// notifyDataSetChanged is needed.
							for (int k = 0; k < mAdapter.getCount(); k++) {
								OrderEntity order = mAdapter.getItem(k);
								// Comparison uses equals on getId, so the item is matched by id
								// value, not by reference; only the first match is removed.
								if (order.getId().equals(id)) {
									mAdapter.remove(order);
									break;
								}
							}
						} else if (json.isNull("isLogin")
								&& !json.getBoolean("success")) {
							showToast(json.getString("msg"));
						} else {
							Intent i = new Intent(mActivity, LoginActivity.class);
							i.putExtra("className",
									MyOrderListActivity.class.getName());
							startActivity(i);
							mActivity.overridePendingTransition(
									R.anim.enter_anim, R.anim.exit_anim);
							mActivity.finish();
						}
					} else {
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("删除订单失败,请稍后重试");
				}
			}
		}
	}

	/**
	 * Takes no parameters and sends none: orderList is called with a null parameter list.
	 */
	private class LoadOrderListTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadding.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			try {
				String resultStr = ApiService.orderList(mActivity, null);
				result.put("resultCode",
						Util.getString(mActivity, R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put(
							"resultCode",
							Util.getString(mActivity,
									R.string.client_protocol_exception_code));
					result.put(
							"result",
							Util.getString(mActivity,
									R.string.client_protocol_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put("resultCode",
							Util.getString(mActivity, R.string.io_exception_code));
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
			// The loading view is hidden before any outcome, including errors, so it never stays
			// visible after the task ends.
			loadding.setVisibility(View.GONE);
			if (TextUtils.isEmpty(result.toString())) {
				showToast("获取订单列表失败,请稍后重试");
				return;
			} else {
				try {
					if (result.getString("resultCode").equals(
							Util.getString(mActivity,
									R.string.http_normal_code))) {
						JSONObject json = new JSONObject(
								result.getString("result"));
						// Unlike the other two tasks, any response other than a null "isLogin"
						// with success true goes to LoginActivity, even success false. No
						// "className" extra is passed, and this activity is not finished.
						if (json.isNull("isLogin") && json.getBoolean("success")) {
							JSONArray data = json.getJSONArray("data");
							// An empty array shows a toast but still falls through to setData with
							// an empty list, which clears any rows already shown.
							if (data.length() == 0) {
								showToast("暂无订单数据");
							}
							List<OrderEntity> orders = new ArrayList<OrderEntity>();
							for (int i = 0; i < data.length(); i++) {
								JSONObject itemJson = data.getJSONObject(i);
								// A missing "Img" or "productname" key or a non-array value throws
								// JSONException. It is caught below, so the whole list is dropped
								// with a toast and the current rows stay.
								JSONArray itemImg = itemJson
										.getJSONArray("Img");
								String[] imgArr = new String[itemImg.length()];
								for (int j = 0; j < itemImg.length(); j++) {
									imgArr[j] = itemImg.getString(j);
								}
								JSONArray itemName = itemJson
										.getJSONArray("productname");
								String[] nameArr = new String[itemName.length()];
								for (int j = 0; j < itemName.length(); j++) {
									nameArr[j] = itemName.getString(j);
								}
								// Arguments go in this order: id, state, addtime, orderno,
								// discount, images, names, state_no, querenff, pv, shenhe.
								// querenff, pv and shenhe are read as numbers for the button rules
								// in getView.
								orders.add(new OrderEntity(itemJson
										.getString("id"), itemJson
										.getString("state"), itemJson
										.getString("addtime"), itemJson
										.getString("orderno"), itemJson
										.getString("discount"), imgArr,
										nameArr, itemJson
												.getString("state_no"),
										itemJson.getInt("querenff"), itemJson
												.getDouble("pv"), itemJson
												.getInt("shenhe")));
							}
							setData(orders);
						} else {
							Intent i = new Intent(mActivity, LoginActivity.class);
							startActivity(i);
							mActivity.overridePendingTransition(
									R.anim.enter_anim, R.anim.exit_anim);
						}
					} else {
						// A non-normal resultCode carries the resource message chosen in
						// doInBackground for the exception that occurred, so it is shown as is.
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("获取订单列表失败,请稍后重试");
				}
			}
		}
	}
}
