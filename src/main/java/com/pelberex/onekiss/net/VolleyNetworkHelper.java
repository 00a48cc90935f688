/*
 * Sends requests to a backend whose JSON replies carry CODE, MSG and RESULT fields, and loads
 * images, all through Volley. Each request method optionally shows a progress dialog, builds a
 * Volley request with a three-minute timeout and one retry, and queues it. When the reply arrives,
 * the method hides the dialog and routes the outcome to one PostResponseCallBack method: success,
 * lost session, business error or network error. Some requests save the reply's Set-Cookie into
 * ApplicationController.cookies and others send that value back, which lets them share one
 * session. Image methods check a stored record of each URL and a bitmap cache before downloading
 * through a lazily built image queue, and uploads use their own multipart queue.
 */
package com.pelberex.onekiss.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.ImgUrl;
import com.pelberex.onekiss.service.download.ImgUrlDao;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.CustomNetworkImageView;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyNetworkHelper {

    /**
     * 广播的action
     */
    public final static String BROADCAST_ACTION = "com.pelberex.onekiss";
    /**
     * Every JSON-parsing success branch reads this key with getString. Android's org.json turns a
     * nested object or array into its JSON text, so SuccResponse receives a string either way.
     */
    public final static String RESULT = "RESULT";// 成功时,结果数据在Json中的标签

    /**
     * 返回数据状态码
     */
    public final static String RESULT_OK = "0000";// 成功
    /**
     * Codes are compared with String.equals against the CODE value, so the server must send the
     * exact four-character string. A numeric 0 would be read as "0" and would not match.
     */
    public final static String RESULT_TOKEN = "0001";// 登录失效
    public final static String RESULT_TOKEN_TOW = "2101";// 登录失效
    public final static String RESULT_USER_NO_EXIST = "1010";// 用户不存在


    /**
     * Used both for an empty body and, in the JSON-parsing methods, for any JSONException, such as
     * a missing CODE, MSG or RESULT key or a body that is not JSON. Callers cannot tell these
     * cases apart by code.
     */
    public final static String ERRAR_CODE_RESOPN_EMPTY = "999";// 服务器返回数据为空
    public final static String ERRAR_MSG_RESOPN_EMPTY = "服务器返回数据为空";// 服务器返回数据为空
    /**
     * 180000 ms. With DefaultRetryPolicy(timeout, 1, 1.0F), the first attempt waits up to 180000
     * ms. Volley then retries once with the timeout grown by timeout × backoff to 360000 ms, so a
     * silent server holds a request about nine minutes before the error listener runs.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 3 * 60 * 1000;//定义超时时间,3分钟

    public static String cookies = "cookies";

    /**
     * Synchronized on the class, so replies finishing together on different dispatcher threads
     * write the shared cookie one at a time. Only the value kept under "Set-Cookie" in Volley's
     * header map is stored.
     */
    private static synchronized void saveCookie(NetworkResponse response) {
        String cookie = response.headers.get("Set-Cookie");
        if (cookie != null) {
            ApplicationController.cookies = cookie;
        }
    }

    /**
     * Outcome callbacks for one request. SuccResponse gets the RESULT value, or the raw body in
     * the string-only methods. ErrorResponse gets the server's CODE and MSG or the local "999"
     * code, and NetErrorResponse covers Volley errors. LogoutResponse defaults to doing nothing,
     * so implementers override it only if they react to a lost session.
     */
    public interface PostResponseCallBack {

        //网络请求异常或者错误
        void NetErrorResponse();

        //和后台对接通信成功，且返回数据项目逻辑正确
        void SuccResponse(String result);
        //请求服务器数据成功，但并不是项目上数据逻辑的正确返回
        void ErrorResponse(String err_code, String err_msg);

        //登陆失效，需要重新登陆
        default void LogoutResponse() {}
    }

    /**
     * Passes isShowText as true; the dialog itself still appears only when
     * StringUtils.isEmptyNull(dialogMsg) is false.
     */
    public static void doPostResultString(Context context, String url, Map<String,String> params, String dialogMsg, PostResponseCallBack postResponseCallBack) {
        doPostResultString(context, url, params, dialogMsg, postResponseCallBack, true);
    }

    /**
     * @param context                :上下文
     * @param url                    :网络拼接地址
     * @param params                 :发送服务器的Map类型的参数
     * @param dialogMsg              :等待网络返回时的提示。如果空，则不显示对话框
     * @param postResponseCallBack   :网络访问的异步处理回调
     * @param isShowText             :对话框上是否显示提示文本
     */
    public static <T> void doPostResultString(final Context context,
                                              final String url,
                                              final Map<String,String> params,
                                              String dialogMsg,
                                              final PostResponseCallBack postResponseCallBack,
                                              boolean isShowText) {
        // The dialog is shown before the request is queued and hidden as the first step of both
        // listeners, before any callback runs.
        showDialog(context, dialogMsg, isShowText);
        // The log uses System.out only when isPrintLog is set. new JSONObject(params) only renders
        // the form map for reading; the request sends it as form fields through getParams.
        if (ApplicationController.isPrintLog) {
            System.out.println("-----URL---->" + url + "\n-----终端请求数据---->" + new JSONObject(params));
        }
        CharsetStringRequest postRequest = new CharsetStringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideDialog();
                        if (ApplicationController.isPrintLog) {
                            System.out.println("-----URL---->" + url + "\n-----服务器返回数据---->" + response);
                        }
                        if (response != null && !response.equals("")) {
                            try {
                                JSONObject resJsonObject = new JSONObject(response);
                                // getString throws JSONException when CODE is absent, which lands
                                // in the catch below rather than the empty-body branch. For
                                // example, a body of {} yields ErrorResponse("999", data_exception
                                // text).
                                String result = resJsonObject.getString("CODE");
                                if (!StringUtils.isEmpty(result) && result.equals(RESULT_OK)) {// 当服务器返回状态码为RESULT_OK时,表示成功的类型
                                    // A reply of {"CODE":"0000"} with no RESULT key throws here,
                                    // so the caller gets ErrorResponse instead of SuccResponse.
                                    postResponseCallBack.SuccResponse(resJsonObject.getString(RESULT));
                                } else if (!StringUtils.isEmpty(result)
                                        && (result.equals(RESULT_TOKEN) || result.equals(RESULT_TOKEN_TOW) || result.equals(RESULT_USER_NO_EXIST))) {
                                    // MSG is read before the stored credentials are cleared. A
                                    // logout reply without MSG therefore throws, leaves account,
                                    // token and user id untouched, and reports a data exception
                                    // instead of calling LogoutResponse.
                                    String errorMsg = resJsonObject.getString("MSG");
                                    ToastUtils.showToast(context, errorMsg, Toast.LENGTH_LONG);
                                    // The three stores are blanked with empty strings before
                                    // LogoutResponse runs, so a callback that reads them already
                                    // sees them empty.
                                    SharePreferenceManager.instance().saveAccount(context, "");
                                    SharePreferenceManager.instance().saveToken(context, "");
                                    SharePreferenceManager.instance().saveUserId(context, "");

                                    postResponseCallBack.LogoutResponse();
                                } else {
                                    // 请求服务器成功,但是项目的逻辑返回错误的返回
                                    String errorMsg = resJsonObject.getString("MSG");
                                    String err_code = resJsonObject.getString("CODE");
                                    // The user has already seen MSG as a toast when ErrorResponse
                                    // runs. For example, CODE "3000" with MSG "x" toasts "x" and
                                    // then calls ErrorResponse("3000", "x").
                                    ToastUtils.showToast(context, errorMsg, Toast.LENGTH_LONG);
                                    postResponseCallBack.ErrorResponse(err_code, errorMsg);

                                }
                            } catch (JSONException e) {
                                // Any JSONException from the CODE, MSG or RESULT reads ends here.
                                // It toasts the localized data_exception text and passes that text
                                // with the "999" code.
                                ToastUtils.showToast(context, context.getString(R.string.data_exception),
                                        Toast.LENGTH_LONG);
                                postResponseCallBack.ErrorResponse(ERRAR_CODE_RESOPN_EMPTY,
                                        context.getString(R.string.data_exception));
                            }
                        } else {
                            // 当服务器没有返回任何数据的时候
                            ApplicationController.getInstance().showToast(context, ERRAR_MSG_RESOPN_EMPTY);
                            postResponseCallBack.ErrorResponse(ERRAR_CODE_RESOPN_EMPTY, ERRAR_MSG_RESOPN_EMPTY);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every VolleyError ends here, whether a timeout after the retry, no connection,
                // an HTTP error status or a parse failure. No toast is shown and no error details
                // are passed on.
                hideDialog();
                // 网络请求异常或者错误
                postResponseCallBack.NetErrorResponse();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley encodes this map as the POST form body when the request is sent. The
                // caller's own map object is returned, so entries the caller changes before
                // sending can still reach the body.
                return params;
            }

            // 解析服务器返回的头信息,拿到cookie
            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                Response<String> superResponse = super.parseNetworkResponse(response);
                // Volley calls this on its network thread. A reply with a Set-Cookie header
                // overwrites the shared static cookie; a reply without one leaves it as it was.
                saveCookie(response);
                return superResponse;
            }

            // 添加头信息,放进去cookie
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Sends whatever ApplicationController.cookies holds at send time, which is the
                // cookie from the most recent cookie-saving reply that carried one.
                headers.put("Cookie", ApplicationController.cookies);
                return headers;
            }
        };

        // Same policy as the other text and upload requests; MY_SOCKET_TIMEOUT_MS explains the
        // resulting timings.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0F)
        );
        // 加入网络访问的队列请求
        ApplicationController.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Same shorthand as doPostResultString, for the JSON-body variant.
     */
    public static void doPostResultJson(Context context, String url, JSONObject params, String dialogMsg, PostResponseCallBack postResponseCallBack) {
        doPostResultJson(context, url, params, dialogMsg, postResponseCallBack, true);
    }

    /**
     * @param context                :上下文
     * @param url                    :网络拼接地址
     * @param params                 :发送服务器的json类型的参数
     * @param dialogMsg              :等待网络返回时的提示。如果空，则不显示对话框
     * @param postResponseCallBack   :网络访问的异步处理回调
     * @param isShowText             :对话框上是否显示提示文本
     */
    public static <T> void doPostResultJson(final Context context,
                                            final String url,
                                            final JSONObject params,
                                            String dialogMsg,
                                            final PostResponseCallBack postResponseCallBack,
                                            boolean isShowText) {
        showDialog(context, dialogMsg, isShowText);
        if (ApplicationController.isPrintLog) {
            System.out.println("-----URL---->" + url + "\n-----终端请求数据---->" + params);
        }
        // Unlike doPostResultString, the JSON object is passed as the request body argument, and
        // the reply arrives already parsed as a JSONObject.
        CharsetJsonRequest postRequest = new CharsetJsonRequest(Request.Method.POST, url,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideDialog();
                if (ApplicationController.isPrintLog) {
                    System.out.println("\n-----服务器返回数据---->" + response);
                }
                if (response != null && !response.toString().equals("")) {
                    try {
                        String result = response.getString("CODE");
                        if (!StringUtils.isEmpty(result) && result.equals(RESULT_OK)) {// 当服务器返回状态码为RESULT_OK时,表示成功的类型
                            postResponseCallBack.SuccResponse(response.getString(RESULT));
                        } else if (!StringUtils.isEmpty(result)
                                && (result.equals(RESULT_TOKEN) || result.equals(RESULT_TOKEN_TOW) || result.equals(RESULT_USER_NO_EXIST))) {
                            // Logout handling matches the string variant: MSG is toasted, the
                            // three stores are blanked, then LogoutResponse runs.
                            String errorMsg = response.getString("MSG");
                            ToastUtils.showToast(context, errorMsg, Toast.LENGTH_LONG);
                            SharePreferenceManager.instance().saveAccount(context, "");
                            SharePreferenceManager.instance().saveToken(context, "");
                            SharePreferenceManager.instance().saveUserId(context, "");

                            postResponseCallBack.LogoutResponse();
                        } else {
                            // 请求服务器成功,但是项目的逻辑返回错误的返回
                            String errorMsg = response.getString("MSG");
                            String err_code = response.getString("CODE");

                            // This variant shows no toast for a business error or for a
                            // JSONException, so in those cases all user feedback is left to the
                            // caller.
                            postResponseCallBack.ErrorResponse(err_code, errorMsg);
                        }
                    } catch (JSONException e) {
                        postResponseCallBack.ErrorResponse(ERRAR_CODE_RESOPN_EMPTY,
                                context.getString(R.string.data_exception));
                    }
                } else {
                    // 当服务器没有返回任何数据的时候
                    ApplicationController.getInstance().showToast(context, ERRAR_MSG_RESOPN_EMPTY);
                    postResponseCallBack.ErrorResponse(ERRAR_CODE_RESOPN_EMPTY, ERRAR_MSG_RESOPN_EMPTY);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                // 网络请求异常或者错误
                postResponseCallBack.NetErrorResponse();
            }
        }) {
            // 解析服务器返回的头信息,拿到cookie
            @Override
            protected Response<JSONObject> parseNetworkResponse(
                    NetworkResponse response) {
                Response<JSONObject> superResponse = super.parseNetworkResponse(response);
                // Saves Set-Cookie from the reply even though getHeaders below sends none, so this
                // request can set the cookie that the cookie-sending methods use later.
                saveCookie(response);
                return superResponse;
            }

            // 不添加头信息
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // An empty map means this request adds no Cookie header.
                return new HashMap<String, String>();
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0F)
        );
        // 加入网络访问的队列请求
        ApplicationController.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * 打开对话框的公共方法
     */
    private static void showDialog(Context context, String msg, boolean isShowText) {
        // The dialog field holds only the latest dialog. A request with a message replaces it, and
        // a request without one leaves the earlier reference in place. hideDialog acts on that
        // stored reference, whichever request set it.
        boolean flag = StringUtils.isEmptyNull(msg);
        if (!flag)
            m_customProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(context, msg, isShowText);
    }

    // 对话框
    private static SFProgrssDialog m_customProgrssDialog = null;

    /**
     * 关闭对话框的公共方法
     */
    private static void hideDialog() {
        // The stored reference stays null until some request has shown a dialog; how a null is
        // handled is up to ProgressDialogUtils.
        ProgressDialogUtils.hideCustomProgressDialog(m_customProgrssDialog);
    }

    /**
     * GET variant for JSON replies. params is still handed to CharsetJsonRequest, and this method
     * does no isPrintLog logging of the request or reply.
     */
    public static <T> void doGetResultJson(final Context context,
                                           final String url,
                                           final JSONObject params,
                                           String dialogMsg,
                                           final PostResponseCallBack postResponseCallBack,
                                           boolean isShowText) {
        showDialog(context, dialogMsg, isShowText);
        CharsetJsonRequest postRequest = new CharsetJsonRequest(Request.Method.GET, url,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideDialog();
                if (response != null && !response.equals("")) {
                    try {
                        String result = response.getString("CODE");
                        if (!StringUtils.isEmpty(result) && result.equals(RESULT_OK)) {// 当服务器返回状态码为RESULT_OK时,表示成功的类型
                            postResponseCallBack.SuccResponse(response.getString(RESULT));
                        } else if (!StringUtils.isEmpty(result)
                                && (result.equals(RESULT_TOKEN) || result.equals(RESULT_TOKEN_TOW) || result.equals(RESULT_USER_NO_EXIST))) {
                            // Unlike the POST variants, a logout code here neither toasts nor
                            // clears the stored account, token and user id; only LogoutResponse
                            // runs.
                            postResponseCallBack.LogoutResponse();
                        } else {
                            // 请求服务器成功,但是项目的逻辑返回错误的返回
                            String errorMsg = response.getString("MSG");
                            String err_code = response.getString("CODE");
                            ToastUtils.showToast(context, errorMsg, Toast.LENGTH_LONG);
                            postResponseCallBack.ErrorResponse(err_code, errorMsg);
                        }
                    } catch (JSONException e) {
                        ToastUtils.showToast(context, context.getString(R.string.data_exception), Toast.LENGTH_LONG);
                        postResponseCallBack.ErrorResponse(ERRAR_CODE_RESOPN_EMPTY,
                                context.getString(R.string.data_exception));
                    }
                } else {
                    // 当服务器没有返回任何数据的时候
                    ApplicationController.getInstance().showToast(context, ERRAR_MSG_RESOPN_EMPTY);
                    postResponseCallBack.ErrorResponse(ERRAR_CODE_RESOPN_EMPTY, ERRAR_MSG_RESOPN_EMPTY);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                // 网络请求异常或者错误
                String message = VolleyErrorHelper.getMessage(error, context);
                // The toast text comes from VolleyErrorHelper.getMessage for the specific error,
                // unlike the two POST JSON variants, which show no toast.
                ApplicationController.getInstance().showToast(context, message);
                postResponseCallBack.NetErrorResponse();
            }
        }) {
            // 按UTF-8解析服务器返回的Json数据
            @Override
            protected Response<JSONObject> parseNetworkResponse(
                    NetworkResponse response) {
                // Decodes the body as UTF-8 regardless of any charset in Content-Type, then parses
                // it. Cache headers come from HttpHeaderParser, so Volley's cache rules apply to
                // the reply.
                Response<JSONObject> res;
                // Both catches turn a failure into a ParseError, which Volley delivers to the
                // error listener above. A malformed body therefore reaches NetErrorResponse with a
                // toast, not ErrorResponse("999").
                try {
                    String jsonString = new String(response.data, "UTF-8");
                    JSONObject jsonObject = new JSONObject(jsonString);
                    res = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    res = Response.error(new ParseError(e));
                } catch (Exception je) {
                    res = Response.error(new ParseError(je));
                }
                return res;
            }

            // 添加头信息,放进去cookie
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends the shared cookie, but this request saves none from its reply, because its
                // parseNetworkResponse does not call saveCookie.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", ApplicationController.cookies);
                return headers;
            }
        };


        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0F)
        );

        // 加入网络访问的队列请求
        ApplicationController.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * GET with no CODE handling: any non-empty body goes to SuccResponse unchanged, so callers
     * parse it themselves. The request has no params and no header overrides.
     */
    public static <T> void doGetResultString(final Context context,
                                             final String url,
                                             String dialogMsg,
                                             final PostResponseCallBack postResponseCallBack,
                                             boolean isShowText) {
        showDialog(context, dialogMsg, isShowText);
        CharsetStringRequest postRequest = new CharsetStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideDialog();
                        if (response != null && !response.equals("")) {
                            postResponseCallBack.SuccResponse(response);
                        } else {
                            // 当服务器没有返回任何数据的时候
                            ApplicationController.getInstance().showToast(context, ERRAR_MSG_RESOPN_EMPTY);
                            postResponseCallBack.ErrorResponse(ERRAR_CODE_RESOPN_EMPTY, ERRAR_MSG_RESOPN_EMPTY);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                // 网络请求异常或者错误
                VolleyErrorHelper.getMessage(error, context);
                // The toast uses the fixed R.string.net_err text for every kind of Volley error.
                ApplicationController.getInstance().showToast(context, context.getString(R.string.net_err));
                postResponseCallBack.NetErrorResponse();
            }
        });

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0F)
        );
        // 加入网络访问的队列请求
        ApplicationController.getInstance().addToRequestQueue(postRequest);
    }


    /**
     * Defaults isShowCache to false, so an image whose URL has no stored record is fetched from
     * the network.
     */
    public static void loadImageByVolley(Context context, String imageUrl, ImageView imageView, int defaultImageResId, int errorImageResId) {
        loadImageByVolley(context, imageUrl, imageView, defaultImageResId, errorImageResId, false);
    }

    /**
     * 采用volley加载图片
     *
     * @param imageUrl          图片链接
     * @param imageView         控件
     * @param context
     * @param defaultImageResId 默认图片，可以传0
     * @param errorImageResId   错误图片，可以传0
     * @param isShowCache       是否显示缓存，true：显示缓存
     */
    public static void loadImageByVolley(Context context, String imageUrl, ImageView imageView, int defaultImageResId, int errorImageResId, boolean isShowCache) {

        // VolleyImageLoader writes a record each time it runs, so any URL loaded once before has a
        // record here.
        List<ImgUrl> imgUrlList = ImgUrlDao.getInstance(context).getInfos(imageUrl);

        // When isShowCache is false and there is no record, the image is downloaded. When a record
        // exists, or isShowCache is true, the bitmap cache is tried first and the image is
        // downloaded only if the cache has nothing usable.
        if (!isShowCache && (imgUrlList == null || imgUrlList.size() <= 0)) {//不显示缓存且没有该url的记录时，直接下载图片
            VolleyImageLoader(context, imageUrl, imageView, defaultImageResId, errorImageResId);
        } else {
            Bitmap bitmap = CacheDataHelper.getInstance(context).getImageCache(imageUrl);
            // A null bitmap, or one reporting zero bytes, is treated as a miss.
            if (bitmap != null && bitmap.getByteCount() > 0) {//有缓存图片，直接拿现存的图片

                imageView.setImageBitmap(bitmap);
            } else {//图片不存在，没有下载好或者删除了，执行下载图片
                VolleyImageLoader(context, imageUrl, imageView, defaultImageResId, errorImageResId);
            }
        }
    }

    /**
     * Created once by getImageQueue and never replaced; every image download in this class goes
     * through it.
     */
    private static RequestQueue sImageQueue;

    /**
     * Synchronized, so two threads asking at once cannot build two queues. The application context
     * is used so the queue does not keep the caller's Activity alive.
     */
    private static synchronized RequestQueue getImageQueue(Context context) {
        if (sImageQueue == null) {
            sImageQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sImageQueue;
    }

    private static void VolleyImageLoader(Context context, String imageUrl, ImageView imageView, int defaultImageResId, int errorImageResId) {
        // Image loads share one request queue, created on first use.
        RequestQueue queue = getImageQueue(context);

        LruImageCache lruImageCache = LruImageCache.instance();
        // A new ImageLoader is built on every call over the shared queue, using whatever
        // LruImageCache.instance() returns as its memory cache.
        ImageLoader imageLoader = new ImageLoader(queue, lruImageCache);

        // Volley's standard listener: the view shows defaultImageResId while loading and
        // errorImageResId on failure. Passing 0 for either skips setting that image.
        ImageLoader.ImageListener listener = ImageLoader
                .getImageListener(imageView, defaultImageResId, errorImageResId);


        // Only URLs starting with "http" in any letter case, so also https, are requested. A null
        // or other URL leaves the view untouched by this loader.
        if (imageUrl != null && imageUrl.toLowerCase().startsWith("http")) {
            imageLoader.get(imageUrl, listener);
        }

        // Runs right after the request is handed to ImageLoader, without waiting for the download,
        // and also for URLs that were not requested above.
        CacheDataHelper.getInstance(context).saveImageCache(imageUrl);

        // The id is the current time in milliseconds cut to an int by Long.intValue, which keeps
        // only the low 32 bits and can be negative. The record marks the URL as seen for the check
        // in the load methods.
        ImgUrlDao.getInstance(context).saveImgUrl(new ImgUrl(new Long(System.currentTimeMillis()).intValue(), imageUrl));
    }

    /**
     * 采用CustomNetworkImageView加载图片
     *
     * @param imageUrl          图片链接
     * @param networkImageView  控件
     * @param defaultImageResId 默认图片
     * @param errorImageResId   错误图片
     * @param isShowCache       是否显示缓存，true：显示缓存
     */
    public static void showImageByNetworkImageView(Context context, String imageUrl, CustomNetworkImageView networkImageView, int defaultImageResId, int errorImageResId, boolean isShowCache) {

        List<ImgUrl> imgUrlList = ImgUrlDao.getInstance(context).getInfos(imageUrl);

        // Same decision as loadImageByVolley, except that a cache hit goes through
        // setLocalImageBitmap on the custom view.
        if (!isShowCache && (imgUrlList == null || imgUrlList.size() <= 0)) {//不显示缓存且没有该url的记录时，直接下载图片
            VolleyImageLoader(context, imageUrl, networkImageView, defaultImageResId, errorImageResId);
        } else {
            Bitmap bitmap = CacheDataHelper.getInstance(context).getImageCache(imageUrl);
            if (bitmap != null && bitmap.getByteCount() > 0) {//有缓存图片，直接拿现存的图片
                networkImageView.setLocalImageBitmap(bitmap);
            } else {//图片不存在，没有下载好或者删除了，执行下载图片
                VolleyImageLoader(context, imageUrl, networkImageView, defaultImageResId, errorImageResId);
            }
        }

    }

    private static void VolleyImageLoader(Context context, String imageUrl, CustomNetworkImageView networkImageView, int defaultImageResId, int errorImageResId) {
        RequestQueue queue = getImageQueue(context);

        LruImageCache lruImageCache = LruImageCache.instance();
        ImageLoader imageLoader = new ImageLoader(queue, lruImageCache);

        // The default and error ids are set on the view before setImageUrl, so they are in place
        // when it starts loading.
        networkImageView.setTag("url");
        networkImageView.setDefaultImageResId(defaultImageResId);
        networkImageView.setErrorImageResId(errorImageResId);
        if (imageUrl != null && imageUrl.toLowerCase().startsWith("http")) {
            // The view takes the loader and drives the request itself; non-http URLs get no
            // setImageUrl call at all.
            networkImageView.setImageUrl(imageUrl, imageLoader);
        }

        // As in the ImageView variant, the cache and the URL record are written whether or not a
        // request was made.
        CacheDataHelper.getInstance(context).saveImageCache(imageUrl);

        ImgUrlDao.getInstance(context).saveImgUrl(new ImgUrl(new Long(System.currentTimeMillis()).intValue(), imageUrl));
    }

    /**
     * 通过ImageRequest返回一个Bitmap
     *
     * @param imgUrl
     * @param imageView
     */
    public static void readBitmapViaVolley(Context context, String imgUrl, final ImageView imageView) {

        // Uses the shared image queue directly, without ImageLoader or LruImageCache.
        RequestQueue mQueue = getImageQueue(context);

        // Volley decodes the image scaled down to fit within 300 by 200 pixels, keeping its aspect
        // ratio. In ARGB_8888, at 4 bytes per pixel, the bitmap is at most 300 × 200 × 4 = 240000
        // bytes.
        ImageRequest imgRequest = new ImageRequest(
                imgUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }
                }, 300, 200,        // 图片的最大宽高
                Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            // Errors are ignored, so the view keeps whatever it was showing.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // No retry policy is set here, so ImageRequest's own policy applies rather than the
        // three-minute one.
        mQueue.add(imgRequest);
    }

    /**
     * The upload queue is built on the first upload and never replaced. It is a separate queue
     * object from the one ApplicationController adds to.
     */
    static RequestQueue mSingleQueue;

    /**
     * 添加其他文件到Volley的请求队列
     *
     * @param files       文件数组
     * @param params      文本参数
     * @param tag         标记
     */
    public static void addPutUploadFileRequest(final Context context,
                                               final String url,
                                               final Map<String, File> files,
                                               final Map<String, String> params,
                                               String dialogMsg,
                                               final Object tag,
                                               final PostResponseCallBack postResponseCallBack,
                                               boolean isShowText) {
        //请求的进度条
        showDialog(context, dialogMsg, isShowText);
        // The URL is printed regardless of isPrintLog. The first call creates a queue with
        // MultiPartStack and stores it in mSingleQueue; later calls reuse it.
        System.out.println("-----URL---->" + url);
        //新建支持文件上传的volley请求队列
        if (mSingleQueue == null) {
            mSingleQueue = Volley.newRequestQueue(context.getApplicationContext(), new MultiPartStack());
        }

        // Routes CODE, MSG and RESULT as doPostResultString does, with two differences. Logout
        // codes only call LogoutResponse, with no toast and no clearing of stored credentials. The
        // raw reply is printed without checking isPrintLog.
        Response.Listener<String> mResonseListener = new Response.Listener<String>() {

            // 请求服务器成功时的状态处理
            @Override
            public void onResponse(String response) {
                hideDialog();
                System.out.println("-----返回---response---->" + response);
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject resJsonObject = new JSONObject(response);
                        String result = resJsonObject.getString("CODE");
                        if (!StringUtils.isEmpty(result) && result.equals(RESULT_OK)) {// 当服务器返回状态码为RESULT_OK时,表示成功的类型
                            postResponseCallBack.SuccResponse(resJsonObject.getString(RESULT));
                        } else if (!StringUtils.isEmpty(result)
                                && (result.equals(RESULT_TOKEN) || result.equals(RESULT_TOKEN_TOW) || result.equals(RESULT_USER_NO_EXIST))) {
                            postResponseCallBack.LogoutResponse();
                        } else {
                            // 请求服务器成功,但是项目的逻辑返回错误的返回
                            String errorMsg = resJsonObject.getString("MSG");
                            String err_code = resJsonObject.getString("CODE");
                            ToastUtils.showToast(context, errorMsg, Toast.LENGTH_LONG);

                            postResponseCallBack.ErrorResponse(err_code, errorMsg);

                        }
                    } catch (JSONException e) {
                        ToastUtils.showToast(context, context.getString(R.string.data_exception), Toast.LENGTH_LONG);
                        postResponseCallBack.ErrorResponse(ERRAR_CODE_RESOPN_EMPTY,
                                context.getString(R.string.data_exception));

                    }
                } else {
                    // 当服务器没有返回任何数据的时候
                    ApplicationController.getInstance().showToast(context, ERRAR_MSG_RESOPN_EMPTY);
                    postResponseCallBack.ErrorResponse(ERRAR_CODE_RESOPN_EMPTY, ERRAR_MSG_RESOPN_EMPTY);
                }
            }
        };

        // 请求服务器失败时的状态处理
        Response.ErrorListener mErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                // When the error is null, no callback runs, so NetErrorResponse is called only for
                // an actual VolleyError.
                if (error != null) {
                    //系统错误信息提示
                    String message = VolleyErrorHelper.getMessage(error, context);
                    ApplicationController.getInstance().showToast(context, message);

                    postResponseCallBack.NetErrorResponse();
                }
            }
        };

        // Queued on mSingleQueue rather than the application queue, so it goes through the
        // MultiPartStack created above.
        MultiPartStringRequest multiPartRequest = new MultiPartStringRequest(Request.Method.POST, url,
                mResonseListener, mErrorListener) {

            // 获取上传的文件
            @Override
            public Map<String, File> getFileUploads() {
                // Reads the entries under "paperFrontagePic" and "paperBackPic" only to print
                // their paths. The whole map, including any other keys, is what gets returned.
                File file1 = files.get("paperFrontagePic");
                File file2 = files.get("paperBackPic");
                System.out.println("-----实名认证file1---->" + file1.getPath());
                System.out.println("-----实名认证file2---->" + file2.getPath());
                return files;
            }

            // 获取文本内容
            @Override
            public Map<String, String> getStringUploads() {
                // Logged only when isPrintLog is set, unlike the file paths above, which are
                // always printed.
                if (ApplicationController.isPrintLog) {
                    System.out.println("-----实名认证params---->" + params);
                }
                return params;
            }
        };
        // Logged through android.util.Log at info level on every call, whatever isPrintLog says.
        Log.i(VolleyNetworkHelper.class.getSimpleName(), " volley put : uploadFile "
                + url);
        multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0F)
        );
        // 添加到请求队列
        mSingleQueue.add(multiPartRequest);
    }

    public static <T> void doPostCDBank(final Context context,
                                        final String url,
                                        final Map<String, String> params,
                                        String dialogMsg,
                                        final PostResponseCallBack postResponseCallBack,
                                        boolean isShowText) {
        showDialog(context, dialogMsg, isShowText);
        // Plain StringRequest rather than CharsetStringRequest. It sends form params in the body,
        // no Cookie header, saves no cookie, and passes the whole body to SuccResponse with no
        // CODE check.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideDialog();
                        if (response != null && !response.equals("")) {
                            postResponseCallBack.SuccResponse(response);
                        } else {
                            // 当服务器没有返回任何数据的时候
                            ApplicationController.getInstance().showToast(context, ERRAR_MSG_RESOPN_EMPTY);
                            postResponseCallBack.ErrorResponse(ERRAR_CODE_RESOPN_EMPTY, ERRAR_MSG_RESOPN_EMPTY);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                // 网络请求异常或者错误
                String message = VolleyErrorHelper.getMessage(error, context);
                ApplicationController.getInstance().showToast(context, message);
                postResponseCallBack.NetErrorResponse();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                // Only delegates, so decoding is StringRequest's own, with the charset taken from
                // the reply headers.
                return super.parseNetworkResponse(response);
            }

            // 不添加头信息
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return new HashMap<String, String>();
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1.0F)
        );
        // 加入网络访问的队列请求
        ApplicationController.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Non-static inner class, so an instance can be created only through a VolleyNetworkHelper
     * instance. ImageLoader passes its cache key, which embeds the requested URL, to getBitmap
     * before queueing a download and to putBitmap after one.
     */
    public class MyCache implements ImageLoader.ImageCache {

        @Override
        public Bitmap getBitmap(String path) {
            if (path.contains("file://")) {
                return BitmapFactory.decodeFile(path);
            }
            return null;
        }

        /**
         * Stores nothing, so bitmaps that ImageLoader downloads are not kept by this cache.
         */
        @Override
        public void putBitmap(String key, Bitmap bitmap) {

        }

    }

}
