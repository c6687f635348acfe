/*
 * Shows the detail page for one package. onCreate builds the views, then starts
 * LoadPackageDetailTask with the "packID" extra; its response fills in the name, prices,
 * thumbnails and a full-screen image pager through initData. A quantity row with minus and plus
 * buttons sits in a collapsible panel whose height is animated open and shut. The buy button
 * starts CheckPackageTask with the id and the typed count; on success it opens the order form with
 * that count and a computed total. Either task sends the user to the login page when the response
 * reports a login state.
 */
package com.dordetor.app.mall.product;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dordetor.app.mall.FillOrderActivity;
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

public class PackageDetail extends SherlockActivity{

	private RelativeLayout standardMember, dealer, priceAndFufen;
	
	private TextView dealerTv, standardTv, noShowDealerTv;

	private LayoutInflater inflater;

	private HorizontalScrollView smallImage = null;

	private LinearLayout smallImageLL = null;

	private TextView productName = null;

	private TextView productPrice = null;

	private TextView productScPrice = null;

	private TextView priductFufen = null;

	private LinearLayout expandSort = null;

	public ImageView expandSortImage = null;

	private LinearLayout productAttribute = null;

	private LinearLayout productComments = null;

	/**
	 * True while the attribute panel is open; each click on expandSort flips it and picks which
	 * height animator to run.
	 */
	private boolean isExpand = false;

	private ValueAnimator expandValueAnim = null;

	private ValueAnimator collapseValueAnim = null;

	/**
	 * Full open height in pixels of the attribute panel. handleProductAttributeStr adds the
	 * quantity row's 40dp height plus its 10dp top and bottom margins, so it is 60dp (120 px at
	 * density 2).
	 */
	private int productAttributeHeight = 0;

	private EditText countEt = null;

	/**
	 * Current quantity, kept at 1 or more by the minus button and updated from the count field's
	 * text watcher. It is multiplied by the price to get the order total.
	 */
	private int productCount = 1;

	private ViewPager bigImage = null;

	private ImageLoader imageLoader = null;

	private DisplayImageOptions options = null;

	private int width = 0;

	private RelativeLayout bigImageRl = null;

	private RadioGroup dotRg = null;

	/**
	 * The pre-inflated big-image pages, one per entry of "path_img_big". The pager adapter hands
	 * out these same view objects rather than creating new ones.
	 */
	private List<View> viewList = null;
	
	private Button immeBuy = null;

	private View loadding;

	private String id;

	/**
	 * Raw price string from the detail response. CheckPackageTask parses it to a float for the
	 * order total, so it stays null until the detail has loaded.
	 */
	private String priceValue;
	
	/**
	 * Set by the dealer and standard-member tabs in updateUserType to record which price row is
	 * highlighted.
	 */
	private boolean isDealer = false;

	private TextView productDxPrice = null;

	private TextView productDxFufen = null;
	
	/**
	 * Big-image paths from the detail response, or an empty array when the key is missing or is
	 * not an array.
	 */
	private JSONArray bigImageArray;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_view);
		setTitle("套餐详情");
		// 添加返回键
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		setContentView(R.layout.activity_package_detail);

		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_image) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.loading_image)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.loading_image)// 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.displayer(new RoundedBitmapDisplayer(0)).build();// 构建完成

		initView();

		// The same "packID" key is put into the login intent by CheckPackageTask, so a page
		// reopened after login loads the same package.
		id = getIntent().getStringExtra("packID");
		
		// Loading runs off the main thread; views are only filled once onPostExecute passes the
		// data to initData.
		new LoadPackageDetailTask().execute(id);
	}

	/** 初始化控件 */
	private void initView() {
		standardMember = (RelativeLayout) findViewById(R.id.standardMember);
		dealer = (RelativeLayout) findViewById(R.id.dealer);
		priceAndFufen = (RelativeLayout) findViewById(R.id.priceAndFufen);
		dealerTv = (TextView) findViewById(R.id.textView4);
		standardTv = (TextView) findViewById(R.id.textView3);
		noShowDealerTv = (TextView) findViewById(R.id.noShow);
		productDxPrice = (TextView) findViewById(R.id.tv_product_dealer_price);
		productDxFufen = (TextView) findViewById(R.id.tv_product_dealer_fufen);
		
		inflater = LayoutInflater.from(this);

		smallImage = (HorizontalScrollView) findViewById(R.id.hs_product_small_image);

		smallImageLL = (LinearLayout) findViewById(R.id.ll_product_small_image);

		productName = (TextView) findViewById(R.id.tv_product_name);
		productPrice = (TextView) findViewById(R.id.tv_product_price);
		productScPrice = (TextView) findViewById(R.id.tv_product_scprice);
		priductFufen = (TextView) findViewById(R.id.tv_product_fufen);

		expandSort = (LinearLayout) findViewById(R.id.expand_sort);
		// The listener reads expandSortImage and both animators only at click time, so it may be
		// registered before they are assigned further down. fillAfter keeps the arrow in its
		// rotated end position between clicks.
		expandSort.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExpand) {
					Animation collapseRotate = AnimationUtils.loadAnimation(
							PackageDetail.this, R.anim.collapse_rotate);
					collapseRotate.setFillAfter(true);
					expandSortImage.startAnimation(collapseRotate);
					collapseValueAnim.start();
					isExpand = false;
				} else {
					Animation expandRotate = AnimationUtils.loadAnimation(
							PackageDetail.this, R.anim.expand_rotate);
					expandRotate.setFillAfter(true);
					expandSortImage.startAnimation(expandRotate);
					expandValueAnim.start();
					isExpand = true;
				}
			}
		});

		expandSortImage = (ImageView) findViewById(R.id.expand_sort_image);

		productAttribute = (LinearLayout) findViewById(R.id.product_attribute);

		productComments = (LinearLayout) findViewById(R.id.product_comments);

		loadding = findViewById(R.id.loadding);

		LinearInterpolator interpolator = new LinearInterpolator();
		// Animates a factor from 0 to 1 over 300 ms; each frame sets the panel height to
		// productAttributeHeight times that factor. With a 120 px height, the halfway frame gives
		// 60 px.
		expandValueAnim = ValueAnimator.ofFloat(0, 1);
		expandValueAnim.setDuration(300);
		// 设置帧延迟时间
		ValueAnimator.setFrameDelay(1);
		expandValueAnim.setInterpolator(interpolator);
		expandValueAnim
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						final float value = (Float) animation.getAnimatedValue();
						LayoutParams linearParams = (LayoutParams) productAttribute
								.getLayoutParams(); //取控件当前的布局参数
						linearParams.height = (int) (productAttributeHeight * value);
						productAttribute.setLayoutParams(linearParams); //使设置好的布局参数应用到控件
					}
				});

		// Runs the same 0 to 1 factor but sets height to full minus full times factor, so a 120 px
		// panel goes 120, 60, 0 as the factor goes 0, 0.5, 1.
		collapseValueAnim = ValueAnimator.ofFloat(0, 1);
		collapseValueAnim.setDuration(300);
		collapseValueAnim.setInterpolator(interpolator);
		collapseValueAnim
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						final float value = (Float) animation.getAnimatedValue();
						LayoutParams linearParams = (LayoutParams) productAttribute
								.getLayoutParams(); //取控件当前的布局参数
						linearParams.height = (int) (productAttributeHeight - productAttributeHeight
								* value);
						productAttribute.setLayoutParams(linearParams); //使设置好的布局参数应用到控件
					}
				});

		immeBuy = (Button) findViewById(R.id.imme_buy);
		immeBuy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends the count field's text exactly as typed, not productCount; the check
				// result then decides whether the order screen opens.
				new CheckPackageTask().execute(id, countEt.getText().toString());
			}
		});
		
		bigImage = (ViewPager) findViewById(R.id.vp_product_big_image);

		bigImageRl = (RelativeLayout) findViewById(R.id.rl_product_detail_big_image);

		dotRg = (RadioGroup) findViewById(R.id.dot_group_button);

		viewList = new ArrayList<View>();
		
		// Must run after productAttribute is looked up above, because it adds the quantity row to
		// that layout and sets productAttributeHeight.
		handleProductAttributeStr();
	}

	/** 初始化数据信息 */
	private void initData(JSONObject json) throws JSONException {
		// getString throws JSONException if a key is missing; it propagates to
		// LoadPackageDetailTask.onPostExecute, which shows a failure toast. Views set before that
		// point keep their new values.
		final String memo = json.getString("memo");
		productComments.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PackageDetail.this, ProductComment.class);
				intent.putExtra("memo", memo);
				startActivity(intent);
				overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
			}
		});

		productName.setText(json.getString("packName"));
		priceValue = json.getString("price"); 
		productPrice.setText("￥" + priceValue);
		productScPrice.setText("原价￥" + json.getString("listPrice"));
		// Sets the strike-through flag so the list price shows as crossed out next to the sale
		// price.
		productScPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		priductFufen.setText("福分" + json.getString("pv"));
		
		JSONArray smallImageArray;
		// A missing or non-array "path_img_small" falls back to an empty array, so the page still
		// loads, just with no thumbnails.
		try {
			smallImageArray = json.getJSONArray("path_img_small");
		} catch (Exception e) {
			e.printStackTrace();
			smallImageArray = new JSONArray();
		}
		try {
			bigImageArray = json.getJSONArray("path_img_big");
		} catch (Exception e) {
			e.printStackTrace();
			bigImageArray = new JSONArray();
		}
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;
		// Thumbnails are half the screen width and square, e.g. 540 by 540 px on a 1080 px wide
		// screen, with 5 px side margins. One params object is shared by every thumbnail.
		final LayoutParams layoutParams = new LayoutParams(width / 2, width / 2);
		layoutParams.setMargins(5, 0, 5, 0);

		for (int i = 0; i < smallImageArray.length(); i++) {
			ImageView imageView = new ImageView(PackageDetail.this);
			smallImageLL.addView(imageView, layoutParams);

			// The thumbnail index is reused as the page index in the big-image pager, so small and
			// big paths are matched by position. Tapping a thumbnail jumps to that page without
			// scrolling and shows the overlay.
			final int index = i;
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					bigImage.setCurrentItem(index, false);
					bigImageRl.setVisibility(View.VISIBLE);
				}
			});
			imageLoader.displayImage("http://" + smallImageArray.getString(i), imageView,
					options);
		}
		
		for (int i = 0; i < bigImageArray.length(); i++) {
			final View itemView = inflater.inflate(
					R.layout.activity_product_detail_view_page_item, null);
			final ImageView bigImageView = (ImageView) itemView
					.findViewById(R.id.imageView1);
			final ProgressBar bigImageLoadding = (ProgressBar) itemView
					.findViewById(R.id.progressBar1);
			// Each page shows its progress bar until the image finishes or fails, then hides it
			// and shows the image view. On failure the options show the loading placeholder.
			imageLoader.displayImage("http://" + bigImageArray.getString(i),
					bigImageView, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							bigImageLoadding.setVisibility(View.GONE);
							bigImageView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							bigImageLoadding.setVisibility(View.GONE);
							bigImageView.setVisibility(View.VISIBLE);
						}
					});
			// Tapping a full-size page hides the overlay again and returns to the detail view.
			itemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					bigImageRl.setVisibility(View.GONE);
				}
			});

			// generateRadioButton gives each dot the id of its index, so check(0) selects the
			// first dot. It runs on every pass but always selects that same dot.
			dotRg.addView(generateRadioButton(i));
			dotRg.check(0);
			viewList.add(itemView);
		}

		// Set up only after viewList is filled, so the adapter's count is taken from the finished
		// list of pages.
		initPagerAdapterAndListener();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// 关闭当前页面
			finish();
			overridePendingTransition(R.anim.enter_back_anim, R.anim.exit_back_anim);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A dxsrank above 0 shows the dealer price block and makes the two price rows act as tabs.
	 * Each tab highlights its own row in crimson with white text, turns the other row black on
	 * transparent, and sets isDealer. Otherwise the dealer block is hidden and the noShow text is
	 * shown instead.
	 */
	private void updateUserType(int dxsrank) {
		if (dxsrank > 0) {
			priceAndFufen.setVisibility(View.VISIBLE);
			noShowDealerTv.setVisibility(View.GONE);
			dealer.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					standardMember.setBackgroundResource(android.R.color.transparent);
					dealer.setBackgroundResource(R.color.crimson);
					dealerTv.setTextColor(getResources().getColor(android.R.color.white));
					productDxPrice.setTextColor(getResources().getColor(android.R.color.white));
					productDxFufen.setTextColor(getResources().getColor(android.R.color.white));
					standardTv.setTextColor(getResources().getColor(android.R.color.black));
					productPrice.setTextColor(getResources().getColor(android.R.color.black));
					priductFufen.setTextColor(getResources().getColor(android.R.color.black));
					isDealer = true;
				}
			});
			standardMember.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					dealer.setBackgroundResource(android.R.color.transparent);
					standardMember.setBackgroundResource(R.color.crimson);
					standardTv.setTextColor(getResources().getColor(android.R.color.white));
					productPrice.setTextColor(getResources().getColor(android.R.color.white));
					priductFufen.setTextColor(getResources().getColor(android.R.color.white));
					dealerTv.setTextColor(getResources().getColor(android.R.color.black));
					productDxPrice.setTextColor(getResources().getColor(android.R.color.black));
					productDxFufen.setTextColor(getResources().getColor(android.R.color.black));
					isDealer = false;
				}
			});
		} else {
			priceAndFufen.setVisibility(View.GONE);
			noShowDealerTv.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// After the default back handling, finish and the override play the same closing animation
		// as the home button.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_back_anim, R.anim.exit_back_anim);
	}
	
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	private class LoadPackageDetailTask extends AsyncTask<String, Void, JSONObject> {
		// 显示加载
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadding.setVisibility(View.VISIBLE);
		}

		// 执行请求
		@Override
		protected JSONObject doInBackground(String... params) {
			// The result carries a "resultCode" and a "result": on success the normal code and the
			// raw response body, on a network exception an error code and message from string
			// resources. A JSONException while building it returns null.
			JSONObject result = new JSONObject();

			List<NameValuePair> list = new ArrayList<NameValuePair>();

			list.add(new BasicNameValuePair("id", params[0]));

			try {
				String resultStr = ApiService.packagesView(PackageDetail.this, list);
				// Codes are compared as strings from resources, so success means resultCode equals
				// the http_normal_code resource.
				result.put("resultCode",
						Util.getString(PackageDetail.this, R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put(
							"resultCode",
							Util.getString(PackageDetail.this,
									R.string.client_protocol_exception_code));
					result.put(
							"result",
							Util.getString(PackageDetail.this,
									R.string.client_protocol_exception_msg));
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put(
							"resultCode",
							Util.getString(PackageDetail.this,
									R.string.io_exception_code));
					result.put(
							"result",
							Util.getString(PackageDetail.this,
									R.string.io_exception_msg));
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} catch (AccessInternetException e) {
				e.printStackTrace();
				try {
					result.put(
							"resultCode",
							Util.getString(PackageDetail.this,
									R.string.access_internet_exception_code));
					result.put(
							"result",
							Util.getString(PackageDetail.this,
									R.string.access_internet_exception_msg));
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		// 处理请求结果
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			loadding.setVisibility(View.GONE);
			// Any resultCode other than the normal one shows the stored "result" message as a
			// toast.
			if (TextUtils.isEmpty(result.toString())) {
				showToast("获取套餐详情失败,请稍后重试");
			} else {
				try {
					if (result.getString("resultCode").equals(
							Util.getString(PackageDetail.this, R.string.http_normal_code))) {
						JSONObject json = new JSONObject(result.getString("result"));
						// The page is filled only when the body has no non-null "isLogin" and
						// "success" is true; otherwise the login screen opens. A missing "success"
						// key throws here and ends in the failure toast.
						if (json.isNull("isLogin")
								&& json.getBoolean("success")) {
							JSONObject data = json.getJSONObject("data");
							initData(data);
						} else {
							Intent i = new Intent(PackageDetail.this,
									LoginActivity.class);
							startActivity(i);
							overridePendingTransition(R.anim.enter_anim,
									R.anim.exit_anim);
						}
					} else {
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("获取套餐详情失败,请稍后重试");
				}
			}
		}
	}
	
	private void handleProductAttributeStr() {
		// Builds the quantity control in code: a 140 by 40 dp row with 10 dp margins holding
		// minus, count field and plus. The weights 0.2927, 0.4146 and 0.2927 add up to 1, giving
		// about 41, 58 and 41 dp of the 140 dp width.
		LinearLayout productCountLayout = new LinearLayout(this);
		LayoutParams params = new LayoutParams(
				Util.dip2px(PackageDetail.this, 140), Util.dip2px(
						PackageDetail.this, 40));
		params.setMargins(Util.dip2px(PackageDetail.this, 10),
				Util.dip2px(PackageDetail.this, 10),
				Util.dip2px(PackageDetail.this, 10),
				Util.dip2px(PackageDetail.this, 10));
		productCountLayout.setOrientation(LinearLayout.HORIZONTAL);
		productCountLayout
				.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.product_numberbackground));

		// Both buttons get an empty label and then lose the drawable set by
		// generateProductAttributeBtn. Any minus or plus look comes from the row's background.
		Button reduceBtn = generateProductAttributeBtn("", null);
		reduceBtn.setBackgroundDrawable(null);
		LinearLayout.LayoutParams reduceBtnLayout = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT);
		reduceBtnLayout.weight = 0.2927f;
		productCountLayout.addView(reduceBtn, reduceBtnLayout);

		countEt = new EditText(PackageDetail.this);
		countEt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		countEt.setSingleLine(true);
		countEt.setBackgroundDrawable(null);
		countEt.setText("1");
		countEt.setGravity(Gravity.CENTER);
		countEt.setInputType(InputType.TYPE_CLASS_NUMBER);
		LinearLayout.LayoutParams countEtLayout = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT);
		countEtLayout.weight = 0.4146f;
		productCountLayout.addView(countEt, countEtLayout);

		Button plusBtn = generateProductAttributeBtn("", null);
		plusBtn.setBackgroundDrawable(null);
		LinearLayout.LayoutParams plusBtnLayout = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT);
		plusBtnLayout.weight = 0.2927f;
		productCountLayout.addView(plusBtn, plusBtnLayout);

		reduceBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The count never drops below 1; setting the text also runs the text watcher,
				// which parses the same value back into productCount.
				if (productCount > 1) {
					productCount--;
					countEt.setText("" + productCount);
				}
			}
		});

		countEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty field, or a number too long for an int, keeps the last count rather
				// than resetting it. Setting the text from the buttons also passes through here
				// and re-parses the same value. The number input type means only digits reach
				// parseInt.
				if (!s.toString().equals("")) {
					try {
						productCount = Integer.parseInt(s.toString());
					} catch (NumberFormatException e) {
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		plusBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// There is no upper limit here; the stock check on purchase decides whether the
				// count is accepted.
				productCount++;
				countEt.setText("" + productCount);
			}
		});
		productAttribute.addView(productCountLayout, params);

		// Uses += so the open height covers everything added to the panel; these three terms are
		// the row height and its top and bottom margins.
		productAttributeHeight += Util.dip2px(PackageDetail.this, 40)
				+ Util.dip2px(PackageDetail.this, 10)
				+ Util.dip2px(PackageDetail.this, 10);
	}
	
	/**
	 * Creates a centred button with a generated id, the given text and tag, the unselected
	 * background and 5 by 3 dp padding.
	 */
	private Button generateProductAttributeBtn(String str, String tag) {
		Button btn = new Button(PackageDetail.this);
		btn.setText(str);
		btn.setTag(tag);
		btn.setId(Util.autogenerateId());
		btn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.function_un_selected));
		btn.setPadding(Util.dip2px(PackageDetail.this, 5),
				Util.dip2px(PackageDetail.this, 3),
				Util.dip2px(PackageDetail.this, 5),
				Util.dip2px(PackageDetail.this, 3));
		btn.setGravity(Gravity.CENTER);

		return btn;
	}
	
	/**
	 * Asks the server whether the package is in stock for the chosen count. It uses a modal
	 * progress dialog that the back key can cancel but a touch outside cannot, and the same result
	 * wrapping as LoadPackageDetailTask.
	 */
	private class CheckPackageTask extends AsyncTask<String, Void, JSONObject> {

		private ProgressDialog loadding;

		// 显示加载
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadding = ProgressDialog.show(PackageDetail.this, "温馨提示",
					"正在检查库存，请稍等一下吧", false, true);
			loadding.setCanceledOnTouchOutside(false);
		}

		// 执行请求
		@Override
		protected JSONObject doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();

			// params[0] is the package id and params[1] the count text passed in by the buy
			// button.
			list.add(new BasicNameValuePair("packAgesID", params[0]));
			list.add(new BasicNameValuePair("number", params[1]));

			JSONObject result = new JSONObject();
			try {
				String resultStr = ApiService.checkPackages(PackageDetail.this, list);
				result.put("resultCode",
						Util.getString(PackageDetail.this, R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put(
							"resultCode",
							Util.getString(PackageDetail.this,
									R.string.client_protocol_exception_code));
					result.put(
							"result",
							Util.getString(PackageDetail.this,
									R.string.client_protocol_exception_msg));
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put(
							"resultCode",
							Util.getString(PackageDetail.this,
									R.string.io_exception_code));
					result.put(
							"result",
							Util.getString(PackageDetail.this,
									R.string.io_exception_msg));
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} catch (AccessInternetException e) {
				e.printStackTrace();
				try {
					result.put(
							"resultCode",
							Util.getString(PackageDetail.this,
									R.string.access_internet_exception_code));
					result.put(
							"result",
							Util.getString(PackageDetail.this,
									R.string.access_internet_exception_msg));
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		// 处理请求结果
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (loadding == null || loadding.isShowing()) {
				loadding.dismiss();
			}
			if (TextUtils.isEmpty(result.toString())) {
				showToast("检查库存失败,请稍后重试");
			} else {
				try {
					if (result.getString("resultCode").equals(
							Util.getString(PackageDetail.this, R.string.http_normal_code))) {
						JSONObject json = new JSONObject(result.getString("result"));
						// Three outcomes: no login state and success opens the order form; no
						// login state and failure shows the server's "msg"; a non-null "isLogin"
						// shows "msg" and opens the login screen with this package's id and this
						// class's name.
						if (json.isNull("isLogin")
								&& json.getBoolean("success")) {
							
							Intent i = new Intent(PackageDetail.this, FillOrderActivity.class);
							Bundle b = new Bundle();
							b.putString("packAgesID", id);
							// The order form gets the count as typed in the field, while the total
							// below uses productCount.
							b.putString("packAgesNumber", countEt.getText().toString());
							try {
								// "total" is the package price from the detail response times the
								// count. If the price cannot be parsed as a float, it falls back to 0.
								b.putFloat("total", Float.parseFloat(priceValue) * productCount);
							} catch (Exception e) {
								b.putFloat("total", 0);
							}
							
							i.putExtras(b);
							startActivity(i);
							overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
						} else if (json.isNull("isLogin") && !json.getBoolean("success")) {
							showToast(json.getString("msg"));
						} else {
							showToast(json.getString("msg"));
							
							Intent i = new Intent(PackageDetail.this, LoginActivity.class);
							Bundle b = new Bundle();
							b.putString("packID", id);
							i.putExtras(b);
							i.putExtra("className", "com.dordetor.app.mall.product.PackageDetail");
							startActivity(i);
							overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
						}
					} else {
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("检查库存失败,请稍后重试");
				}
			}
		}
	}
	
	private void initPagerAdapterAndListener() {
		// The pages already exist in viewList, so instantiateItem just attaches the view at that
		// position and returns it as the key. isViewFromObject can then compare by identity, and
		// destroyItem detaches the same view.
		bigImage.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(viewList.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(viewList.get(position));
				return viewList.get(position);

			}

			@Override
			public int getCount() {
				return viewList.size();
			}
		});

		// Selecting a page checks the dot with the same index, and checking a dot moves the pager
		// to its tagged index, keeping the two in step.
		bigImage.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				((RadioButton) dotRg.getChildAt(arg0)).setChecked(true);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});
	}
	
	/**
	 * The index is stored as both the id and the tag. The id lets the RadioGroup select by index,
	 * and the tag is read back as the page to show when the dot becomes checked.
	 */
	private RadioButton generateRadioButton(final int index) {
		final RadioButton dotButton = new RadioButton(
				PackageDetail.this);
		dotButton.setId(index);
		dotButton.setLayoutParams(new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.WRAP_CONTENT,
				RadioGroup.LayoutParams.WRAP_CONTENT));
		dotButton.setPadding(5, 20, 5, 20);
		dotButton.setButtonDrawable(R.drawable.dot_bg);
		dotButton.setTag(index);
		dotButton
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							bigImage.setCurrentItem(
									(Integer) dotButton.getTag(),
									false);
						}
					}
				});

		return dotButton;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the first back event, not auto-repeats, closes the full-size overlay. While the
		// overlay is open, back hides it instead of leaving the page; otherwise the default
		// handling runs and onBackPressed finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (bigImageRl.getVisibility() == View.VISIBLE) {
				bigImageRl.setVisibility(View.GONE);
				handled = true;
			}
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
}
