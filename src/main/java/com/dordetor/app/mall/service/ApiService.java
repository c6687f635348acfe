/*
 * Wraps each server endpoint of the mall backend in one static method that builds the request URL
 * and hands the network call to HttpUtils, returning its string result unchanged. Each URL is one
 * of two base URLs plus a fixed endpoint path. Query-style calls turn their NameValuePair list
 * into a query string with convertUrlParm and go through HttpUtils.getApi. Calls that submit data,
 * such as login, addToCart, submitOrder and pay, send the list to HttpUtils.postApi instead. The
 * class keeps no state beyond the two URL constants, so its methods can be called in any order.
 */
package com.dordetor.app.mall.service;

import android.content.Context;

import com.dordetor.app.mall.exceptions.AccessInternetException;
import com.dordetor.app.mall.util.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

public class ApiService {
    /**
     * Base for the App/ endpoints; it equals siteRootUrl with "App/" appended, so categoryList
     * resolves under the App/ path.
     */
    private static final String rootUrl = "http://api.mall.example/App/";
    /**
     * Base for the Cart/ and Mytaozfu/ endpoints, which sit beside App/ on the server rather than
     * under it.
     */
    private static final String siteRootUrl = "http://api.mall.example/";

    /**
     * Takes no parameters, so the request URL is the bare endpoint with no query string.
     */
    public static String queryCategoryList(Context ctx) throws Exception {
        String url = rootUrl + "categoryList";
        // Returns whatever HttpUtils.getApi returns; this class does no parsing or catching of its
        // own, so any exception reaches the caller.
        return HttpUtils.getApi(ctx, url);
    }

    public static String queryCategory(Context ctx, List<NameValuePair> params) throws Exception {
        // convertUrlParm returns "" for a null or empty list, so the URL then ends at the endpoint
        // name; otherwise "?name=value&..." is appended directly after "category".
        String url = new StringBuffer(rootUrl).append("category").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String searchProduct(Context ctx, List<NameValuePair> params) throws Exception {
        String url = new StringBuffer(rootUrl).append("searchProduct").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String queryPview(Context ctx, List<NameValuePair> params) throws Exception {
        String url = new StringBuffer(rootUrl).append("pview").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String queryRelevanceProduct(Context ctx, List<NameValuePair> params) throws Exception {
        String url = new StringBuffer(rootUrl).append("RelevanceProduct").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String queryAttributeProduct(Context ctx, List<NameValuePair> params) throws Exception {
        String url = new StringBuffer(rootUrl).append("AttributeProduct").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String queryBannerList(Context ctx, List<NameValuePair> params) throws Exception {
        String url = new StringBuffer(rootUrl).append("bannerList").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String queryPackAges(Context ctx, List<NameValuePair> params) throws Exception {
        String url = new StringBuffer(rootUrl).append("packAges").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    /**
     * 热卖商品列表的接口
     */
    public static String queryHotSaleProducts(Context ctx, List<NameValuePair> params) throws Exception {
        String url = new StringBuffer(rootUrl).append("hotSaleProducts").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String queryPromotionsProducts(Context ctx, List<NameValuePair> params) throws Exception {
        String url = new StringBuffer(rootUrl).append("promotionsProducts").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    /**
     * The credentials travel in the POST body rather than the URL, and this call uses the postApi
     * overload with an extra true argument that the other POST calls leave out.
     */
    public static String login(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(rootUrl).append("login").toString();
        return HttpUtils.postApi(ctx, url, params, true);
    }

    /**
     * No parameters; like login, this uses the overload that takes an extra true argument, here on
     * getApi.
     */
    public static String logout(Context ctx) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(rootUrl).append("logout").toString();
        return HttpUtils.getApi(ctx, url, true);
    }

    public static String getAddress(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        // Cart and member endpoints are built on siteRootUrl, not rootUrl, while still using query
        // parameters for a GET.
        String url = new StringBuffer(siteRootUrl).append("Cart/getAddress").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String checkPackages(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Cart/checkPackages").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String editCart(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Cart/editCart").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String getMemberInfo(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Mytaozfu/memberInfo").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String shoppingCart(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Cart/shoppingCart").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String indexInterface(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(rootUrl).append("indexInterface").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String orderList(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Mytaozfu/orderList").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String orderInfo(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Mytaozfu/orderInfo").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String packagesView(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(rootUrl).append("packagesView").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String deleteGooods(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Cart/deleteCart").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String deleteOrder(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("cart/deleteOrder").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String getOrderFee(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Cart/orderFee").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String submitOrder(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        // Order submission posts params as the request body, so convertUrlParm is not used and the
        // URL carries no query string; pay, querenff, shipCartPackages, addToCart and orderPay
        // follow the same pattern.
        String url = new StringBuffer(siteRootUrl).append("Cart/newshipCart").toString();
        return HttpUtils.postApi(ctx, url, params);
    }

    public static String pay(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Cart/onlinepay").toString();
        return HttpUtils.postApi(ctx, url, params);
    }

    public static String querenff(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Mytaozfu/querenff").toString();
        return HttpUtils.postApi(ctx, url, params);
    }

    public static String shipCartPackages(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Cart/shipCartPackages").toString();
        return HttpUtils.postApi(ctx, url, params);
    }

    public static String orderConfirm(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        // Unlike the Cart calls around it that post, orderConfirm stays a GET with its parameters
        // in the query string.
        String url = new StringBuffer(siteRootUrl).append("Cart/orderConfirm").append(convertUrlParm(params)).toString();
        return HttpUtils.getApi(ctx, url);
    }

    public static String addToCart(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Cart/AddToCart").toString();
        return HttpUtils.postApi(ctx, url, params);
    }

    public static String orderPay(Context ctx, List<NameValuePair> params) throws ClientProtocolException, IOException, AccessInternetException {
        String url = new StringBuffer(siteRootUrl).append("Cart/orderPay").toString();
        return HttpUtils.postApi(ctx, url, params);
    }

    /**
     * Builds a query string from params: each name is appended as is, each value is URL-encoded as
     * UTF-8, and pairs are joined with "&". Example: [(id, 12), (kw, a b)] gives "?id=12&kw=a+b",
     * since URLEncoder turns a space into "+". A null list yields "".
     */
    private static String convertUrlParm(List<NameValuePair> params) throws UnsupportedEncodingException {
        if (params != null) {
            StringBuffer paramSb = new StringBuffer();
            for (NameValuePair nameValuePair : params) {
                // String.valueOf turns a null value into the text "null" before encoding; names
                // are not encoded, so they must already be URL-safe.
                paramSb.append(nameValuePair.getName()).append("=").append(URLEncoder.encode(String.valueOf(nameValuePair.getValue()), "UTF-8")).append("&");
            }
            // Runs only when at least one pair was written: the trailing "&" is dropped and "?" is
            // prefixed, so an empty list gives "" rather than a lone "?".
            if (paramSb.length() != 0) {
                paramSb.deleteCharAt(paramSb.length() - 1);
                paramSb.insert(0, "?");
            }
            return paramSb.toString();
        }

        return "";
    }

    public static String uploadPicture(Context ctx, File file) throws Exception {
        // Hands the file and the App/uploadPicture URL to HttpUtils.uploadFile; no query
        // parameters are added.
        String url = new StringBuffer(rootUrl).append("uploadPicture").toString();
        return HttpUtils.uploadFile(ctx, file, url);
    }
}
