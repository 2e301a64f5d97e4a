/*
 * Lets the user change their wallet payment password by entering the old password, a new one and
 * the new one again. initView wires two tab-style text views, a cancel button and a submit button.
 * Submit checks the three fields locally and, only if every check passes, sends MD5 hashes of the
 * old and new passwords in an asynchronous form request. The server's reply is shown as an alert,
 * and the screen closes only when the reply reports success.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.MD5Util;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.StringUtils;

import java.util.HashMap;

public class EditWalletPasswordActivity extends BaseActivity {
    /**
     * Outer-activity reference used as the context inside the anonymous listeners and request
     * classes below.
     */
    EditWalletPasswordActivity me = this;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_wallet_password);
        initView();
    }

    /**
     * Starts this screen with no extras.
     */
    public static void showActivity(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, EditWalletPasswordActivity.class);
        context.startActivity(intent);
    }

    private TextView allOrder;
    private TextView Paid;
    private EditText oldPass;
    private EditText newPass;
    private EditText reNewPass;

    public void initView() {
        // Both tabs share one LayoutParams of half the screen width, so they split the row evenly;
        // for example, a 1080-pixel-wide display gives each tab 540 pixels.
        int screen[] = PhoneUtils.getDisplyer(me);
        int screenWidth = screen[0];
        LinearLayout.LayoutParams lla = new LinearLayout.LayoutParams(
                screenWidth / 2, LinearLayout.LayoutParams.MATCH_PARENT);
        allOrder = (TextView) findViewById(R.id.mic_course);
        allOrder.setLayoutParams(lla);
        allOrder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                changeBtnColor(0);
                type = 0;
            }
        });
        Paid = (TextView) findViewById(R.id.comment);
        Paid.setLayoutParams(lla);
        Paid.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                changeBtnColor(1);
                type = 1;
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                me.finish();
            }
        });
        // The checks run in order and only the first failing one shows its prompt, so empty fields
        // are reported before a mismatch or a bad length.
        findViewById(R.id.submit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isEmpty(oldPass.getText())) {
                    MessageBox.alert(me, "请输入旧密码");
                } else if (StringUtils.isEmpty(newPass.getText())) {
                    MessageBox.alert(me, "请输入新密码");
                } else if (StringUtils.isEmpty(reNewPass.getText())) {
                    MessageBox.alert(me, "请确认新密码");
                } else if (!StringUtils.chagneToString(newPass.getText()).equals(
                        StringUtils.chagneToString(reNewPass.getText()))) {
                    MessageBox.alert(me, "两次输入的新密码不同");
                } else if (reNewPass.length() < 6 || reNewPass.length() > 16) {
                    MessageBox.alert(me, "请输入6--16位数字或字母组成的密码");
                } else {
                    // The re-entered password is not sent; only the hashed old and new values go
                    // to the server.
                    new AsyncFormAction(me) {
                        @Override
                        public boolean start() {
                            setUrl("http://www.px-platform.example/pxs/microlecture/user/editPayPwd.htm");
                            addParam("oldPayPwd", MD5Util.encode(StringUtils
                                    .chagneToString(oldPass.getText())));
                            addParam("newPayPwd", MD5Util.encode(StringUtils
                                    .chagneToString(newPass.getText())));

                            // The URL and parameters must be set before the parent start sends the
                            // request.
                            return super.start();
                        }

                        @Override
                        public void handle(HashMap<String, Object> result) {
                            // Success is a string comparison, so any value other than "true",
                            // including a missing key, takes the failure branch. The info text is
                            // shown in both cases.
                            if (StringUtils.chagneToString(result.get("success"))
                                    .equals("true")) {
                                MessageBox.alert(me,
                                        StringUtils.chagneToString(result
                                                .get("info")));
                                me.finish();
                            } else {
                                MessageBox.alert(me,
                                        StringUtils.chagneToString(result
                                                .get("info")));
                            }
                        }
                    }.start();
                }
            }
        });
        // These fields are assigned after the listeners are attached, which works because submit
        // reads them only when clicked, after initView has returned.
        oldPass = (EditText) findViewById(R.id.password);
        newPass = (EditText) findViewById(R.id.password_label);
        reNewPass = (EditText) findViewById(R.id.textView);
    }

    /**
     * Holds the selected tab, 0 or 1, set by the tab click handlers.
     */
    private int type = 0;
    View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view id with no matching case does nothing.
            switch (v.getId()) {
                case R.id.btn_attention:
                    AttentionActivity.showActivity(me, PXUtils.getUid(me));
                    break;
                case R.id.btn_book:
                    MyOrderActivity.showActivity(me);
                    break;
                case R.id.btn_sell_order:
                    SellOrderActivity.showActivity(me);
                    break;
                case R.id.btn_collecton:
                    CollectionActivity.showActivity(me);
                    break;
                case R.id.btn_learn:
                    MyLearnActivity.showActivity(me);
                    break;
                case R.id.btn_wallet:
                    SetUpActivity.showActivity(me);
                    break;
                case R.id.btn_setting:
                    SetUpActivity.showActivity(me);
                    break;
            }
        }
    };

    /**
     * Resets both tabs to a white background with grey text, then highlights only the chosen one;
     * any value other than 0 or 1 leaves both unhighlighted.
     */
    public void changeBtnColor(int i) {
        allOrder.setBackgroundResource(R.color.white);
        allOrder.setTextColor(Color.parseColor("#737373"));
        Paid.setBackgroundResource(R.color.white);
        Paid.setTextColor(Color.parseColor("#737373"));
        switch (i) {
            case 0:
                allOrder.setBackgroundResource(R.drawable.buy_course_green_btn);
                allOrder.setTextColor(Color.WHITE);
                break;
            case 1:
                Paid.setBackgroundResource(R.drawable.buy_course_green_btn);
                Paid.setTextColor(Color.WHITE);
                break;
        }
    }

}
