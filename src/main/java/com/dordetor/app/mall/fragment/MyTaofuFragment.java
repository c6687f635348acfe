/*
 * Shows the signed-in member's profile page inside the host activity and handles its menu, logout,
 * avatar change and shop sharing. When the activity is created, LoadPersonInfo fetches member info
 * and fills the views and the userInfo bundle. The rank_d value in that bundle chooses between the
 * two menu arrays, and onItemClick must read it the same way so that positions match. The avatar
 * change runs as a chain of activity results: gallery pick or camera, then CropImageActivity, then
 * UploadPicture. Logout runs through confirmDialog and then LogoutTask. When the server reports no
 * login, or logout succeeds, the fragment opens LoginActivity and then switches the host to its
 * home tab.
 */
package com.dordetor.app.mall.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dordetor.app.mall.CropImageActivity;
import com.dordetor.app.mall.LoginActivity;
import com.dordetor.app.mall.MainActivity;
import com.dordetor.app.mall.R;
import com.dordetor.app.mall.exceptions.AccessInternetException;
import com.dordetor.app.mall.person.MyFavorityActivity;
import com.dordetor.app.mall.person.MyOrderListActivity;
import com.dordetor.app.mall.person.OnlinePayActivity;
import com.dordetor.app.mall.person.PersonInfoActivity;
import com.dordetor.app.mall.service.ApiService;
import com.dordetor.app.mall.util.Constants;
import com.dordetor.app.mall.util.Util;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both the list's item clicks and the clicks on the head image and the three upload-panel
 * buttons.
 */
public class MyTaofuFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Set in onAttach. It is used as the Context everywhere, and is cast back to MainActivity when
	 * returnHome is called.
	 */
	private Activity mActivity = null;
	private ListView lv = null;
	private ImageView headImage = null;
	private TextView name = null;
	private TextView blance = null;
	private RelativeLayout content = null;
	private View loadding = null;
	/**
	 * The order matters, because onItemClick switches on the list position: index 0 opens personal
	 * info and index 4 is logout.
	 */
	private String[] menuItems = new String[] { "个人信息", "我的收藏", "我的订单",
			"支付宝网页充值", "退出登录" };
	/**
	 * Used when rank_d > 0. It inserts the shop entry at index 4, which moves logout to index 5.
	 */
	private String[] shopMenuItems = new String[] { "个人信息", "我的收藏", "我的订单",
			"支付宝网页充值", "我的网店", "退出登录" };
	/**
	 * Holds the fields parsed by LoadPersonInfo and is passed whole to PersonInfoActivity.
	 * Bundle.getInt returns 0 for a missing key, so until rank_d is stored, the menu logic takes
	 * the non-shop branch.
	 */
	private Bundle userInfo;
	private ImageLoader imageLoader = null;
	private DisplayImageOptions options = null;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException unless the host is a MainActivity, so hosting the
		// fragment in any other activity fails here.
		mActivity = (MainActivity) activity;
	}

	/**
	 * These request codes tell the three image steps apart in onActivityResult: pick, camera, and
	 * the finished crop.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;
	private static final int RESULT_CAMERA_IMAGE = 2;
	private static final int RESULT_MODIFY_FINISH = 3;

	/**
	 * Static so that the camera file name chosen in onClick is still available when
	 * onActivityResult rebuilds the output file, even if this instance has been recreated within
	 * the process.
	 */
	private static String localTempImageFileName = "";
	public static final File FILE_SDCARD = Environment
			.getExternalStorageDirectory();
	public static final String IMAGE_PATH = "DordeTorImgCach";
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	/**
	 * The camera output directory: images/screenshots under IMAGE_PATH on external storage. It is
	 * created on demand before each capture.
	 */
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
			"images/screenshots");
	/**
	 * The slide-up avatar panel. The head image toggles it, and touching it, the back key, or any
	 * of its three buttons hides it.
	 */
	private View upload = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment. It runs the delayed
	 * returnHome calls.
	 */
	private Handler handle = new Handler();
	/**
	 * Created in onCreateView. setupSharePlatforms configures it, and onActivityResult asks it for
	 * SSO handlers.
	 */
	private UMSocialService mController;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_my_tao_fu, container,
				false);
		lv = (ListView) rootView.findViewById(R.id.listView1);
		lv.setOnItemClickListener(this);
		loadding = rootView.findViewById(R.id.loadding);
		content = (RelativeLayout) rootView.findViewById(R.id.relativeLayout3);
		name = (TextView) rootView.findViewById(R.id.textView2);
		blance = (TextView) rootView.findViewById(R.id.textView4);
		headImage = (ImageView) rootView.findViewById(R.id.imageView2);
		headImage.setOnClickListener(this);
		upload = rootView.findViewById(R.id.viewStub1);
		rootView.findViewById(R.id.button1).setOnClickListener(this);
		rootView.findViewById(R.id.button2).setOnClickListener(this);
		rootView.findViewById(R.id.button3).setOnClickListener(this);
		// Any touch on the panel itself slides it out. Returning true consumes the event.
		upload.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.startAnimation(AnimationUtils.loadAnimation(mActivity,
						R.anim.push_bottom_out));
				v.setVisibility(View.GONE);
				return true;
			}
		});
		mController =  UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created before the load task starts, so onPostExecute always has a bundle to write into.
		userInfo = new Bundle();
		imageLoader = ImageLoader.getInstance();
		// Every avatar state (loading, empty URI, failure) shows the same placeholder. Images are
		// cached in memory and on disk, and a corner radius of 0 draws them square.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_image)
				.showImageForEmptyUri(R.drawable.loading_image)
				.showImageOnFail(R.drawable.loading_image).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();
		// Starts a fresh profile load every time the host activity is created.
		new LoadPersonInfo().execute();
	}
	/**
	 * Configures the share panel with one text and one link for each target platform. It is called
	 * from onItemClick just before openShare, so each share uses the current shop URL.
	 */
	private void setupSharePlatforms(String shareText,String url) {
		String appId = "YOUR_WECHAT_APP_ID";
		
				mController.getConfig().removePlatform( SHARE_MEDIA.RENREN);
				mController.setShareContent(shareText);
				// 添加微信平台
				mController.getConfig().supportWXPlatform(mActivity, appId, url)
						.setWXTitle("淘店铺很不错");
				// 支持微信朋友圈
				mController.getConfig().supportWXCirclePlatform(mActivity, appId, url)
						.setCircleTitle("淘店铺很不错...");
				// The QQ card shows the shared text with a title, uses the launcher icon as its
				// image, and opens url when tapped.
				QQShareContent qqShareContent = new QQShareContent();
		        //设置分享文字
		        qqShareContent.setShareContent(shareText);
		        //设置分享title
		        qqShareContent.setTitle("示例商城");
		        //设置分享图片
		        qqShareContent.setShareImage(new UMImage(getActivity(), R.drawable.ic_launcher));
		        //设置点击分享内容的跳转链接
		        qqShareContent.setTargetUrl(url);
		      //设置分享内容
		        mController.setShareMedia(qqShareContent);
		     // 添加qq平台
				mController.getConfig().supportQQPlatform(mActivity, "YOUR_QQ_APP_ID", url);
				// QZone gets the same text, title and icon, with url as both its site and its
				// target.
				QZoneShareContent qZoneContent = new QZoneShareContent();
				qZoneContent.setShareContent(shareText);
				qZoneContent.setTitle("示例商城");
				qZoneContent.setShareMedia(new UMImage(getActivity(), R.drawable.ic_launcher));
				qZoneContent.setAppWebSite(url);
				qZoneContent.setTargetUrl(url);
				mController.setShareMedia(qZoneContent);
				// 参数1为当前Activity， 参数2为开发者在QQ互联申请的APP ID
				QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(mActivity, "YOUR_QQ_APP_ID");
				// The SSO handlers registered here are the ones onActivityResult later looks up by
				// request code, to forward login callbacks.
				mController.getConfig().setSsoHandler(qZoneSsoHandler);
				mController.getConfig().setSsoHandler(new SinaSsoHandler());
				mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
				mController.setAppWebSite(SHARE_MEDIA.RENREN, url);
			   
	}

	/**
	 * Fetches member info off the main thread and wraps the outcome in a JSON envelope. resultCode
	 * holds the normal HTTP code together with the raw response, or an error code and message
	 * taken from resources for each exception type.
	 */
	private class LoadPersonInfo extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the spinner and hides the profile content for the duration of the request.
			loadding.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			try {
				// The second argument is passed as null. The response text is stored as a string,
				// and onPostExecute parses it.
				String resultStr = ApiService.getMemberInfo(mActivity, null);
				result.put(
						"resultCode",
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
					result.put(
							"resultCode",
							Util.getString(mActivity,
									R.string.access_internet_exception_code));
					result.put(
							"result",
							Util.getString(mActivity,
									R.string.access_internet_exception_msg));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// If writing the success pair fails, the task returns null instead of an envelope.
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Visibility is restored before the result is inspected, so the content view comes
			// back in every branch.
			content.setVisibility(View.VISIBLE);
			loadding.setVisibility(View.GONE);
			if (TextUtils.isEmpty(result.toString())) {
				showToast("获取用户信息失败,请稍后重试");
			} else {
				try {
					// Only the normal code leads to parsing the body. Any other code shows the
					// message stored in the envelope's result field.
					if (result.getString("resultCode").equals(
							Util.getString(mActivity,
									R.string.http_normal_code))) {
						JSONObject json = new JSONObject(
								result.getString("result"));
						// A response counts as logged in only when isLogin is absent or null and
						// success is true. Anything else sends the user to the login screen.
						if (json.isNull("isLogin") && json.getBoolean("success")) {
							JSONObject data = json.getJSONObject("data");
							name.setText(data.getString("userName"));
							// The k field is shown as the balance and is also stored in userInfo
							// below.
							blance.setText(data.getString("k"));
							userInfo.putString("userName",
									data.getString("userName"));
							userInfo.putString("trueName",
									data.getString("trueName"));
							userInfo.putString("headImg",
									data.getString("headImg"));
							userInfo.putString("rank", data.getString("rank"));
							userInfo.putString("dxsrank", data.getString("dxsrank"));
							userInfo.putString("degree",
									data.getString("degree"));
							userInfo.putString("regDate",
									data.getString("regDate"));
							userInfo.putString("lastLoginTime",
									data.getString("lastLoginTime"));
							userInfo.putString("k", data.getString("k"));
							userInfo.putString("pv", data.getString("pv"));
							userInfo.putString("cfxf", data.getString("cfxf"));
							userInfo.putString("fuma", data.getString("fuma"));
							// rank_d is the only value stored as an int. It decides which menu is
							// used here and which switch runs in onItemClick.
							userInfo.putInt("rank_d", data.getInt("rank_d"));
							imageLoader.displayImage(
									"http://" + data.getString("headimg1"),
									headImage, options);
							ArrayAdapter<String> adapter = null;
							// For example, rank_d = 2 gives the six-item shop menu, and rank_d = 0
							// gives the five-item menu.
							if(userInfo.getInt("rank_d")>0){
								adapter = new ArrayAdapter<String>(mActivity,
										android.R.layout.simple_list_item_1, shopMenuItems);
							}else{
								adapter = new ArrayAdapter<String>(mActivity,
										android.R.layout.simple_list_item_1, menuItems);
							}
							lv.setAdapter(adapter);
						} else {
							// Opens login with type "mytf" and MainActivity as the class name to
							// return to. The host then switches to its home tab after the short
							// delay.
							Intent i = new Intent(mActivity,
									LoginActivity.class);
							Bundle b = new Bundle();
							b.putString("type", "mytf");
							i.putExtra("className",
									"com.dordetor.app.mall.MainActivity");
							i.putExtras(b);
							startActivity(i);
							mActivity.overridePendingTransition(
									R.anim.enter_anim, R.anim.exit_anim);
							// Runs on the main thread 50 ms after the login screen is launched.
							handle.postDelayed(new Runnable() {
								@Override
								public void run() {
									((MainActivity) mActivity).returnHome();
								}
							}, 50);
						}
					} else {
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("获取用户信息失败,请稍后重试");
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Uses the same rank_d test as the adapter choice. In both menus positions 0–3 are the
		// same, and only the shop menu has the share entry at 4 and logout at 5.
		if(userInfo.getInt("rank_d")>0){
			switch (position) {
			case 0:
				Intent i = new Intent(mActivity, PersonInfoActivity.class);
				i.putExtras(userInfo);
				startActivity(i);
				mActivity.overridePendingTransition(R.anim.enter_anim,
						R.anim.exit_anim);
				break;
			case 1:
				i = new Intent(mActivity, MyFavorityActivity.class);
				startActivity(i);
				mActivity.overridePendingTransition(R.anim.enter_anim,
						R.anim.exit_anim);
				break;
			case 2:
				i = new Intent(mActivity, MyOrderListActivity.class);
				startActivity(i);
				mActivity.overridePendingTransition(R.anim.enter_anim,
						R.anim.exit_anim);
				break;
			case 3:
				i = new Intent(mActivity, OnlinePayActivity.class);
				startActivity(i);
				mActivity.overridePendingTransition(R.anim.enter_anim,
						R.anim.exit_anim);
				break;
			case 4://我的网店
				String url = "http://"+ userInfo.getString("fuma")+".mall.example";
				setupSharePlatforms(url,url);
				// The panel opens only after setupSharePlatforms has applied this URL to every
				// platform.
				mController.openShare(mActivity, false);
				break;
			case 5:
				confirmDialog();
				break;
			default:
				break;
			}
		}else{
			switch (position) {
			case 0:
				Intent i = new Intent(mActivity, PersonInfoActivity.class);
				i.putExtras(userInfo);
				startActivity(i);
				mActivity.overridePendingTransition(R.anim.enter_anim,
						R.anim.exit_anim);
				break;
			case 1:
				i = new Intent(mActivity, MyFavorityActivity.class);
				startActivity(i);
				mActivity.overridePendingTransition(R.anim.enter_anim,
						R.anim.exit_anim);
				break;
			case 2:
				i = new Intent(mActivity, MyOrderListActivity.class);
				startActivity(i);
				mActivity.overridePendingTransition(R.anim.enter_anim,
						R.anim.exit_anim);
				break;
			case 3:
				i = new Intent(mActivity, OnlinePayActivity.class);
				startActivity(i);
				mActivity.overridePendingTransition(R.anim.enter_anim,
						R.anim.exit_anim);
				break;
			case 4:
				confirmDialog();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 注销请求任务
	 */
	private class LogoutTask extends AsyncTask<String, Void, JSONObject> {
		private ProgressDialog loadding;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog can be cancelled with back (last argument true), but not by touching
			// outside it.
			loadding = ProgressDialog.show(mActivity, "温馨提示", "正在注销，请稍等一下吧",
					false, true);
			loadding.setCanceledOnTouchOutside(false);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			try {
				String resultStr = ApiService.logout(mActivity);
				result.put(
						"resultCode",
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
					result.put(
							"resultCode",
							Util.getString(mActivity,
									R.string.access_internet_exception_code));
					result.put(
							"result",
							Util.getString(mActivity,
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
			if (loadding == null || loadding.isShowing()) {
				loadding.dismiss();
			}
			if (TextUtils.isEmpty(result.toString())) {
				showToast("登录失败,请稍后重试");
			} else {
				try {
					if (result.getString("resultCode").equals(
							Util.getString(mActivity,
									R.string.http_normal_code))) {
						JSONObject json = new JSONObject(
								result.getString("result"));
						// The server message is shown whether or not logout succeeded. Only
						// success clears the stored credentials and navigates away.
						if (json.getBoolean("success")) {
							showToast(json.getString("msg"));
							SharedPreferences prefers = PreferenceManager
									.getDefaultSharedPreferences(mActivity);
							// commit writes synchronously, so the user name and password entries
							// are gone before LoginActivity starts.
							prefers.edit().remove(Constants.USERNAME)
									.remove(Constants.USERPWD).commit();
							Intent i = new Intent(mActivity,
									LoginActivity.class);
							Bundle b = new Bundle();
							b.putString("type", "mytf");
							i.putExtra("className",
									"com.dordetor.app.mall.MainActivity");
							i.putExtras(b);
							startActivity(i);
							mActivity.overridePendingTransition(
									R.anim.enter_anim, R.anim.exit_anim);
							// Switches the host to its home tab shortly after the login screen is
							// launched, the same way LoadPersonInfo does.
							handle.postDelayed(new Runnable() {
								@Override
								public void run() {
									((MainActivity) mActivity).returnHome();
								}
							}, 50);
						} else {
							showToast(json.getString("msg"));
						}
					} else {
						showToast(result.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("注销失败,请稍后重试");
				}
			}
		}
	}

	/**
	 * Logout runs only after the user confirms. The negative button has a null listener, so it
	 * just dismisses the dialog.
	 */
	protected void confirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("确认退出登录吗？");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 请求注销
						new LogoutTask().execute();
					}
				});
		builder.setNegativeButton("取消",
				null);
		builder.create().show();
	}

	private void showToast(String str) {
		Toast.makeText(mActivity, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The head image toggles the upload panel, sliding it in or out depending on whether it is
		// currently visible.
		case R.id.imageView2:
			if(upload.getVisibility() == View.VISIBLE){
				upload.startAnimation(AnimationUtils.loadAnimation(mActivity,
						R.anim.push_bottom_out));
				upload.setVisibility(View.GONE);
			}else{
				upload.startAnimation(AnimationUtils.loadAnimation(mActivity,
						R.anim.push_bottom_in));
				upload.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.button1:
			// Capture is attempted only when external storage is mounted. Either way, the panel is
			// hidden afterwards.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				try {
					// The name comes from the current time in milliseconds, for example
					// 123456789.png, so each capture gets a new file.
					localTempImageFileName = new Date().getTime()
							+ ".png";
					if (!FILE_PIC_SCREENSHOT.exists()) {
						FILE_PIC_SCREENSHOT.mkdirs();
					}
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File f = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
					Uri u = Uri.fromFile(f);
					intent.putExtra("orientation", 0);
					// EXTRA_OUTPUT makes the camera write to this file. That is why the camera
					// branch of onActivityResult rebuilds the path from localTempImageFileName
					// instead of reading the returned intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
					// If no camera activity exists, the ActivityNotFoundException is caught and
					// nothing else happens.
					startActivityForResult(intent, RESULT_CAMERA_IMAGE);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Hidden without the slide-out animation, unlike button3.
			upload.setVisibility(View.GONE);
			break;
		case R.id.button2:
			// Opens an image picker. Its result comes back as RESULT_LOAD_IMAGE.
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("image/*");
			/* 取得相片后返回本画面 */
			startActivityForResult(intent, RESULT_LOAD_IMAGE);
			upload.setVisibility(View.GONE);
			break;
		case R.id.button3:
			upload.startAnimation(AnimationUtils.loadAnimation(mActivity,
					R.anim.push_bottom_out));
			upload.setVisibility(View.GONE);
			break;

		default:
			break;
		}
		
	}
	/**
	 * Fragments get no key callbacks of their own, so this runs only when the host forwards key
	 * events to it. It returns true only when a first (non-repeated) back press hid the visible
	 * panel.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (upload!= null && upload.getVisibility() == View.VISIBLE) {
				upload.startAnimation(AnimationUtils.loadAnimation(mActivity,
						R.anim.push_bottom_out));
				upload.setVisibility(View.GONE);
				return true;
			}
		}
		return false;
	}
	/**
	 * Set when the crop result arrives. After a successful upload, UploadPicture decodes this file
	 * to show the new avatar.
	 */
	private String uploadPicPath;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The three request codes form a chain: a pick or a capture leads to cropping, and the
		// crop result leads to the upload.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				// A URI with an authority comes from a content provider, so the file path is read
				// from its DATA column. A URI without one is treated as a file path directly.
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					// 查询选择图片
					Cursor cursor = mActivity
							.getContentResolver()
							.query(uri, new String[] { MediaStore.Images.Media.DATA },
									null, null, null);
					// 返回 没找到选择图片
					// 光标移动至开头 获取图片路径
					// A cursor with no row or no path column is closed and counts as not found too.
					if (null == cursor || !cursor.moveToFirst()
							|| cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
						if (cursor != null) {
							cursor.close();
						}
						showToast("图片没找到");
						return;
					}
					String pathImage = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
					Intent intent = new Intent(mActivity,
							CropImageActivity.class);
					intent.putExtra("path", pathImage);
					startActivityForResult(intent,
							RESULT_MODIFY_FINISH);
				} else {
					Intent intent = new Intent(mActivity,
							CropImageActivity.class);
					intent.putExtra("path", uri.getPath());
					startActivityForResult(intent,
							RESULT_MODIFY_FINISH);
				}
			}
		} else if (requestCode == RESULT_CAMERA_IMAGE && resultCode == Activity.RESULT_OK) {
				// The camera wrote to the file chosen in onClick, so its path is rebuilt from the
				// stored name.
				File f = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
				Intent intent = new Intent(mActivity, CropImageActivity.class);
				intent.putExtra("path", f.getAbsolutePath());
				startActivityForResult(intent, RESULT_MODIFY_FINISH);
		}else if(requestCode == RESULT_MODIFY_FINISH && resultCode == Activity.RESULT_OK){
			if(data != null){
				// CropImageActivity returns the cropped file path in the "path" extra.
				final String path = data.getStringExtra("path");
				uploadPicPath = path;
				new UploadPicture().execute(path);
			}
		}
		/**使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if(ssoHandler != null){
           ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}
	
	/**
	 * Uploads the file at params[0] and returns the raw response text. It returns null if any
	 * exception occurs.
	 */
	public class UploadPicture extends AsyncTask<String, Void, String>{

		private ProgressDialog uploadPro  = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			uploadPro = new ProgressDialog(mActivity);
			uploadPro.setMessage("正在上传...");
			uploadPro.show();
		}
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				result = ApiService.uploadPicture(mActivity, new File(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(uploadPro != null && uploadPro.isShowing()){
				uploadPro.dismiss();
			}
			// 上传请求失败时没有返回内容
			if(result == null){
				showToast("上传失败");
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				// On success the avatar is decoded from the local cropped file rather than fetched
				// again. The server's msg is shown in either case.
				if(json.getBoolean("success")){
					if(!TextUtils.isEmpty(uploadPicPath)){
						Bitmap b = BitmapFactory.decodeFile(uploadPicPath);
						headImage.setImageBitmap(b);
					}
				}
				showToast(json.getString("msg"));
			} catch (JSONException e) {
				e.printStackTrace();
				showToast("上传失败");
			}
		}
	}
}
