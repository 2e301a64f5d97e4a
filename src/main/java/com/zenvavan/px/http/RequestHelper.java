/*
 * Builds request parameters from a view tree, walking it depth-first and using each field's tag as
 * the parameter name.
 */
package com.zenvavan.px.http;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenvavan.px.util.StringUtils;

public class RequestHelper {
    public static void fillParam(RequestModel param, ViewGroup view) {
        int num = view.getChildCount();
        for (int i = 0; i < num; i++) {
            View v = view.getChildAt(i);
            // A tag that is not a String throws ClassCastException here; a view without a
            // non-blank tag adds nothing.
            String tag = (String) v.getTag();
            if (v instanceof EditText) {
                if (StringUtils.isNotBlank(tag))
                    param.addParam(tag, ((EditText) v).getText().toString()
                            .trim());

            } else if (v instanceof CheckBox) {
                // A CheckBox adds "true" or "false".
                if (StringUtils.isNotBlank(tag))
                    param.addParam(tag,
                            String.valueOf(((CheckBox) v).isChecked()));
            } else if (v instanceof ViewGroup) {
                // Nested containers fill the same model, so fields at every depth end up in one
                // parameter set, in child order.
                fillParam(param, ((ViewGroup) v));
            }
        }
    }

    public static RequestModel getParam(ViewGroup view) {
        RequestModel result = new RequestModel();
        fillParam(result, view);
        return result;
    }

}
