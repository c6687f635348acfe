/*
 * Shows a three-level category tree as an expandable list on the main screen. onActivityCreated
 * wires the click and expand listeners, then starts a worker thread that fills categoryListStr and
 * signals handler. On the UI thread, handler parses that JSON through initData into the parallel
 * parents, childrens and subChildrens arrays and only then builds the adapter. The listeners index
 * those arrays by group and child position, so they rely on initData having run before any row
 * exists. Tapping a leaf opens ProductList with its id, and a second-level row that has its own
 * children opens SubCategoryActivity with them.
 */
package com.dordetor.app.mall.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordetor.app.mall.MainActivity;
import com.dordetor.app.mall.R;
import com.dordetor.app.mall.SubCategoryActivity;
import com.dordetor.app.mall.entity.CategoryEntity;
import com.dordetor.app.mall.product.ProductList;
import com.dordetor.app.mall.service.ApiService;
import com.dordetor.app.mall.util.ImageUtil;
import com.dordetor.app.mall.util.SaveCache;
import com.dordetor.app.mall.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类信息
 */
public class CategoryListFragment extends Fragment {

	/**
	 * The hosting activity, set in onAttach and used as the Context for views, intents, the cache
	 * and the API call, and to look up the list view.
	 */
	private MainActivity mActivity = null;
	/**
	 * Created on the UI thread in onActivityCreated, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler handler = null;
	// 分类列表cache
	private String categoryListStr = null;
	// 分类展示列表
	private ExpandableListView categoryListEv = null;
	// 展开列表适配器
	private ExpandableListAdapter mAdapter = null;

	/**
	 * 一级分类信息
	 */
	private CategoryEntity[] parents = null;

	/**
	 * 二级分类信息
	 */
	private CategoryEntity[][] childrens = null;
	
	/**
	 * 三级分类信息
	 */
	private CategoryEntity[][][] subChildrens = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException for any host other than MainActivity.
		this.mActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home_category_list, container, false);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Found through the activity, because by onActivityCreated the fragment's inflated layout
		// is part of the activity's view hierarchy.
		categoryListEv = (ExpandableListView) mActivity
				.findViewById(R.id.ev_fragment_home_category_list);
		categoryListEv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// A second-level row whose third-level array is non-empty opens the sub-category
				// screen with all of those entries; an empty array sends the row's own id to the
				// product list instead. For example, group 0, child 2 with three sub-entries
				// passes all three.
				if(subChildrens[groupPosition][childPosition].length != 0){
					Intent intent = new Intent();
					intent.setClass(mActivity, SubCategoryActivity.class);
					Bundle b = new Bundle();
					b.putSerializable("subCategory", new ArrayList<CategoryEntity>(Arrays.asList(subChildrens[groupPosition][childPosition])));
					intent.putExtras(b);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(mActivity, ProductList.class);
					intent.putExtra("productId", childrens[groupPosition][childPosition].getId());
					startActivity(intent);
				}
				mActivity.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
				// Returning true marks the click as handled.
				return true;
			}
		});

		categoryListEv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// A top-level group with no second-level entries acts as a leaf: it opens the
				// product list with the group's own id and returns true so the list does not
				// expand it, while false lets the default expand or collapse happen.
				if (childrens[groupPosition].length == 0) {
					Intent intent = new Intent();
					intent.setClass(mActivity, ProductList.class);
					intent.putExtra("productId", parents[groupPosition].getId());
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
					return true;
				}
				return false;
			}
		});

		// Removes the built-in indicator; getGroupView draws its own arrow instead.
		categoryListEv.setGroupIndicator(null);
		categoryListEv
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

					@Override
					public void onGroupExpand(int groupPosition) {
						// Keeps at most one group open: expanding group 2 collapses every other
						// index from 0 to parents.length - 1.
						for (int i = 0; i < parents.length; i++) {
							if (groupPosition != i) {
								categoryListEv.collapseGroup(i);
							}
						}
					}
				});

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// The worker thread writes categoryListStr before sending the message, so it
					// is set when this runs. Only a success flag of true leads to parsing, and any
					// parse exception is printed and swallowed, leaving the list as it was.
					JSONObject json = new JSONObject(categoryListStr);
					if (json.getBoolean("success")) {
						JSONArray jsonArray = json.getJSONArray("data");
						initData(jsonArray);
						// Built after initData because the adapter's counts and rows read the
						// arrays directly.
						initExpandableListViewAdapter();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Cache and network reads run off the main thread. Once a successful answer is cached it is
		// always read, and the API is not queried again. If any step throws, no message is sent
		// and the list stays empty.
		new Thread() {
			public void run() {
				try {
					// 分类信息缓存
					SaveCache saveCache = new SaveCache(mActivity);
					// 判断是否存在历史缓存信息
					if (saveCache.fileIsExists("category_list")) {
						// 如果存在，从历史记录中读取相关信息
						categoryListStr = saveCache.read("category_list");
					} else {
						// 如果不存在，从API服务中读取信息，并保持至cache
						categoryListStr = ApiService.queryCategoryList(mActivity);
						// 保存分类信息
						// Only a successful answer is kept, so a failed one is asked for again.
						if (new JSONObject(categoryListStr).getBoolean("success"))
							saveCache.save("category_list", categoryListStr);
					}

					// The message carries no data; handleMessage reads the shared categoryListStr
					// field instead.
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Builds a fresh adapter over the current arrays and attaches it. Group and child ids are
	 * simply their positions, which hasStableIds reports as stable.
	 */
	private void initExpandableListViewAdapter() {
		mAdapter = new BaseExpandableListAdapter() {
			public boolean isChildSelectable(int groupPosition,
					int childPosition) {
				return true;
			}

			public boolean hasStableIds() {
				return true;
			}

			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				// Each group row is inflated anew on every call, and convertView is not reused.
				RelativeLayout parentLayout = (RelativeLayout) LayoutInflater
						.from(mActivity).inflate(
								R.layout.fragment_home_category_list_parent_item, parent, false);
				TextView parentTextView = (TextView) parentLayout.findViewById(R.id.iv_product_list_product_name);
				parentTextView.setText(getGroup(groupPosition).getCateName());
				ImageView parentImageViw = (ImageView) parentLayout.findViewById(R.id.iv_product_list_product_image);
				// Groups without children show no arrow; expanded groups show the arrow bitmap
				// rotated by 180, collapsed groups show it as is.
				if (childrens[groupPosition].length == 0) {
					parentImageViw.setVisibility(View.GONE);
				} else {
					if (isExpanded) {
						BitmapDrawable bmpDraw = (BitmapDrawable) mActivity
								.getResources().getDrawable(
										R.drawable.explode_arrow);
						parentImageViw.setImageBitmap(ImageUtil.rotateBitmap(
								bmpDraw.getBitmap(), 180));
					} else {
						parentImageViw.setImageResource(R.drawable.explode_arrow);
					}
				}
				return parentLayout;
			}

			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			public int getGroupCount() {
				return parents.length;
			}

			public CategoryEntity getGroup(int groupPosition) {
				return parents[groupPosition];
			}

			public int getChildrenCount(int groupPosition) {
				return childrens[groupPosition].length;
			}

			// Child rows are built in code by getGenericView rather than from a layout.
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				TextView textView = getGenericView();
				textView.setText(getChild(groupPosition, childPosition)
						.getCateName());
				// The child text ends up at 15sp, replacing the size getGenericView set.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				return textView;
			}

			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			public CategoryEntity getChild(int groupPosition, int childPosition) {
				return childrens[groupPosition][childPosition];
			}

			public TextView getGenericView() {
				// Each child row is full width and 50dp high, indented 35dp on the left, with its
				// text vertically centred.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, Util.dip2px(
								mActivity, 50));
				TextView textView = new TextView(mActivity);
				textView.setLayoutParams(lp);
				textView.setPadding(Util.dip2px(mActivity, 35), 0, 0, 0);
				textView.setTextSize(Util.sp2px(mActivity, 10));
				textView.setBackgroundColor(getResources().getColor(
						R.color.expandable_list_view_child));
				textView.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
				return textView;
			}
		};

		categoryListEv.setAdapter(mAdapter);
	}

	/**
	 * Fills three parallel arrays indexed by position: parents[i], childrens[i][j] and
	 * subChildrens[i][j][k]. Every object needs id, parentid and cateName, or getInt and getString
	 * throw and the whole parse stops. A missing or non-array children key becomes an empty array,
	 * so a node without children gets a zero-length array rather than null. For example, one
	 * parent holding one child without children gives parents length 1, childrens[0] length 1 and
	 * subChildrens[0][0] length 0.
	 */
	private void initData(JSONArray jsonArray) throws JSONException {
		parents = new CategoryEntity[jsonArray.length()];
		childrens = new CategoryEntity[jsonArray.length()][];
		subChildrens = new CategoryEntity[jsonArray.length()][][];
		CategoryEntity cate;

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject parentJson = jsonArray.getJSONObject(i);

			// 解析一级分类信息
			cate = new CategoryEntity();
			cate.setId(parentJson.getInt("id"));
			cate.setParentId(parentJson.getInt("parentid"));
			cate.setCateName(parentJson.getString("cateName"));
			
			parents[i] = cate;

			// 解析二级分类信息
			JSONArray childArray;
			try {
				childArray = parentJson.getJSONArray("children");
			} catch (Exception e) {
				childArray = new JSONArray();
				e.printStackTrace();
			}
			CategoryEntity[] childCate = new CategoryEntity[childArray.length()];
			// Sized by the child count so that subChildrens[i][j] lines up with childrens[i][j]
			// for the child click listener.
			CategoryEntity[][] subChildCate = new CategoryEntity[childArray.length()][];
			for (int j = 0; j < childArray.length(); j++) {
				JSONObject childJson = childArray.getJSONObject(j);
				cate = new CategoryEntity();
				cate.setId(childJson.getInt("id"));
				cate.setParentId(childJson.getInt("parentid"));
				cate.setCateName(childJson.getString("cateName"));
				
				childCate[j] = cate;
				
				// 解析三级分类信息
				JSONArray subChildArray;
				try {
					subChildArray = childJson.getJSONArray("children");
				} catch (Exception e) {
					subChildArray = new JSONArray();
					e.printStackTrace();
				}
				
				CategoryEntity[] subChild = new CategoryEntity[subChildArray.length()];
				
				for(int k = 0; k < subChildArray.length(); k++){
					JSONObject subChildJson = subChildArray.getJSONObject(k);
					cate = new CategoryEntity();
					cate.setId(subChildJson.getInt("id"));
					cate.setParentId(subChildJson.getInt("parentid"));
					cate.setCateName(subChildJson.getString("cateName"));
					
					subChild[k] = cate;
				}
				
				subChildCate[j] = subChild;
			}
			// Both rows are stored at the same index i, so all three arrays describe the same
			// group.
			childrens[i] = childCate;
			subChildrens[i] = subChildCate;
		}

	}

}
