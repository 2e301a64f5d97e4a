/*
 * Sends POST requests through the application's HttpClient and returns the response body as a
 * string, with one shared instance reached through getInstence. send picks a URL-encoded or
 * multipart body from the RequestModel, and both paths meet in sendRequest, which runs the call,
 * records the session cookie and reads the reply. HTTP errors and exceptions during the call come
 * back as small JSON strings with a code instead of being thrown. The session it finds is stored
 * in static fields of PhoneUtils.
 */
package com.zenvavan.px.http;

import android.os.StrictMode;
import android.util.Log;

import com.zenvavan.px.PXApplication;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.PhoneUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class Request {
    static {
        // Runs once when the class loads. On OS versions above 2.3 it sets StrictMode policies
        // that log thread violations and kill the process on a leaked SQLite object.
        float fv = PhoneUtils.getOSVersion();

        if (fv > 2.3f) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads().detectDiskWrites().detectAll()
                    .penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
                    .build());
        }
    }

    public HttpClient getHttpClient() {
        return PXApplication.getInstence().getHttpClient();
    }

    public static Request getInstence() {
        // The holder class _Request creates the instance on first use, following the JVM's
        // class-initialization rules.
        return _Request.request;
    }

    public static Request getTimeOutInstence(final int time) {

        // Each call builds a new anonymous subclass whose getHttpClient sets "http.socket.timeout"
        // to time milliseconds on the client before returning it.
        return new Request() {
            @Override
            public HttpClient getHttpClient() {
                HttpClient httpClient = PXApplication.getInstence()
                        .getHttpClient();
                httpClient.getParams().setIntParameter("http.socket.timeout",
                        time);
                return httpClient;
            }
        };
    }

    private Request() {

    }

    // 提交请求
    public String send(HttpPost post, RequestModel model) {
        getHttpClient();
        String result;
        // The flag on the model, not its contents, decides the body type.
        if (model.isMutiPart())
            result = sendMuilt(post, model);
        else
            result = sendForm(post, model);

        return result;

    }

    private String sendForm(HttpPost post, RequestModel model) {
        List<BasicNameValuePair> postData = model.getFormData();// 得到要传递的数据
        try {
            final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                    postData, HTTP.UTF_8);
            return sendRequest(post, entity).toString();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

    }

    private StringBuilder sendRequest(HttpPost post, HttpEntity entity) {
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            post.setEntity(entity);
            HttpClient httpClient = getHttpClient();
            HttpResponse httpResponse = httpClient.execute(post);
            int resultCode = httpResponse.getStatusLine().getStatusCode();
            // Only status 200 reads the body, and session cookies are picked up only on success;
            // any other status gives the fixed reply with code 4000.
            if (resultCode == HttpStatus.SC_OK) {
                if (ZenvavanContext.loginState == ZenvavanContext.LOGIN_ING)
                    setSession(httpResponse);
                initCookie(httpClient);
                HttpEntity resEntity = httpResponse.getEntity();
                is = resEntity.getContent();// 获得服务器返回的流
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String str;
                // Line breaks are dropped, so a body sent as "{" and "}" on two lines becomes
                // "{}".
                while ((str = br.readLine()) != null) {
                    sb.append(str);
                }
                is.close();
            } else {
                sb.append("{\"sucess\":false,\"code\":\"4000\"}");
            }
        } catch (Exception e) {
            Log.e("http", Log.getStackTraceString(e));
            // Any exception, including a failed cast in initCookie, becomes the code 1000 reply
            // instead of reaching the caller.
            sb.append("{\"sucess\":false,\"code\":\"1000\"}");
        } finally {
            // abort releases the connection whether the request succeeded or not.
            post.abort();
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
        }
        return sb;
    }

    private void setSession(HttpResponse httpResponse) {
        Header[] headers = httpResponse.getHeaders("Set-Cookie");
        for (int i = 0; i < headers.length; i++) {
            String cookie = headers[i].getValue();
            // Keeps only the name=value part, so "JSESSIONID=abc; Path=/" becomes
            // "JSESSIONID=abc". The prefix test ignores case, and when several headers match, the
            // last one wins.
            int end = cookie.indexOf(";");
            if (end >= 0)
                cookie = cookie.substring(0, end);
            if (cookie.toLowerCase().startsWith("jsessionid")) {
                PhoneUtils.SESSIONID = cookie;
                Log.i("sessionid..", PhoneUtils.SESSIONID);
            }
        }
    }

    private void initCookie(HttpClient httpClient) {
        // The cast assumes a DefaultHttpClient; any other client throws here, and sendRequest
        // catches it.
        DefaultHttpClient client = (DefaultHttpClient) httpClient;
        List<Cookie> cookes = client.getCookieStore().getCookies();
        if (!cookes.isEmpty()) {

            // Walking from the end means the lowest-indexed jsessionid cookie is assigned last and
            // wins: with matches at indices 1 and 3, the loop ends on index 1.
            for (int i = cookes.size() - 1; i > -1; i--) {
                Cookie cookie = cookes.get(i);
                if (cookie.getName().equalsIgnoreCase("jsessionid")) {
                    PhoneUtils.cookie = cookie;
                }
            }
        }
    }

    private String sendMuilt(HttpPost post, RequestModel model) {
        try {
            MultipartEntity mulentity = model.getMultiData();
            return sendRequest(post, mulentity).toString();
        } catch (Exception e) {
            // Exceptions here are rethrown unchecked, unlike the coded replies of sendRequest.
            throw new RuntimeException(e);
        }
    }

    static class _Request {
        static Request request = new Request();
    }

}
