/*
 * Persists a QQ login's token, expiry, openid and appid under the current uid, and rebuilds a
 * Tencent client from them. keepAccessToken writes the values, and readAccessData returns them as
 * a map only when the stored uid equals the current one. getTencent feeds that map into
 * Tencent.createInstance, setOpenId and setAccessToken. clear removes every key, after which
 * readAccessData and getTencent return null.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.tauth.Tencent;

import java.util.HashMap;

/**
 * 保存和读取当前用户的 QQ 授权信息。
 *
 */
public class AccessQQTokenKeeper {
    private static final String PREFERENCES_NAME = "qq_weibo_sdk_android";

    /**
     * 保存 Token 信息到 SharedPreferences。
     *
     * @param context 应用程序上下文环境
     * @param token   访问令牌
     */
    public static void keepAccessToken(Context context, String token,String expires,String openId,String appid) {
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("uid", PXUtils.getUid((Activity) context));
        edit.putString("token", token);
        edit.putString("expiresTime", expires);
        edit.putString("openid", openId);
        edit.putString("appid", appid);
        edit.commit();
    }

    /**
     * 清空 SharedPreferences 中 Token信息。
     *
     * @param context 应用程序上下文环境
     */
    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * 从 SharedPreferences 中读取 Token 信息。
     *
     * @param context 应用程序上下文环境
     * @return 返回 Token 信息，不属于当前用户时返回 null
     */
    public static HashMap<String, String> readAccessData(Context context) {
        HashMap<String, String> data = null;
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_APPEND);
        String uid  = pref.getString("uid", null);
        if(!PXUtils.getUid((Activity) context).equals(uid)){
            return data;
        }
        // Missing fields come back as empty strings, so callers see all four keys whenever the uid
        // matches.
        data = new HashMap<String, String>();
        data.put("token", pref.getString("token", ""));
        data.put("expiresTime", pref.getString("expiresTime", ""));
        data.put("openid", pref.getString("openid", ""));
        data.put("appid", pref.getString("appid", ""));
        
        return data;
    }
    
    
    /**
     * Returns null when no saved data belongs to the current uid; otherwise it configures the
     * client from the saved appid, openid and token.
     */
    public static Tencent getTencent(Activity me){
    	HashMap<String, String> data = AccessQQTokenKeeper.readAccessData(me);
        Tencent tencent = null;
        if(data!=null){
        	String openID = data.get("openid");
            String appid = data.get("appid");
            String token = data.get("token");
            String time = data.get("expiresTime");
            tencent = Tencent.createInstance(appid, me);
            tencent.setOpenId(openID);
            // The stored expiry is read as seconds from now and turned into an absolute
            // millisecond time; for example, "7200" gives currentTimeMillis() plus 7,200,000. An
            // empty or non-numeric value makes Long.parseLong throw NumberFormatException.
            String accessExpireTime = System.currentTimeMillis() + Long.parseLong(time) * 1000 + "";
            tencent.setAccessToken(token, accessExpireTime);
        }
        return tencent;
    }
    
}
