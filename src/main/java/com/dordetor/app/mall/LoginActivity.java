/*
 * Shows a username and password form and signs the user in off the main thread. A click on the
 * login button checks that both fields are non-empty, then LoginTask sends them through
 * ApiService.login and packs either the server reply or an error code and message into a
 * JSONObject under "resultCode" and "result". Back on the UI thread that object is read: a normal
 * code means the reply is itself JSON, whose "success" flag decides whether the username and rank
 * are saved to default preferences and the requesting activity is reopened. The name field is
 * shared between onClick and the task, so the saved username is the one just sent.
 */
package com.dordetor.app.mall;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dordetor.app.mall.exceptions.AccessInternetException;
import com.dordetor.app.mall.service.ApiService;
import com.dordetor.app.mall.util.Constants;
import com.dordetor.app.mall.util.Util;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SherlockActivity implements
		View.OnClickListener {

	private EditText userName;
	private EditText userPwd;
	private Button login;
	private ProgressDialog loadding;

	/**
	 * All extras of the launching intent, passed on to the activity reopened after a successful
	 * login.
	 */
	private Bundle bundle;

	/**
	 * Fully qualified class name of the activity to return to after login; when empty, the screen
	 * just closes.
	 */
	private String className;
	/**
	 * Set in onClick before the task starts and read again in onPostExecute, so the stored
	 * username is the one submitted.
	 */
	private String name;
	private String pwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_view);
		setTitle("用户登录");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		className = getIntent().getStringExtra("className");
		bundle = getIntent().getExtras();
		init();
	}

	private void init() {
		userName = (EditText) findViewById(R.id.editText1);
		userPwd = (EditText) findViewById(R.id.editText2);
		login = (Button) findViewById(R.id.button1);
		login.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Must come after finish so this reverse slide replaces the default exit transition.
		overridePendingTransition(R.anim.enter_back_anim, R.anim.exit_back_anim);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = false;
		switch (item.getItemId()) {
		// The action bar's up arrow closes the screen the same way back does, with the same
		// animation.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.enter_back_anim,
					R.anim.exit_back_anim);
			isSelected = true;
			break;
		default:
			isSelected = super.onOptionsItemSelected(item);
			break;
		}
		return isSelected;
	}

	@Override
	public void onClick(View v) {
		if(v == login){
			name = userName.getText().toString();
			pwd = userPwd.getText().toString();
			if(TextUtils.isEmpty(name)){
				showToast("请输入用户名");
			}else if(TextUtils.isEmpty(pwd)){
				showToast("请输入密码");
			}else{
				// Both fields go in as the task's params in this order; doInBackground reads index
				// 0 as the username and index 1 as the password.
				new LoginTask().execute(new String[]{name,pwd});
			}
		}
	}

	private void showToast(String text){
		Toast.makeText(LoginActivity.this, text, Toast.LENGTH_SHORT).show();
	}
	
	private class LoginTask extends AsyncTask<String, Void, JSONObject>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The last argument lets back cancel the dialog, while the next line stops touches
			// outside it from doing so.
			loadding = ProgressDialog.show(LoginActivity.this, "温馨提示", "正在登录哦，请稍等一下吧", false, true);
			loadding.setCanceledOnTouchOutside(false);
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
			values.add(new BasicNameValuePair("username", params[0]));
			values.add(new BasicNameValuePair("password", params[1]));
			// Every outcome except a JSON error is reported through this object: resultCode holds
			// the http_normal_code string on success or the code string for the caught exception,
			// and result holds the raw reply or the matching message.
			JSONObject result = new JSONObject();
			String resultStr;
			try {
				resultStr = ApiService.login(LoginActivity.this, values);
				result.put("resultCode", Util.getString(LoginActivity.this, R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(LoginActivity.this, R.string.client_protocol_exception_code));
					result.put("result", Util.getString(LoginActivity.this, R.string.client_protocol_exception_msg));
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(LoginActivity.this, R.string.io_exception_code));
					result.put("result", Util.getString(LoginActivity.this, R.string.io_exception_msg));
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} catch (AccessInternetException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(LoginActivity.this, R.string.access_internet_exception_code));
					result.put("result", Util.getString(LoginActivity.this, R.string.access_internet_exception_msg));
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} catch (JSONException e) {
				// A JSON failure while filling the success fields returns null instead of a partly
				// filled object.
				result = null;
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(loadding == null || loadding.isShowing()){
				loadding.dismiss();
			}
			if(TextUtils.isEmpty(result.toString())){
				showToast("登录失败,请稍后重试");
			}else{
				try {
					// Only the normal code leads to parsing result as JSON; any other code means
					// result already holds a readable error message, which the else branch shows.
					if(result.getString("resultCode").equals(Util.getString(LoginActivity.this, R.string.http_normal_code))){
						JSONObject json = new JSONObject(result.getString("result"));
						if(json.getBoolean("success")){
							showToast(json.getString("msg"));
							SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
							// Saves the submitted name and the rank from the reply, and clears any
							// stored password.
							prefers.edit().putString(Constants.USERNAME, name)
							.remove(Constants.USERPWD)
							.putString(Constants.DXSRANK, json.getString("dxsrank"))
							.commit();
							if(!TextUtils.isEmpty(className)){
								Intent i = new Intent();
								i.setClassName(LoginActivity.this, className);
								// CLEAR_TOP brings an existing instance of the target activity
								// forward and closes the activities above it, instead of stacking
								// a new copy.
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.putExtras(bundle);
								startActivity(i); 
							}
							finish();
						}else{
							showToast(json.getString("msg"));
						}
					}else{
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("登录失败,请稍后重试");
				}
			}
		}
	}
	
}
