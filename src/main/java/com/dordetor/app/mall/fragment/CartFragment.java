/*
 * Shows the user's server-side shopping cart as rows grouped under shop-name headers, and lets the
 * user select, delete, favourite or check them out. Rows live in mData, a map from shop name to
 * row maps whose "check" flag ("1" or "0") is read and written by the select-all box and by the
 * delete and favourite buttons. LoadCartTask fetches the cart through ApiService on a background
 * thread and fills mData. DeleteCartTask sends the checked ids and, once the server accepts,
 * removes the matching rows using the per-group lists saved in mayDeteled. Favourites go to a
 * local SQLite table, and checkout hands a summed total to FillOrderActivity, whose successful
 * result triggers a reload.
 */
package com.dordetor.app.mall.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dordetor.app.mall.FillOrderActivity;
import com.dordetor.app.mall.LoginActivity;
import com.dordetor.app.mall.MainActivity;
import com.dordetor.app.mall.R;
import com.dordetor.app.mall.adapter.SectionedAdapter;
import com.dordetor.app.mall.exceptions.AccessInternetException;
import com.dordetor.app.mall.product.ProductDetail;
import com.dordetor.app.mall.service.ApiService;
import com.dordetor.app.mall.sqlite.SqliteHelper;
import com.dordetor.app.mall.util.Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;
import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

/*
 * @explain 购物车分类展示
 * */
public class CartFragment extends Fragment implements View.OnClickListener,
        SectionedAdapter.CallbackAllSelect {

    private MainActivity mActivity = null;
    private PinnedHeaderListView pinnedListView = null;
    private SectionedBaseAdapter mAdapter = null;
    private LayoutInflater mInflater = null;
    private CheckBox allSelect = null;
    /**
     * Cart rows keyed by shop name; each row is a String map with keys such as id, p_id,
     * productName, productCount, productPrice, imageUrl and check, where check is "1" for selected
     * and "0" otherwise.
     */
    private Map<String, List<Map<String, String>>> mData = null;
    private Button deleteProduct = null;
    private Button addFav = null;
    private Button submitOrder = null;
    private static final int REQUESTACCOUNT = 100;// 请求结算的requestCode
    /**
     * Built in the same mData.values() order as the groups so that DeleteCartTask can pair each
     * saved list with its group by index; this holds only while mData is not refilled between the
     * click and the server reply.
     */
    private List<List<Map<String, String>>> mayDeteled = null;// 可以删除的购物车商品的集合
    private Handler handle = new Handler();// 用于延迟返回首页的handle
    private View loadding = null, noData = null;// 加载中视图与无数据视图

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException for any other host activity; MainActivity is needed
        // for returnHome after a failed login.
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cart, container,
                false);
        loadding = rootView.findViewById(R.id.loadding);
        noData = rootView.findViewById(R.id.noData);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView looks its views up through the activity, so it runs here, once the layout from
        // onCreateView is in the activity's hierarchy, and before initData, whose task callbacks
        // use those views.
        initView();
        initData();
    }

    private void initData() {
        mInflater = mActivity.getLayoutInflater();
        // loadData only starts the AsyncTask, and its onPostExecute is delivered later on the main
        // thread, so mAdapter below is already assigned when the task fills mData and calls
        // notifyDataSetChanged.
        loadData();// 加载数据源
        // The adapter receives the same mData instance that loadData refills in place, and this
        // fragment as the receiver for callback.
        mAdapter = new SectionedAdapter(mInflater, mData, mActivity, this);
        pinnedListView.setAdapter(mAdapter);
    }

    private void initView() {
        pinnedListView = (PinnedHeaderListView) mActivity
                .findViewById(R.id.pinnedHeaderListView1);
        allSelect = (CheckBox) mActivity.findViewById(R.id.checkBox1);
        allSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when this listener runs, so a click that ticks
                // it marks every row "1" and a click that clears it marks every row "0".
                boolean isChecked = allSelect.isChecked();
                Iterator<List<Map<String, String>>> groupIt = mData.values()
                        .iterator();
                while (groupIt.hasNext()) {
                    List<Map<String, String>> group = groupIt.next();
                    for (int i = 0; i < group.size(); i++) {
                        group.get(i).put("check", isChecked ? "1" : "0");
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        deleteProduct = (Button) mActivity.findViewById(R.id.delete);
        addFav = (Button) mActivity.findViewById(R.id.addFav);
        submitOrder = (Button) mActivity.findViewById(R.id.submitOrder);
        deleteProduct.setOnClickListener(this);
        addFav.setOnClickListener(this);
        submitOrder.setOnClickListener(this);
        pinnedListView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {

            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view,
                                       int section, long id) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int section, int position, long id) {
                Iterator<List<Map<String, String>>> groupIt = mData.values().iterator();
                int i = 0;
                while (groupIt.hasNext()) {
                    if (i != section) {
                        i++;
                        continue;
                    }
                    List<Map<String, String>> group = groupIt.next();
                    Map<String, String> map = group.get(position);
                    Intent intent = new Intent();
                    intent.setClass(mActivity, ProductDetail.class);
                    // The tapped row's p_id becomes the productId extra for ProductDetail.
                    intent.putExtra("productId", map.get("p_id"));
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.enter_anim,
                            R.anim.exit_anim);
                    break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == deleteProduct) {// 删除商品
            // Collects every row whose check flag is "1" into a comma-joined id string with a
            // trailing comma (ids 12 and 15 give "12,15,") and saves those rows per group in
            // mayDeteled for removal after the server confirms.
            Iterator<List<Map<String, String>>> groupIt = mData.values().iterator();
            final StringBuffer checkedIdsSb = new StringBuffer();
            boolean isHasGoods = false;// 购物车是否有商品
            mayDeteled = new ArrayList<List<Map<String, String>>>();
            while (groupIt.hasNext()) {
                List<Map<String, String>> group = groupIt.next();
                List<Map<String, String>> deleted = new ArrayList<Map<String, String>>();
                // isHasGoods only selects the toast text below: an empty id string with any
                // non-empty group means goods exist but none are selected, and nothing is sent.
                if (group.size() > 0)
                    isHasGoods = true;
                for (int i = 0; i < group.size(); i++) {
                    // equals is called on the flag, so every row needs a check value; LoadCartTask
                    // sets it on each loaded row.
                    if (group.get(i).get("check").equals("1")) {
                        checkedIdsSb.append(group.get(i).get("id") + ",");
                        deleted.add(group.get(i));
                    }
                }
                mayDeteled.add(deleted);
            }
            if (TextUtils.isEmpty(checkedIdsSb.toString())) {
                if (isHasGoods)
                    showToast("请先勾选需要删除的商品");
                else
                    showToast("购物车中无商品");
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage("确认要删除吗？");
            builder.setTitle("提示");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // checkedIdsSb is final so this listener can read it; the delete request is
                    // sent only after the user confirms.
                    new DeleteCartTask().execute(checkedIdsSb.toString());
                }
            });
            builder.setNegativeButton("取消", null);
            builder.create().show();
        } else if (v == addFav) {// 加入收藏
            // Entries are walked rather than values because the shop name key is stored with each
            // favourite.
            Iterator<Map.Entry<String, List<Map<String, String>>>> groupIt = mData.entrySet().iterator();
            SqliteHelper sqliteHelper = new SqliteHelper(mActivity, "dordetor.db");
            // One writable database serves the whole click and is closed after the loop; each
            // checked row costs one lookup query and at most one insert.
            SQLiteDatabase sqliteDb = sqliteHelper.getWritableDatabase();
            // The time part uses hyphens between hours, minutes and seconds, not colons.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            boolean anyChecked = false;
            while (groupIt.hasNext()) {
                Map.Entry<String, List<Map<String, String>>> shopEntry = groupIt.next();
                for (Map<String, String> row : shopEntry.getValue()) {
                    if (!row.get("check").equals("1"))
                        continue;
                    anyChecked = true;
                    // A product already in the favourites is left as it is.
                    Cursor cursor = sqliteDb.query("favority", new String[] { "id" },
                            "id=?", new String[] { row.get("p_id") }, null, null, null);
                    if (!cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        values.put("id", row.get("p_id"));
                        values.put("date", simpleDateFormat.format(new Date()));
                        values.put("shopName", shopEntry.getKey());
                        values.put("productName", row.get("productName"));
                        // The row's price is the line total for its count.
                        values.put("productPrice", new BigDecimal(row.get("productPrice")).divide(
                                new BigDecimal(row.get("productCount")), 2, RoundingMode.HALF_UP).toPlainString());
                        values.put("imageUrl", row.get("imageUrl"));
                        // The "date" null-column argument only matters for an empty ContentValues,
                        // and every column is set here.
                        sqliteDb.insert("favority", "date", values);
                    }
                    cursor.close();
                }
            }
            sqliteDb.close();
            // anyChecked is true once any row has check "1", even if every such product was
            // already in favority, so the success toast covers that case too.
            showToast(anyChecked ? "添加收藏成功!" : "请先勾选需要收藏的商品");
        } else if (v == submitOrder) {// 提交订单
            Intent intent = new Intent(mActivity, FillOrderActivity.class);
            Iterator<List<Map<String, String>>> groupIt = mData.values().iterator();
            // Sums productPrice over every row of every group as floats (rows "12.5" and "7.5"
            // give 20.0), passed as the "total" extra; a total of 0, as for an empty cart, stops
            // before FillOrderActivity starts.
            float total = 0;
            while (groupIt.hasNext()) {
                List<Map<String, String>> group = groupIt.next();
                for (int i = 0; i < group.size(); i++) {
                    total += Float.parseFloat(group.get(i).get("productPrice"));
                }
            }
            if (total == 0) {
                showToast("请先去购物");
                return;
            }
            Bundle b = new Bundle();
            b.putFloat("total", total);
            intent.putExtras(b);
            // Started from the fragment, so the reply comes back to onActivityResult below with
            // REQUESTACCOUNT.
            startActivityForResult(intent, REQUESTACCOUNT);
            mActivity
                    .overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        }
    }

    private void loadData() {
        // The map is cleared rather than replaced so the instance handed to SectionedAdapter in
        // initData stays the one LoadCartTask fills.
        if (mData == null)
            mData = new HashMap<String, List<Map<String, String>>>();
        else
            mData.clear();
        new LoadCartTask().execute();
    }

    private void showToast(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cart reloads only when FillOrderActivity returns RESULT_OK with a true isAccount
        // extra; any other result leaves it as it is.
        if (data != null) {
            if (requestCode == REQUESTACCOUNT && resultCode == Activity.RESULT_OK) {
                boolean isAccount = data.getBooleanExtra("isAccount", false);
                if (isAccount)// 结算成功时重新加载购物车
                    loadData();
            }
        }
    }

    /**
     * Fetches the cart off the main thread and rebuilds mData on the main thread; the loading view
     * shows for the duration, and noData only when the server returns an empty list.
     */
    private class LoadCartTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadding.setVisibility(View.VISIBLE);
            noData.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // The outcome is packed into one shape, resultCode plus result, so onPostExecute can
            // branch on it: either the normal code with the raw response body, or an error code
            // with its message from string resources.
            JSONObject result = new JSONObject();
            try {
                String resultStr = ApiService.shoppingCart(mActivity, null);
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
                // A JSONException from put leaves no usable result, so null is returned.
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadding.setVisibility(View.GONE);
            if (TextUtils.isEmpty(result.toString())) {
                showToast("获取购物车失败,请稍后重试");
            } else {
                try {
                    // Any resultCode other than the normal code means result holds an error
                    // message, which the else branch shows as a toast.
                    if (result.getString("resultCode").equals(
                            Util.getString(mActivity,
                                    R.string.http_normal_code))) {// 网络访问正常
                        JSONObject json = new JSONObject(
                                result.getString("result"));
                        // A false success flag is treated as the user not being logged in.
                        if (json.getBoolean("success")) {// 返回的数据正确
                            JSONArray data = json.getJSONArray("data");
                            List<Map<String, String>> group = null;
                            String shopName = null;
                            // The empty view is shown for an empty cart.
                            if (data.length() == 0)
                                noData.setVisibility(View.VISIBLE);
                            // Consecutive items with the same shop name share one group, and a
                            // group is stored in mData when the name changes; because
                            // currentShopName is the same literal for every item, all rows end up
                            // in a single group.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject itemJson = data.getJSONObject(i);
                                String currentShopName = "淘店铺";// 商品所属店铺
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("id", itemJson.getString("id"));
                                map.put("productName",
                                        itemJson.getString("productName"));
                                map.put("productCount",
                                        itemJson.getString("number"));
                                map.put("productPrice",
                                        itemJson.getString("price"));
                                map.put("productPv",
                                        itemJson.getString("pv"));
                                map.put("productWeight",
                                        itemJson.getString("weight"));
                                map.put("productAttibute",
                                        itemJson.getString("attr"));
                                map.put("productType",
                                        itemJson.getString("goodsType"));
                                map.put("imageUrl", itemJson.getString("pic"));
                                map.put("p_id", itemJson.getString("p_id"));
                                // Every loaded row starts checked.
                                map.put("check", "1");
                                if (shopName == null) {
                                    group = new ArrayList<Map<String, String>>();
                                    shopName = currentShopName;
                                } else if (!currentShopName.equals(shopName)) {// 不是同一个店铺的商品
                                    mData.put(shopName, group);
                                    group = new ArrayList<Map<String, String>>();
                                    shopName = currentShopName;
                                }
                                group.add(map);
                            }
                            // The last group is stored here because the loop stores a group only
                            // when the next item's shop differs; an empty data array leaves mData
                            // empty.
                            if (group != null && group.size() > 0)
                                mData.put(shopName, group);
                            mAdapter.notifyDataSetChanged();
                        } else {// 用户未登陆
                            // Opens LoginActivity with type "cart" and the MainActivity class
                            // name, then calls returnHome on the host after 50 ms.
                            Intent i = new Intent(mActivity, LoginActivity.class);
                            Bundle b = new Bundle();
                            b.putString("type", "cart");
                            i.putExtra("className",
                                    "com.dordetor.app.mall.MainActivity");
                            i.putExtras(b);
                            startActivity(i);
                            mActivity.overridePendingTransition(
                                    R.anim.enter_anim, R.anim.exit_anim);
                            handle.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.returnHome();
                                }
                            }, 50);
                        }
                    } else {
                        showToast(result.getString("result"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("获取购物车失败,请稍后重试");
                }
            }
        }
    }

    /**
     * Sends the comma-joined ids of checked rows to ApiService.deleteGooods and, when the server
     * accepts, removes the same rows locally without reloading the cart.
     */
    private class DeleteCartTask extends AsyncTask<String, Void, JSONObject> {
        private ProgressDialog load;// 加载中弹出框

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is cancelable, so the back key can close it, but
            // setCanceledOnTouchOutside(false) keeps outside taps from closing it; the task keeps
            // running either way.
            load = ProgressDialog.show(mActivity, "温馨提示", "正在删除购物车里的商品",
                    false, true);
            load.setCanceledOnTouchOutside(false);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject result = new JSONObject();
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            // params[0] is the id string built in onClick, sent as the single "id" form field.
            list.add(new BasicNameValuePair("id", params[0]));
            try {
                String resultStr = ApiService.deleteGooods(mActivity, list);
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
            // Dismissed only if still showing, since the user may already have closed it with the
            // back key.
            if (load != null && load.isShowing())
                load.dismiss();
            if (TextUtils.isEmpty(result.toString())) {
                showToast("删除购物车里的商品失败,请稍后重试");
            } else {
                try {
                    if (result.getString("resultCode").equals(
                            Util.getString(mActivity,
                                    R.string.http_normal_code))) {// 网络访问正常
                        JSONObject json = new JSONObject(
                                result.getString("result"));
                        // Any non-null isLogin value in the reply, or a false success, sends the
                        // user to LoginActivity and leaves mData unchanged.
                        if (!json.isNull("isLogin") || !json.getBoolean("success")) {// 未登录或删除失败时跳转登录
                            Intent i = new Intent(mActivity, LoginActivity.class);
                            startActivity(i);
                            mActivity.overridePendingTransition(
                                    R.anim.enter_anim, R.anim.exit_anim);
                        } else {
                            // 删除操作成功，将可以删除的商品从集合中移除
                            showToast(json.getString("msg"));
                            // Groups and mayDeteled are walked in step by index i, relying on
                            // mData.values() yielding groups in the order used when mayDeteled was
                            // built; List.remove(Object) drops the first row whose map content
                            // equals the saved one.
                            if (mayDeteled.size() > 0) {
                                Iterator<List<Map<String, String>>> groupIt = mData
                                        .values().iterator();
                                int i = 0;
                                while (groupIt.hasNext()) {
                                    List<Map<String, String>> group = groupIt.next();
                                    List<Map<String, String>> deleted = mayDeteled
                                            .get(i);
                                    for (int j = 0; j < deleted.size(); j++)
                                        group.remove(deleted.get(j));
                                    i++;
                                }
                            }
                            mAdapter.notifyDataSetChanged();// 刷新数据源
                        }
                    } else {
                        showToast(result.getString("result"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("删除购物车里的商品失败,请稍后重试");
                }
            }
        }
    }

    @Override
    public void callback(boolean isAllSelect) {
        allSelect.setChecked(isAllSelect);
    }
}
