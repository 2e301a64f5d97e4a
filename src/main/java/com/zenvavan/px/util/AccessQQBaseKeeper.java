/*
 * Stores a QQ user's nickname, avatar and openid in a preferences file stamped with the current
 * uid from PXUtils, and reads them back only when that stamp matches the current uid.
 * keepAccessBase writes all four keys in one commit, readAccessBase returns a UserBase or null,
 * and clear wipes the whole file. The passed Context must be an Activity, because keepAccessBase
 * and readAccessBase cast it.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存和读取当前用户的 QQ 基本信息。
 *
 */
public class AccessQQBaseKeeper {
    private static final String PREFERENCES_NAME = "qq_base_sdk_android";

    /**
     * 保存基本信息到 SharedPreferences。
     *
     * @param context 应用程序上下文环境
     * @param nickname   用户的昵称
     * @param head   用户的头像
     * @param openId 用户的 openid
     */
    public static void keepAccessBase(Context context, String nickname,String head,String openId) {
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor edit = pref.edit();
        // The uid stamp is what readAccessBase later compares, so the saved profile is tied to the
        // user who was active when it was saved.
        edit.putString("uid", PXUtils.getUid((Activity) context));
        edit.putString("nickname", nickname);
        edit.putString("head", head);
        edit.putString("openid", openId);
        edit.commit();
    }

    /**
     * 清空 SharedPreferences 中 Base 信息。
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
     * 从 SharedPreferences 中读取 Base 信息。
     *
     * @param context 应用程序上下文环境
     * @return 返回 UserBase 对象，不属于当前用户时返回 null
     */
    public static UserBase readAccessBase(Context context) {
        UserBase base = null;
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_APPEND);
        String uid  = pref.getString("uid", null);
        // A file that was never written has no uid, so getString yields null and equals fails;
        // that returns null, the same as for another user's data.
        if(!PXUtils.getUid((Activity) context).equals(uid)){
            return base;
        }
        base = new UserBase();
        base.nickName = pref.getString("nickname", "");
        base.head = pref.getString("head", "");
        base.openId = pref.getString("openid", "");
        base.uid = pref.getString("uid","");
        return base;
    }
    
    
    public static class UserBase{
    	public String nickName;
    	public String head;
    	public String openId;
    	public String uid;
    }

}
