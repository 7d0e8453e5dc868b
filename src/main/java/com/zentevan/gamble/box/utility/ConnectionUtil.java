/*
 * Sends HTTP GET and POST requests and hands each result to an IConnectionListener. The listener
 * runs either on the calling thread, or on the UI thread after the request has run on a background
 * thread through ThreadUtil. For POST, device and configuration fields are merged into the
 * caller's map by addCommonInfo, and the map is serialized to JSON and encoded with CipherUtils
 * before sending. The data field of the POST response is then decoded using the returned
 * protocol_id. Every public method goes through request, which returns the response text or null;
 * null becomes onFail, and text is turned into the requested model class by GSONUtil.
 */
package com.zentevan.gamble.box.utility;

import android.content.Context;

import com.zentevan.gamble.box.beans.RequestBean;
import com.zentevan.gamble.box.beans.ResponseBean;
import com.zentevan.gamble.box.callbacks.IConnectionListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class ConnectionUtil {
    public static final String CONNECT_METHOD_POST = "POST";
    public static final String CONNECT_METHOD_GET = "GET";
    public static final int CONNECT_SUCCESS_CODE = 0;

    /**
     * Runs the request and the listener on the caller's thread, so the caller blocks until the
     * connection finishes. The params go unchanged to request, which appends them to the URL as a
     * query string; no common device fields are added for GET.
     */
    public static <T extends ResponseBean> void get(Context context, final String url, final Map<String, String> params, final Class<T> model, final IConnectionListener iConnectionListener) {
        String response = request(new RequestBean(ConnectionUtil.CONNECT_METHOD_GET, url, params));
        if (response != null) {
            iConnectionListener.onSuccess(GSONUtil.convertToModel(response, model));
        } else {
            iConnectionListener.onFail("Connection exception!");
        }
    }

    /**
     * Same result as get, but request runs on a ThreadUtil background thread and the callback is
     * posted back to the UI thread, so this method returns before any callback fires. response is
     * final so the inner Runnable can capture it.
     */
    public static <T extends ResponseBean> void getBackground(Context context, final String url, final Map<String, String> params, final Class<T> model, final IConnectionListener iConnectionListener) {
        ThreadUtil.getInstance().runInBackgroundThread(new Runnable() {
            @Override
            public void run() {
                final String response = request(new RequestBean(ConnectionUtil.CONNECT_METHOD_GET, url, params));
                ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            iConnectionListener.onSuccess(GSONUtil.convertToModel(response, model));
                        } else {
                            iConnectionListener.onFail("Connection exception!");
                        }
                    }
                });
            }
        });
    }

    /**
     * addCommonInfo adds keys to the caller's own map, so params must be non-null and mutable. The
     * merged map is serialized to JSON, logged before encoding, and passed through
     * CipherUtils.encode; that encoded value is given to RequestBean in place of the raw map.
     */
    public static <T extends ResponseBean> void post(Context context, final String url, final Map<String, String> params, final Class<T> model, final IConnectionListener iConnectionListener) {
        String paramsStr = GSONUtil.convertToString(addCommonInfo(context, params));
        LogUtil.i("GambleBox_Net", "连接 " + url + " 的未加密参数: " + paramsStr);

        String response = request(new RequestBean(ConnectionUtil.CONNECT_METHOD_POST, url, CipherUtils.encode(paramsStr)));
        if (response != null) {
            iConnectionListener.onSuccess(GSONUtil.convertToModel(response, model));
        } else {
            iConnectionListener.onFail("Connection exception!");
        }
    }

    /**
     * addCommonInfo and JSON serialization run on the calling thread before the task is scheduled;
     * only encoding, the network call and response parsing happen in the background.
     */
    public static <T extends ResponseBean> void postBackground(Context context, final String url, final Map<String, String> params, final Class<T> model, final IConnectionListener iConnectionListener) {
        String paramsStr = GSONUtil.convertToString(addCommonInfo(context, params));
        LogUtil.i("GambleBox_Net", "连接 " + url + " 的未加密参数: " + paramsStr);
        ThreadUtil.getInstance().runInBackgroundThread(new Runnable() {
            @Override
            public void run() {
                final String response = request(new RequestBean(ConnectionUtil.CONNECT_METHOD_POST, url, CipherUtils.encode(paramsStr)));

                ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            iConnectionListener.onSuccess(GSONUtil.convertToModel(response, model));
                        } else {
                            iConnectionListener.onFail("Connection exception!");
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the URL, opens an HttpURLConnection, sends the request and reads the body. On HTTP
     * 200 it returns the text from resultAnalyse; otherwise it records a reason (the status code
     * or the exception text), logs it and returns null. The finally block closes the streams and
     * disconnects on every path, including the successful return.
     */
    private static String request(RequestBean requestBean) {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        URL url = null;
        String connectFailReason;

        try {
            StringBuilder urlStr = new StringBuilder(requestBean.getUrl());
            if (requestBean.getRequestMethod().equals(ConnectionUtil.CONNECT_METHOD_GET) && requestBean.getParams() != null) {
                if (urlStr.indexOf("?") == -1) {
                    urlStr.append("?");
                }
                for (String key : requestBean.getParams().keySet()) {
                    if (urlStr.indexOf("?") != urlStr.length() - 1) {
                        urlStr.append("&");
                    }
                    urlStr.append(key + "=" + requestBean.getParams().get(key));
                }
            }
            url = new URL(urlStr.toString());
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestProperty("Accept-Charset", requestBean.getAcceptCharset());
            httpURLConnection.setRequestProperty("contentType", requestBean.getContentType());

            httpURLConnection.setConnectTimeout(requestBean.getConnectTimeout());
            httpURLConnection.setReadTimeout(requestBean.getReadTimeout());
            httpURLConnection.setUseCaches(false);
            // Only GET and POST are accepted; any other method throws, and the catch reports it
            // like a network error, so the caller gets null.
            if (requestBean.getRequestMethod().equals(ConnectionUtil.CONNECT_METHOD_GET)) {
                httpURLConnection.setDoOutput(false);
                httpURLConnection.setRequestMethod(ConnectionUtil.CONNECT_METHOD_GET);
            } else if (requestBean.getRequestMethod().equals(ConnectionUtil.CONNECT_METHOD_POST)) {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod(ConnectionUtil.CONNECT_METHOD_POST);
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Form body example: {a=1, b=2} becomes "a=1&b=2&", and the trailing "&" is then
                // removed. The bytes are written using the platform default charset.
                if (requestBean.getParams() != null) {
                    StringBuilder params = new StringBuilder();
                    for (String key : requestBean.getParams().keySet()) {
                        params = params.append(key + "=" + requestBean.getParams().get(key) + "&");
                    }
                    if (params.lastIndexOf("&") == params.length() - 1) {
                        params.deleteCharAt(params.length() - 1);
                    }
                    LogUtil.i("GambleBox_Net", "Connection to " + requestBean.getUrl() + " post params: " + params);
                    outputStream = httpURLConnection.getOutputStream();
                    outputStream.write(params.toString().getBytes());
                    outputStream.flush();
                }
            } else {
                throw new Exception("Illegal connect method...");
            }

            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status line, within the configured timeouts.
            int responseCode = httpURLConnection.getResponseCode();
            LogUtil.i("GambleBox_Net", "Connection response code is: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = httpURLConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                int len = 0;
                byte[] bytes = new byte[1024];

                // Reads in chunks of up to 1024 bytes, decoding each chunk as UTF-8 and appending
                // it; the loop stops once read returns -1 at end of stream.
                while ((len = inputStream.read(bytes)) > 0) {
                    buffer.append(new String(bytes, 0, len, "UTF-8"));
                }
                LogUtil.i("GambleBox_Net", "Connection to " + requestBean.getUrl() + " response is: " + buffer.toString());
                return resultAnalyse(buffer.toString(), requestBean.getRequestMethod());
            } else {
                // A status other than 200, for example 404, becomes the reason "404", and the
                // method then falls through to return null.
                connectFailReason = String.valueOf(httpURLConnection.getResponseCode());
            }

        } catch (Exception e) {
            connectFailReason = e.toString();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    LogUtil.exception(e);
                }

            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LogUtil.exception(e);
                }

            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        LogUtil.e("GambleBox_Net", "Do connect fail! This is the reason: " + connectFailReason);
        return null;
    }

    /**
     * Adds to the given map and returns that same map. game_id comes from config only when the
     * caller did not supply one; every other key overwrites any value the caller set. os and
     * platform are fixed literals, and tf_id falls back to "0" when config has no Gamble_TFID. An
     * immutable map throws UnsupportedOperationException on the first put.
     */
    public static Map<String, String> addCommonInfo(Context context, Map<String, String> params) {
        if (!params.containsKey("game_id")) {
            params.put("game_id", ConfigReaderUtil.getSDKParam("Gamble_GameID"));
        }
        params.put("game_name", ConfigReaderUtil.getSDKParam("Gamble_GameName"));
        params.put("from_id", ConfigReaderUtil.getSDKParam("Gamble_PackageID"));
        params.put("version", ConfigReaderUtil.SDK_VERSION);
        params.put("version_int", ConfigReaderUtil.SDK_VERSION_INT);
        params.put("game_version", PackageInfoUtil.getVersionName(context));
        params.put("imei", PhoneInfoUtil.getInstance(context).IMEI);
        params.put("mac", PhoneInfoUtil.getInstance(context).mac);
        params.put("device", PhoneInfoUtil.getInstance(context).deviceInfo);
        params.put("deviceId", PhoneInfoUtil.getInstance(context).deviceInfo);
        params.put("utma", PhoneInfoUtil.getInstance(context).utma);
        params.put("screen", PhoneInfoUtil.getInstance(context).resolution);
        params.put("model", PhoneInfoUtil.model);
        params.put("brand", PhoneInfoUtil.brand);
        params.put("os", "1");
        params.put("platform", "2");
        params.put("os_api", String.valueOf(PhoneInfoUtil.getInstance(context).androidLevel));
        params.put("os_version", PhoneInfoUtil.getInstance(context).androidVersion);
        params.put("simulator", PhoneInfoUtil.getInstance(context).isEmulator);
        params.put("isroot", PhoneInfoUtil.getInstance(context).isRoot);
        params.put("serial", PhoneInfoUtil.getInstance(context).serial);
        params.put("serial_number", PhoneInfoUtil.getInstance(context).serialNumber);
        params.put("imsi", PhoneInfoUtil.getInstance(context).IMSI);
        params.put("android_id", PhoneInfoUtil.getInstance(context).android_Id);
        params.put("net", PhoneInfoUtil.getInstance(context).getNetWorkType());
        params.put("operators", PhoneInfoUtil.getInstance(context).operatorCodeStr);
        params.put("location", PhoneInfoUtil.getInstance(context).getLocation());
        params.put("local_uuid", PhoneInfoUtil.getInstance(context).uuidStr);

        if (ConfigReaderUtil.getSDKParam("Gamble_TFID") != null) {
            params.put("tf_id", ConfigReaderUtil.getSDKParam("Gamble_TFID"));
        } else {
            params.put("tf_id", "0");
        }

        return params;
    }

    /**
     * Non-POST responses pass through unchanged. A POST response is parsed as a ResponseBean; when
     * its data is present, data is decoded with CipherUtils using protocol_id and trimmed, and
     * only that decoded text is returned, so the other wrapper fields are dropped. Without data,
     * the raw JSON is returned.
     */
    private static String resultAnalyse(String msg, String connectMethod) {
        if (!connectMethod.equals(ConnectionUtil.CONNECT_METHOD_POST)) {
            return msg;
        } else {
            ResponseBean responseBean = GSONUtil.convertToModel(msg, ResponseBean.class);
            if (responseBean.getData() != null) {
                if (responseBean.getData() != null) {
                    LogUtil.e("GambleBox_Net", CipherUtils.decode(responseBean.getData(), responseBean.getProtocol_id()).trim());
                    responseBean.setData(CipherUtils.decode(responseBean.getData(), responseBean.getProtocol_id()).trim());
                    return responseBean.getData();
                } else {
                    return msg;
                }
            } else {
                return msg;
            }
        }
    }
}
