/*
 * Shows a store home screen as a pull-to-refresh list built from one JSON index that is fetched
 * from the API and cached in the default SharedPreferences. On activity creation it reads any
 * cached JSON, starts LoadIndexTask and fills PullRefreshAdapter from the cached string at once.
 * When the task succeeds, it replaces the cache, clears the cached row views and rebuilds the
 * adapter. The adapter's rows are JSON-array strings (the banner first, then product strips) with
 * section titles between them. Each non-title row view is built once and kept in mListItemView by
 * position. Banner pages and dot radio buttons keep each other in sync through viewPager
 * listeners.
 */
package com.dordetor.app.mall.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dordetor.app.mall.MainActivity;
import com.dordetor.app.mall.R;
import com.dordetor.app.mall.SearchActivity;
import com.dordetor.app.mall.custom.widget.XListView;
import com.dordetor.app.mall.exceptions.AccessInternetException;
import com.dordetor.app.mall.product.PackageDetail;
import com.dordetor.app.mall.product.ProductDetail;
import com.dordetor.app.mall.service.ApiService;
import com.dordetor.app.mall.util.Constants;
import com.dordetor.app.mall.util.Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页
 */
public class HomeFragment extends Fragment implements
		XListView.IXListViewListener {

	public static final int LOADBANNERSUCCESS = 0;
	public static final int LOADPACKAGESUCCESS = 1;
	public static final int LOADHOTSALESUCCESS = 2;
	public static final int LOADPROMOTIONSUCCESS = 3;
	public static final int LOADFAIL = 4;
	/**
	 * Set in onAttach by a cast, so the host activity must be a MainActivity or attaching throws
	 * ClassCastException.
	 */
	private MainActivity mActivity = null;
	/**
	 * Kept across onCreateView calls so the same view tree, with its cached rows, is reused when
	 * the fragment's view is recreated.
	 */
	private View rootView;
	private PullRefreshAdapter mAdapter;
	// 假搜索按钮
	// 分类列表按钮
	private Button pretendedSearchBtn = null;
	private Button categoryListBtn = null;

	/**
	 * Loading indicator found in the activity's layout, not in rootView; it is shown only during
	 * the first fetch.
	 */
	private View loadding;

	// xml转view对象
	private LayoutInflater inflater = null;
	// 单选按钮组(banner轮滚位置指示器)
	private RadioGroup dotGroupButton = null;
	/**
	 * Reassigned each time a banner row is built; the dot listeners read this field when they
	 * fire, so they act on the most recently assigned pager.
	 */
	private ViewPager viewPager = null;
	// banner页视图列表
	private List<View> viewList = null;
	/**
	 * These section containers are assigned only by initView(View), and the single-argument init
	 * methods write into them.
	 */
	private LinearLayout packLL = null;
	private LinearLayout hotSaleProductLL = null;
	private LinearLayout promotionLL = null;
	private LinearLayout guessLL = null;
	private LinearLayout newLL = null;
	private LinearLayout buySendLL = null;
	private ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	/**
	 * Becomes true once load() has started a fetch; it keeps the loading indicator hidden on later
	 * fetches and stops load() from running again when the activity is recreated around the same
	 * instance.
	 */
	private boolean isLoaded = false;
	/**
	 * Screen width in pixels, used to derive the banner height.
	 */
	private int width = 0;
	private XListView mListView;

	/**
	 * JSON text of the index "data" object, from the cache or the last successful fetch; null or
	 * empty means no rows are built.
	 */
	private String indexGoodsInfo;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate only once; later calls return the view inflated earlier.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_home, container,
					false);
		}

		// A View can have only one parent, so a reused rootView that is still attached to an old
		// container must be detached here, or adding it to the new container throws
		// IllegalStateException.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		mListView = (XListView) rootView.findViewById(R.id.xListView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		inflater = LayoutInflater.from(mActivity);

		// One slot for each of the 12 adapter rows that updatePullRefreshAdapter creates (6 data
		// rows and 5 titles, plus the banner). A null slot means the row view has not been built
		// yet.
		mListItemView = new ArrayList<View>(12);
		for (int i = 0; i < 12; i++) {
			mListItemView.add(i, null);
		}

		imageLoader = ImageLoader.getInstance();
		// Shows the loading drawable as a placeholder for a pending, empty or failed image, and
		// caches images in memory and on disc; a RoundedBitmapDisplayer radius of 0 leaves corners
		// square.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_image)
				.showImageForEmptyUri(R.drawable.loading_image)
				.showImageOnFail(R.drawable.loading_image).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();

		DisplayMetrics metric = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels; // 屏幕宽度（像素）

		// Must run before load(), because LoadIndexTask.onPreExecute runs inside execute() on this
		// thread and uses the loadding view that initView sets.
		initView();
		// The adapter must exist before initData and before the task's onPostExecute, both of
		// which fill it.
		mAdapter = new PullRefreshAdapter();
		if (!isLoaded) {
			load();
		}
		// Creates viewList before any banner row is built, and renders the cached JSON right away
		// while the network request is still pending.
		initData();

		// Only pull-to-refresh is used; onLoadMore does nothing.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
	}

	/**
	 * Reads the cached index so initData can show it immediately, then starts the network fetch.
	 */
	public void load() {
		// 调加载首页接口
		SharedPreferences prefers = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		indexGoodsInfo = prefers.getString(Constants.INDEXGOODSINFO, null);
		new LoadIndexTask().execute();
		// Set after execute(): onPreExecute has already run synchronously and seen false, so the
		// first fetch shows the loading indicator and later ones do not.
		isLoaded = true;
	}

	private void initData() {
		viewList = new ArrayList<View>();

		updatePullRefreshAdapter();
	}

	/**
	 * Turns the index JSON into adapter rows, storing each array as a string that getView parses
	 * again. This order is relied on in two places: position 0 is the banner, and position 1 is
	 * the packages row that getView treats specially. A missing key throws JSONException, which is
	 * printed, and notifyDataSetChanged is then skipped.
	 */
	private void updatePullRefreshAdapter() {
		if (!TextUtils.isEmpty(indexGoodsInfo)) {
			try {
				// Clearing first keeps a refresh from appending a second copy of every row.
				mAdapter.clear();
				JSONObject json = new JSONObject(indexGoodsInfo);

				mAdapter.addItem(json.getJSONArray("banner").toString());
				mAdapter.addItem(json.getJSONArray("packAges").toString());
				// Title rows are recorded by position in the separator set; this one lands at
				// index 2.
				mAdapter.addSeparatorItem("热卖商品");
				mAdapter.addItem(json.getJSONArray("hot").toString());
				mAdapter.addSeparatorItem("\u4f17\u8914\u60e0\u8d2d");
				mAdapter.addItem(json.getJSONArray("promotion").toString());
				mAdapter.addSeparatorItem("猜你喜欢");
				mAdapter.addItem(json.getJSONArray("guess").toString());
				mAdapter.addSeparatorItem("新品上市");
				mAdapter.addItem(json.getJSONArray("new").toString());
				mAdapter.addSeparatorItem("买就送");
				mAdapter.addItem(json.getJSONArray("BuySend").toString());

				mAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the section containers held in the fields (viewPager, dotGroupButton, packLL and the
	 * others) straight from the index JSON. Those fields must have been set by initView(View)
	 * first, or the calls below throw NullPointerException.
	 */
	private void updateIndexGoods() {
		if (!TextUtils.isEmpty(indexGoodsInfo)) {
			try {
				JSONObject json = new JSONObject(indexGoodsInfo);
				loadBanner(json.getJSONArray("banner"));
				initPackAgesProduct(json.getJSONArray("packAges"));
				initHotSaleProduct(json.getJSONArray("hot"));
				initPromotionProduct(json.getJSONArray("promotion"));
				initNew(json.getJSONArray("new"));
				initGuess(json.getJSONArray("guess"));
				initBuySend(json.getJSONArray("BuySend"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds newLL with one product view per array entry, each with 5dp side margins. An
	 * exception stops the loop, but the views added before it stay.
	 */
	private void initNew(JSONArray data) {
		newLL.removeAllViews();
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				View relateProduct = generateProductItem(item);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(Util.dip2px(mActivity, 5), 0,
						Util.dip2px(mActivity, 5), 0);
				newLL.addView(relateProduct, layoutParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as initNew but fills guessLL.
	 */
	private void initGuess(JSONArray data) {
		guessLL.removeAllViews();
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				View relateProduct = generateProductItem(item);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(Util.dip2px(mActivity, 5), 0,
						Util.dip2px(mActivity, 5), 0);
				guessLL.addView(relateProduct, layoutParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as initNew but fills buySendLL.
	 */
	private void initBuySend(JSONArray data) {
		buySendLL.removeAllViews();
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				View relateProduct = generateProductItem(item);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(Util.dip2px(mActivity, 5), 0,
						Util.dip2px(mActivity, 5), 0);
				buySendLL.addView(relateProduct, layoutParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the banner pages into the existing viewPager and dotGroupButton fields and gives
	 * the pager a new adapter backed by viewList.
	 */
	private void loadBanner(JSONArray bannerArray) {
		initBanner(bannerArray);
		viewPager.setAdapter(new PagerAdapter() {
			// 判断当前创象是否由View创建
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is the page view itself, so identity is the whole test.
				return view.equals(object);
			}

			// 取出Page的个数
			@Override
			public int getCount() {
				// Counted live from viewList, so the count follows whatever initBanner last put
				// there.
				return viewList.size();
			}

			// 删除Page
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(viewList
						.get(position));
			}

			// 创建Page
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(viewList.get(position));
				return viewList.get(position);
			}
		});
	}

	/**
	 * Builds the banner inside a freshly inflated list header row and points the viewPager and
	 * dotGroupButton fields at that row's widgets. The pager height is derived from the screen
	 * width: for 1080 px, 1080 × 0.35714285714 ≈ 385.7, which truncates to 385 px.
	 */
	private void loadBanner(JSONArray bannerArray, View viewRoot) {
		viewPager = (ViewPager) viewRoot.findViewById(R.id.home_banner_vp);
		ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
		lp.height = (int) (width * 0.35714285714f);
		dotGroupButton = (RadioGroup) viewRoot.findViewById(R.id.dotGroupButton);
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// Page index maps straight to the dot child at the same index, because
						// initBanner adds exactly one dot per page in page order.
						RadioButton rb = (RadioButton) dotGroupButton
								.getChildAt(position);
						rb.setChecked(true);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
		// viewList must be filled before setAdapter, because the adapter reads its size and pages
		// from that list.
		initBanner(bannerArray, dotGroupButton);

		viewPager.setAdapter(new PagerAdapter() {
			// 判断当前创象是否由View创建
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view.equals(object);
			}

			// 取出Page的个数
			@Override
			public int getCount() {
				return viewList.size();
			}

			// 删除Page
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(viewList
						.get(position));
			}

			// 创建Page
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(viewList.get(position));
				return viewList.get(position);
			}
		});
	}

	/**
	 * Clears viewList and the dots, then for each banner entry inflates a page, loads its image
	 * and adds a matching dot whose id and tag are the index. An exception stops the loop, leaving
	 * the pages and dots built so far.
	 */
	private void initBanner(JSONArray bannerArray, RadioGroup dotGroupButton) {
		this.viewList.clear();
		dotGroupButton.removeAllViews();
		try {
			for (int i = 0; i < bannerArray.length(); i++) {
				JSONObject bannerItem = bannerArray.getJSONObject(i);
				LinearLayout itemView = (LinearLayout) inflater.inflate(
						R.layout.fragment_home_banner_pager_item, null);
				ImageView imageView = (ImageView) itemView
						.findViewById(R.id.imageView1);
				imageLoader.displayImage("http://"
						+ bannerItem.getString("bigimg"), imageView, options);
				bannerItem.getString("id");
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				final RadioButton dotButton = new RadioButton(mActivity);
				// id and tag both equal the page index; check(0) looks a dot up by id, and the
				// listener maps a dot back to its page through the tag.
				dotButton.setId(i);
				dotButton.setLayoutParams(new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.WRAP_CONTENT,
						RadioGroup.LayoutParams.WRAP_CONTENT));
				dotButton.setPadding(5, 5, 5, 5);
				dotButton.setButtonDrawable(R.drawable.dot_bg);
				dotButton.setTag(i);
				dotButton
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									// Checking a dot moves the pager held in the field at that
									// moment to the dot's page.
									viewPager.setCurrentItem((Integer) dotButton
											.getTag());
								}
							}
						});
				dotGroupButton.addView(dotButton);

				// Runs on every pass, so the dot with id 0 ends up checked when the array is not
				// empty; its listener then calls setCurrentItem(0). With an empty array no dot is
				// checked.
				dotGroupButton.check(0);

				viewList.add(itemView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the two-argument overload, but uses the dotGroupButton field, which must already be
	 * set.
	 */
	private void initBanner(JSONArray bannerArray) {
		this.viewList.clear();
		dotGroupButton.removeAllViews();
		try {
			for (int i = 0; i < bannerArray.length(); i++) {
				JSONObject bannerItem = bannerArray.getJSONObject(i);
				LinearLayout itemView = (LinearLayout) inflater.inflate(
						R.layout.fragment_home_banner_pager_item, null);
				ImageView imageView = (ImageView) itemView
						.findViewById(R.id.imageView1);
				imageLoader.displayImage("http://"
						+ bannerItem.getString("bigimg"), imageView, options);
				bannerItem.getString("id");
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				final RadioButton dotButton = new RadioButton(mActivity);
				dotButton.setId(i);
				dotButton.setLayoutParams(new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.WRAP_CONTENT,
						RadioGroup.LayoutParams.WRAP_CONTENT));
				dotButton.setPadding(5, 5, 5, 5);
				dotButton.setButtonDrawable(R.drawable.dot_bg);
				dotButton.setTag(i);
				dotButton
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									viewPager.setCurrentItem((Integer) dotButton
											.getTag());
								}
							}
						});
				dotGroupButton.addView(dotButton);

				dotGroupButton.check(0);

				viewList.add(itemView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each package, builds a vertical block: a horizontal row of its products, then a caption
	 * with the package name and price. The whole block is clickable and opens PackageDetail with
	 * the package's packID. The product views inside get no click listener here. Each package
	 * needs productname, price, pathImage, packName, packPrice and packID; a missing key stops the
	 * loop.
	 */
	private void initPackAgesProduct(JSONArray data, View viewRoot) {
		LinearLayout packLL = (LinearLayout) viewRoot
				.findViewById(R.id.product_pack_ages);
		packLL.removeAllViews();
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				LinearLayout packView = new LinearLayout(getActivity());
				packView.setOrientation(LinearLayout.VERTICAL);
				// LinearLayout is horizontal by default, so the package's products sit side by
				// side.
				LinearLayout itemView = new LinearLayout(getActivity());
				JSONArray packItemArray = item.getJSONArray("product");
				for (int j = 0; j < packItemArray.length(); j++) {
					JSONObject packItem = packItemArray.getJSONObject(j);
					View packItemView = inflater.inflate(
							R.layout.activity_product_relate_item, null);
					TextView title = (TextView) packItemView
							.findViewById(R.id.product_relate_name);
					TextView price = (TextView) packItemView
							.findViewById(R.id.product_relate_price);
					ImageView iv = (ImageView) packItemView
							.findViewById(R.id.product_relate_img);
					title.setText(packItem.getString("productname"));
					// The price is shown as the yuan sign followed by the raw price string.
					price.setText("￥" + packItem.getString("price"));
					price.setTextColor(Color.parseColor("#990000"));
					price.setBackgroundResource(android.R.color.transparent);
					imageLoader.displayImage(
							"http://" + packItem.getString("pathImage"), iv,
							options);
					LinearLayout.LayoutParams packItemViewLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					packItemViewLayoutParams.setMargins(
							Util.dip2px(mActivity, 5), 0,
							Util.dip2px(mActivity, 5), 0);
					itemView.addView(packItemView, packItemViewLayoutParams);
				}
				TextView name = new TextView(getActivity());
				// Caption example: packName "A" and packPrice "99" give "A  套装价￥99元".
				name.setText(item.getString("packName") + "  套装价￥"
						+ item.getString("packPrice") + "元");
				name.setTextColor(Color.parseColor("#990000"));
				LinearLayout.LayoutParams packLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				packLayoutParams.setMargins(0, 0, 0, 0);
				// One params object with zero margins serves both children.
				packView.addView(itemView, packLayoutParams);
				packView.addView(name, packLayoutParams);
				// 套装点击的时候触发
				packView.setClickable(true);
				packView.setFocusable(true);
				// Copied into a final local so the click listener below can capture it.
				final String packID = item.getString("packID");
				packView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(mActivity, PackageDetail.class);
						intent.putExtra("packID", packID);
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.enter_anim,
								R.anim.exit_anim);
					}
				});

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(Util.dip2px(mActivity, 5), 0,
						Util.dip2px(mActivity, 5), 0);
				packLL.addView(packView, layoutParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the two-argument overload, but writes into the packLL field, which initView(View)
	 * must have set.
	 */
	private void initPackAgesProduct(JSONArray data) {
		packLL.removeAllViews();
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				LinearLayout packView = new LinearLayout(getActivity());
				packView.setOrientation(LinearLayout.VERTICAL);
				LinearLayout itemView = new LinearLayout(getActivity());
				JSONArray packItemArray = item.getJSONArray("product");
				for (int j = 0; j < packItemArray.length(); j++) {
					JSONObject packItem = packItemArray.getJSONObject(j);
					View packItemView = inflater.inflate(
							R.layout.activity_product_relate_item, null);
					TextView title = (TextView) packItemView
							.findViewById(R.id.product_relate_name);
					TextView price = (TextView) packItemView
							.findViewById(R.id.product_relate_price);
					ImageView iv = (ImageView) packItemView
							.findViewById(R.id.product_relate_img);
					title.setText(packItem.getString("productname"));
					price.setText("￥" + packItem.getString("price"));
					price.setTextColor(Color.parseColor("#990000"));
					price.setBackgroundResource(android.R.color.transparent);
					imageLoader.displayImage(
							"http://" + packItem.getString("pathImage"), iv,
							options);
					LinearLayout.LayoutParams packItemViewLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					packItemViewLayoutParams.setMargins(
							Util.dip2px(mActivity, 5), 0,
							Util.dip2px(mActivity, 5), 0);
					itemView.addView(packItemView, packItemViewLayoutParams);
				}
				TextView name = new TextView(getActivity());
				name.setText(item.getString("packName") + "  套装价￥"
						+ item.getString("packPrice") + "元");
				name.setTextColor(Color.parseColor("#990000"));
				LinearLayout.LayoutParams packLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				packLayoutParams.setMargins(0, 0, 0, 0);
				packView.addView(itemView, packLayoutParams);
				packView.addView(name, packLayoutParams);
				// 套装点击的时候触发
				packView.setClickable(true);
				packView.setFocusable(true);
				final String packID = item.getString("packID");
				packView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(mActivity, PackageDetail.class);
						intent.putExtra("packID", packID);
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.enter_anim,
								R.anim.exit_anim);
					}
				});

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(Util.dip2px(mActivity, 5), 0,
						Util.dip2px(mActivity, 5), 0);
				packLL.addView(packView, layoutParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills a generic product strip row. The center row layout uses the product_pack_ages
	 * container for every strip, so the same id is looked up here.
	 */
	private void initOtherProduct(JSONArray data, View viewRoot) {
		LinearLayout productLL = (LinearLayout) viewRoot
				.findViewById(R.id.product_pack_ages);
		productLL.removeAllViews();
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);

				View relateProduct = generateProductItem(item);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(Util.dip2px(mActivity, 5), 0,
						Util.dip2px(mActivity, 5), 0);
				productLL.addView(relateProduct, layoutParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as initNew, filling hotSaleProductLL.
	 */
	private void initHotSaleProduct(JSONArray data) {
		hotSaleProductLL.removeAllViews();
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				View relateProduct = generateProductItem(item);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(Util.dip2px(mActivity, 5), 0,
						Util.dip2px(mActivity, 5), 0);
				hotSaleProductLL.addView(relateProduct, layoutParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as initNew, filling promotionLL.
	 */
	private void initPromotionProduct(JSONArray data) {
		promotionLL.removeAllViews();
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				View relateProduct = generateProductItem(item);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(Util.dip2px(mActivity, 5), 0,
						Util.dip2px(mActivity, 5), 0);
				promotionLL.addView(relateProduct, layoutParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates one product tile (image, name, price) whose click opens ProductDetail with the
	 * product id. It needs the keys pathImage, id, productname and price; a missing key throws
	 * JSONException to the caller, whose catch ends its loop.
	 */
	private View generateProductItem(JSONObject productItem)
			throws JSONException {
		View view = inflater
				.inflate(R.layout.activity_product_relate_item, null);
		ImageView imageView = (ImageView) view
				.findViewById(R.id.product_relate_img);
		TextView productName = (TextView) view
				.findViewById(R.id.product_relate_name);
		TextView productPrice = (TextView) view
				.findViewById(R.id.product_relate_price);
		imageLoader.displayImage(
				"http://" + productItem.getString("pathImage"), imageView,
				options);
		// Final copy captured by the click listener.
		final String id = productItem.getString("id");
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ProductDetail.class);
				intent.putExtra("productId", id);
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.enter_anim,
						R.anim.exit_anim);
			}
		});
		productName.setText(productItem.getString("productname"));
		productPrice.setText("￥" + productItem.getString("price"));
		return view;
	}

	/**
	 * Finds controls in the activity's own layout, not in rootView. The search button opens
	 * SearchActivity, and the category button toggles MainActivity's menu.
	 */
	private void initView() {
		pretendedSearchBtn = (Button) mActivity
				.findViewById(R.id.bt_main_activity_pretended_search);
		categoryListBtn = (Button) mActivity
				.findViewById(R.id.btn_main_activity_category_list);
		pretendedSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);
			}
		});

		categoryListBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.menuToggle();
			}
		});

		loadding = mActivity.findViewById(R.id.loadding);
	}

	/**
	 * Points the banner and section fields at widgets inside the given view tree; the methods that
	 * use these fields need it to run first.
	 */
	private void initView(View viewRoot) {
		dotGroupButton = (RadioGroup) viewRoot
				.findViewById(R.id.dotGroupButton);
		viewPager = (ViewPager) viewRoot.findViewById(R.id.home_banner_vp);
		packLL = (LinearLayout) viewRoot.findViewById(R.id.product_pack_ages);
		hotSaleProductLL = (LinearLayout) viewRoot
				.findViewById(R.id.hot_sale_product);
		promotionLL = (LinearLayout) viewRoot
				.findViewById(R.id.promotion_product);
		guessLL = (LinearLayout) viewRoot.findViewById(R.id.guess_product);
		newLL = (LinearLayout) viewRoot.findViewById(R.id.new_product);
		buySendLL = (LinearLayout) viewRoot.findViewById(R.id.buysend_product);
	}

	private void showToast(String text) {
		Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Fetches the index off the UI thread and wraps the outcome in a JSONObject with "resultCode"
	 * and "result". On success "result" is the raw response text; for each known failure type it
	 * holds a message from string resources. A JSONException makes the task return null.
	 */
	private class LoadIndexTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first fetch from load() sees isLoaded false; on a pull refresh the list's
			// own header shows progress instead.
			if (!isLoaded) {
				loadding.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			try {
				String resultStr = ApiService.indexInterface(mActivity, null);
				// The success code comes from a string resource, and onPostExecute compares
				// against that same resource.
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
					result.put("resultCode", Util.getString(mActivity,
							R.string.access_internet_exception_code));
					result.put("result", Util.getString(mActivity,
							R.string.access_internet_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A null result sends onPostExecute to its generic failure toast.
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// The indicator is hidden whatever the outcome.
			loadding.setVisibility(View.GONE);
			if (result == null || TextUtils.isEmpty(result.toString())) {
				showToast("获取商品失败,请稍后重试");
			} else {
				try {
					// Only a normal code means "result" holds response JSON; any other code means
					// it holds a message to show.
					if (result
							.getString("resultCode")
							.equals(Util.getString(mActivity,
									R.string.http_normal_code))) {
						JSONObject json = new JSONObject(result
								.getString("result"));
						// A response with success false changes nothing on screen and shows no
						// toast.
						if (json.getBoolean("success")) {
							JSONObject data = json.getJSONObject("data");
							indexGoodsInfo = data.toString();
							SharedPreferences prefers = PreferenceManager
									.getDefaultSharedPreferences(mActivity);
							// commit() writes synchronously, so the next load() can show this data
							// before its own fetch finishes.
							prefers.edit().putString(Constants.INDEXGOODSINFO, indexGoodsInfo)
									.commit();

							// Dropping every cached row view makes getView rebuild each row from
							// the new JSON; otherwise the views built from the old data would keep
							// being returned.
							for (int i = 0; i < 12; i++) {
								mListItemView.set(i, null);
							}
							updatePullRefreshAdapter();
						}
					} else {
						HomeFragment.this.showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("获取商品失败,请稍后重试");
				}
				// Runs for every non-null result, whatever the code, so the pull-refresh header
				// stops and shows the update time.
				onLoad();
			}
		}
	}

	/**
	 * Row view cache indexed by adapter position, created with 12 null slots in onActivityCreated.
	 * Title rows never store a view here.
	 */
	private ArrayList<View> mListItemView;

	/**
	 * mData holds, for each list row, either a JSON array string or a title. mSeparatorsSet holds
	 * the positions of the titles, which decides each row's view type.
	 */
	private class PullRefreshAdapter extends BaseAdapter {

		/**
		 * View type values must lie in 0 to getViewTypeCount() - 1, which is 0 to 2 here.
		 */
		private static final int TYPE_ITEM_FIRST = 0;
		private static final int TYPE_ITEM = 1;
		private static final int TYPE_SEPARATOR = 2;

		private ArrayList<String> mData = new ArrayList<String>();
		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

		public void clear() {
			mData.clear();
			mSeparatorsSet.clear();
		}

		public void addItem(final String item) {
			mData.add(item);
		}

		public void addSeparatorItem(final String item) {
			mData.add(item);
			// Records the index of the title just added; for example, the first title added after
			// two data rows is stored at position 2.
			mSeparatorsSet.add(mData.size() - 1);
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 is always the banner type, even if it is in the separator set; the fill
			// order keeps a data row there.
			return position == 0 ? TYPE_ITEM_FIRST : mSeparatorsSet
					.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			// Three types let the ListView recycle title rows apart from the data rows.
			return 3;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public String getItem(int position) {
			return mData.get(position);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public boolean isEnabled(int position) {
			// No list row is enabled, so the list itself never selects or clicks a row; taps are
			// handled by listeners on views inside the rows.
			return false;
		}

		/**
		 * Title rows are recycled through a ViewHolder. Data rows ignore convertView: each is
		 * built once from its JSON and then served from mListItemView. When parsing fails and
		 * nothing is cached, rowView stays null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			int type = getItemViewType(position);
			View rowView = null;
			if (convertView == null) {
				switch (type) {
				case TYPE_ITEM_FIRST:
					break;
				case TYPE_ITEM:
					break;
				case TYPE_SEPARATOR:
					rowView = inflater.inflate(
							R.layout.fragment_home_item_separate, parent,
							false);
					holder = new ViewHolder();
					// The separator layout's root must itself be a TextView for this cast to
					// succeed.
					holder.textView = (TextView) rowView;
					rowView.setTag(holder);
					break;
				default:
					break;
				}
			} else {
				switch (type) {
				case TYPE_ITEM_FIRST:
					break;
				case TYPE_ITEM:
					break;
				case TYPE_SEPARATOR:
					holder = (ViewHolder) convertView.getTag();
					rowView = convertView;
					break;
				default:
					break;
				}
			}
			switch (type) {
			case TYPE_ITEM_FIRST:
				try {
					if (null == mListItemView.get(position)) {
						JSONArray array = new JSONArray(getItem(position));
						rowView = inflater.inflate(R.layout.fragment_home_item_head,
								parent, false);
						// Building the banner row also reassigns the viewPager and dotGroupButton
						// fields to this row's widgets.
						loadBanner(array, rowView);
						mListItemView.set(position, rowView);
					} else {
						rowView = mListItemView.get(position);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case TYPE_ITEM:
				try {
					if (null == mListItemView.get(position)) {
						JSONArray array = new JSONArray(getItem(position));
						rowView = inflater
								.inflate(R.layout.fragment_home_item_center,
										parent, false);
						// Position 1 is the packages row in updatePullRefreshAdapter's order;
						// every other data row uses the generic product strip.
						if (position == 1) {
							initPackAgesProduct(array, rowView);
						} else {
							initOtherProduct(array, rowView);
						}
						mListItemView.set(position, rowView);
					} else {
						rowView = mListItemView.get(position);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case TYPE_SEPARATOR:
				// holder is set in both branches above for title rows, so the title text is
				// refreshed on every bind.
				holder.textView.setText(getItem(position));
				break;
			default:
				break;
			}
			return rowView;
		}
	}

	/**
	 * Used only for title rows, holding the row's TextView root.
	 */
	class ViewHolder {
		TextView textView;
	}

	@Override
	public void onRefresh() {
		// isLoaded is already true by now, so this fetch shows no loading indicator; onPostExecute
		// ends the refresh through onLoad.
		new LoadIndexTask().execute();
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Stops both list indicators and stamps the header with the current time.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getTime());
	}

	/**
	 * 获取更新时间
	 */
	private String getTime() {
		// Formats as two-digit month-day, then 24-hour hour:minute.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm",
				Locale.CHINA);
		return dateFormat.format(new Date());
	}
}
