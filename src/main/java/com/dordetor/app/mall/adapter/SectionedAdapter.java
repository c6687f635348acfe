/*
 * Binds a shopping cart, grouped by shop, to a pinned-header list: each key of mData is a section
 * header and each map in its list is one product row. Sections are found by position in the map's
 * iteration order, so the section count, row count, row view and header view all rely on keySet
 * and values walking in the same stable order. Rows are edited in place. The checkbox toggles the
 * row's "check" entry and tells the fragment through CallbackAllSelect whether every row is
 * checked. The count dialog sends a new number to ApiService.editCart on a background task and
 * writes the returned price back, then the list is redrawn from mData.
 */
package com.dordetor.app.mall.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dordetor.app.mall.R;
import com.dordetor.app.mall.exceptions.AccessInternetException;
import com.dordetor.app.mall.service.ApiService;
import com.dordetor.app.mall.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

/**
 * 购物车
 */
public class SectionedAdapter extends SectionedBaseAdapter {
	private LayoutInflater mInflator = null;
	/**
	 * Maps a shop name to the rows of that shop. Each row map is read by the keys imageUrl,
	 * productName, productPrice, productCount, productAttibute, check and id, and the click
	 * handlers change it in place.
	 */
	private Map<String, List<Map<String, String>>> mData = null;
	private Context mContext = null;
	/**
	 * Holds the most recent count dialog. Each tap on a count button replaces it, and the OK and
	 * cancel handlers dismiss whatever it holds when they are clicked.
	 */
	private AlertDialog alertDialog;
	/**
	 * The fragment passed to the constructor is cast to this type on every checkbox click, so it
	 * must implement it.
	 */
	public interface CallbackAllSelect{
		public void callback(boolean isAllSelect);
	}
	
	private ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	private Fragment mFragment;

	/**
	 * The data map is stored as given, not copied, so the edits the handlers make are visible to
	 * whoever built it.
	 */
	public SectionedAdapter(LayoutInflater inflator, Map<String, List<Map<String, String>>> data, Context context,Fragment fragment) {
		this.mInflator = inflator;
		this.mData = data;
		this.mContext = context;
		mFragment = fragment;
		
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_image) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.loading_image)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.loading_image) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.displayer(new RoundedBitmapDisplayer(0))// 是否设置为圆角，弧度为多少
				 .build();

	}

	/**
	 * Rows are not looked up through getItem or getItemId; getItemView reads mData directly.
	 */
	@Override
	public Object getItem(int section, int position) {
		return null;
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return mData.size();
	}

	@Override
	public int getCountForSection(int section) {
		// Turns the section index into a shop key by copying the key set into an array on each
		// call; with keys A and B, index 1 returns the size of B's list.
		Set<String> keys = mData.keySet();
		String[] sectionKeys = new String[keys.size()];
		keys.toArray(sectionKeys);

		return mData.get(sectionKeys[section]).size();
	}

	@Override
	public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {
		LinearLayout layout = null;
		ViewHolder holder = null;
		// A new row view stores its child views in a ViewHolder tag, so a recycled view can skip
		// findViewById.
		if (convertView == null) {
			holder = new ViewHolder();

			layout = (LinearLayout) mInflator.inflate(R.layout.fragment_cart_pinned_item, null);
			holder.productImage = (ImageView) layout.findViewById(R.id.imageView1);
			holder.productName = (TextView) layout.findViewById(R.id.textView1);
			holder.productPrice = (TextView) layout.findViewById(R.id.textView3);
			holder.productCount = (Button) layout.findViewById(R.id.productCount);
			holder.productAttibute = (TextView) layout.findViewById(R.id.textView2);
			holder.checkBox = (CheckBox) layout.findViewById(R.id.checkBox1);
			layout.setTag(holder);

		} else {
			layout = (LinearLayout) convertView;
			holder = (ViewHolder) layout.getTag();
		}

		Set<String> keys = mData.keySet();
		String[] sectionKeys = new String[keys.size()];
		keys.toArray(sectionKeys);
		String shopName = sectionKeys[section];
	 	// position indexes the shop's list directly, so it must be below getCountForSection for
	 	// the same section.
	 	final Map<String, String> map = mData.get(shopName).get(position);
	
		
		imageLoader.displayImage("http://" + map.get("imageUrl"), holder.productImage,options);
		holder.productName.setText(map.get("productName"));
		holder.productPrice.setText("￥" + map.get("productPrice"));
		holder.productCount.setText(map.get("productCount"));

		holder.productCount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on each tap and shows the row's count for editing.
				alertDialog = new AlertDialog.Builder(mContext).create();
				alertDialog.show();
				// 注意：alertDialog.show()必须在alertDialog.getWindow()的前面,否则显示不完整
				Window window = alertDialog.getWindow();
				View view = LayoutInflater.from(mContext).inflate(R.layout.layout_alert_modify_cart_count, null);
				// The content view is sized 220 by 180, each value passed through Util.dip2px with
				// this context.
				window.setContentView(view, new LinearLayout.LayoutParams(Util.dip2px(mContext, 220), Util.dip2px(mContext, 180)));
				// An AlertDialog without its own text field keeps this flag set, which stops the
				// keyboard from showing; clearing it lets the EditText below take input.
				alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);// 打开输入法
				final EditText et = (EditText) view.findViewById(R.id.editText1);
				// The box starts at the row's current count, with the cursor placed at its end.
				et.setText(map.get("productCount"));
				et.setSelection(et.getText().length());
		
				
				Button btnOk=(Button)view.findViewById(R.id.button2);
				btnOk.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The dialog closes before the checks, so a rejected value just closes it
						// and sends no request.
						alertDialog.dismiss();
						if (TextUtils.isEmpty(et.getText().toString().trim())) {		//没有输入数量 
							return;
						}
						if ("0".equals(et.getText().toString().trim())) {		//输入0
							return;
						}
						if (map.get("productCount").equals(et.getText().toString().trim())) {		//输入和原来的数量相同
							return;
						}
						// The checks above trim the text, while the request and the stored count
						// below use it as typed.
						new AsyncTask<String, Void, JSONObject>() {

							private ProgressDialog modifyLoadding;
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								// The back key can cancel the progress dialog, but touching
								// outside it cannot.
								modifyLoadding = ProgressDialog.show(mContext, "温馨提示", "正在修改商品数量", false, true);
								modifyLoadding.setCanceledOnTouchOutside(false);
							}

							@Override
							protected JSONObject doInBackground(String... params) {
								// Every outcome goes into one JSONObject. On success resultCode
								// holds http_normal_code and result holds the raw response. Each
								// caught exception instead stores its own code and message from
								// resources, so onPostExecute branches on resultCode alone.
								JSONObject result = new JSONObject();
								List<NameValuePair> parames = new ArrayList<NameValuePair>();
								parames.add(new BasicNameValuePair("c_id", map.get("id")));
								parames.add(new BasicNameValuePair("number", et.getText().toString()));
								try {
									String resultStr = ApiService.editCart(mContext, parames);
									result.put("resultCode", Util.getString(mContext, R.string.http_normal_code));
									result.put("result", resultStr);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
									try {
										result.put("resultCode", Util.getString(mContext, R.string.client_protocol_exception_code));
										result.put("result", Util.getString(mContext, R.string.client_protocol_exception_msg));
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								} catch (IOException e) {
									e.printStackTrace();
									try {
										result.put("resultCode", Util.getString(mContext, R.string.io_exception_code));
										result.put("result", Util.getString(mContext, R.string.io_exception_msg));
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								} catch (AccessInternetException e) {
									e.printStackTrace();
									try {
										result.put("resultCode", Util.getString(mContext, R.string.access_internet_exception_code));
										result.put("result", Util.getString(mContext, R.string.access_internet_exception_msg));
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
								if (modifyLoadding != null && modifyLoadding.isShowing()) {
									modifyLoadding.dismiss();
								}
								if (TextUtils.isEmpty(result.toString())) {
									showToast("修改商品数量失败,请稍后重试");
								}else{
									try {
										if (result.getString("resultCode").equals(Util.getString(mContext, R.string.http_normal_code))) {
											JSONObject json=new JSONObject(result.getString("result"));
											// The update applies only when the response has no
											// isLogin value, or it is null, and success is true.
											// Otherwise nothing changes and no message is shown.
											if (json.isNull("isLogin") && json.getBoolean("success")) {		//已经登陆了
												// Walks values() to the section's index to reach the
												// same list getItemView read from. It then stores
												// the typed count and the price from the response.
												Iterator<List<Map<String, String>>> item = mData.values().iterator();
												int i=0;
												while(item.hasNext()){
													if (i==section) {
														List<Map<String, String>> modify = item.next();
														modify.get(position).put("productCount", et.getText().toString());
														modify.get(position).put("productPrice", json.getString("price"));
														break;
													}
													item.next();
													i++;
												}
											}
										}else{
											// For any error code, the message string stored with
											// it is shown.
											showToast(result.getString("result"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
										showToast("修改商品数量失败,请稍后重试");
									}
									// Runs after both the success path and a JSONException,
									// redrawing the rows from mData.
									notifyDataSetChanged();
								}
							}
						}.execute();
					}
				});
				
				Button btnCancel=(Button)view.findViewById(R.id.button1);
				btnCancel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				
				Button btnReduce=(Button)view.findViewById(R.id.button3);
				btnReduce.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The walk to the section only advances the iterator; the new count comes
						// from the box, not from mData.
						Iterator<List<Map<String, String>>> item = mData.values().iterator();
						int i=0;
						while(item.hasNext()){
							if (i==section) {
								item.next();
								// The step starts from the value in the text box, so with "3" in
								// the box this shows "2". It never goes below 1.
								final String productCountStr=et.getText().toString().trim();
								int count=1;
								try {
									count=Integer.parseInt(productCountStr);
								} catch (Exception e) {
								}
								if (count>1) {
									count--;
									et.setText(count+"");
								}
								break;
							}
							item.next();
							i++;
						}
					}
				});
			
				Button btnPlus=(Button)view.findViewById(R.id.button4);
				btnPlus.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Iterator<List<Map<String, String>>> item = mData.values().iterator();
						int i=0;
						while(item.hasNext()){
							if (i==section) {
								item.next();
								// The step starts from the value in the text box. A value that
								// cannot be parsed is taken as 1, so plus then shows "2".
								final String productCountStr=et.getText().toString().trim();
								int count=1;
								try {
									count=Integer.parseInt(productCountStr);
								} catch (Exception e) {
								}
								count++;
								et.setText(count+"");
								break;
							}
							item.next();
							i++;
						}
					}
				});
			}
		});
		
		// An empty attribute string hides its view; the text itself is set further down in either
		// case.
		if(map.get("productAttibute").equals("")){
			holder.productAttibute.setVisibility(View.GONE);
		}else{
			holder.productAttibute.setVisibility(View.VISIBLE);
		}
		
		// "check" holds "0" for an unchecked row; any other value shows the box as checked.
		if(map.get("check").equals("0")){
			holder.checkBox.setChecked(false);
		}else{
			holder.checkBox.setChecked(true);
		}

		holder.checkBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts as true and is cleared by any unchecked row seen, including the clicked
				// row once it is set to "0".
				boolean isAllSelected = true;
				// 取出所有map的集合

				Iterator<List<Map<String, String>>> item = mData.values().iterator();
				int i = 0;
				while (item.hasNext()) {
				
					// Inside the clicked section the row at position is toggled, and turning it
					// off settles the answer at once. An unchecked row before it only clears the
					// flag, and the loop goes on to reach the toggle. An unchecked row after it
					// ends the loop, since the toggle is already done. Example: rows "0","0" with
					// position 1. At j=0 the flag clears and the loop continues; at j=1 the row
					// becomes "1"; callback(false) follows.
					if (i == section) {
						List<Map<String, String>> modify = item.next();
						for (int j = 0; j < modify.size(); j++) {
							if (j == position) {
								if (!modify.get(position).get("check").equals("0")) {
									modify.get(position).put("check", "0");
									isAllSelected = false;
									break;
								} else {
									modify.get(position).put("check", "1");
								}
							} else {
								if (modify.get(j).get("check").equals("0")) {
									isAllSelected = false;
									if(j<position){
										continue;
									}else{
										break;
									}
								}
							}
						}	
						// A cleared flag ends the outer walk here, because this section holds the
						// toggle and rows after it cannot change the answer.
						if(!isAllSelected){												//如果现在不是全选了
							break;
						}
						i++;
					} else {															//不需要修改的全部判断是否每个项都选中了
						List<Map<String, String>> modify = item.next();
						for (int j = 0; j < modify.size(); j++) {
							if (modify.get(j).get("check").equals("0")) {	// 只要有一个map的check值为0，就不是全选
								isAllSelected = false;
								break;
							}
						}
						// A row outside the clicked section can end the scan only if it comes
						// after that section: by then the toggle has been made and the flag is
						// settled. Before it, the loop runs on to reach the clicked row.
						if(!isAllSelected && i>section){								//如果现在不是全选了不在循环了
							break;
						}
						i++;
					}
					
				}

				// The fragment learns whether every row in every section is checked after the
				// toggle.
				if (!isAllSelected) {
					((CallbackAllSelect) mFragment).callback(false);
				} else {
					((CallbackAllSelect) mFragment).callback(true);
				}
				// Redraws so the checkbox states shown match the "check" values now in mData.
				notifyDataSetChanged();

			}
		});
		holder.productAttibute.setText(map.get("productAttibute"));

		return layout;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			layout = (LinearLayout) mInflator.inflate(R.layout.fragment_cart_pinned_head, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		
		// Walks the key set to the section's index and shows that key, the shop name, as the
		// header text.
		int i=0;
		Iterator<String> item = mData.keySet().iterator();
		while (item.hasNext()) {
			if (i == section) {
				((TextView) layout.findViewById(R.id.textView1)).setText(item.next());
				break;
			}
			item.next();
			i++;
		}
		
		return layout;
	}


	/**
	 * Caches one row's child views and is stored as the row layout's tag.
	 */
	class ViewHolder {
		public ImageView productImage;
		public TextView productPrice;
		public TextView productName;
		public Button productCount;
		public TextView productAttibute;
		public CheckBox checkBox;
	}

	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

}
