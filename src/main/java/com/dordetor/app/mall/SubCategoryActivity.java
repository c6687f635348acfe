/*
 * Lists the sub-categories passed in through the "subCategory" extra and opens ProductList for the
 * tapped one. The layout id goes to BaseActivity through the constructor. The item listener set in
 * initView indexes cateList, which initData assigns, so a click relies on initData having run. The
 * adapter builds every row as a plain TextView in code and reuses recycled rows.
 */
package com.dordetor.app.mall;

import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordetor.app.mall.base.BaseActivity;
import com.dordetor.app.mall.entity.CategoryEntity;
import com.dordetor.app.mall.product.ProductList;
import com.dordetor.app.mall.util.Util;

import java.util.List;

/**
 *  产品子分类界面
 */
public class SubCategoryActivity extends BaseActivity {
	private ListView categoryLv = null;
	private BaseAdapter mAdapter = null;
	private List<CategoryEntity> cateList = null;
	
	public SubCategoryActivity() {
		super(R.layout.activity_sub_category);
	}

	@Override
	public void initView() {
		categoryLv = (ListView) findViewById(R.id.activity_sub_category_lv);
		categoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent =new Intent();
				intent.setClass(SubCategoryActivity.this, ProductList.class);
				// arg2 is the row position. It indexes cateList directly because getItem uses the
				// same index. The category id travels as "productId".
				intent.putExtra("productId", cateList.get(arg2).getId());
				startActivity(intent);
				overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
				
			}
		});
	}

	@Override
	public void initData() {
		Intent intent = getIntent();
		// The extra must be a serialized List of CategoryEntity. The cast is unchecked, so a wrong
		// element type fails only when getItem's result is used.
		cateList = (List<CategoryEntity>) intent.getExtras()
				.getSerializable("subCategory");
		mAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView;
				// Every row comes from getGenericView, so a recycled convertView can always be
				// cast to TextView.
				if (convertView == null) {
					textView = getGenericView();
				} else {
					textView = (TextView) convertView;
				}
				textView.setText(getItem(position).getCateName());
				return textView;
			}

			private TextView getGenericView() {// 创建TextView
				// Each row is 50dp high with 5dp left padding. Both values are converted to pixels
				// for the current screen, and the text is 15sp.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						Util.dip2px(SubCategoryActivity.this, 50));
				TextView textView = new TextView(SubCategoryActivity.this);
				textView.setLayoutParams(lp);
				textView.setPadding(Util.dip2px(SubCategoryActivity.this, 5), 0,
						0, 0);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				textView.setBackgroundColor(SubCategoryActivity.this
						.getResources().getColor(R.color.expandable_list_view_child));
				textView.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
				return textView;
			}

			@Override
			public long getItemId(int position) {
				// The row position serves as the item id. The click handler uses the position, not
				// this id.
				return position;
			}

			@Override
			public CategoryEntity getItem(int position) {
				return cateList.get(position);
			}

			@Override
			public int getCount() {
				return cateList.size();
			}
		};
		categoryLv.setAdapter(mAdapter);
	}

}
