/*
 * Shows a paged product list, either from a keyword search or from one category, with three sort
 * tabs and a highlighted label that slides to the chosen tab. Background threads call ApiService,
 * turn the JSON rows into string maps with loadData, and post them to the Handler built in
 * initData. The handler swaps or appends mData, manages the adapter, the loading footer and the
 * empty text. queryProductList reloads page one after any running load ends, and onScroll fetches
 * the next page once the last row is visible and fewer rows than the server total are loaded.
 * curPage, totalSize and productSort are shared between these threads and the handler.
 */
package com.dordetor.app.mall.product;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dordetor.app.mall.R;
import com.dordetor.app.mall.base.BaseActivity;
import com.dordetor.app.mall.service.ApiService;
import com.dordetor.app.mall.util.MoveBg;
import com.dordetor.app.mall.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductList extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener{
	private TextView sortTv = null;
	private RelativeLayout sortRl = null;
	/**
	 * One third of the screen width, the width of each sort tab; sortTv slides to x = 0, width or
	 * 2 * width.
	 */
	private int width = 0;
	/**
	 * Current x offset of sortTv, used as the start of the next slide animation.
	 */
	private int startX;
	private TextView
			priceSortTv = null,
			fufenSortTv = null,
			timeToMarketSortTv = null;
	private TextView emptyTv = null;
	private ProgressBar loaddingPb = null;
	private Handler handler = null;
	private List<Map<String, String>> mData = null;
	private ListView productListLv = null; 
	/**
	 * Row total reported by the server; more pages are fetched only while mData holds fewer rows
	 * than this.
	 */
	private int totalSize = 0;
	/**
	 * One-based page number. queryProductList resets it to 1, scroll loads increment it, and
	 * failed scroll loads decrement it again.
	 */
	private int curPage = 1;
	private int limit = 10;
	private LayoutInflater mInflater = null;
	/**
	 * Latest load thread. onScroll starts no new load while it is alive, and queryProductList
	 * joins it before loading.
	 */
	private Thread mThread = null;
	/**
	 * Message codes for the handler: first page ready, load failed, next page ready.
	 */
	private static final int LOADDATASUCCESS = 0;
	private static final int LOADDATAFAIL = 1;
	private static final int LOADDATACONTINUE = 2;
	private View loadingView = null;
	private BaseAdapter mAdapter = null;
	/**
	 * -1 means keyword search; any other value is a category id.
	 */
	private int categoryId = -1;
	/**
	 * Order sent to the server; the default matches the time-to-market tab that sortTv starts on.
	 */
	private String productSort = "timedesc";
	private String keyword;
	
	private ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	
	public ProductList() {
		super(R.layout.activity_product_list);
		imageLoader = ImageLoader.getInstance();
		// Every failure case shows the same placeholder. Both caches are enabled, and a corner
		// radius of 0 draws the image square.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.loading_image) //设置图片在下载期间显示的图片
		 .showImageForEmptyUri(R.drawable.loading_image)//设置图片Uri为空或是错误的时候显示的图片
		 .showImageOnFail(R.drawable.loading_image)  //设置图片加载/解码过程中错误时候显示的图片
		 .cacheInMemory(true)//设置下载的图片是否缓存在内存中
		 .cacheOnDisc(true)//设置下载的图片是否缓存在SD卡中
		 .considerExifParams(true)  //是否考虑JPEG图像EXIF参数（旋转，翻转）
		 .displayer(new RoundedBitmapDisplayer(0))
		 .build();//构建完成
	}

	@Override
	public void initView() {
		sortRl = (RelativeLayout) findViewById(R.id.rl_product_list_sort);
		
		priceSortTv = (TextView) findViewById(R.id.tv_product_list_sort_price);
		fufenSortTv = (TextView) findViewById(R.id.tv_product_list_sort_fufen);
		timeToMarketSortTv = (TextView) findViewById(R.id.tv_product_list_sort_time_to_market);
		emptyTv = (TextView) findViewById(R.id.empty);
		loaddingPb = (ProgressBar) findViewById(R.id.loadding);
		emptyTv.setVisibility(View.GONE);
		
		productListLv = (ListView) findViewById(R.id.lv_product_product_list);
		mInflater = LayoutInflater.from(this);
		loadingView = mInflater.inflate(R.layout.listview_foot, null);
		
		priceSortTv.setOnClickListener(this);
		fufenSortTv.setOnClickListener(this);
		timeToMarketSortTv.setOnClickListener(this);
		
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		// For example, a 1080 px wide screen gives tabs 360 px wide.
		width = metric.widthPixels / 3;
		
		// A highlighted label built in code and laid over the sort row; it covers whichever tab is
		// selected and shows its name and arrow.
		sortTv = new TextView(ProductList.this);
		Resources res = getResources();
		sortTv.setTextColor(res.getColor(android.R.color.white));
		sortTv.setGravity(Gravity.CENTER);
		sortTv.setText("上市时间");
		sortTv.setBackgroundDrawable(res.getDrawable(R.drawable.sort_selected_button_background));
		Drawable arrow = res.getDrawable(R.drawable.sort_arrow);
		arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
		sortTv.setCompoundDrawables(null, null, arrow, null);
		sortTv.setPadding(Util.dip2px(this, 8), 0, Util.dip2px(this, 8), 0);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
		param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		param.setMargins(0, 0, 0, 0);
		sortRl.addView(sortTv, param); 
		
		// Places the label on the third tab, matching the default time-descending order.
		MoveBg.moveFrontBg(sortTv, width * 2, width * 2, 0, 0);
		startX = width * 2;
		
		sortTv.setText("上市时间");
		
		productListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				intent.setClass(ProductList.this, ProductDetail.class);
				// The position indexes mData directly because the list has no header. The footer
				// is added as non-selectable.
				intent.putExtra("productId", mData.get(arg2).get("id"));
				startActivity(intent);
				overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
			}
		});
	}
	
	@Override
	public void initData() {
		Intent intent = getIntent();
		// The category id arrives under the "productId" key; when it is absent the list searches
		// by keyword instead.
		categoryId = intent.getIntExtra("productId", -1);
		keyword = intent.getStringExtra("key");
		
		handler = new Handler() {
			@Override
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case LOADDATASUCCESS:
					mData = (List<Map<String, String>>) msg.obj;
					// The footer is added once, only when more rows remain. For example, total 25
					// with a first page of 10 shows it.
					if (mData.size() < totalSize && productListLv.getFooterViewsCount() == 0) {
						productListLv.addFooterView(loadingView,null,false); 
					}
					// The adapter is built once and reads the mData field on every call, so a
					// replaced list shows after notifyDataSetChanged.
					if (mAdapter == null) {
						mAdapter = new BaseAdapter(){
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								ViewHolder holder;
								if (convertView == null) {
									holder = new ViewHolder();
									convertView = mInflater.inflate(R.layout.activity_product_list_item, null);
									holder.productImage = (ImageView) convertView.findViewById(R.id.iv_product_list_product_image);
									holder.productName = (TextView) convertView.findViewById(R.id.iv_product_list_product_name);
									holder.productPrice = (TextView) convertView.findViewById(R.id.iv_product_list_product_price);
									holder.productScPrice = (TextView) convertView.findViewById(R.id.iv_product_list_product_sc_price);
									holder.productPv = (TextView) convertView.findViewById(R.id.iv_product_list_product_pv);
									convertView.setTag(holder);
								}
								else {
									holder = (ViewHolder) convertView.getTag();
								}
								
								Map<String, String> map = getItem(position);
								
								// The scheme is prepended, so pathImage is expected to hold the
								// address without one.
								imageLoader.displayImage("http://" + map.get("pathImage"), 
										holder.productImage, options);
								holder.productName.setText(map.get("productname"));
								holder.productPrice.setText("￥" + map.get("price") + "元");
								holder.productScPrice.setText("原价￥" + map.get("scprice") + "元");
								// Strikes through the original price.
								holder.productScPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
								holder.productPv.setText(map.get("pv"));
								return convertView;
							}
							
							@Override
							public long getItemId(int position) {
								// Positions double as item ids.
								return position;
							}
							
							@Override
							public Map<String, String> getItem(int position) {
								return mData.get(position);
							}
							
							@Override
							public int getCount() {
								return mData.size();
							}
						};
						productListLv.setAdapter(mAdapter);
					}
					else {
						mAdapter.notifyDataSetChanged();
					}
					// After a reorder the list scrolls back to the top.
					productListLv.setSelection(0);
					// Paging only begins once a first page has arrived.
					productListLv.setOnScrollListener(ProductList.this); 
					
					if (mData.size() == 0) {
						emptyTv.setVisibility(View.VISIBLE);
					}
					break;
				case LOADDATACONTINUE:
					mData.addAll((List<Map<String, String>>) msg.obj);
					// For example, total 25 loaded as 10, 10 and 5 reaches 25 on the third page,
					// and the footer is removed.
					if (mData.size() >= totalSize) {
						productListLv.removeFooterView(loadingView);
					}
					mAdapter.notifyDataSetChanged();
					break;
				case LOADDATAFAIL:
				default:
					// A failure keeps any rows already shown; the empty text appears only when
					// nothing has loaded.
					if (mData == null || mData.size() == 0) {
						emptyTv.setVisibility(View.VISIBLE);
					}
					break;
				}
				// Every message path ends here, undoing the spinner that onClick shows.
				productListLv.setVisibility(View.VISIBLE);
				loaddingPb.setVisibility(View.GONE);
			}
			
		};
		
		// Started once the handler exists, since the thread reports to it.
		queryProductList();
	}
	
	private void queryProductList() {
		// Only one load runs at a time. A request made while a thread is still alive waits for it
		// to end, so a page still loading in the old order lands before this first page.
		final Thread previous = mThread;
		mThread = new Thread() {
			@Override
			public void run() {
				try {
					if (previous != null) {
						previous.join();
					}
					// Set on this thread after the join, so a scroll load that was still running
					// cannot leave a later page number behind.
					curPage = 1;
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					String result;
					params.add(new BasicNameValuePair("pagesize", String.valueOf(limit)));
					params.add(new BasicNameValuePair("page", String.valueOf(curPage)));
					params.add(new BasicNameValuePair("order", productSort));
					
					// When categoryId is -1 the list searches by keyword; otherwise it lists
					// that category.
					if (categoryId == -1) {
						params.add(new BasicNameValuePair("ctype", "1"));
						params.add(new BasicNameValuePair("keywords", keyword));
						result = ApiService.searchProduct(ProductList.this, params);
					}
					else {
						params.add(new BasicNameValuePair("id", String.valueOf(categoryId)));
						result = ApiService.queryCategory(ProductList.this, params);
					}
					// A null result or malformed JSON throws, and the outer catch reports a
					// failure.
					JSONObject resultJson = new JSONObject(result);
					if (resultJson.getBoolean("success")) {
						// A missing total counts as 0, so no further pages are requested.
						try {
							totalSize = resultJson.getInt("total");
						}
						catch (Exception ex) {
							totalSize = 0;
						}
						JSONArray rows;
						try {
							rows = resultJson.getJSONArray("data");
						}
						catch (Exception ex) {
							rows = new JSONArray();
						}
						List<Map<String, String>> firstPage = loadData(rows);
						// An empty first page is reported as a failure, which leaves any rows
						// already shown in place.
						if (firstPage.size() > 0) {
							handler.obtainMessage(LOADDATASUCCESS, firstPage).sendToTarget();
							return;
						}
					}
					handler.sendEmptyMessage(LOADDATAFAIL);
				}
				catch (Exception ex) {
					handler.sendEmptyMessage(LOADDATAFAIL);
					ex.printStackTrace();
				}
			}
		};
		mThread.start();
	}
	

	/**
	 * Copies eight fields of each row into a string map. A row missing any of these keys throws
	 * JSONException, which fails the whole page.
	 */
	private List<Map<String, String>> loadData(JSONArray rows) throws JSONException {
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (int i = 0; i < rows.length(); ++i) {
			JSONObject json = rows.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", json.getString("id"));
			map.put("productid", json.getString("productid"));
			map.put("productname", json.getString("productname"));
			map.put("price", json.getString("price"));
			map.put("scprice", json.getString("scprice"));
			map.put("pv", json.getString("pv"));
			map.put("discount", json.getString("discount"));
			map.put("pathImage", json.getString("pathImage"));
			data.add(map);
		}
		return data;
	}
	
	@Override
	public void onClick(View v) {
		// Sort taps are ignored until at least one row is shown.
		if (mData == null || mData.size() == 0 ) {
			return;
		}
		// Hides the list behind the spinner until the handler gets a result.
		productListLv.setVisibility(View.GONE);
		loaddingPb.setVisibility(View.VISIBLE);
		switch (v.getId()) {
		case R.id.tv_product_list_sort_price:
			MoveBg.moveFrontBg(sortTv, startX, 0, 0, 0);
			startX = 0;

			sortTv.setText("价格");
			// The first tap on a tab sorts descending, and each later tap flips the order. pSort
			// keeps the tab's last order across tab switches: price tapped twice gives pasc, and
			// tapping time and then price again gives pdesc.
			if (pSort == null) {
				productSort = "pdesc";
				setSort(false);
			}
			else {
				if(pSort.equals("pdesc")) {
					productSort = "pasc";
					setSort(true);
				}
				else {
					productSort = "pdesc";
					setSort(false);
				}
			}
			pSort = productSort;
			queryProductList();
			break;
		case R.id.tv_product_list_sort_fufen:
			MoveBg.moveFrontBg(sortTv, startX, width, 0, 0);
			startX = width;

			sortTv.setText("福分");
			if (xsSort == null) {
				productSort = "xsdesc";
				setSort(false);
			}
			else {
				if(xsSort.equals("xsdesc")) {
					productSort = "xsasc";
					setSort(true);
				}
				else {
					productSort = "xsdesc";
					setSort(false);
				}
			}
			xsSort = productSort;
			queryProductList();
			break;
		case R.id.tv_product_list_sort_time_to_market:
			MoveBg.moveFrontBg(sortTv, startX, width * 2, 0, 0);
			startX = width * 2;

			sortTv.setText("上市时间");
			if (timeSort == null) {
				productSort = "timedesc";
				setSort(false);
			}
			else {
				if(timeSort.equals("timedesc")){
					productSort = "timeasc";
					setSort(true);
				}
				else {
					productSort = "timedesc";
					setSort(false);
				}
			}
			timeSort = productSort;
			queryProductList();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Last order chosen on each tab; null means the tab has never been chosen.
	 */
	private String pSort = null;
	private String xsSort = null;
	/**
	 * Starts at the default order, so the first tap on the time tab switches to ascending.
	 */
	private String timeSort = "timedesc";
	
	/**
	 * Shows an up arrow for ascending and the down arrow otherwise.
	 */
	private void setSort(boolean isAsc) {
		Drawable arrow;
		if (isAsc) {
			arrow = getResources().getDrawable(R.drawable.sort_arrow_up);
		}
		else {
			arrow = getResources().getDrawable(R.drawable.sort_arrow);
		}
		// Compound drawables draw only with bounds set, so bounds are set to the drawable's own
		// size.
		arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
		sortTv.setCompoundDrawables(null, null, arrow, null);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last item is on screen; the count includes the footer. For example, 10
		// rows plus the footer give 11, and first 5 with 6 visible makes 11.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			if (mData != null && mData.size() < totalSize) {
				// Keeps scroll loads from overlapping each other or a running reload.
				if (mThread == null || !mThread.isAlive()) {
					mThread = new Thread() {
						@Override
						public void run() {
							try {
								++curPage;
								
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								String result;
								params.add(new BasicNameValuePair("pagesize", String.valueOf(limit)));
								params.add(new BasicNameValuePair("page", String.valueOf(curPage)));
								params.add(new BasicNameValuePair("order", productSort));
								
								if (categoryId == -1) {
									params.add(new BasicNameValuePair("ctype", "1"));
									params.add(new BasicNameValuePair("keywords", keyword));
									result = ApiService.searchProduct(ProductList.this, params);
								}
								else {
									params.add(new BasicNameValuePair("id", String.valueOf(categoryId)));
									result = ApiService.queryCategory(ProductList.this, params);
								}
								JSONObject resultJson = new JSONObject(result);
								if (resultJson.getBoolean("success")) {
									// Unlike the first-page load, a missing total or data array
									// throws here and ends in the catch.
									totalSize = resultJson.getInt("total");
									List<Map<String, String>> nextPage = loadData(resultJson.getJSONArray("data"));
									if (nextPage.size() > 0) {
										// The rows go to the UI thread, which appends them to mData
										// as it tells the adapter.
										handler.obtainMessage(LOADDATACONTINUE, nextPage).sendToTarget();
										return;
									}
								}
								// A page that did not load is asked for again on the next scroll.
								--curPage;
								handler.sendEmptyMessage(LOADDATAFAIL);
							}
							catch (Exception ex) {
								// Same rollback as above, so the failed page is asked for again on
								// the next scroll.
								--curPage;
								handler.sendEmptyMessage(LOADDATAFAIL);
								ex.printStackTrace();
							}
						}
					};
					mThread.start();
				}
			}
		}
	}
	
	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		public ImageView productImage;
		public TextView 
			productName,
			productPrice,
			productScPrice,
			productPv;
	}
}
