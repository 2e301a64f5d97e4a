/*
 * A user-settings screen that shows the bound phone and mail, each with a label shown only when a
 * value exists. Tapping phone or mail opens a popup offering rebind or unbind. Rebind starts
 * another activity. Unbind sends a removal request through AsyncFormAction, alerts the outcome,
 * clears that field in the locally stored user record and redraws the screen. init both wires the
 * buttons and fills the texts from PXUtils.getUserInfo. It is rerun after an unbind and on any
 * activity result, so the screen follows the stored record.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.PopupWinDialog;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.util.UserDao;

import java.util.HashMap;

/**
 * 用户设置
 */
public class UserSetUpActivity extends BaseActivity {
    /**
     * Outer-instance reference used inside the shared listener and the nested anonymous classes.
     */
    UserSetUpActivity me = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_setup);

        init();

        findViewById(R.id.mail_content);
        findViewById(R.id.textView);
        findViewById(R.id.phone_content);
        findViewById(R.id.textView1);

    }

    public static void showActivity(Activity context) {
        Intent intent = new Intent();

        intent.setClass(context, UserSetUpActivity.class);

        context.startActivity(intent);
    }

    /**
     * One listener serves all four buttons and dispatches on view id. Ids without a case do
     * nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.password:// 修改密码
                    EditPassword.showActivity(me);
                break;
                case R.id.cancel:
                    me.finish();
                    break;
                case R.id.phone:

                    // The item order here fixes the callback index: 0 means rebind, and any other
                    // index takes the unbind branch.
                    final PopupWinDialog popo = new PopupWinDialog(me, "请选择");
                    popo.addItems(new String[] {"重新绑定手机", "解除绑定"});
                    popo.setItemOnClickListener(new PopupWinDialog.OnClickListener() {

                        @Override
                        public void onClick(int i, View v) {

                            if (i == 0) {
                                AgainBindPhoneActivity.showActivity(me);
                            } else {
                                new AsyncFormAction(me) {

                                    @Override
                                    public boolean start() {
                                        setUrl("http://www.app-backend.example/pxs/base/user/removePhone.htm");
                                        return super.start();
                                    }

                                    @Override
                                    public void handle(HashMap<String, Object> result) {
                                        // success is compared as text, so either a boolean true or
                                        // the string "true" passes. On failure, the server's
                                        // "info" text is shown instead.
                                        if (StringUtils.chagneToString(result.get("success")).equals("true")) {
                                            MessageBox.alert(me, "操作成功");
                                        } else {
                                            MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
                                        }

                                    HashMap<String, String> user = PXUtils.getUserInfo(me);

                                    // UserDao.updateUsers takes values positionally as phone,
                                    // mail, qq, sina, id. Slot 0 is blanked here to drop the
                                    // phone, and the rest are copied from the stored user. This
                                    // runs whether or not success was "true".
                                    String[] params = new String[] {"", user.get("user_mail"), user.get("user_qq"), user.get("user_sina"), user.get("user_id")};

                                        UserDao.updateUsers(me, params);
                                        // This rereads the just-written record, so the phone text
                                        // empties and its label hides.
                                        refreshData();
                                    }
                                }.start();
                            }

                            // The popup is dismissed right after the choice, without waiting for
                            // the request to answer.
                            popo.dismiss();
                        }
                    });
                    popo.show(LayoutInflater.from(me).inflate(R.layout.setting_item, null));
                    break;

                case R.id.mail:

                    final PopupWinDialog pop = new PopupWinDialog(me, "请选择");
                    pop.addItems(new String[] {"重新绑定邮箱", "解除绑定"});
                    pop.setItemOnClickListener(new PopupWinDialog.OnClickListener() {

                        @Override
                        public void onClick(int i, View v) {

                            if (i == 0) {
                                AgainBindMailActivity.showActivity(me);
                            } else {
                                new AsyncFormAction(me) {

                                    @Override
                                    public boolean start() {
                                        setUrl("http://www.app-backend.example/pxs/base/user/removeMail.htm");
                                        return super.start();
                                    }

                                    @Override
                                    public void handle(HashMap<String, Object> result) {
                                        if (StringUtils.chagneToString(result.get("success")).equals("true")) {
                                            MessageBox.alert(me, "操作成功");
                                        } else {
                                            MessageBox.alert(me, StringUtils.chagneToString(result.get("info")));
                                        }

                                    HashMap<String, String> user = PXUtils.getUserInfo(me);

                                    // This uses the same positional layout as the phone case, but
                                    // blanks slot 1 (mail) and keeps the stored phone in slot 0.
                                    String[] params = new String[] {user.get("user_phone"), "", user.get("user_qq"), user.get("user_sina"), user.get("user_id")};

                                        UserDao.updateUsers(me, params);
                                        refreshData();
                                    }
                                }.start();

                            }

                            pop.dismiss();
                        }
                    });
                    pop.show(LayoutInflater.from(me).inflate(R.layout.setting_item, null));

                    break;
            }
        }
    };

    /**
     * This can run several times. Setting the listeners again just replaces them, and the texts
     * are always rederived from the stored user info.
     */
    public void init() {

        findViewById(R.id.cancel).setOnClickListener(clickListener);
        findViewById(R.id.mail).setOnClickListener(clickListener);
        findViewById(R.id.phone).setOnClickListener(clickListener);
        findViewById(R.id.password).setOnClickListener(clickListener);

        HashMap<String, String> user = PXUtils.getUserInfo(me);

        String phone = user.get("user_phone");
        String mail = user.get("user_mail");

        TextView phoneContent = (TextView) findViewById(R.id.phone_content);
        TextView mailContent = (TextView) findViewById(R.id.mail_content);

        // An empty or missing phone hides its label (textView1) and clears the text. Otherwise the
        // label is shown with the number.
        if (StringUtils.isEmpty(phone)) {
            findViewById(R.id.textView1).setVisibility(View.GONE);
            phoneContent.setText("");
        } else {
            findViewById(R.id.textView1).setVisibility(View.VISIBLE);
            phoneContent.setText(phone);
        }
        // The mail value follows the same rule, using the textView label.
        if (StringUtils.isEmpty(mail)) {
            findViewById(R.id.textView).setVisibility(View.GONE);
            mailContent.setText("");
        } else {
            findViewById(R.id.textView).setVisibility(View.VISIBLE);
            mailContent.setText(mail);
        }
    }

    /**
     * Refreshing means rerunning init, which reloads the stored user info into the views.
     */
    private void refreshData() {
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This runs for every request code and result, so a rebind done on another screen shows up
        // on return, whatever its outcome.
        init();
    }
}
