/*
 * Sends GET, form-POST and multipart-upload requests and downloads bitmaps through Apache
 * HttpClient, carrying a login session between calls as cookies kept in default shared preferences
 * under Constants.SESSIONID, as a JSON object of cookie name to value. The GET, POST and upload
 * methods each take a fresh client from getHttpClient and load the stored cookies into it with
 * setSession before executing. On HTTP 200 they merge the response cookies back with saveSession,
 * or drop the stored entry on logout, and return the body as text. Any other status becomes an
 * AccessInternetException carrying the code, and each public method shuts its client's connection
 * manager down in finally. downloadBitmap sends no session and decodes the body through
 * FlushedInputStream, while a second getHttpClient overload lazily builds one shared pooled client
 * in the static field.
 */
package com.dordetor.app.mall.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dordetor.app.mall.exceptions.AccessInternetException;
import com.dordetor.app.mall.util.Constants;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来访问服务器
 */
public class CustomHttpClient {

    private static String TAG = CustomHttpClient.class.getSimpleName();
    private static final String CHARSET_UTF8 = "UTF-8";
    /**
     * Set only by the two-argument getHttpClient, which builds it once and then keeps returning
     * it; the one-argument getHttpClient, which every request method here calls, never reads it.
     */
    private static HttpClient customerHttpClient;

    /**
     * Private so the class can't be instantiated from outside; all access goes through the static
     * methods.
     */
    private CustomHttpClient() {
    }

    // 保证skip能跳过所需的字节数
    static class FlushedInputStream extends FilterInputStream {

        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        /**
         * Loops until n bytes are skipped or the stream ends. When the wrapped stream's skip
         * returns 0, one byte is read instead and counts as skipped; if that read returns -1 the
         * loop stops and the shorter total is returned. Example: n = 10, wrapped skip returns 4,
         * then 0 with a byte read, so the total is 5 and the next pass asks the wrapped stream for
         * the remaining 5.
         */
        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break;
                    } else {
                        bytesSkipped = 1;
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /**
     * 提交POST请求
     *
     * @param url
     * @param nameValueParams
     * @return
     * @throws IOException
     */
    public static String PostFromWebByHttpClient(Context context, String url,
                                                 List<NameValuePair> nameValueParams, boolean isLogin) throws ClientProtocolException, IOException, AccessInternetException {

        // Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8, so non-ASCII
        // parameter values are percent-encoded from their UTF-8 bytes.
        UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
                nameValueParams, CHARSET_UTF8);
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(urlEncodedFormEntity);
        HttpClient client = getHttpClient(context);
        try {
            // Must run before execute so the stored cookies go out with this request; it swaps in
            // a new cookie store built from preferences.
            setSession(client, context);
            HttpResponse httpResponse = client.execute(httpPost);
            int responseStatus = httpResponse.getStatusLine().getStatusCode();
            if (responseStatus == HttpStatus.SC_OK) {
                // Only a login call writes the response cookies to preferences here; with isLogin
                // false a successful request leaves the stored session as it was, unlike the
                // overload without the flag.
                if (isLogin) {
                    saveSession(client, context);
                }
                HttpEntity resEntity = httpResponse.getEntity();
                // A response without an entity gives null rather than an empty string, so callers
                // must handle a null result on success.
                return resEntity == null ? null : EntityUtils.toString(
                        resEntity, CHARSET_UTF8);
            } else {
                // Any status other than exactly 200, such as 201 or 404, ends up here; the finally
                // block below still runs and shuts the client down.
                throw new AccessInternetException("访问网络失败,失败码为:"
                        + responseStatus);
            }
        } finally {
            // The client is made for this call alone, so shutting it down releases its connection,
            // whatever the status, once the body has been read.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * 提交POST请求
     *
     * @param url
     * @param nameValueParams
     * @return
     * @throws IOException
     */
    public static String PostFromWebByHttpClient(Context context, String url,
                                                 List<NameValuePair> nameValueParams) throws ClientProtocolException, IOException, AccessInternetException {

        UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
                nameValueParams, CHARSET_UTF8);
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(urlEncodedFormEntity);
        HttpClient client = getHttpClient(context);
        try {
            setSession(client, context);
            HttpResponse httpResponse = client.execute(httpPost);
            int responseStatus = httpResponse.getStatusLine().getStatusCode();
            if (responseStatus == HttpStatus.SC_OK) {
                // This overload always merges the response cookies into the stored session after a
                // 200.
                saveSession(client, context);
                HttpEntity resEntity = httpResponse.getEntity();
                return resEntity == null ? null : EntityUtils.toString(
                        resEntity, CHARSET_UTF8);
            } else {
                throw new AccessInternetException("访问网络失败,失败码为:"+responseStatus);
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * 提交GET请求
     *
     * @param context
     * @param url
     * @return
     * @throws IOException
     * @throws ClientProtocolException
     */
    public static String getFromWebByHttpClient(Context context, String url) throws ClientProtocolException,
            IOException, AccessInternetException {
        Log.d(TAG, "getFromWebByHttpClient url = " + url);
        HttpGet httpRequest = new HttpGet(url);
        // 设置访问编码
        httpRequest.addHeader("Content-Type", "application/plain");
        httpRequest.addHeader("charset", CHARSET_UTF8);
        httpRequest.addHeader("Accept-Charset", CHARSET_UTF8);
        HttpClient httpclient = getHttpClient(context);
        try {
            setSession(httpclient, context);
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            int responseStatus = httpResponse.getStatusLine().getStatusCode();
            if (responseStatus == HttpStatus.SC_OK) {
                saveSession(httpclient, context);
                // EntityUtils uses the charset the response declares and falls back to UTF-8 only
                // when none is given.
                return EntityUtils.toString(httpResponse.getEntity(), CHARSET_UTF8);
            } else {
                throw new AccessInternetException("访问网络失败,失败码为:"
                        + responseStatus);
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * @param context
     * @param url
     * @param isLogout
     * @return
     * @throws IOException
     * @throws ClientProtocolException
     * @throws AccessInternetException
     */
    public static String getFromWebByHttpClient(Context context, String url, boolean isLogout) throws ClientProtocolException,
            IOException, AccessInternetException {
        Log.d(TAG, "getFromWebByHttpClient url = " + url);
        HttpGet httpRequest = new HttpGet(url);
        // 设置访问编码
        httpRequest.addHeader("Content-Type", "application/plain");
        httpRequest.addHeader("charset", CHARSET_UTF8);
        httpRequest.addHeader("Accept-Charset", CHARSET_UTF8);
        HttpClient httpclient = getHttpClient(context);
        try {
            setSession(httpclient, context);
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            int responseStatus = httpResponse.getStatusLine().getStatusCode();
            if (responseStatus == HttpStatus.SC_OK) {
                // On logout the whole stored session entry is removed rather than merged, so the
                // next setSession finds nothing and sends no cookies.
                if (isLogout) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .remove(Constants.SESSIONID).commit();
                } else {
                    saveSession(httpclient, context);
                }
                return EntityUtils.toString(httpResponse.getEntity(), CHARSET_UTF8);
            } else {
                throw new AccessInternetException("访问网络失败,失败码为:"
                        + responseStatus);
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * 向服务器上传文件
     *
     * @param context    上下文
     * @param uploadFile 上传文件
     * @param actionUrl  服务器地址
     * @return String 服务器返回值
     */
    public static String uploadFile(Context context, File uploadFile, String actionUrl) throws ClientProtocolException, IOException, AccessInternetException {
        HttpPost httpPost = new HttpPost(actionUrl);
        MultipartEntity mpEntity = new MultipartEntity();
        ContentBody cbFile = new FileBody(uploadFile);
        // The file goes out as a single multipart part named "userfile", the field name the server
        // must read it from.
        mpEntity.addPart("userfile", cbFile);
        // 设置参数
        httpPost.setEntity(mpEntity);
        HttpClient client = getHttpClient(context);
        try {
            setSession(client, context);
            HttpResponse httpResponse = client.execute(httpPost);
            int responseStatus = httpResponse.getStatusLine().getStatusCode();
            if (responseStatus == HttpStatus.SC_OK) {
                saveSession(client, context);
                HttpEntity resEntity = httpResponse.getEntity();
                return resEntity == null ? null : EntityUtils.toString(
                        resEntity, CHARSET_UTF8);
            } else {
                throw new AccessInternetException("访问网络失败,失败码为:"
                        + responseStatus);
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Merges the client's cookies into the JSON kept under SESSIONID: a cookie with a non-empty
     * value overwrites its name, and one with an empty value deletes it. Example: stored
     * {"a":"1","b":"2"} with response cookies a=3 and b="" becomes {"a":"3"}. Only names and
     * values are kept, not domain, path or expiry. The cast holds because getHttpClient returns a
     * DefaultHttpClient, and any failure, including stored text that isn't valid JSON, is printed
     * and leaves the stored value unchanged.
     */
    private static void saveSession(HttpClient client, Context context) {
        try {
            CookieStore cookieStore = ((DefaultHttpClient) client)
                    .getCookieStore();
            List<Cookie> cookies = cookieStore.getCookies();
            // With no cookies at all nothing is written, so a response without Set-Cookie keeps
            // the earlier session intact.
            if (cookies.size() > 0) {
                String storedSession = PreferenceManager
                        .getDefaultSharedPreferences(context).getString(
                                Constants.SESSIONID, null);
                JSONObject json;
                // Starting from the stored object lets cookies not present in this response
                // survive the merge.
                if (!TextUtils.isEmpty(storedSession)) {
                    json = new JSONObject(storedSession);
                } else {
                    json = new JSONObject();
                }
                for (int i = 0; i < cookies.size(); i++) {
                    System.out.println("保存的cookie" + cookies.get(i).getName());
                    if (TextUtils.isEmpty(cookies.get(i).getValue())) {
                        json.remove(cookies.get(i).getName());
                    } else {
                        json.put(cookies.get(i).getName(), cookies.get(i)
                                .getValue());
                    }
                }
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(Constants.SESSIONID, json.toString()).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new BasicCookieStore from the stored JSON, one cookie per key, and installs it on
     * the client in place of its own store. A missing or empty entry leaves the client's store
     * alone. If parsing or reading a value throws JSONException, the exception is printed and the
     * new store is never installed.
     */
    private static void setSession(HttpClient client, Context context) {
        String storedSession = PreferenceManager.getDefaultSharedPreferences(
                context).getString(Constants.SESSIONID, null);
        if (!TextUtils.isEmpty(storedSession)) {
            try {
                JSONObject json = new JSONObject(storedSession);
                Iterator<String> it = json.keys();
                CookieStore cookieStore = new BasicCookieStore();
                while (it.hasNext()) {
                    String name = it.next();
                    String value = json.getString(name);
                    BasicClientCookie urlCookie = new BasicClientCookie(name,
                            value);
                    // Each restored cookie gets this same fixed domain and no path or expiry, so
                    // the client only sends them on requests whose host matches that domain.
                    urlCookie.setDomain("mall.example");
                    cookieStore.addCookie(urlCookie);
                    System.out.println("设置的cookie" + name);
                }
                ((DefaultHttpClient) client).setCookieStore(cookieStore);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null on any non-200 status, on a response without an entity, on an IOException while
     * reading, or on any exception during the request. No stored session is sent, and the
     * response's cookies are not saved.
     */
    public static Bitmap downloadBitmap(Context context, String url) {
        final HttpClient client = getHttpClient(context);
        final HttpGet getRequest = new HttpGet(url);
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.w(TAG, "Error " + statusCode
                        + " while retrieving bitmap from " + url);
                return null;
            }
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    final FilterInputStream fit = new FlushedInputStream(
                            inputStream);
                    // The stream is wrapped so that skip calls made while decoding move the full
                    // requested distance; decodeStream itself returns null when the bytes are not
                    // an image it can decode.
                    return BitmapFactory.decodeStream(fit);
                } catch (IOException e) {
                    // An IOException while reading is only printed here; control then falls
                    // through to the final return null.
                    e.printStackTrace();
                } finally {
                    // The inner finally closes the stream and consumes the entity before the outer
                    // finally shuts the client down, so both run even when decoding throws.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            // Aborting the request drops its connection before the outer finally shuts the manager
            // down.
            getRequest.abort();
            Log.w(TAG, "I/O error while retrieving bitmap from " + url, e);
        } catch (IllegalStateException e) {
            getRequest.abort();
            Log.w(TAG, "Incorrect URL: " + url);
        } catch (Exception e) {
            getRequest.abort();
            Log.w(TAG, "Error while retrieving bitmap from " + url, e);
        } finally {
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Ignores context and returns a new DefaultHttpClient with default parameters on every call,
     * so nothing is shared between requests. Each caller therefore owns its client and must shut
     * its connection manager down, as every method here does in finally. The casts in saveSession
     * and setSession rely on this returning a DefaultHttpClient.
     */
    private static synchronized HttpClient getHttpClient(Context context) {
        return new DefaultHttpClient();
    }

    /**
     * Builds the shared client on the first call and returns the same instance afterwards;
     * synchronized keeps two threads from both seeing null and building two. The context and tag
     * arguments are not used.
     */
    private static synchronized HttpClient getHttpClient(Context context, boolean tag) {
        if (null == customerHttpClient) {
            HttpParams params = new BasicHttpParams();
            // 设置一些基本参数
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            // Makes UTF-8 the default content charset for request bodies that don't set their own.
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            // With expect-continue on, requests with a body first send the headers with Expect:
            // 100-continue and wait for the server to accept before sending the body.
            HttpProtocolParams.setUseExpectContinue(params, true);
            HttpProtocolParams
                    .setUserAgent(
                            params,
                            "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) "
                                    + "AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
            // 超时设置
            /* 从连接池中取连接的超时时间 */
            ConnManagerParams.setTimeout(params, 1000);
            /* 连接超时 */
            HttpConnectionParams.setConnectionTimeout(params, 2000);
            /* 请求超时 */
            HttpConnectionParams.setSoTimeout(params, 4000);

            // 设置我们的HttpClient支持HTTP和HTTPS两种模式
            SchemeRegistry schReg = new SchemeRegistry();
            // Plain http uses port 80 by default and https uses port 443 with the default SSL
            // socket factory; a URL with any other scheme has no registered entry.
            schReg.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schReg.register(new Scheme("https", SSLSocketFactory
                    .getSocketFactory(), 443));

            // 使用线程安全的连接管理来创建HttpClient
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                    params, schReg);
            customerHttpClient = new DefaultHttpClient(conMgr, params);
        }
        return customerHttpClient;
    }

}
