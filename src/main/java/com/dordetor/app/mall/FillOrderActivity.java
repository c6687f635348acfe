/*
 * Collects a delivery address and contact details and submits an order, either as a normal order
 * or, when the launch extras carry both packAgesID and packAgesNumber, as a package purchase. On
 * create, three chained spinners are filled from a bundled city database, then the user's saved
 * address is fetched from the server; when it arrives it is kept in data, and updateProvince
 * selects the saved province, city and area and copies name, phone and street into the form. For
 * normal orders, each province choice runs LoadLogisticInfoTask, whose fee sets priceTv, the total
 * and the isSubmit flag that the submit button checks. Every network task builds a JSONObject with
 * resultCode and result on the worker thread and reads it on the UI thread in onPostExecute.
 */
package com.dordetor.app.mall;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dordetor.app.mall.exceptions.AccessInternetException;
import com.dordetor.app.mall.service.ApiService;
import com.dordetor.app.mall.sqlite.AssetsDatabaseManager;
import com.dordetor.app.mall.util.Util;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FillOrderActivity extends SherlockActivity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener {

	private TextView inputNameTv;
	private TextView inputNameTipTv;
	private EditText inputNameEt;
	private TextView inputPhoneTv;
	private TextView inputPhoneTipTv;
	private EditText inputPhoneEt;
	private TextView inputAddressTv;
	private TextView inputAddressTipTv;
	private EditText inputAddressEt;
	private TextView inputRemarkTv;
	private TextView inputRemarkTipTv;
	private EditText inputRemarkEt;
	private TextView priceTv;
	private TextView totalPriceTv;
	private Button submitOrder;
	/**
	 * Used by onClick to force the soft keyboard open when a row is switched into edit mode.
	 */
	private InputMethodManager imm = null;

	/**
	 * City.db opened in initData; every province, city and area lookup in onItemSelected queries
	 * its tCity table.
	 */
	private SQLiteDatabase db = null;
	private Spinner addressProvince = null;
	private Spinner addressCity = null;
	private Spinner addressArea = null;
	private EditText address = null;

	/**
	 * Result sets behind the three spinner adapters; the city and area cursors are replaced in
	 * onItemSelected as the choice moves down the chain.
	 */
	private Cursor provinceCursor = null;
	private Cursor cityCursor = null;
	private Cursor areaCursor = null;
	private SimpleCursorAdapter provinceAdapter = null;
	private SimpleCursorAdapter cityAdapter = null;
	private SimpleCursorAdapter areaAdapter = null;
	
	/**
	 * Launch extras: supply the goods total, the package id and count, and are handed on to
	 * LoginActivity when the server asks for a login.
	 */
	private Bundle bundle;
	/**
	 * JSON text of the saved address object; stays empty until the address request succeeds, and
	 * each update method parses it again from this string.
	 */
	private String data;
	private int provincePosition;
	private LinearLayout inputNameLL = null;
	private LinearLayout inputPhoneLL = null;
	private LinearLayout inputAddressLL = null;
	private LinearLayout inputRemarkLL = null;
	/**
	 * Set only in onCreate; picks ShipCartPackagesTask over SubmitOrderTask and skips every fee
	 * lookup.
	 */
	private boolean isPackageBuy = false;
	/**
	 * Written only after a successful fee response; a failed fee request leaves the earlier value
	 * in place.
	 */
	private boolean isSubmit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("填写订单");
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_view);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		setContentView(R.layout.activity_fill_order);
		// Kept for the onClick row handlers, which show the keyboard on the field they reveal.
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The views must exist before initData, because initData attaches adapters to the spinners
		// found here.
		initView();
		initData();
		bundle = getIntent().getExtras();
		// Both extras must be non-empty; either one alone keeps the normal order path.
		if (!TextUtils.isEmpty(bundle.getString("packAgesID"))
				&& !TextUtils.isEmpty(bundle.getString("packAgesNumber"))) {
			isPackageBuy = true;
		}
		// Fetches the saved address once per creation; the rest of the form setup (province, fee,
		// contact fields) waits for its onPostExecute.
		new AsyncTask<String, Void, JSONObject>() {

			private ProgressDialog getAddressLoadding;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog is cancelable, so back closes it, while the setCanceledOnTouchOutside
				// call below stops a stray tap from doing the same; closing it does not stop the
				// request.
				getAddressLoadding = ProgressDialog.show(FillOrderActivity.this,
						"温馨提示", "正在获取地址信息", false, true);
				getAddressLoadding.setCanceledOnTouchOutside(false);
			}

			@Override
			protected JSONObject doInBackground(String... params) {
				// Network failures are folded into this object as a resource code and message
				// rather than thrown, so onPostExecute handles every outcome the same way.
				JSONObject result = new JSONObject();
				try {
					String resultStr = ApiService
							.getAddress(FillOrderActivity.this, null);
					result.put("resultCode",
							Util.getString(FillOrderActivity.this,
									R.string.http_normal_code));
					result.put("result", resultStr);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					try {
						result.put("resultCode", Util.getString(
								FillOrderActivity.this,
								R.string.client_protocol_exception_code));
						result.put("result", Util.getString(
								FillOrderActivity.this,
								R.string.client_protocol_exception_msg));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						result.put("resultCode", Util.getString(
								FillOrderActivity.this, R.string.io_exception_code));
						result.put("result", Util.getString(
								FillOrderActivity.this, R.string.io_exception_msg));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} catch (AccessInternetException e) {
					e.printStackTrace();
					try {
						result.put("resultCode", Util.getString(
								FillOrderActivity.this,
								R.string.access_internet_exception_code));
						result.put("result", Util.getString(
								FillOrderActivity.this,
								R.string.access_internet_exception_msg));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Only the puts on the success path can land here; the task then hands null to
					// onPostExecute.
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				// The user may already have closed the dialog with back, so it is dismissed only
				// if still showing.
				if (getAddressLoadding != null
						&& getAddressLoadding.isShowing()) {
					getAddressLoadding.dismiss();
				}
				if (TextUtils.isEmpty(result.toString())) {
					showToast("获取地址失败,请稍后重试");
				} else {
					try {
						// Any code other than http_normal_code means a caught exception, and its
						// stored message is shown instead.
						if (result.getString("resultCode").equals(
								Util.getString(FillOrderActivity.this,
										R.string.http_normal_code))) {
							JSONObject json = new JSONObject(result
									.getString("result"));
							// The server response counts as usable only when isLogin is absent or
							// JSON null and success is true; a missing success key throws and ends
							// in the failure toast.
							if (json.isNull("isLogin")
									&& json.getBoolean("success")) {
								data = json.getJSONObject("data").toString();
								updateProvince();
							} else {
								// Otherwise the user is sent to LoginActivity with this class name
								// and the original extras, and this screen closes, so the order
								// details travel with the login step.
								Intent i = new Intent(FillOrderActivity.this,
										LoginActivity.class);
								i.putExtra("className",
										"com.dordetor.app.mall.FillOrderActivity");
								i.putExtras(bundle);
								startActivity(i);
								finish();
							}
						} else {
							showToast(result.getString("result"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showToast("获取地址失败,请稍后重试");
					}
				}
			}
		}.execute();
	}
	
	private void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	private void initView() {
		// spinner2, spinner3 and spinner4 hold province, city and area; onItemSelected tells them
		// apart by these ids.
		addressProvince = (Spinner) findViewById(R.id.spinner2);
		addressCity = (Spinner) findViewById(R.id.spinner3);
		addressArea = (Spinner) findViewById(R.id.spinner4);
		addressProvince.setOnItemSelectedListener(this);
		addressCity.setOnItemSelectedListener(this);
		addressArea.setOnItemSelectedListener(this);
		
		// Tapping one of these rows swaps its display text for an editor in onClick.
		inputNameLL = (LinearLayout) findViewById(R.id.inputNamell);
		inputPhoneLL = (LinearLayout) findViewById(R.id.inputPhonell);
		inputAddressLL = (LinearLayout) findViewById(R.id.inputAddressll);
		inputRemarkLL = (LinearLayout) findViewById(R.id.inputRemarkll);
		inputNameLL.setOnClickListener(this);
		inputPhoneLL.setOnClickListener(this);
		inputAddressLL.setOnClickListener(this);
		inputRemarkLL.setOnClickListener(this);
		
		inputNameTv = (TextView) findViewById(R.id.textView1);
		// Display labels start blank and are filled by loadUserInfo once the saved address
		// arrives.
		inputNameTv.setText("");
		inputNameTipTv = (TextView) findViewById(R.id.textView2);
		inputNameEt = (EditText) findViewById(R.id.editText1);
		inputPhoneTv = (TextView) findViewById(R.id.textView3);
		inputPhoneTv.setText("");
		inputPhoneTipTv = (TextView) findViewById(R.id.textView4);
		inputPhoneEt = (EditText) findViewById(R.id.editText2);
		inputAddressTv = (TextView) findViewById(R.id.textView5);
		inputAddressTv.setText("");
		inputAddressTipTv = (TextView) findViewById(R.id.textView6);
		inputAddressEt = (EditText) findViewById(R.id.editText3);
		inputRemarkTv = (TextView) findViewById(R.id.textView7);
		inputRemarkTv.setText("");
		inputRemarkTipTv = (TextView) findViewById(R.id.textView8);
		inputRemarkEt = (EditText) findViewById(R.id.editText4);
		priceTv = (TextView) findViewById(R.id.textView10);
		totalPriceTv = (TextView) findViewById(R.id.textView12);
		submitOrder = (Button) findViewById(R.id.button1);
		// The submit button shares onClick with the four rows, told apart by view id.
		submitOrder.setOnClickListener(this);
	}

	/**
	 * 从内置的城市数据库中加载省、市、区下拉列表
	 */
	private void initData() {
		AssetsDatabaseManager.initManager(this);
		db = AssetsDatabaseManager.getManager().getDatabase("City.db");
		// iCityId is aliased to _id because a CursorAdapter needs a column of that name; rows
		// whose sBelongCode is "0" make up the province list.
		provinceCursor = db.query("tCity", new String[]{"iCityId as _id", "sName", "sCode"},
				"sBelongCode=?", new String[]{"0"}, null, null, null);
		// Until a province is chosen, the city and area lists start as the children of the fixed
		// codes 110000 and 110100; onItemSelected replaces both once the spinners report a
		// selection.
		cityCursor = db.query("tCity", new String[]{"iCityId as _id", "sName", "sCode"},
				"sBelongCode=?", new String[]{"110000"}, null, null, null);
		areaCursor = db.query("tCity", new String[]{"iCityId as _id", "sName", "sCode"},
				"sBelongCode=?", new String[]{"110100"}, null, null, null);

		// Shows each row's sName in text1; flags 0 registers no content observer, so the lists
		// change only through changeCursor.
		provinceAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, provinceCursor,
				new String[] { "sName" }, new int[] { android.R.id.text1 },
				0);
		provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		addressProvince.setAdapter(provinceAdapter);
		
		cityAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, cityCursor,
				new String[] { "sName" }, new int[] { android.R.id.text1 },
				0);
		cityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		addressCity.setAdapter(cityAdapter);
		
		areaAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, areaCursor,
				new String[] { "sName" }, new int[] { android.R.id.text1 },
				0);
		areaAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		addressArea.setAdapter(areaAdapter);
	}

	/**
	 * Matches the saved province code against each spinner row, selects it, and starts the fee
	 * lookup for normal orders, falling back to the first province's code when nothing matches. It
	 * then fills the contact fields and tries to select the saved city and area. Called only after
	 * data has been set by the address request.
	 */
	private void updateProvince() {
		try {
			// Holds the first row's code so the fee lookup still has a province when the saved one
			// is not in the list.
			String provinceId = null;
			boolean provinceNotFound = true;
			int count = provinceAdapter.getCount();
			JSONObject json = new JSONObject(data);
			for (int i = 0; i < count; i++) {
				Cursor cursor = (Cursor) provinceAdapter.getItem(i);
				String sCode = cursor.getString(cursor.getColumnIndex("sCode"));
				// With an empty province list the loop never runs, provinceId stays null, and that
				// null is what the not-found branch passes on.
				if (i == 0){
					provinceId = sCode;
				}
				if (sCode.equals(json.getString("province"))) {
					provinceNotFound = false;
					// A changed selection reaches onItemSelected, which reloads the city list for
					// this province.
					addressProvince.setSelection(i);
					if(!isPackageBuy){
						new LoadLogisticInfoTask().execute(sCode);
					} else {
						// Package purchases have no fee, so the total is just the bundle's total;
						// Bundle.getFloat gives 0.0 when the key is absent, showing "￥0.0".
						totalPriceTv.setText("￥" + bundle.getFloat("total"));
					}
					break;
				}
			}
			if(provinceNotFound){
				if (!isPackageBuy) {
					new LoadLogisticInfoTask().execute(provinceId);
				} else {
					totalPriceTv.setText("￥" + bundle.getFloat("total"));
				}
			} else {
				// For a normal order this shows the bare total first; the fee task's onPostExecute
				// later overwrites it with total plus fee.
				totalPriceTv.setText("￥" + bundle.getFloat("total"));
			}
			// A missing contact key throws here, and the catch below then skips the city and area
			// selection that follows.
			loadUserInfo(json);
			// This pass searches whatever city list is loaded now; onItemSelected calls updateCity
			// again after reloading the list for the selected province, which is when the saved
			// city can be found.
			updateCity();
			updateArea();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes each saved value to both the label and its editor, so the field shows it in display
	 * mode and submits it from the editor. Keys are sh_name, sh_tel and sh_path; any missing one
	 * throws to the caller.
	 */
	private void loadUserInfo(JSONObject json) throws JSONException {
		inputNameTv.setText(json.getString("sh_name"));
		inputNameEt.setText(json.getString("sh_name"));
		inputPhoneTv.setText(json.getString("sh_tel"));
		inputPhoneEt.setText(json.getString("sh_tel"));
		inputAddressTv.setText(json.getString("sh_path"));
		inputAddressEt.setText(json.getString("sh_path"));
	}

	/**
	 * Selects the row whose sCode equals the saved "city" value, stopping at the first match; with
	 * no match, or before data is loaded, the current selection is left alone.
	 */
	private void updateCity() {
		try {
			if(!TextUtils.isEmpty(data)){
				JSONObject json = new JSONObject(data);
				int count = cityAdapter.getCount();
				for(int i=0; i<count; i++){
					Cursor cursor = (Cursor) cityAdapter.getItem(i);
					String sCode = cursor.getString(cursor.getColumnIndex("sCode"));
					// Each pass reads the saved city again; a missing "city" key throws and is
					// only logged.
					if(sCode.equals(json.getString("city"))){
						addressCity.setSelection(i);
						return;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same search as updateCity, against the area list and the saved "area" code.
	 */
	private void updateArea() {
		try {
			if(!TextUtils.isEmpty(data)){
				JSONObject json = new JSONObject(data);
				int count = areaAdapter.getCount();
				for (int i = 0; i < count; i++) {
					Cursor cursor = (Cursor) areaAdapter.getItem(i);
					String sCode = cursor.getString(cursor.getColumnIndex("sCode"));
					if(sCode.equals(json.getString("area"))){
						addressArea.setSelection(i);
						return;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Closing explicitly and then setting the back animation gives this screen the same exit
		// transition as the up button.
		finish();
		overridePendingTransition(R.anim.enter_back_anim, R.anim.exit_back_anim);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.common_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up closes the screen; the other three items return to MainActivity with a type extra of
	 * home, cart or mytf that names the tab to show.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.enter_back_anim,
					R.anim.exit_back_anim);
			break;
		case R.id.action_home:
			i = new Intent(this, MainActivity.class);
			// With CLEAR_TOP and SINGLE_TOP, if MainActivity is already in the task, the
			// activities above it are closed and this intent is delivered to that instance.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("type", "home");
			startActivity(i);
			overridePendingTransition(R.anim.enter_back_anim,
					R.anim.exit_back_anim);
			break;
		case R.id.action_cart:
			i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("type", "cart");
			startActivity(i);
			overridePendingTransition(R.anim.enter_back_anim,
					R.anim.exit_back_anim);
			break;
		case R.id.action_mytfu:
			i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("type", "mytf");
			startActivity(i);
			overridePendingTransition(R.anim.enter_back_anim,
					R.anim.exit_back_anim);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Keeps the chain in step: a new province reloads the city list, a new city reloads the area
	 * list, and the area spinner needs no action. Each reload is followed by an attempt to
	 * reselect the saved city or area.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor selectedRow;
		switch (parent.getId()) {
		case R.id.spinner2:
			// The selected item is the adapter's cursor moved to that row, so sCode is read
			// straight from it.
			selectedRow = (Cursor) parent.getItemAtPosition(position);
			String provinceCode = selectedRow.getString(selectedRow.getColumnIndex("sCode"));
			cityCursor = db.query("tCity", new String[] { "iCityId as _id", "sName", "sCode" },
					"sBelongCode=?",
					new String[] { provinceCode }, null, null, null);
			// changeCursor also closes the previous city cursor, so the replaced one must not be
			// used afterwards.
			cityAdapter.changeCursor(cityCursor);
			if(!isPackageBuy){
				// The first selection is reported before the saved address arrives; with data
				// still empty no fee is fetched for the default province.
				if(!TextUtils.isEmpty(data)){
					new LoadLogisticInfoTask().execute(provinceCode);
				}
			}
			// Runs after the new city list is in place, so a saved city inside this province can
			// be selected; that selection in turn triggers the area reload below.
			updateCity();
			break;
		case R.id.spinner3:
			selectedRow = (Cursor) parent.getItemAtPosition(position);
			String cityCode = selectedRow.getString(selectedRow.getColumnIndex("sCode"));
			areaCursor = db.query("tCity", new String[] { "iCityId as _id", "sName", "sCode" },
					"sBelongCode=?",
					new String[] { cityCode }, null, null, null);
			// Closes the previous area cursor as it swaps in the new one.
			areaAdapter.changeCursor(areaCursor);
			updateArea();
			break;
		// The area spinner has no dependent list, so its selections need no work.
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Row taps switch one field into edit mode; the submit button checks the delivery gate and
	 * sends the form to the task that fits the order type.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.inputNamell:
			// The label and its hint are hidden and the editor shown; the editor already holds any
			// saved value from loadUserInfo.
			inputNameTv.setVisibility(View.GONE);
			inputNameTipTv.setVisibility(View.GONE);
			inputNameEt.setVisibility(View.VISIBLE);
			inputNameEt.requestFocus();
			// SHOW_FORCED keeps the keyboard up rather than leaving it to the system to decide.
			imm.showSoftInput(inputNameEt, InputMethodManager.SHOW_FORCED);
			break;
		case R.id.inputPhonell:
			inputPhoneTv.setVisibility(View.GONE);
			inputPhoneTipTv.setVisibility(View.GONE);
			inputPhoneEt.setVisibility(View.VISIBLE);
			inputPhoneEt.requestFocus();
			imm.showSoftInput(inputPhoneEt, InputMethodManager.SHOW_FORCED);
			break;
		case R.id.inputAddressll:
			inputAddressTv.setVisibility(View.GONE);
			inputAddressTipTv.setVisibility(View.GONE);
			inputAddressEt.setVisibility(View.VISIBLE);
			inputAddressEt.requestFocus();
			imm.showSoftInput(inputAddressEt, InputMethodManager.SHOW_FORCED);
			break;
		case R.id.inputRemarkll:
			inputRemarkTv.setVisibility(View.GONE);
			inputRemarkTipTv.setVisibility(View.GONE);
			inputRemarkEt.setVisibility(View.VISIBLE);
			inputRemarkEt.requestFocus();
			imm.showSoftInput(inputRemarkEt, InputMethodManager.SHOW_FORCED);
			break;
		case R.id.button1:
			// Each selected item is its adapter's cursor moved to the chosen row; sCode is read
			// from them right away in the execute arguments below.
			Cursor province = (Cursor) addressProvince.getSelectedItem();
			Cursor city = (Cursor) addressCity.getSelectedItem();
			Cursor area = (Cursor) addressArea.getSelectedItem();
			// isSubmit starts false and only LoadLogisticInfoTask sets it true, after a nonzero fee.
			// Until a fee has loaded, a normal order is refused with the not-deliverable message.
			// A package purchase runs no fee task, so it passes once its address has loaded.
			if(!isSubmit && !(isPackageBuy && !TextUtils.isEmpty(data))){
				showToast("您所在的地址暂时无法送达，我们正在努力扩充到您所在的地区");
				return;
			}
			// Argument order must match the params indices in the task's doInBackground: the
			// remark is sent as sh_time and priceTv's text as yunfei, with the package id and
			// count last.
			if(isPackageBuy){
				new ShipCartPackagesTask()
						.execute(inputNameEt.getText().toString(),
								inputPhoneEt.getText().toString(),
								province.getString(province.getColumnIndex("sCode")),
								city.getString(city.getColumnIndex("sCode")),
								area.getString(area.getColumnIndex("sCode")),
								inputAddressEt.getText().toString(),
								inputRemarkEt.getText().toString(),
								priceTv.getText().toString(),
								bundle.getString("packAgesID"),
								bundle.getString("packAgesNumber"));
			} else {
				// Same first eight arguments as the package branch, read by SubmitOrderTask by
				// index.
				new SubmitOrderTask()
						.execute(inputNameEt.getText().toString(),
								inputPhoneEt.getText().toString(),
								province.getString(province.getColumnIndex("sCode")),
								city.getString(city.getColumnIndex("sCode")),
								area.getString(area.getColumnIndex("sCode")),
								inputAddressEt.getText().toString(),
								inputRemarkEt.getText().toString(),
								priceTv.getText().toString());
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns all four fields to display mode, the reverse of the onClick swaps; the editors keep
	 * their text.
	 */
	private void revert(){
		inputNameTv.setVisibility(View.VISIBLE);
		inputNameTipTv.setVisibility(View.VISIBLE);
		inputNameEt.setVisibility(View.GONE);
		inputPhoneTv.setVisibility(View.VISIBLE);
		inputPhoneTipTv.setVisibility(View.VISIBLE);
		inputPhoneEt.setVisibility(View.GONE);
		inputAddressTv.setVisibility(View.VISIBLE);
		inputAddressTipTv.setVisibility(View.VISIBLE);
		inputAddressEt.setVisibility(View.GONE);
		inputRemarkTv.setVisibility(View.VISIBLE);
		inputRemarkTipTv.setVisibility(View.VISIBLE);
		inputRemarkEt.setVisibility(View.GONE);
	}
	
	/**
	 * Posts one cart item built from five positional params and, on success, goes straight on to
	 * submit the order with the current form values.
	 */
	private class AddToCartTask extends AsyncTask<String, Void, JSONObject>{
		
		private ProgressDialog addToCartLoadding;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			addToCartLoadding = ProgressDialog.show(FillOrderActivity.this, "温馨提示", "正在添加到购物车", false, true);
			addToCartLoadding.setCanceledOnTouchOutside(false);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			// Params map by index to id, number, price, pv and spec_arr; fewer than five params
			// throws before any request is made.
			list.add(new BasicNameValuePair("id", params[0]));
			list.add(new BasicNameValuePair("number", params[1]));
			list.add(new BasicNameValuePair("price", params[2]));
			list.add(new BasicNameValuePair("pv", params[3]));
			list.add(new BasicNameValuePair("spec_arr", params[4]));
			
			try {
				String resultStr = ApiService.addToCart(FillOrderActivity.this, list);
				result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.client_protocol_exception_code));
					result.put("result", Util.getString(FillOrderActivity.this, R.string.client_protocol_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.io_exception_code));
					result.put("result", Util.getString(FillOrderActivity.this, R.string.io_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (AccessInternetException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.access_internet_exception_code));
					result.put("result", Util.getString(FillOrderActivity.this, R.string.access_internet_exception_msg));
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
			if(addToCartLoadding != null && addToCartLoadding.isShowing()){
				addToCartLoadding.dismiss();
			}
			if(TextUtils.isEmpty(result.toString())){
				showToast("添加到购物车失败,请稍后重试");
			} else {
				try {
					if(result.getString("resultCode").equals(Util.getString(FillOrderActivity.this, R.string.http_normal_code))){
						JSONObject json = new JSONObject(result.getString("result"));
						// On success the server's msg is shown and a SubmitOrderTask is started,
						// reading the spinners and editors as they stand when this response
						// arrives.
						if(json.isNull("isLogin") && json.getBoolean("success")){
							showToast(json.getString("msg"));
							Cursor province = (Cursor) addressProvince.getSelectedItem();
							Cursor city = (Cursor) addressCity.getSelectedItem();
							Cursor area = (Cursor) addressArea.getSelectedItem();
							new SubmitOrderTask()
									.execute(inputNameEt.getText().toString(),
											inputPhoneEt.getText().toString(),
											province.getString(province.getColumnIndex("sCode")),
											city.getString(city.getColumnIndex("sCode")),
											area.getString(area.getColumnIndex("sCode")),
											inputAddressEt.getText().toString(),
											inputRemarkEt.getText().toString(),
											priceTv.getText().toString());
						} else {
							showToast(json.getString("msg"));
						}
					} else {
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("添加到购物车失败,请稍后重试");
				}
			}
		}
		
	}
	
	/**
	 * Submits a package purchase with the form fields plus the package id and count, then opens
	 * ShipCartActivity for the new order. Unlike SubmitOrderTask it leaves this screen open.
	 */
	private class ShipCartPackagesTask extends AsyncTask<String, Void, JSONObject>{
		
		private ProgressDialog submitOrderLoadding;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			submitOrderLoadding = ProgressDialog.show(FillOrderActivity.this, "温馨提示", "正在提交订单", false, true);
			submitOrderLoadding.setCanceledOnTouchOutside(false);
			// Back closes the dialog but not the request, so no second order starts until it ends.
			submitOrder.setEnabled(false);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			// Ten positional params, in the order built in onClick: name, phone, province, city
			// and area codes, street, remark sent as sh_time, fee text sent as yunfei, package id,
			// and count sent as number.
			list.add(new BasicNameValuePair("sh_name", params[0]));
			list.add(new BasicNameValuePair("sh_tel", params[1]));
			list.add(new BasicNameValuePair("province", params[2]));
			list.add(new BasicNameValuePair("city", params[3]));
			list.add(new BasicNameValuePair("area", params[4]));
			list.add(new BasicNameValuePair("sh_path", params[5]));
			list.add(new BasicNameValuePair("sh_time", params[6]));
			list.add(new BasicNameValuePair("yunfei", params[7]));
			list.add(new BasicNameValuePair("packAgesID", params[8]));
			list.add(new BasicNameValuePair("number", params[9]));
			
			try {
				String resultStr = ApiService.shipCartPackages(FillOrderActivity.this, list);
				result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.client_protocol_exception_code));
					result.put("result", Util.getString(FillOrderActivity.this, R.string.client_protocol_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.io_exception_code));
					result.put("result", Util.getString(FillOrderActivity.this, R.string.io_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (AccessInternetException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.access_internet_exception_code));
					result.put("result", Util.getString(FillOrderActivity.this, R.string.access_internet_exception_msg));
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
			if(submitOrderLoadding != null && submitOrderLoadding.isShowing()){
				submitOrderLoadding.dismiss();
			}
			// Re-enabled before the result is read, so every outcome, success or failure, lets the
			// user try again.
			submitOrder.setEnabled(true);
			if(TextUtils.isEmpty(result.toString())){
				showToast("提交订单失败,请稍后重试");
			} else {
				try {
					if(result.getString("resultCode").equals(Util.getString(FillOrderActivity.this, R.string.http_normal_code))){
						JSONObject json = new JSONObject(result.getString("result"));
						if(json.isNull("isLogin") && json.getBoolean("success")){
							// On success the data object's d1 is shown as the message and d2 is
							// passed on as the orderId.
							showToast(json.getJSONObject("data").getString("d1"));
							Intent i = new Intent(FillOrderActivity.this, ShipCartActivity.class);
							i.putExtra("orderId", json.getJSONObject("data").getString("d2"));
							startActivity(i);
						} else {
							showToast(json.getString("msg"));
						}
					} else {
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("提交订单失败,请稍后重试");
				}
			}
		}
		
	}
	
	/**
	 * Submits a normal order from eight positional params and, on success, opens ShipCartActivity,
	 * reports RESULT_OK with isAccount set to the caller, and closes this screen.
	 */
	private class SubmitOrderTask extends AsyncTask<String, Void, JSONObject> {
		
		private ProgressDialog submitOrderLoadding;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			submitOrderLoadding = ProgressDialog.show(FillOrderActivity.this, "温馨提示", "正在提交订单", false, true);
			submitOrderLoadding.setCanceledOnTouchOutside(false);
			// Back closes the dialog but not the request, so no second order starts until it ends.
			submitOrder.setEnabled(false);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			// Params follow onClick's order; index 6, the remark, goes out as sh_time and index 7,
			// priceTv's fee text, as yunfei.
			list.add(new BasicNameValuePair("sh_name", params[0]));
			list.add(new BasicNameValuePair("sh_tel", params[1]));
			list.add(new BasicNameValuePair("province", params[2]));
			list.add(new BasicNameValuePair("city", params[3]));
			list.add(new BasicNameValuePair("area", params[4]));
			list.add(new BasicNameValuePair("sh_path", params[5]));
			list.add(new BasicNameValuePair("sh_time", params[6]));
			list.add(new BasicNameValuePair("yunfei", params[7]));
			
			try {
				String resultStr = ApiService.submitOrder(FillOrderActivity.this, list);
				result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.client_protocol_exception_code));
					result.put("result", Util.getString(FillOrderActivity.this, R.string.client_protocol_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.io_exception_code));
					result.put("result", Util.getString(FillOrderActivity.this, R.string.io_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (AccessInternetException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.access_internet_exception_code));
					result.put("result", Util.getString(FillOrderActivity.this, R.string.access_internet_exception_msg));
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
			if(submitOrderLoadding != null && submitOrderLoadding.isShowing()){
				submitOrderLoadding.dismiss();
			}
			// Turned back on before the response is checked, so a failed submission can be
			// retried.
			submitOrder.setEnabled(true);
			if(TextUtils.isEmpty(result.toString())){
				showToast("提交订单失败,请稍后重试");
			} else {
				try {
					if(result.getString("resultCode").equals(Util.getString(FillOrderActivity.this, R.string.http_normal_code))){
						JSONObject json = new JSONObject(result.getString("result"));
						if(json.isNull("isLogin") && json.getBoolean("success")){
							showToast(json.getJSONObject("data").getString("d1"));
							Intent i = new Intent(FillOrderActivity.this, ShipCartActivity.class);
							i.putExtra("orderId", json.getJSONObject("data").getString("d2"));
							startActivity(i);
							// The caller receives RESULT_OK with isAccount true only on success;
							// every failure branch leaves this screen open with no result set.
							Intent resultIntent = new Intent();
                            resultIntent.putExtra("isAccount", true);
                            setResult(RESULT_OK, resultIntent);
                            finish();
						} else {
							showToast(json.getString("msg"));
						}
					} else {
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("提交订单失败,请稍后重试");
				}
			}
		}
		
	}

	/**
	 * Fetches the delivery fee for one province code and applies it: priceTv gets the raw text,
	 * totalPriceTv the goods total plus the fee, and isSubmit whether the order may be sent.
	 * Started from updateProvince and from each province selection, for normal orders only.
	 */
	private class LoadLogisticInfoTask extends AsyncTask<String, Void, JSONObject> {

		private ProgressDialog getLogisticLoadding;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getLogisticLoadding = ProgressDialog.show(FillOrderActivity.this,
					"温馨提示", "正在获取物流信息", false, true);
			getLogisticLoadding.setCanceledOnTouchOutside(false);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			// params[0] is a province sCode; the not-found path in updateProvince can pass null
			// here.
			list.add(new BasicNameValuePair("province", params[0]));
			try {
				String resultStr = ApiService.getOrderFee(FillOrderActivity.this, list);
				result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.client_protocol_exception_code));
					result.put("result", Util.getString(FillOrderActivity.this, R.string.client_protocol_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.io_exception_code));
					result.put("result", Util.getString(FillOrderActivity.this, R.string.io_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (AccessInternetException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(FillOrderActivity.this, R.string.access_internet_exception_code));
					result.put("result", Util.getString(FillOrderActivity.this, R.string.access_internet_exception_msg));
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
			if(getLogisticLoadding != null && getLogisticLoadding.isShowing()){
				getLogisticLoadding.dismiss();
			}
			if(TextUtils.isEmpty(result.toString())){
				showToast("获取物流信息失败,请稍后重试");
			} else {
				try {
					if(result.getString("resultCode").equals(Util.getString(FillOrderActivity.this, R.string.http_normal_code))){
						JSONObject json = new JSONObject(result.getString("result"));
						if(json.isNull("isLogin") && json.getBoolean("success")){
							// The fee arrives as a string in data and is shown as sent before any
							// parsing.
							String price = json.getString("data");
							priceTv.setText(price);
							float priceFloat = 0;
							try{
								// Text that is not a number leaves priceFloat at 0, which counts
								// as no delivery: for "abc", priceTv shows "abc", isSubmit becomes
								// false and the total shows the goods alone.
								priceFloat = Float.parseFloat(price);
							} catch (Exception e){
								
							}
							// 运费为0表示该地区无法送达
							if(priceFloat == 0){
								isSubmit = false;
							} else {
								isSubmit = true;
							}
							// Float sum: a bundle total of 99.5 and a fee of "10" give "￥109.5";
							// with no total extra, getFloat returns 0 and the total equals the
							// fee.
							totalPriceTv.setText("￥" + (bundle.getFloat("total") + priceFloat));
						} else {
							showToast(json.getString("msg"));
						}
					} else {
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("获取物流信息失败,请稍后重试");
				}
			}
		}
	}
}
