/*
 * Takes a recharge amount typed by the user, checks it, normalizes it and submits it on a
 * background thread through ApiService.pay. The worker wraps either the server's raw reply or a
 * network failure into a JSONObject with "resultCode" and "result" keys, so the UI thread branches
 * on one shape. While the request runs, a progress dialog is up and the submit button is disabled;
 * onPostExecute restores both before it reads the reply. A successful reply opens PayActivity with
 * the server's "data" string as its "url" extra, and every other outcome ends in a toast.
 */
package com.dordetor.app.mall.person;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dordetor.app.mall.R;
import com.dordetor.app.mall.exceptions.AccessInternetException;
import com.dordetor.app.mall.service.ApiService;
import com.dordetor.app.mall.util.Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlinePayActivity extends SherlockActivity {

	/**
	 * Amount input, bound in onCreate and read as text by goRecharge.
	 */
	private EditText recharge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_view);

		setTitle("在线支付");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		setContentView(R.layout.activity_online_pay);

		recharge = (EditText) findViewById(R.id.editText1);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.enter_back_anim,
					R.anim.exit_back_anim);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the amount before any network work. Empty text shows "请输入金额". Text that
	 * Double.parseDouble rejects, such as "12a", shows the format toast. Both cases return without
	 * starting PayTask. parseDouble also accepts forms like "1e2", which become 100.0 and are sent
	 * as "100.0".
	 */
	public void goRecharge(View v) {
		double money = 0.00;
		String amount = recharge.getText().toString();
		if (TextUtils.isEmpty(amount)) {
			Toast.makeText(OnlinePayActivity.this, "请输入金额", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		try {
			money = Double.parseDouble(amount);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Toast.makeText(OnlinePayActivity.this, "金额格式不正确，请修改", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// The parsed number is sent, not the raw text, and never in exponent form. So "5" goes out
		// as "5.0" and "12345678.9" as it is.
		new PayTask().execute(new BigDecimal(String.valueOf(money)).toPlainString());
	}

	// 参数
	// money  充值金额
	private class PayTask extends AsyncTask<String, Void, JSONObject> {

		/**
		 * Shown in onPreExecute as cancelable by the back key but not by outside touches, so it
		 * may already be gone when onPostExecute runs; hence the isShowing check before dismiss.
		 */
		private ProgressDialog loadding;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadding = ProgressDialog.show(OnlinePayActivity.this, "温馨提示",
					"正在提交", false, true);
			loadding.setCanceledOnTouchOutside(false);
			// So no second payment starts while this one runs.
			findViewById(R.id.button1).setEnabled(false);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// A caught network failure still returns this object with a code and message from
			// string resources; only a JSONException from put makes the result null.
			JSONObject result = new JSONObject();
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("money", params[0]));
			try {
				String resultStr = ApiService.pay(OnlinePayActivity.this, list);
				// Success is marked with the same http_normal_code resource that onPostExecute
				// compares against, so both sides must keep using that one resource.
				result.put("resultCode", Util.getString(
						OnlinePayActivity.this, R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put("resultCode",
							Util.getString(OnlinePayActivity.this,
									R.string.client_protocol_exception_code));
					result.put("result",
							Util.getString(OnlinePayActivity.this,
									R.string.client_protocol_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(
							OnlinePayActivity.this, R.string.io_exception_code));
					result.put("result", Util.getString(OnlinePayActivity.this,
							R.string.io_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			} catch (AccessInternetException e) {
				e.printStackTrace();
				try {
					result.put("resultCode",
							Util.getString(OnlinePayActivity.this,
									R.string.access_internet_exception_code));
					result.put("result",
							Util.getString(OnlinePayActivity.this,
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
			if (loadding != null && loadding.isShowing()) {
				loadding.dismiss();
			}
			// Re-enabled before the reply is parsed, so each branch below leaves the button usable
			// again.
			findViewById(R.id.button1).setEnabled(true);
			if (TextUtils.isEmpty(result.toString())) {
				showToast("提交失败,请稍后重试");
			} else {
				try {
					if (result.getString("resultCode").equals(
							Util.getString(OnlinePayActivity.this,
									R.string.http_normal_code))) {
						JSONObject json = new JSONObject(
								result.getString("result"));
						// isNull is true when "isLogin" is missing or JSON null; then "success"
						// decides between opening PayActivity and showing "msg". A present
						// "isLogin" also just shows "msg".
						if (json.isNull("isLogin")) {
							if (json.getBoolean("success")) {
								Intent i = new Intent(OnlinePayActivity.this,
										PayActivity.class);
								// A missing "data" or "success" throws JSONException and ends in
								// the generic failure toast below.
								i.putExtra("url", json.getString("data"));
								OnlinePayActivity.this.startActivity(i);
								OnlinePayActivity.this.overridePendingTransition(
										R.anim.enter_anim, R.anim.exit_anim);
							} else {
								showToast(json.getString("msg"));
							}
						} else {
							showToast(json.getString("msg"));
						}
					} else {
						// Any other code means doInBackground already stored a ready-made error
						// message under "result".
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("提交失败,请稍后重试");
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves with the same back animation pair as the home button in onOptionsItemSelected.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_back_anim, R.anim.exit_back_anim);
	}

	private void showToast(String msg) {
		Toast.makeText(OnlinePayActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
}
