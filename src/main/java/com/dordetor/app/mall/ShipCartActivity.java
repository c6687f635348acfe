/*
 * Shows a pending order's confirmation details and pays for it, optionally spending part of the
 * user's repeat-consumption balance. onCreate reads the "orderId" extra and starts
 * OrderConfirmTask, which fetches the order off the main thread and hands its "data" object to
 * initData to fill the views and compute the spending cap. The submit button's onClick checks the
 * entered amount against remainRepeateMoney and repeateConsumeMoney, both set in initData, then
 * starts OrderPayTask. Both tasks wrap either the server response or a failure code and message in
 * a JSONObject with "resultCode" and "result" keys, so one onPostExecute path handles every
 * outcome.
 */
package com.dordetor.app.mall;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dordetor.app.mall.exceptions.AccessInternetException;
import com.dordetor.app.mall.person.MyOrderListActivity;
import com.dordetor.app.mall.service.ApiService;
import com.dordetor.app.mall.util.Util;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单支付
 */
public class ShipCartActivity extends SherlockActivity implements View.OnClickListener{
	/**
	 * OrderPayTask disables this button while a payment request runs and enables it again when the
	 * request ends.
	 */
	private Button submit ;
	private TextView orderMoney ;// 订单金额
	private TextView orderFufen ;// 订单福分
	private TextView orderTotalWeight ;// 总重量
	private TextView orderNo ;// 订单编号
	private TextView receiveAddress ;// 接收地址
	private TextView receiveName ;// 接收人
	private TextView receivePhone ;// 接收人电话
	private TextView wuliuPay ;// 物流运费
	private TextView remark ;// 备注
	private TextView blance ;// 余额
	private View repeatConsumptionLayout ;// 用于隐藏该布局，当无重消金额时
	private TextView repeatConsume ;// 重消金额
	private TextView repeatConsumeRate ;// 重消使用比率和金额
	private CheckBox useRepeatCb ;// 是否使用重消金额
	private EditText repeatMoney ;// 此次使用的重消金额
	private ProgressDialog orderConfirmLoadding ;
	private ProgressDialog orderPayLoadding ;
	private float remainRepeateMoney ;// 剩余重复消费金额
	/**
	 * Set only when the balance is positive. Otherwise it stays 0, but the repeat layout is then
	 * hidden and onClick skips the checks that read it.
	 */
	private float repeateConsumeMoney ;// 可使用重消金额
	/**
	 * Taken from the launching intent and sent as "id" by both tasks.
	 */
	private String orderId ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("订单支付") ;
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_view);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		setContentView(R.layout.activity_ship_cart);
		// Must run before the task starts, because onPostExecute writes into the views bound here.
		initView();
		orderId = getIntent().getStringExtra("orderId") ;
		new OrderConfirmTask().execute(orderId) ;
	}
	
	
	
	/**
	 * Each key is read with getString, which throws JSONException when the key is absent.
	 * onPostExecute catches that and shows the failure toast, so views filled before the missing
	 * key keep their values.
	 */
	private void initData(JSONObject data) throws JSONException 
	{
		orderMoney.setText(data.getString("discount"));
		orderFufen.setText(data.getString("pv"));
		orderTotalWeight.setText(data.getString("allweight"));
		orderNo.setText(data.getString("orderno"));
		receiveAddress.setText(data.getString("address"));
		receiveName.setText(data.getString("consignee"));
		receivePhone.setText(data.getString("telephone"));
		wuliuPay.setText(data.getString("shippingFee"));
		remark.setText(data.getString("orderRemark"));
		blance.setText(data.getString("userMoney"));
		repeatConsume.setText(data.getString("repeatConsumption"));
		// A balance of zero or less hides both the rate text and the whole repeat-payment layout,
		// which also sends onClick down the plain payment path.
		remainRepeateMoney = Float.parseFloat(data.getString("repeatConsumption")) ;
		if(remainRepeateMoney <= 0)
		{
			repeatConsumeRate.setVisibility(View.GONE);
			repeatConsumptionLayout.setVisibility(View.GONE);
		}
		else
		{
			float repeatPercentage = Float.parseFloat(data.getString("repeatPercentage")) ;
			// The discount may carry thousands separators, which are stripped before parsing. The
			// displayed order amount keeps them.
			float discount = Float.parseFloat(data.getString("discount").replace(",", "")) ;
			DecimalFormat df = new DecimalFormat("0.00%");
			// Example: repeatPercentage "50" and discount "1,000" give 0.5 × 1000 = 500.0. The
			// text then shows "50.00%" and "(￥500.0元)", and 500.0 becomes the cap checked in
			// onClick.
			repeateConsumeMoney = repeatPercentage / 100 * discount ;
			String repeateConsumeStr = "重复消费最多可支付产品总价的" + df.format(repeatPercentage / 100) + "(￥" + repeateConsumeMoney + "元)" ;
			repeatConsumeRate.setText(repeateConsumeStr);
		}
		// Toggling the box only enables or disables the amount field. onClick reads the field only
		// while the box is checked.
		useRepeatCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					repeatMoney.setEnabled(true);
				}
				else {
					repeatMoney.setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * Binds every view and blanks each text view, so no field shows text until initData fills it
	 * from the server.
	 */
	private void initView()
	{
		submit = (Button)findViewById(R.id.button1) ;
		repeatConsumptionLayout = findViewById(R.id.relativeLayout2) ;
		useRepeatCb = (CheckBox)findViewById(R.id.checkBox1) ;
		repeatMoney = (EditText)findViewById(R.id.editText1) ;
		submit.setOnClickListener(this);
		orderMoney = (TextView)findViewById(R.id.orderPrice) ;
		orderFufen = (TextView)findViewById(R.id.incomeCount) ;
		orderTotalWeight = (TextView)findViewById(R.id.totalWeightCount) ;
		orderNo = (TextView)findViewById(R.id.orderDetail) ;
		receiveAddress = (TextView)findViewById(R.id.addressDetail) ;
		receiveName = (TextView)findViewById(R.id.receivePersoDetail) ;
		receivePhone = (TextView)findViewById(R.id.receivePersonPhoneDetail) ;
		wuliuPay = (TextView)findViewById(R.id.wuLiuPayDetail) ;
		remark = (TextView)findViewById(R.id.markDetail) ;
		blance = (TextView)findViewById(R.id.balance) ;
		repeatConsume = (TextView)findViewById(R.id.textView7) ;
		repeatConsumeRate = (TextView)findViewById(R.id.textView9) ;
		orderMoney.setText("");
		orderFufen.setText("");
		orderTotalWeight.setText("");
		orderNo.setText("");
		receiveAddress.setText("");
		receiveName.setText("");
		receivePhone.setText("");
		wuliuPay.setText("");
		remark.setText("");
		blance.setText("");
		repeatConsume.setText("");
		repeatConsumeRate.setText("");
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.common_menu,menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Up finishes with the back animation. The other three items reopen MainActivity with
	 * CLEAR_TOP|SINGLE_TOP, which reuses an existing instance instead of stacking a new one, and
	 * pass a "type" extra of home, cart or mytf.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.enter_back_anim,R.anim.exit_back_anim);
			break;
		case R.id.action_home:
			Intent i = new Intent(this, MainActivity.class) ;
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP) ;
			i.putExtra("type", "home") ;
			this.startActivity(i);
			overridePendingTransition(R.anim.enter_back_anim,R.anim.exit_back_anim);
			break ;
		case R.id.action_cart:
			i = new Intent(this, MainActivity.class) ;
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP) ;
			i.putExtra("type", "cart") ;
			this.startActivity(i);
			overridePendingTransition(R.anim.enter_back_anim,R.anim.exit_back_anim);
			break ;
		case R.id.action_mytfu:
			i = new Intent(this, MainActivity.class) ;
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP) ;
			i.putExtra("type", "mytf") ;
			this.startActivity(i);
			overridePendingTransition(R.anim.enter_back_anim,R.anim.exit_back_anim);
			break ;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	
	private void showToast(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show() ;
	}


	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.button1:
			// The repeat branch runs only when the balance was positive (layout visible) and the
			// box is checked. Otherwise the order is paid with isRepeat "0" and no amount.
			if(repeatConsumptionLayout.getVisibility() == View.VISIBLE && useRepeatCb.isChecked())
			{
				// Empty input stays 0 here and so passes every check below. Unparseable input counts
				// as negative and is refused.
				float inputRepeatMoney = 0 ;
				if(!TextUtils.isEmpty(repeatMoney.getText().toString()))
				{
					try
					{
						inputRepeatMoney = Float.parseFloat(repeatMoney.getText().toString()) ;	
					}
					catch(NumberFormatException nfe)
					{
						nfe.printStackTrace() ;
						inputRepeatMoney = -1 ;
					}	
				}
				// The checks run in order. With a balance of 800 and a cap of 500, input 900 fails
				// the balance check, 600 fails the cap check, and 400 passes all three.
				if(inputRepeatMoney < 0) {
					showToast("您输入有误，请重新输入") ;
				}
				else if(inputRepeatMoney > remainRepeateMoney)
				{
					showToast("您输入的重销金额大于您可用的重复消费金额，请重新输入") ;
				}
				else if(inputRepeatMoney > repeateConsumeMoney)
				{
					showToast("您输入的重销金额最多为" + repeateConsumeMoney + "，请重新输入") ;
				}
				else
				{
					// Sends the raw field text, not the parsed float. An empty field therefore
					// sends isRepeat "1" with an empty amount.
					new OrderPayTask().execute(orderId, "1", repeatMoney.getText().toString()) ;
				}
			}
			else
			{
				new OrderPayTask().execute(orderId, "0") ;
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Loads the order details. Its dialog can be dismissed with back but not by touching outside
	 * it.
	 */
	private class OrderConfirmTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			orderConfirmLoadding = ProgressDialog.show(ShipCartActivity.this, "温馨提示", "正在获取确认订单信息", false, true) ;
			orderConfirmLoadding.setCanceledOnTouchOutside(false);
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			// On success, resultCode holds the normal-code string resource and result holds the
			// raw response body. Each exception type instead stores its own code and message
			// resources.
			JSONObject result = new JSONObject();
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("id", params[0]));
			try
			{
				String resultStr = ApiService.orderConfirm(ShipCartActivity.this, list) ;
				result.put("resultCode", Util.getString(ShipCartActivity.this, R.string.http_normal_code)); 
				result.put("result", resultStr) ;
			}
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(ShipCartActivity.this, R.string.client_protocol_exception_code));
					result.put("result", Util.getString(ShipCartActivity.this, R.string.client_protocol_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(ShipCartActivity.this, R.string.io_exception_code));
					result.put("result", Util.getString(ShipCartActivity.this, R.string.io_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (AccessInternetException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(ShipCartActivity.this, R.string.access_internet_exception_code));
					result.put("result", Util.getString(ShipCartActivity.this, R.string.access_internet_exception_msg));
				} 
				catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			catch(JSONException e) 
			{
				e.printStackTrace();
				// A JSONException while building the wrapper makes the task return null instead of
				// a wrapper.
				result = null ;
			}
			return result ;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// The dialog may already be gone if the user cancelled it with back, hence the check.
			if (orderConfirmLoadding != null && orderConfirmLoadding.isShowing()) {
				orderConfirmLoadding.dismiss();
			}
			if (TextUtils.isEmpty(result.toString())) {
				showToast("获取确认订单信息失败,请稍后重试");
			}
			else
			{
				try 
				{
					// Success needs three things: the normal code, an "isLogin" key that is absent
					// or JSON null, and "success" true. Any other server answer shows its "msg".
					if (result.getString("resultCode").equals(Util.getString(ShipCartActivity.this, R.string.http_normal_code))) {
						JSONObject json = new JSONObject(result.getString("result"));
						if (json.isNull("isLogin") && json.getBoolean("success")) {
							JSONObject data = json.getJSONObject("data") ;
							initData(data) ;
						} else {
							showToast(json.getString("msg"));
						}
					} else {
						// For transport failures, "result" holds the resource message stored in
						// doInBackground, which is shown as is.
						showToast(result.getString("result"));
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					showToast("获取确认订单信息失败,请稍后重试");
				}
			}
		}
	}
	
	/**
	 * Parameters are orderId, an isRepeat flag of "0" or "1", and, only with "1", the amount to
	 * spend.
	 */
	private class OrderPayTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			orderPayLoadding = ProgressDialog.show(ShipCartActivity.this, "温馨提示", "正在订单支付", false, true) ;
			orderPayLoadding.setCanceledOnTouchOutside(false);
			// Back closes the dialog but not the request, so no second payment starts until it ends.
			submit.setEnabled(false);
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("id", params[0]));
			list.add(new BasicNameValuePair("isRepeat", params[1]));
			// params[2] exists only for the three-argument execute call in onClick, so it is read
			// only when the flag is "1".
			if(params[1].equals("1"))
			{
				list.add(new BasicNameValuePair("repeatMoney", params[2]));
			}
			try
			{
				String resultStr = ApiService.orderPay(ShipCartActivity.this, list) ;
				result.put("resultCode", Util.getString(ShipCartActivity.this, R.string.http_normal_code)); 
				result.put("result", resultStr) ;
			}
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(ShipCartActivity.this, R.string.client_protocol_exception_code));
					result.put("result", Util.getString(ShipCartActivity.this, R.string.client_protocol_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(ShipCartActivity.this, R.string.io_exception_code));
					result.put("result", Util.getString(ShipCartActivity.this, R.string.io_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} 
			catch (AccessInternetException e) 
			{
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(ShipCartActivity.this, R.string.access_internet_exception_code));
					result.put("result", Util.getString(ShipCartActivity.this, R.string.access_internet_exception_msg));
				} 
				catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			catch(JSONException e) 
			{
				e.printStackTrace();
				result = null ;
			}
			return result ;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (orderPayLoadding != null && orderPayLoadding.isShowing()) {
				orderPayLoadding.dismiss();
			}
			// Re-enabled on every outcome, before the response is parsed, so a failed payment can
			// be retried.
			submit.setEnabled(true);
			if (TextUtils.isEmpty(result.toString())) {
				showToast("订单支付失败,请稍后重试");
			}
			else
			{
				try 
				{
					if (result.getString("resultCode").equals(Util.getString(ShipCartActivity.this, R.string.http_normal_code))) {
						JSONObject json = new JSONObject(result.getString("result"));
						// On success, the order list opens and this screen finishes, so back does
						// not return to the paid order.
						if (json.isNull("isLogin") && json.getBoolean("success")) {
							showToast(json.getString("msg"));
							Intent intent = new Intent(ShipCartActivity.this, MyOrderListActivity.class) ;
							startActivity(intent);
							finish() ;
						} else {
							showToast(json.getString("msg"));
						}
					} else {
						showToast(result.getString("result"));
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					showToast("订单支付失败,请稍后重试");
				}
			}
		}
	}
}
