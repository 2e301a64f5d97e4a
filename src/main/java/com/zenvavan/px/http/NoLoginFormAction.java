/*
 * Base for a form POST that needs no login. The constructor keeps the target URI and parameters in
 * a RequestModel, and start checks connectivity and shows an optional loading dialog. send posts
 * through the shared Request, passes the response text to handle, then wraps it in a Message for
 * onHandleResult, which closes the dialog and calls doUI. Subclasses supply handle for work on the
 * raw result and doUI for view updates.
 */
package com.zenvavan.px.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenvavan.px.util.BaseHandler;
import com.zenvavan.px.util.MessageBox;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;

import java.io.File;

import org.apache.http.client.methods.HttpPost;

public abstract class NoLoginFormAction extends BaseHandler {
    protected Dialog pop = null;
    private RequestModel model;
    protected Context mContext;

    public NoLoginFormAction(Context context, int loadTip, RequestModel model) {
        // The dialog is built only for a positive loadTip; with zero or less, pop stays null and
        // every show and dismiss is skipped.
        if (loadTip > 0) {
            pop = PXUtils.onCreateDialog(context);
            pop.setCanceledOnTouchOutside(true);
        }
        this.model = model;
        mContext = context;
    }

    public NoLoginFormAction(Context context, int loadTip) {
        this(context, loadTip, new RequestModel());
    }

    public NoLoginFormAction(Context context) {
        this(context, 0, new RequestModel());
    }


    @Override
    public boolean start() {
        boolean result = false;
        if (PhoneUtils.isConnectInternet(mContext)) {// 判断网络是否已连接
            if (null != pop) {
                pop.show();
            }
            super.start();
            result = true;
        } else {
            MessageBox.toast(mContext, "网络连接异常,请检查是否连接了正确的Wifi");
        }
        return result;
    }

    @Override
    public void send(Handler handler) {
        Request request = Request.getInstence();
        HttpPost post = new HttpPost(model.getUri());
        String result = request.send(post, model);
        // handle sees the result before the handler is messaged, so it runs on whatever thread
        // calls send, ahead of doUI.
        handle(result);
        Message msg = new Message();
        Bundle b = new Bundle();
        // The key "result" must match the one read back in onHandleResult.
        b.putString("result", result);
        msg.setData(b);

        handler.sendMessage(msg);
    }

    @Override
    public void onHandleResult(Message msg) {
        if (null != mContext) {
            // A finishing Activity gets neither the dismiss nor doUI, so no UI work runs against a
            // closing screen.
            if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
                // 如果该方法在一个已经跑的程序里面，但是却finish了，那么就不用做接下来的UI处理了
            } else {
                if (null != pop) {
                    pop.dismiss();
                }
                doUI(msg.getData().getString("result"));
            }
        }
    }

    public abstract void doUI(String result);

    public abstract void handle(String result);

    public void setUrl(CharSequence uri) {
        model.setUri(uri);
    }

    public void addParam(String key, String value) {
        model.addParam(key, value);
    }

    public void addParam(String key, CharSequence value) {
        model.addParam(key, value);
    }

    public void addParam(String key, File value) {
        model.addParam(key, value);
    }
}
