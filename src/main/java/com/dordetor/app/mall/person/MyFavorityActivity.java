/*
 * Lists saved favourite products from the local SQLite table favority, ordered by date ascending,
 * each row with its image, name and price. onCreate opens one writable database and a cursor that
 * both stay open for the screen's life. The adapter binds each row and tags its view with the row
 * id; the context menu uses that tag to delete the entry and then requeries the same cursor.
 * Tapping a row opens ProductDetail with that id.
 */
package com.dordetor.app.mall.person;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dordetor.app.mall.R;
import com.dordetor.app.mall.product.ProductDetail;
import com.dordetor.app.mall.sqlite.SqliteHelper;

/**
 * 我的收藏
 */
public class MyFavorityActivity extends SherlockActivity implements
		AdapterView.OnItemClickListener {

	/** 收藏信息列表 */
	private ListView myFavorityList;

	private SimpleCursorAdapter mAdapter;
	/**
	 * Backs the adapter and needs db to stay open; both are closed in onDestroy.
	 */
	private Cursor mCursor;
	private SQLiteDatabase db;

	private DisplayImageOptions options = null;
	private ImageLoader imageLoader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_view);
		setTitle("我的收藏");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		setContentView(R.layout.activity_my_favority);
		initView();
		initData();
	}

	private void initView() {
		this.myFavorityList = (ListView) this.findViewById(R.id.myFavority);
		registerForContextMenu(myFavorityList);
	}

	private void initData() {
		imageLoader = ImageLoader.getInstance();
		// The loading, empty-URI and failure states all show the same placeholder; a
		// RoundedBitmapDisplayer radius of 0 keeps the corners square.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_image)
				.showImageForEmptyUri(R.drawable.loading_image)
				.showImageOnFail(R.drawable.loading_image).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();

		SqliteHelper sqliteHelper = new SqliteHelper(MyFavorityActivity.this,
				"dordetor.db");
		db = sqliteHelper.getWritableDatabase();
		// id is aliased as _id because CursorAdapter requires a column with that name.
		mCursor = db.query("favority", new String[] { "id as _id",
				"productName", "productPrice", "imageUrl" }, null, null, null,
				null, "date asc");

		// The from/to mapping is given here, but the overridden bindView sets every view itself.
		mAdapter = new SimpleCursorAdapter(this,
				R.layout.activity_favority_item, mCursor, new String[] {
						"imageUrl", "productName", "productPrice" }, new int[] {
						R.id.imageView1, R.id.textView1, R.id.textView3 },
				SimpleCursorAdapter.FLAG_AUTO_REQUERY) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				TextView name = (TextView) view.findViewById(R.id.textView1);
				name.setText(cursor.getString(cursor
						.getColumnIndex("productName")));

				TextView price = (TextView) view.findViewById(R.id.textView3);
				// The stored price is shown after a yuan sign, so 12.5 displays as ￥12.5.
				price.setText("￥"
						+ cursor.getString(cursor.getColumnIndex("productPrice")));

				ImageView iv = (ImageView) view.findViewById(R.id.imageView1);
				imageLoader.displayImage("http://"
						+ cursor.getString(cursor.getColumnIndex("imageUrl")),
						iv, options);

				// The tag lets onContextItemSelected find which favourite the long-pressed view
				// shows.
				view.setTag(cursor.getString(cursor.getColumnIndex("_id")));
			}
		};

		myFavorityList.setAdapter(mAdapter);
		myFavorityList.setOnItemClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 点击左上角，返回按钮.
		case android.R.id.home:
			finish();
			// Uses the same back animation pair as onBackPressed.
			this.overridePendingTransition(R.anim.enter_back_anim,
					R.anim.exit_back_anim);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list's cursor and its connection are released with the screen.
		mCursor.close();
		db.close();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		this.overridePendingTransition(R.anim.enter_back_anim,
				R.anim.exit_back_anim);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.setClass(MyFavorityActivity.this, ProductDetail.class);
		// getItem returns the adapter's cursor moved to that position.
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		intent.putExtra("productId",
				cursor.getString(cursor.getColumnIndex("_id")));
		startActivity(intent);
		overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("操作");
		// Item id 1 is the case handled in onContextItemSelected.
		menu.add(0, 1, 0, "取消收藏");
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// A separate connection is opened just for the delete and closed right after, while
			// the list's own db stays open.
			SqliteHelper sqliteHelper = new SqliteHelper(
					MyFavorityActivity.this, "dordetor.db");
			SQLiteDatabase db = sqliteHelper.getWritableDatabase();
			AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			String id = (String) itemInfo.targetView
					.getTag();
			db.delete("favority", "id=?", new String[] { id });
			db.close();
			// Requerying makes the deleted row drop out of mCursor, and notifyDataSetChanged
			// redraws the list.
			mCursor.requery();
			mAdapter.notifyDataSetChanged();
			Toast.makeText(this, "取消收藏成功!", Toast.LENGTH_SHORT).show();
			break;
		}
		return super.onContextItemSelected(item);
	}
}
