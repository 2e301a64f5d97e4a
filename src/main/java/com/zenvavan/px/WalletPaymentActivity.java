/*
 * Payment screen that takes an order id and a price from the launching Intent. It shows the price
 * and fetches a verification-code image in the background. On submit, it posts the MD5 of the
 * entered password and the typed code to the server. init must run before initData, because
 * initData reads the intent field that init stores. One shared click listener serves the cancel
 * button, the submit button and the code image, and tapping the image fetches a new code. A
 * response with success "true" toasts the server's info and closes the screen. Any other response
 * only toasts the info.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.http.Request;
import com.zenvavan.px.util.BaseHandler;
import com.zenvavan.px.util.MD5Util;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class WalletPaymentActivity extends BaseActivity
{

    WalletPaymentActivity me = this;
    private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    private EditText password;
    /**
     * Read from the "id" extra in initData. Submit reads the extra again directly rather than
     * using this field.
     */
    private String id;
    private EditText code;
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wallet_payment);

        init();

        initData();

    }

    private Intent intent;

    /**
     * The caller's intent must already carry the "price" and "id" extras. setClass overrides any
     * component it targeted.
     */
    public static void showActivity(Activity context, Intent intent)
    {
        intent.setClass(context, WalletPaymentActivity.class);
        context.startActivity(intent);
    }

    /**
     * Stores the intent first, because initData depends on it and runs afterwards.
     */
    public void init()
    {
        intent = getIntent();
        findViewById(R.id.cancel).setOnClickListener(onClickListener);
        findViewById(R.id.submit).setOnClickListener(onClickListener);

        TextView price = (TextView) findViewById(R.id.price);
        // With no "price" extra, string concatenation shows the literal "null" after the label.
        price.setText("付款金额：￥" + intent.getStringExtra("price"));

    }

    public void initData()
    {

        id = intent.getStringExtra("id");
        password = (EditText) findViewById(R.id.password);
        code = (EditText) findViewById(R.id.code);
        image = (ImageView) findViewById(R.id.image);

        // The first code image is requested before the image becomes clickable. Later taps on it
        // request a fresh one.
        getYZM();
        image.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.cancel:
                    me.finish();
                    break;
                case R.id.image:
                    getYZM();
                    break;

                case R.id.submit:
                    final String text = StringUtils.chagneToString(password.getText());
                    final String codeText = StringUtils.chagneToString(code.getText());

                    // The password is checked before the code, so when both are empty only the
                    // password alert appears.
                    if (StringUtils.isEmpty(text))
                    {
                        MessageBox.alert(me, "请输入密码");
                    }
                    else if (StringUtils.isEmpty(codeText))
                    {
                        MessageBox.alert(me, "请输入验证码");
                    }
                    else
                    {
                        new AsyncFormAction(me, R.id.password)
                        {
                            @Override
                            public boolean start()
                            {
                                setUrl("http://www.service.example/pxs/front/userMoney/payUserMoney.htm");
                                addParam("cid", WalletPaymentActivity.this.getIntent().getStringExtra("id"));
                                // Only the MD5 hash of the password is added as a parameter, never
                                // the typed text.
                                addParam("password", MD5Util.encode(text));
                                addParam("chm", codeText);
                                return super.start();
                            }

                            @Override
                            public void handle(HashMap<String, Object> resultList)
                            {
                                // The value is compared as the string "true". Any other value goes
                                // to the else branch, which leaves the screen open so the user can
                                // retry.
                                if (StringUtils.chagneToString(resultList.get("success")).equals("true"))
                                {
                                    MessageBox.toast(me, StringUtils.chagneToString(resultList.get("info")));
                                    me.finish();

                                }
                                else
                                {
                                    MessageBox.toast(me, StringUtils.chagneToString(resultList.get("info")));
                                }
                            }

                        }

                        .start();
                    }

                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Posts the hashed password and an empty "bcinId" to the payment endpoint. The response is
     * only acknowledged with a console print.
     */
    public void refreshCode()
    {
        new AsyncFormAction(me, R.id.password)
        {
            @Override
            public boolean start()
            {
                setUrl("http://www.service.example/pxs/front/userMoney/payUserMoney.htm");
                addParam("password", MD5Util.encode(StringUtils.chagneToString(password.getText())));
                addParam("bcinId", "");
                return super.start();
            }

            @Override
            public void handle(HashMap<String, Object> resultList)
            {
                System.out.println("zhj");

            }

        }

        .start();
    }

    // 获取验证码
    private void getYZM()
    {
        // send performs the request and decodes the response body into the bitmap field. It posts
        // an empty message only on HTTP 200, and onHandleResult then applies the bitmap. On a
        // non-200 status or an exception, no message is sent and the previous image stays.
        new BaseHandler() {

            Bitmap bitmap;

            @Override
            public void send(Handler handler)
            {
                HttpPost httpPost = new HttpPost("http://www.service.example/pxs/eback/login/payCode.htm");

                // Uses the shared client from Request rather than a new one, so this request goes
                // through the same client instance as the rest of the app's HTTP calls.
                HttpClient httpClient = Request.getInstence().getHttpClient();

                try
                {
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    if (httpResponse.getStatusLine().getStatusCode() == 200)
                    {
                        HttpEntity httpEntity = httpResponse.getEntity();
                        bitmap = BitmapFactory.decodeStream(httpEntity.getContent());
                        // Consuming the entity releases the connection so the shared client can
                        // issue later requests.
                        httpEntity.consumeContent();
                        handler.sendMessage(new Message());
                    }

                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onHandleResult(Message msg)
            {
                // If decoding failed, the bitmap is null, and setImageBitmap(null) clears the
                // image.
                image.setImageBitmap(bitmap);

            }
        }.start();
    }
}
