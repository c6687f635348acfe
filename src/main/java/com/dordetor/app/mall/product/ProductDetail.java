/*
 * Shows one product's page and lets the user share, favorite, pick attributes and a quantity, and
 * add the product to the cart or buy it at once. initData starts three worker threads that fetch
 * the detail, the related products and the attribute list through ApiService. Each thread stores
 * its raw JSON in a field and then posts a code to a Handler, which parses that string and builds
 * views on the Handler's thread. initView must run before initData, because initData and the
 * parsers use the views and animators it sets up. The buy and cart buttons read chosenAttributes,
 * productCount and isDealer and run AddToCartTask, whose result decides whether to show a toast,
 * open the cart tab or open the login screen.
 */
package com.dordetor.app.mall.product;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dordetor.app.mall.LoginActivity;
import com.dordetor.app.mall.MainActivity;
import com.dordetor.app.mall.R;
import com.dordetor.app.mall.base.BaseActivity;
import com.dordetor.app.mall.exceptions.AccessInternetException;
import com.dordetor.app.mall.service.ApiService;
import com.dordetor.app.mall.sqlite.SqliteHelper;
import com.dordetor.app.mall.util.Util;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.SinaSsoHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail extends BaseActivity {

	/**
	 * Key for fetching the social share service, both in initView and in onActivityResult.
	 */
	public static final String DESCRIPTOR = "com.umeng.share";
	private RelativeLayout standardMember;
	private RelativeLayout dealer;
	private RelativeLayout priceAndFufen;
	private TextView dealerTv;
	private TextView standardTv;
	private TextView noShowDealerTv;
	// 全局
	private String id = null;
	private TextView productName = null;
	private TextView productPrice = null;
	private TextView productDxPrice = null;
	private TextView productScPrice = null;
	private TextView priductFufen = null;
	private TextView productDxFufen = null;
	private TextView productId = null;
	private TextView productBrand = null;
	private ImageButton share = null;
	private LinearLayout relate = null;
	// 横向滚动小图
	private HorizontalScrollView smallImage = null;
	private ViewPager bigImage = null;
	private LinearLayout smallImageLL = null;
	// Loadding
	private ProgressBar loaddingPb = null;
	private ScrollView scorllView = null;
	// 加载商品详情字符串
	private String productDetailStr = null;
	private String productRelateStr = null;
	private String productAttributeStr = null;
	// 显示放大图片
	private RelativeLayout bigImageRl = null;
	private RadioGroup dotRg = null;
	private JSONArray bigImageArray;
	private List<View> viewList = null;
	private LayoutInflater inflater;
	/**
	 * Message codes the loader threads send to handler. Any code, failure included, reveals the
	 * content and hides the spinner.
	 */
	private static final int LOADDATAFAIL = 1;
	private static final int LOADDATADETAILSUCCESS = 2;
	private static final int LOADDATARELATESUCCESS = 3;
	private static final int LOADDATAATTRIBUTESUCCESS = 4;
	/**
	 * Each flag is set only when its parser returns without throwing. userRelate is shown only
	 * once all three are true, so one failed or malformed response keeps it hidden.
	 */
	private boolean isDetailLoaded = false;
	private boolean isRelateLoaded = false;
	private boolean isAttributeLoaded = false;
	private LinearLayout expandSort = null;
	private LinearLayout productAttribute = null;
	private LinearLayout productComments = null;
	public ImageView expandSortImage = null;
	/**
	 * Running pixel total of every row added to productAttribute. The expand and collapse
	 * animators scale the panel height between 0 and this value.
	 */
	private int productAttributeHeight = 0;
	// 商品数量
	private int productCount = 1;
	// 收藏高效购立即购买
	private Button addFav = null;
	private Button immeBuy = null;
	private Button addCart = null;
	// 用户商品关联
	private RelativeLayout userRelate = null;
	private ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	/**
	 * True while the dealer price row is selected; sent as "isdxs" "1" or "0".
	 */
	private boolean isDealer = false;
	private ProgressDialog loadding;
	{
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_image)
				.showImageForEmptyUri(R.drawable.loading_image)
				.showImageOnFail(R.drawable.loading_image).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0))
				.build();
	}

	/** 积分是否立即购买 */
	private boolean isImmeBuy = false;
	/** 店铺名称 */
	private String shopNameStr = "商家名称";
	/** 当前商品Id */
	private String productIdStr = null;
	/** 当前商品Name */
	private String productNameStr = null;
	/** 当前商品Price */
	private String productPriceStr = null;
	/** 当前商品福分 */
	private String productFufenStr = null;
	/** 当前商品图片的Url */
	private String imageUrlStr = null;

	public ProductDetail() {
		super(R.layout.activity_product_detail);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		UMSocialService mController = UMServiceFactory.getUMSocialService(
				DESCRIPTOR, RequestType.SOCIAL);
	}

	@Override
	public void initView() {
		// The share click reads productNameStr when it is tapped, so it shares null until the
		// detail response has been handled.
		UMSocialService mController = UMServiceFactory.getUMSocialService(
				DESCRIPTOR, RequestType.SOCIAL);
		mController.getConfig().setSinaSsoHandler(new SinaSsoHandler());

		standardMember = (RelativeLayout) findViewById(R.id.standardMember);
		dealer = (RelativeLayout) findViewById(R.id.dealer);

		priceAndFufen = (RelativeLayout) findViewById(R.id.priceAndFufen);
		dealerTv = (TextView) findViewById(R.id.textView4);
		standardTv = (TextView) findViewById(R.id.textView3);
		noShowDealerTv = (TextView) findViewById(R.id.noShow);
		productName = (TextView) findViewById(R.id.tv_product_name);
		productPrice = (TextView) findViewById(R.id.tv_product_price);
		productDxPrice = (TextView) findViewById(R.id.tv_product_dealer_price);
		productScPrice = (TextView) findViewById(R.id.tv_product_scprice);
		priductFufen = (TextView) findViewById(R.id.tv_product_fufen);
		productDxFufen = (TextView) findViewById(R.id.tv_product_dealer_fufen);
		productId = (TextView) findViewById(R.id.tv_product_id);
		productBrand = (TextView) findViewById(R.id.tv_product_brand);
		share = (ImageButton) findViewById(R.id.ib_share);
		relate = (LinearLayout) findViewById(R.id.ll_relate_product);
		smallImage = (HorizontalScrollView) findViewById(R.id.hs_product_small_image);
		smallImageLL = (LinearLayout) findViewById(R.id.ll_product_small_image);
		bigImage = (ViewPager) findViewById(R.id.vp_product_big_image);
		loaddingPb = (ProgressBar) findViewById(R.id.loadding);
		// The spinner stays up and the content stays hidden until handler receives its first
		// message.
		loaddingPb.setVisibility(View.VISIBLE);
		scorllView = (ScrollView) findViewById(R.id.scrollView1);
		scorllView.setVisibility(View.GONE);
		bigImageRl = (RelativeLayout) findViewById(R.id.rl_product_detail_big_image);
		dotRg = (RadioGroup) findViewById(R.id.dot_group_button);
		inflater = LayoutInflater.from(this);

		// 分享事件
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mController.setShareContent(productNameStr);
				mController.openShare(ProductDetail.this, false);
			}
		});
		// 商品属性选择
		expandSort = (LinearLayout) findViewById(R.id.expand_sort);
		// Toggles the attribute panel. It rotates the arrow image with fill-after so the arrow
		// keeps its end pose, runs the matching height animator and flips isExpand.
		expandSort.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isExpand)// 收缩
				{
					Animation collapseRotate = AnimationUtils.loadAnimation(
							ProductDetail.this, R.anim.collapse_rotate);
					collapseRotate.setFillAfter(true);
					expandSortImage.startAnimation(collapseRotate);
					collapseValueAnim.start();
					isExpand = false;
				} else {
					Animation expandRotate = AnimationUtils.loadAnimation(
							ProductDetail.this, R.anim.expand_rotate);
					expandRotate.setFillAfter(true);
					expandSortImage.startAnimation(expandRotate);
					expandValueAnim.start();
					isExpand = true;
				}
			}
		});
		expandSortImage = (ImageView) findViewById(R.id.expand_sort_image);
		productAttribute = (LinearLayout) findViewById(R.id.product_attribute);
		// 商品评论
		productComments = (LinearLayout) findViewById(R.id.product_comments);
		// 展开与收缩动画
		LinearInterpolator interpolator = new LinearInterpolator();
		// Runs 0→1 over 300 ms. With productAttributeHeight 500 and value 0.4, the panel is 200 px
		// tall; at the end it is the full 500.
		expandValueAnim = ValueAnimator.ofFloat(0, 1);
		expandValueAnim.setDuration(300);
		expandValueAnim.setFrameDelay(1);
		expandValueAnim.setInterpolator(interpolator);
		expandValueAnim
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (Float) animation.getAnimatedValue();// 得到当前的执行百分比
						// 取得当前的LayoutParams
						LayoutParams params = (LayoutParams) productAttribute
								.getLayoutParams();
						// 设置LayoutParams的高度
						params.height = (int) (productAttributeHeight * value);
						// 让Layout立即刷新
						productAttribute.setLayoutParams(params);

					}
				});
		// Mirrors the expand animator: height = total − total × value. With 500 px and value 0.4
		// the panel is 300 px, and it reaches 0 at the end.
		collapseValueAnim = ValueAnimator.ofFloat(0, 1);
		collapseValueAnim.setDuration(300);
		collapseValueAnim.setInterpolator(interpolator);
		collapseValueAnim
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (Float) animation.getAnimatedValue();// 得到当前的执行百分比
						// 取得当前的LayoutParams
						LayoutParams params = (LayoutParams) productAttribute
								.getLayoutParams();
						// 设置LayoutParams的高度
						params.height = (int) (productAttributeHeight - productAttributeHeight
								* value);
						// 让Layout立即刷新
						productAttribute.setLayoutParams(params);

					}
				});

		userRelate = (RelativeLayout) findViewById(R.id.rl_user_relate);
		// 收藏
		addFav = (Button) findViewById(R.id.add_fav);
		addFav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addFavorites();
			}
		});
		// 立即购买
		immeBuy = (Button) findViewById(R.id.imme_buy);
		immeBuy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Joins the chosen values with "_" and drops the trailing one, so {color: red,
				// size: L} becomes "red_L" or "L_red", depending on HashMap iteration order. If
				// any attribute is still unchosen, it opens the panel if closed, names the
				// attribute in a toast and stops. An empty map, such as before the attributes have
				// loaded, yields "".
				StringBuffer sb = new StringBuffer();
				Set<String> keys = chosenAttributes.keySet();
				for (String key : keys) {
					String value = chosenAttributes.get(key);
					if (value != null && !"".equals(value))
						sb.append(value).append("_");
					else {
						if (!isExpand) {
							expandValueAnim.start();
							isExpand = true;
						}
						Toast.makeText(ProductDetail.this, "请选择商品" + key,
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (sb.length() > 0)
					sb.deleteCharAt(sb.length() - 1);
				isImmeBuy = true;
				// Arguments are positional and read by doInBackground as id, number, isdxs,
				// spec_arr. Here spaces and newlines are stripped from the spec; the add-cart path
				// sends it as built.
				new AddToCartTask().execute(id, productCount + "",
						isDealer ? "1" : "0",
						sb.toString().replace(" ", "").replace("\n", ""));
			}
		});
		// 加入购物车
		addCart = (Button) findViewById(R.id.add_cart);
		addCart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same validation and joining as the buy-now button, but isImmeBuy is false, so a
				// success only shows a toast.
				StringBuffer sb = new StringBuffer();
				Set<String> keys = chosenAttributes.keySet();
				for (String key : keys) {
					String value = chosenAttributes.get(key);
					if (value != null && !"".equals(value))
						sb.append(value).append("_");
					else {
						if (!isExpand) {
							expandValueAnim.start();
							isExpand = true;
						}
						Toast.makeText(ProductDetail.this, "请选择商品" + key,
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (sb.length() > 0)
					sb.deleteCharAt(sb.length() - 1);
				isImmeBuy = false;
				new AddToCartTask().execute(id, productCount + "",
						isDealer ? "1" : "0", sb.toString());
			}
		});
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void initData() {
		viewList = new ArrayList<View>();
		// The favorites table is queried by this intent id to choose the star drawable before any
		// network data arrives.
		id = getIntent().getStringExtra("productId");
		SqliteHelper sqliteHelper = new SqliteHelper(this, "dordetor.db");
		SQLiteDatabase sqliteDb = sqliteHelper.getWritableDatabase();
		Cursor cursor = sqliteDb.query("favority", new String[] { "id" },
				"id=?", new String[] { id }, null, null, null);
		if (cursor.moveToNext()) {
			addFav.setBackgroundResource(R.drawable.star_fav);
		} else {
			addFav.setBackgroundResource(R.drawable.star_un_fav);
		}
		cursor.close();
		sqliteDb.close();
		// handleMessage touches views, so it must run on the main thread. Parse exceptions are
		// printed and swallowed, which leaves that section's flag false.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case LOADDATADETAILSUCCESS:
					try {
						handleProduct();
						isDetailLoaded = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case LOADDATARELATESUCCESS:
					try {
						handleProductRelate();
						isRelateLoaded = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case LOADDATAATTRIBUTESUCCESS:
					try {
						handleProductAttributeStr();
						isAttributeLoaded = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case LOADDATAFAIL:
					break;
				}
				scorllView.setVisibility(View.VISIBLE);
				loaddingPb.setVisibility(View.GONE);

				if (isDetailLoaded && isRelateLoaded && isAttributeLoaded)
					userRelate.setVisibility(View.VISIBLE);
			}
		};
		// The three requests run in parallel, and their messages can arrive in any order. Each
		// writes its string field before sending, so the parser never reads a stale value for its
		// own request.
		new Thread() {
			@Override
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("id", id));
					productDetailStr = ApiService.queryPview(
							ProductDetail.this, params);
					handler.sendEmptyMessage(LOADDATADETAILSUCCESS);
				} catch (Exception e) {
					handler.sendEmptyMessage(LOADDATAFAIL);
					e.printStackTrace();
				}
			}
		}.start();
		new Thread() {
			@Override
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("id", id));
					productRelateStr = ApiService.queryRelevanceProduct(
							ProductDetail.this, params);
					handler.sendEmptyMessage(LOADDATARELATESUCCESS);
				} catch (Exception e) {
					handler.sendEmptyMessage(LOADDATAFAIL);
					e.printStackTrace();
				}
			}
		}.start();
		new Thread() {
			@Override
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("id", id));
					productAttributeStr = ApiService.queryAttributeProduct(
							ProductDetail.this, params);
					handler.sendEmptyMessage(LOADDATAATTRIBUTESUCCESS);
				} catch (Exception e) {
					handler.sendEmptyMessage(LOADDATAFAIL);
					e.printStackTrace();
				}
			}
		}.start();
		// A Handler created here handles messages only on this thread's looper, after initData
		// returns, so the map exists before handleProductAttributeStr fills it.
		chosenAttributes = new HashMap<String, String>();
	}

	/**
	 * Does nothing when "success" is false. A missing required key makes getString throw, which
	 * the handler catches, so isDetailLoaded stays false.
	 */
	private void handleProduct() throws Exception {
		JSONObject json = new JSONObject(productDetailStr);
		if (json.getBoolean("success")) {
			JSONObject jsonData = json.getJSONObject("data");
			productName.setText(jsonData.getString("productname"));
			productNameStr = jsonData.getString("productname");
			productPrice.setText("￥" + jsonData.getString("price"));
			productDxPrice.setText("￥" + jsonData.getString("dxsprice"));
			productPriceStr = jsonData.getString("price");
			productScPrice.setText("原价￥" + jsonData.getString("scprice"));
			TextPaint paint = productScPrice.getPaint();
			// Draws the original market price struck through.
			paint.setFlags(TextPaint.STRIKE_THRU_TEXT_FLAG);
			priductFufen.setText("福分" + jsonData.getString("pv"));
			productDxFufen.setText("福分" + jsonData.getString("dxspv"));
			productFufenStr = jsonData.getString("pv");
			productId.setText(jsonData.getString("productid"));
			// From here on, favorites and cart calls use the server's id instead of the intent
			// extra.
			id = jsonData.getString("id");
			productIdStr = jsonData.getString("productid");
			productBrand.setText(jsonData.getString("brand"));
			final String memo = jsonData.getString("memo");
			productComments.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ProductDetail.this, ProductComment.class);
					intent.putExtra("memo", memo);
					startActivity(intent);
					overridePendingTransition(R.anim.enter_anim,
							R.anim.exit_anim);
				}
			});
			// 滚动图片设置
			JSONArray smallImageArray;
			try {
				smallImageArray = jsonData.getJSONArray("path_img_small");
			} catch (Exception e) {
				e.printStackTrace();
				smallImageArray = new JSONArray();
			}
			try {
				bigImageArray = jsonData.getJSONArray("path_img_big");
			} catch (Exception e) {
				e.printStackTrace();
				bigImageArray = new JSONArray();
			}
			// Thumbnails are square, half the screen width: on a 1080 px wide screen each is
			// 540×540 with 5 px side margins. One LayoutParams object is shared by all thumbnails.
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			width = metric.widthPixels;
			LayoutParams layoutParams = new LayoutParams(width / 2, width / 2);
			layoutParams.setMargins(5, 0, 5, 0);
			// 小图
			if (smallImageArray.length() > 0)
				imageUrlStr = smallImageArray.getString(0);
			for (int i = 0; i < smallImageArray.length(); i++) {
				ImageView imageView = new ImageView(this);
				smallImageLL.addView(imageView, layoutParams);
				final int index = i;
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						bigImage.setCurrentItem(index, false);
						bigImageRl.setVisibility(View.VISIBLE);
					}
				});
				imageLoader.displayImage("http://"
						+ smallImageArray.getString(i), imageView, options);
			}
			// 大图
			for (int i = 0; i < bigImageArray.length(); i++) {
				final View itemView = inflater.inflate(
						R.layout.activity_product_detail_view_page_item, null);
				final ImageView bigImageView = (ImageView) itemView
						.findViewById(R.id.imageView1);
				final ProgressBar bigImageLoadding = (ProgressBar) itemView
						.findViewById(R.id.progressBar1);
				imageLoader.displayImage("http://"
						+ bigImageArray.getString(i), bigImageView, options,
						new SimpleImageLoadingListener() {
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								bigImageLoadding.setVisibility(View.GONE);
								bigImageView.setVisibility(View.VISIBLE);
							}

							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								bigImageLoadding.setVisibility(View.GONE);
								bigImageView.setVisibility(View.VISIBLE);
							}
						});
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						bigImageRl.setVisibility(View.GONE);
					}
				});
				dotRg.addView(generateRadioButton(i));
				dotRg.check(0);
				viewList.add(itemView);
			}
			// The adapter is set only after viewList holds every page, because getCount reads its
			// size. dxsrank then decides whether dealer pricing is offered.
			initPagerAdapterAndListener();
			updateUserType(jsonData.getInt("dxsrank"));
		}
	}

	/**
	 * When dxsrank is above 0, both price rows are shown with dealer preselected, and tapping
	 * either row swaps the highlight colors and isDealer. Otherwise the dealer row is hidden and
	 * isDealer keeps its current value, false unless set earlier.
	 */
	private void updateUserType(int dxsrank) {
		if (dxsrank > 0) {
			priceAndFufen.setVisibility(View.VISIBLE);
			noShowDealerTv.setVisibility(View.GONE);
			selectDealer();
			dealer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selectDealer();
				}
			});
			standardMember.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dealer.setBackgroundResource(android.R.color.transparent);
					standardMember.setBackgroundResource(R.color.crimson);
					standardTv.setTextColor(getResources().getColor(
							android.R.color.white));
					productPrice.setTextColor(getResources().getColor(
							android.R.color.white));
					priductFufen.setTextColor(getResources().getColor(
							android.R.color.white));
					dealerTv.setTextColor(getResources().getColor(
							android.R.color.black));
					productDxPrice.setTextColor(getResources().getColor(
							android.R.color.black));
					productDxFufen.setTextColor(getResources().getColor(
							android.R.color.black));
					isDealer = false;

				}
			});
		} else {
			priceAndFufen.setVisibility(View.GONE);
			noShowDealerTv.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Highlights the dealer row in crimson and white text, dims the standard row to black text,
	 * and marks purchases as dealer ones.
	 */
	private void selectDealer() {
		standardMember.setBackgroundResource(android.R.color.transparent);
		dealer.setBackgroundResource(R.color.crimson);
		dealerTv.setTextColor(getResources().getColor(android.R.color.white));
		productDxPrice.setTextColor(getResources().getColor(
				android.R.color.white));
		productDxFufen.setTextColor(getResources().getColor(
				android.R.color.white));
		standardTv.setTextColor(getResources().getColor(android.R.color.black));
		productPrice.setTextColor(getResources().getColor(
				android.R.color.black));
		priductFufen.setTextColor(getResources().getColor(
				android.R.color.black));
		isDealer = true;
	}

	/**
	 * Pages are the prebuilt views in viewList. instantiateItem adds and returns the same view, so
	 * isViewFromObject can compare by identity.
	 */
	private void initPagerAdapterAndListener() {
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

		// Keeps the dot row in step with swipes. The dots' own listener moves the pager the other
		// way when a dot is tapped.
		bigImage.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((RadioButton) dotRg.getChildAt(position)).setChecked(true);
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
	 * Id and tag are both the page index. RadioGroup.check uses the id, and the listener uses the
	 * tag to move the pager without animation.
	 */
	private RadioButton generateRadioButton(int index) {
		final RadioButton dotButton = new RadioButton(this);
		dotButton.setId(index);
		dotButton.setLayoutParams(new RadioGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dotButton.setPadding(5, 20, 5, 20);
		dotButton.setButtonDrawable(R.drawable.dot_bg);
		dotButton.setTag(index);
		dotButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					bigImage.setCurrentItem((Integer) dotButton.getTag(), false);
			}
		});
		return dotButton;
	}

	/**
	 * The first Back press while the enlarged image overlay is visible only closes the overlay.
	 * Repeated key events and other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandlerSuccess;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)
				&& bigImageRl.getVisibility() == View.VISIBLE) {
			bigImageRl.setVisibility(View.GONE);
			isHandlerSuccess = true;
		} else {
			isHandlerSuccess = super.onKeyDown(keyCode, event);
		}
		return isHandlerSuccess;
	}

	/**
	 * Each related product becomes a card with image, name and price, and 5 dp margins with 15 dp
	 * below. Tapping it opens a new ProductDetail for that product id, passed as a string.
	 */
	private void handleProductRelate() throws Exception {
		JSONObject json = new JSONObject(productRelateStr);
		if (json.getBoolean("success")) {
			JSONArray array;
			try {
				array = json.getJSONArray("data");
			} catch (Exception e) {
				array = new JSONArray();
				e.printStackTrace();
			}
			for (int i = 0; i < array.length(); i++) {
				View view = inflater.inflate(
						R.layout.activity_product_relate_item, null);
				ImageView img = (ImageView) view
						.findViewById(R.id.product_relate_img);
				TextView name = (TextView) view
						.findViewById(R.id.product_relate_name);
				TextView price = (TextView) view
						.findViewById(R.id.product_relate_price);
				JSONObject jsonObject = array.getJSONObject(i);
				imageLoader.displayImage(
						"http://" + jsonObject.getString("pathImage"), img,
						options);
				// This local id shadows the field of the same name.
				final int id = jsonObject.getInt("id");
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(ProductDetail.this,
								ProductDetail.class);
						intent.putExtra("productId", id + "");
						startActivity(intent);
						overridePendingTransition(R.anim.enter_anim,
								R.anim.exit_anim);
					}
				});
				name.setText(jsonObject.getString("productname"));
				price.setText("￥" + jsonObject.getString("price"));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(Util.dip2px(this, 5), Util.dip2px(this, 5),
						Util.dip2px(this, 5), Util.dip2px(this, 15));
				relate.addView(view, params);
			}
		}
	}

	/**
	 * Attribute name mapped to the chosen value text, or null until the user taps one. Any null
	 * value blocks both buy buttons.
	 */
	private Map<String, String> chosenAttributes = null;
	/**
	 * Screen width in pixels, set by handleProduct.
	 */
	private int width = 0;
	private EditText countEt = null;

	// 解析商品属性字符串
	private void handleProductAttributeStr() throws Exception {
		JSONObject jsonObject = new JSONObject(productAttributeStr);
		if (jsonObject.getBoolean("success")) {
			JSONArray dataArray = jsonObject.getJSONArray("data");
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject json = dataArray.getJSONObject(i);
				final String fname = json.getString("fname");
				// Registering the name with null marks it as required before any value is picked.
				chosenAttributes.put(fname, null);

				LayoutParams params_fname = new LayoutParams(
						LayoutParams.WRAP_CONTENT, Util.dip2px(this, 20));
				params_fname.setMargins(Util.dip2px(this, 10), 0,
						Util.dip2px(this, 10), Util.dip2px(this, 5));
				TextView textView = generateProductAttributeTv(fname);
				productAttribute.addView(textView, params_fname);
				productAttributeHeight += Util.dip2px(this, 20)
						+ Util.dip2px(this, 5);
				final JSONArray fvalueArray = json
						.getJSONArray("fvalue");
				final int currentAttributeCount = fvalueArray.length();
				LinearLayout attributeValueLayout = generateProductAttributeLinear();
				int valuesPerRow = 4;
				for (int j = 0; j < fvalueArray.length(); j++) {
					// A full row is flushed when j reaches a multiple of 4 other than 0; at j = 4,
					// values 0–3 are added as one row.
					if (j % valuesPerRow == 0 && j != 0) {
						params_fname = new LayoutParams(
								LayoutParams.WRAP_CONTENT, Util
										.dip2px(this, 25));
						params_fname.setMargins(Util.dip2px(this, 10), 0,
								Util.dip2px(this, 10), Util.dip2px(this, 5));
						productAttribute.addView(attributeValueLayout,
								params_fname);
						productAttributeHeight += Util.dip2px(this, 25)
								+ Util.dip2px(this, 5);
						attributeValueLayout = generateProductAttributeLinear();
					}
					JSONObject j_value = fvalueArray.getJSONObject(j);
					final String jstr_value = j_value.getString("value");
					final String reg_id = j_value.getString("id");
					LayoutParams params_per_value = new LayoutParams(Util
							.dip2px(this, 60), LayoutParams.MATCH_PARENT);
					params_per_value.setMargins(0, 0, Util.dip2px(this, 5), 0);
					// The tag joins the index and the attribute name, so value 2 of "size" is
					// tagged "2size". The click handler finds every button of this attribute by
					// tags 0 to count−1, resets them to unselected, then records and highlights
					// the tapped one.
					final Button btn = generateProductAttributeBtn(jstr_value,
							j + fname);
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							for (int k = 0; k < currentAttributeCount; k++) {
								Button btnTmp = (Button) productAttribute
										.findViewWithTag(k + fname);
								btnTmp
										.setBackgroundDrawable(getResources()
												.getDrawable(
														R.drawable.function_un_selected));
							}
							chosenAttributes.put(fname, btn.getText()
									.toString());
							v.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.function_selected));
						}
					});
					attributeValueLayout.addView(btn, params_per_value);
					// The last value flushes the partial row, so an attribute with no values gets
					// a label and no rows.
					if (j == fvalueArray.length() - 1) {
						params_fname = new LayoutParams(
								LayoutParams.WRAP_CONTENT, Util
										.dip2px(this, 25));
						params_fname.setMargins(Util.dip2px(this, 10), 0,
								Util.dip2px(this, 10), Util.dip2px(this, 5));
						productAttribute.addView(attributeValueLayout,
								params_fname);
						productAttributeHeight += Util.dip2px(this, 25)
								+ Util.dip2px(this, 5);
						attributeValueLayout = generateProductAttributeLinear();
					}
				}

			}
		}
		// The quantity stepper is added even when the attribute response reports failure, since it
		// sits outside the success check. Its 140 dp width is split by weight: about 29% minus,
		// 41% count and 29% plus.
		LinearLayout countLayout = new LinearLayout(this);
		LayoutParams params = new LayoutParams(Util.dip2px(this, 140),
				Util.dip2px(this, 40));
		params.setMargins(Util.dip2px(this, 10), Util.dip2px(this, 10),
				Util.dip2px(this, 10), Util.dip2px(this, 10));
		countLayout.setOrientation(LinearLayout.HORIZONTAL);
		countLayout.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.product_numberbackground));
		// 减按钮
		Button countReduce = generateProductAttributeBtn("", null);
		countReduce.setBackgroundDrawable(null);
		LinearLayout.LayoutParams params_reduce = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT);
		params_reduce.weight = 0.2927f;
		countLayout.addView(countReduce, params_reduce);
		// 显示数量
		countEt = new EditText(this);
		countEt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		countEt.setSingleLine(true);
		countEt.setBackgroundDrawable(null);
		countEt.setText("1");
		countEt.setGravity(Gravity.CENTER);
		countEt.setInputType(InputType.TYPE_CLASS_NUMBER);
		LinearLayout.LayoutParams params_count = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT);
		params_count.gravity = Gravity.CENTER;
		params_count.weight = 0.4146f;
		countLayout.addView(countEt, params_count);
		// 加按钮
		Button countPlus = generateProductAttributeBtn("", null);
		countPlus.setBackgroundDrawable(null);
		LinearLayout.LayoutParams params_plus = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT);
		params_plus.weight = 0.2927f;
		countLayout.addView(countPlus, params_plus);

		// Never goes below 1. Setting the text also fires the watcher, which re-parses the same
		// number.
		countReduce.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (productCount > 1) {
					productCount--;
					countEt.setText("" + productCount);
				}
			}
		});
		countEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				// Typed digits become the count, at least 1. Clearing the field, or a number too
				// long for an int, keeps the previous count.
				if (!cs.toString().equals("")) {
					try {
						productCount = Math.max(1, Integer.parseInt(cs.toString()));
					} catch (NumberFormatException e) {
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Increments without an upper limit and mirrors the value into the field.
		countPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				productCount++;
				countEt.setText("" + productCount);
			}
		});
		// The stepper's 40 dp height and its 10 dp top and bottom margins are added to the panel
		// total.
		productAttribute.addView(countLayout, params);
		productAttributeHeight += Util.dip2px(this, 40) + Util.dip2px(this, 10)
				+ Util.dip2px(this, 10);
	}

	/**
	 * Ids come from Util.autogenerateId, so generated views get distinct ids from that helper
	 * rather than reusing layout ids.
	 */
	private TextView generateProductAttributeTv(String text) {
		TextView textView = new TextView(this);
		textView.setId(Util.autogenerateId());
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		return textView;
	}

	/**
	 * Every attribute button starts with the unselected background. The tag is what the attribute
	 * click handler uses to find its sibling buttons.
	 */
	private Button generateProductAttributeBtn(String text, String tag) {
		Button button = new Button(this);
		button.setText(text);
		button.setTag(tag);
		button.setId(Util.autogenerateId());
		Drawable drawable_un_selected = getResources().getDrawable(
				R.drawable.function_un_selected);
		button.setBackgroundDrawable(drawable_un_selected);
		button.setPadding(Util.dip2px(this, 5), Util.dip2px(this, 3), Util
				.dip2px(this, 5), Util.dip2px(this, 3));
		button.setGravity(Gravity.CENTER);
		return button;
	}

	private LinearLayout generateProductAttributeLinear() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setId(Util.autogenerateId());
		return layout;
	}

	/**
	 * From Honeycomb on it shows a PopupMenu; earlier versions register the button for a context
	 * menu and open it at once. Both menus route into handlerMenu.
	 */
	public void onCartClick(View button) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			createPopupMenu(button);
		} else {
			registerForContextMenu(button);
			openContextMenu(button);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cart_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return handlerMenu(item.getItemId());
	}

	/**
	 * 创建弹出式菜单对象（Android 3.0以上的扩展菜单）
	 */
	@SuppressLint("NewApi")
	private void createPopupMenu(View view) {
		PopupMenu popup = new PopupMenu(this, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.cart_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return handlerMenu(item.getItemId());
			}
		});
		popup.show();
	}

	/**
	 * Maps the menu item to a "type" extra for MainActivity and returns false for any other item.
	 * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes the activities above
	 * it.
	 */
	private boolean handlerMenu(int itemId) {
		String type;
		switch (itemId) {
		case R.id.home:
			type = "home";
			break;
		case R.id.cart:
			type = "cart";
			break;
		case R.id.mytf:
			type = "mytf";
			break;
		default:
			return false;
		}
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("type", type);
		startActivity(i);
		return true;
	}

	/**
	 * Toggles the favorite: an existing row for id is deleted, otherwise a row is inserted with
	 * the product fields cached by handleProduct. Before the detail loads, those fields are null.
	 * The date uses dashes in the time part as well, with "HH-mm-ss".
	 */
	private void addFavorites() {
		SqliteHelper sqliteHelper = new SqliteHelper(this, "dordetor.db");
		SQLiteDatabase sqliteDb = sqliteHelper.getWritableDatabase();
		Cursor cursor = sqliteDb.query("favority", new String[] { "id" },
				"id=?", new String[] { id }, null, null, null);
		if (cursor.moveToNext()) {
			sqliteDb.delete("favority", "id=?", new String[] { id });
			addFav.setBackgroundResource(R.drawable.star_un_fav);
			Toast.makeText(ProductDetail.this, "取消收藏成功!", Toast.LENGTH_SHORT)
					.show();
		} else {
			ContentValues values = new ContentValues();
			values.put("id", id);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss");
			values.put("date", simpleDateFormat.format(new Date()));
			values.put("shopName", shopNameStr);
			values.put("productId", productIdStr);
			values.put("productName", productNameStr);
			values.put("productPrice", productPriceStr);
			values.put("imageUrl", imageUrlStr);
			// "date" is passed as the null-column hack for insert.
			sqliteDb.insert("favority", "date", values);
			addFav.setBackgroundResource(R.drawable.star_fav);
			Toast.makeText(ProductDetail.this, "添加收藏成功!", Toast.LENGTH_SHORT)
					.show();
		}
		cursor.close();
		sqliteDb.close();
	}

	/**
	 * Built in initView and started by the expand toggle and the buy buttons; isExpand records
	 * which state the panel was last sent to.
	 */
	private ValueAnimator expandValueAnim = null;
	private ValueAnimator collapseValueAnim = null;
	private boolean isExpand = false;

	private Handler handler = null;

	/**
	 * Runs one add-to-cart request. doInBackground wraps the outcome as JSON with "resultCode" and
	 * "result", and onPostExecute decides what the user sees.
	 */
	private class AddToCartTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showToast("正在添加到购物车");
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("id", params[0]));
			list.add(new BasicNameValuePair("number", params[1]));
			list.add(new BasicNameValuePair("isdxs", params[2]));
			list.add(new BasicNameValuePair("spec_arr", params[3]));
			String resultStr = null;
			try {
				// On success, "result" holds the raw server body and the code is the normal HTTP
				// code string. Protocol, IO and access errors store their own code and message
				// strings instead.
				resultStr = ApiService.addToCart(ProductDetail.this, list);
				result.put("resultCode", Util.getString(ProductDetail.this,
						R.string.http_normal_code));
				result.put("result", resultStr);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(ProductDetail.this,
							R.string.client_protocol_exception_code));
					result.put("result", Util.getString(ProductDetail.this,
							R.string.client_protocol_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(ProductDetail.this,
							R.string.io_exception_code));
					result.put("result", Util.getString(ProductDetail.this,
							R.string.io_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (AccessInternetException e) {
				e.printStackTrace();
				try {
					result.put("resultCode", Util.getString(ProductDetail.this,
							R.string.access_internet_exception_code));
					result.put("result", Util.getString(ProductDetail.this,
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
			// Compares resultCode with the normal code. Any other code shows the stored error
			// message, and a parse failure shows a generic failure toast.
			if (TextUtils.isEmpty(result.toString())) {
				showToast("添加到购物车失败,请稍后重试");
			} else {
				try {
					if (result.getString("resultCode").equals(
							Util.getString(ProductDetail.this,
									R.string.http_normal_code))) {
						JSONObject json = new JSONObject(result
								.getString("result"));
						// isNull is true when "isLogin" is absent or JSON null, meaning the server
						// did not ask for login. A success then shows the server message, and a
						// buy-now success also finishes this page and opens MainActivity on the
						// cart tab.
						if (json.isNull("isLogin")
								&& json.getBoolean("success")) {
							showToast(json.getString("msg"));
							if (isImmeBuy) {
								finish();
								Intent i = new Intent(ProductDetail.this,
										MainActivity.class);
								i.putExtra("type", "cart");
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}

						} else if (json.isNull("isLogin")
								&& !json.getBoolean("success")) {
							showToast(json.getString("msg"));
						} else {
							showToast(json.getString("msg"));
							Intent i = new Intent(ProductDetail.this,
									LoginActivity.class);
							Bundle b = new Bundle();
							b.putString("productId", id);
							i.putExtras(b);
							i.putExtra("className",
									"com.dordetor.app.mall.product.ProductDetail");
							startActivity(i);
							overridePendingTransition(R.anim.enter_anim,
									R.anim.exit_anim);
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
}
