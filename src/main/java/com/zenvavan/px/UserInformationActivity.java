/*
 * Shows one user's profile. showActivity first fetches the profile for a user id, then starts this
 * screen with the response map wrapped in an IntentEntity under "result" and the id under "uid";
 * onCreate reads those two keys back before calling init. init binds the shared data map to every
 * view: verification, nickname, sex, age, area, signature, third-party accounts, avatar and a QR
 * code. When a screen started from here returns, onActivityResult refetches the profile, replaces
 * data and runs init again.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.entity.IntentEntity;
import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 普通用户信息
 */
public class UserInformationActivity extends BaseActivity {

    /**
     * Profile map from the server response; onActivityResult replaces it wholesale before init
     * reads it again.
     */
    private HashMap<String, Object> data;

    /**
     * Passed in by showActivity; it must parse as a long for the avatar lookup and is reused as
     * the userId parameter on refetch.
     */
    private String uid = "";

    UserInformationActivity me = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_information);

        IntentEntity ie = getIntent().getParcelableExtra("result");

        data = ie.getMap();

        uid = getIntent().getStringExtra("uid");

        init();
    }

    public static void showActivity(final Activity context, final String uid, final int resId) {

        // The profile is fetched before the activity exists, so onCreate can read the result
        // straight from the intent; resId is handed to AsyncFormAction unchanged.
        new AsyncFormAction(context, resId) {
            public boolean start() {
                setUrl("http://www.app-backend.example/pxs/base/regiest/findPerfectUser.htm");
                addParam("userId", uid);
                return super.start();
            };

            @Override
            public void handle(HashMap<String, Object> result) {

                Intent intent = new Intent();

                Bundle mBundle = new Bundle();

                // Only the "data" sub-map of the response is carried over, cast unchecked to a
                // map.
                IntentEntity ie = new IntentEntity((HashMap<String, Object>) result.get("data"));

                mBundle.putParcelable("result", ie);

                intent.putExtras(mBundle);

                intent.putExtra("uid", uid);

                intent.setClass(context, UserInformationActivity.class);

                // Started for a result so the caller learns when the cancel button finishes this
                // screen with RESULT_OK.
                context.startActivityForResult(intent, RequestCode.HOME_STATISTACS);
            };
        }.start();

    }

    /**
     * 初始化用户view
     */
    public void init() {

        View button = findViewById(R.id.submit);

        // The edit button stays visible only when the stored current-user id equals the profile's
        // id value.
        if (!PXUtils.getUid(me).equals(data.get("id"))) {
            button.setVisibility(View.GONE);
        }

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent();
                me.setResult(Activity.RESULT_OK, intent);
                me.finish();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                EditUserActivity.showActivity(me, R.id.cancel);
            }
        });

        TextView verType = (TextView) findViewById(R.id.textView1);
        TextView verName = (TextView) findViewById(R.id.title);
        TextView nickName = (TextView) findViewById(R.id.name);
        TextView sex = (TextView) findViewById(R.id.sex);
        TextView age = (TextView) findViewById(R.id.age);
        TextView address = (TextView) findViewById(R.id.address);
        TextView content = (TextView) findViewById(R.id.content);
        ImageView sina = (ImageView) findViewById(R.id.sina_login);
        ImageView qq = (ImageView) findViewById(R.id.qq_login);
        ImageView codeImg = (ImageView) findViewById(R.id.imageView);

        ImageView usericon = (ImageView) findViewById(R.id.user_icon);

        // The avatar is keyed by the intent's uid, not the map's id; Long.valueOf throws if uid is
        // not numeric.
        ZenvavanContext.loadSDCardIcon(me, usericon, PXUtils.getHeaderUrl(Long.valueOf(uid)));

        // A missing verName hides the whole verification row; otherwise verType "0" picks the
        // enterprise label and any other value the personal one.
        if (data.get("verName") == null) {
            // 用户认证
            findViewById(R.id.menu_1).setVisibility(View.GONE);
        } else {
            // 用户认证
            if (StringUtils.chagneToString(data.get("verType")).equals("0")) {
                verType.setText("企业认证");
            } else {
                verType.setText("个人认证");
            }
            // 用户认证名称
            verName.setText(StringUtils.chagneToString(data.get("verName")));
        }

        // 昵称
        nickName.setText(StringUtils.chagneToString(data.get("nickname")));

        // 性别
        if (StringUtils.chagneToString(data.get("sex")).equals("0")) {
            // Sex "0" shows male; any other value shows female.
            sex.setText("男");
        } else {
            sex.setText("女");
        }

        // 年龄
        String bir = (String) data.get("birthday");

        // Only the text before the first hyphen is read as the birth year, so for "yyyy-MM-dd"
        // text the age is the current year minus yyyy; a blank birthday leaves the age view
        // untouched.
        if (StringUtils.isNotBlank(bir)) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
            String currentYear = formatter.format(new Date());
            bir = bir.split("-")[0];
            int ages = Integer.parseInt(currentYear) - Integer.parseInt(bir);
            age.setText(ages + "岁");
        }

        // 地址
        if (data.get("areaId") != null) {
            // The area name is resolved locally from areaId through PhoneDAO.
            address.setText(PhoneDAO.findAreaNameById(me, (String) data.get("areaId")));
        }

        // 描述
        if (data.get("signature") != null) {
            content.setText(StringUtils.chagneToString(data.get("signature")));
        }

        // 第三方登录
        if (StringUtils.isBlank((String) data.get("sina"))) {
            // Each third-party icon is hidden when its account field is blank.
            sina.setVisibility(View.GONE);
        }
        if (StringUtils.isBlank((String) data.get("qq"))) {
            qq.setVisibility(View.GONE);
        }

        // 加载二维码
        String code = Base64.encodeToString(("{\"nickname\":\"" + StringUtils.chagneToString(data.get("nickname")) + "\",\"userId\":\"" + StringUtils.chagneToString(data.get("id")) + "\"}").getBytes(), android.util.Base64.DEFAULT);

        // The QR payload above is a small JSON object of nickname and id, Base64-encoded; it is
        // drawn as a square whose side is the shorter screen dimension.
        int[] screen = PhoneUtils.getDisplyer(me);

        int w = screen[0];
        int h = screen[1];

        // For example a 720x1280 screen gives a 720x720 code.
        if (w < h) {
            h = w;
        } else {
            w = h;
        }

        codeImg.setImageBitmap(PhoneUtils.create2DByNoCode(code, w, h));
    }

    /**
     * Refetches on every return regardless of requestCode and resultCode; the parameter named data
     * shadows the field, hence me.data in handle.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        new AsyncFormAction(me, R.id.textView1) {

            @Override
            public boolean start() {
                setUrl("http://www.app-backend.example/pxs/base/regiest/findPerfectUser.htm");
                addParam("userId", uid);
                return super.start();
            }

            @Override
            public void handle(HashMap<String, Object> result) {
                me.data = (HashMap<String, Object>) result.get("data");

                init();
            }
        }.start();
    }
}
