/*
 * Lists account details as label and value rows built from the launching Intent's extras. onCreate
 * binds the ListView in initView before initData builds eight rows and attaches a SimpleAdapter to
 * it, and that order must hold. Each row pairs a fixed label with a Bundle string, and the literal
 * text "null" is shown as empty.
 */
package com.dordetor.app.mall.person;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dordetor.app.mall.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonInfoActivity extends SherlockActivity {
	private ListView userInfo;
	/**
	 * Row maps in display order; each has a "key" label and a "value" text.
	 */
	private ArrayList<HashMap<String,String>> mData;
	private Bundle userInfoDetail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_view);
		setTitle("用户信息");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		// The launching Intent must carry extras, and initData calls equals on each of its eight
		// strings, so every one of those keys has to be present.
		userInfoDetail = getIntent().getExtras();
		
		initView();
		initData();
	}
	
	private void initView(){
		this.userInfo = (ListView) findViewById(R.id.userInfo);
	}
	
	private void initData(){
		mData = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> userNameRow = new HashMap<String, String>();
		userNameRow.put("key", "用户帐号");
		// A value of exactly "null" shows as an empty cell, and any other text, such as "0.00", is
		// shown unchanged; every row below repeats this rule.
		userNameRow.put("value", userInfoDetail.getString("userName").equals("null")?"":userInfoDetail.getString("userName"));
		mData.add(userNameRow);
		
		HashMap<String,String> trueNameRow = new HashMap<String, String>();
		trueNameRow.put("key", "用户姓名");
		trueNameRow.put("value", userInfoDetail.getString("trueName").equals("null")?"":userInfoDetail.getString("trueName"));
		mData.add(trueNameRow);
		
		HashMap<String,String> degreeRow = new HashMap<String, String>();
		degreeRow.put("key", "会员级别");
		degreeRow.put("value", userInfoDetail.getString("degree").equals("null")?"":userInfoDetail.getString("degree"));
		mData.add(degreeRow);
		
		HashMap<String,String> dxsrankRow = new HashMap<String, String>();
		dxsrankRow.put("key", "代销商级别");
		dxsrankRow.put("value", userInfoDetail.getString("dxsrank").equals("null")?"":userInfoDetail.getString("dxsrank"));
		mData.add(dxsrankRow);
		
		HashMap<String,String> regDateRow = new HashMap<String, String>();
		regDateRow.put("key", "注册日期");
		regDateRow.put("value", userInfoDetail.getString("regDate").equals("null")?"":userInfoDetail.getString("regDate"));
		mData.add(regDateRow);
		
		HashMap<String,String> balanceRow = new HashMap<String, String>();
		balanceRow.put("key", "帐户余额");
		// The balance row takes its value from the extra named "k".
		balanceRow.put("value", userInfoDetail.getString("k").equals("null")?"":userInfoDetail.getString("k"));
		mData.add(balanceRow);
		
		HashMap<String,String> pvRow = new HashMap<String, String>();
		pvRow.put("key", "福分");
		pvRow.put("value", userInfoDetail.getString("pv").equals("null")?"":userInfoDetail.getString("pv"));
		mData.add(pvRow);
		
		HashMap<String,String> cfxfRow = new HashMap<String, String>();
		cfxfRow.put("key", "重复消费");
		cfxfRow.put("value", userInfoDetail.getString("cfxf").equals("null")?"":userInfoDetail.getString("cfxf"));
		mData.add(cfxfRow);
		
		// SimpleAdapter puts each row's "key" into textView1 and its "value" into textView2 of
		// activity_person_info_item, keeping the insertion order of mData.
		SimpleAdapter adapter = new SimpleAdapter(this, mData, R.layout.activity_person_info_item, new String[]{"key","value"}, new int[]{R.id.textView1,R.id.textView2});
		userInfo.setAdapter(adapter);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The up arrow closes the screen with the back animation pair, the same as the back
            // key below.
            finish();
            overridePendingTransition(R.anim.enter_back_anim, R.anim.exit_back_anim);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * 监听返回键
     */
    @Override
    public void onBackPressed() {
        // Leaves with the same back animation pair as the home button.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.enter_back_anim, R.anim.exit_back_anim);
    }
}
