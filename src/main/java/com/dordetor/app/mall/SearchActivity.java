/*
 * Search screen that suggests previously searched keywords from KeywordRecordProvider as the user
 * types. Each text change re-runs loader 0, whose query filters stored keys containing the current
 * text, and the resulting cursor feeds the list adapter. The search button doubles as cancel: with
 * blank text it reads "取消" and closes the screen; otherwise it stores the keyword with a timestamp
 * and opens ProductList with it. Tapping a suggestion searches for it directly without storing it
 * again.
 */
package com.dordetor.app.mall;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dordetor.app.mall.data.KeywordRecordProvider;
import com.dordetor.app.mall.product.ProductList;

public class SearchActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Columns read from the provider. The adapter maps only the first, key, onto the row text; _ID
	 * is there because a cursor adapter needs an _id column.
	 */
	public static final String[] KEYWORDRECORD_PROJECTION_FROM = { "key", BaseColumns._ID };

	private InputMethodManager imm;

	private EditText searchText;

	private SimpleCursorAdapter keywordRecordAdapter = null;
	private ListView keywordRecordList = null;
	private ImageButton deleteSearchKey = null;
	private Button searchBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		searchText = (EditText) findViewById(R.id.searchText);
		deleteSearchKey = (ImageButton) findViewById(R.id.deleteSearchKey);
		keywordRecordList = (ListView) findViewById(R.id.keywordRecodeList);
		deleteSearchKey.setOnClickListener(this);
		searchBtn = (Button) findViewById(R.id.search);
		searchBtn.setOnClickListener(this);
		keywordRecordAdapter = new SimpleCursorAdapter(this, R.layout.keyword_record_item, null,
				KEYWORDRECORD_PROJECTION_FROM, new int[] { R.id.textView1 }, 0);
		keywordRecordList.setAdapter(keywordRecordAdapter);
		keywordRecordList.setOnItemClickListener(this);

		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Blank or whitespace-only text turns the button into cancel, and onClick relies
				// on that label to choose between searching and closing.
				if (!TextUtils.isEmpty(s.toString().trim())) {
					deleteSearchKey.setVisibility(View.VISIBLE);
					searchBtn.setText("搜索");
				} else {
					deleteSearchKey.setVisibility(View.GONE);
					searchBtn.setText("取消");
				}
				setKeywordRecordAdapter();
			}
		});
		searchText.requestFocus();
		imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
		setKeywordRecordAdapter();
	}

	private void setKeywordRecordAdapter() {
		// The first call creates the loader; later calls restart it so that onCreateLoader builds
		// a new query from the current text.
		if (getSupportLoaderManager().getLoader(0) == null) {
			getSupportLoaderManager().initLoader(0, null, this);
		} else {
			getSupportLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String where = null;
		String[] whereArgs = null;
		// Empty text leaves the selection null, which lists all stored keywords; otherwise text
		// "ab", for example, becomes the argument "%ab%" and matches any key containing ab.
		if (!TextUtils.isEmpty(searchText.getText())) {
			where = "key like ?";
			whereArgs = new String[] { "%" + searchText.getText() + "%" };
		}

		return new CursorLoader(this, KeywordRecordProvider.CONTENT_URI, KEYWORDRECORD_PROJECTION_FROM, where, whereArgs,
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Unlike changeCursor, swapCursor doesn't close the old cursor, which the loader owns.
		keywordRecordAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		keywordRecordAdapter.swapCursor(null);
	}

	@Override
	public void onClick(View v) {
		if (v == deleteSearchKey) {
			searchText.setText("");
			deleteSearchKey.setVisibility(View.GONE);
		} else if (v == searchBtn) {
			// Checks the label set in afterTextChanged: any label other than cancel means the text
			// holds a non-blank keyword.
			if (!searchBtn.getText().equals("取消")) {
				ContentValues values = new ContentValues();
				values.put("date", System.currentTimeMillis());
				values.put("key", searchText.getText().toString());
				getContentResolver().insert(KeywordRecordProvider.CONTENT_URI, values);
				search(searchText.getText().toString());
			} else {
				finish();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item is the cursor moved to the tapped row, so the key column is read at
		// that position.
		Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
		String text = cursor.getString(cursor.getColumnIndex("key"));
		search(text);
	}

	private void search(String text) {
		Intent i = new Intent(SearchActivity.this, ProductList.class);
		i.putExtra("key", text);
		startActivity(i);
		// Finishing removes the search screen, so back from the results skips it.
		finish();
	}
}
