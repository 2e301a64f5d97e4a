/*
 * A two-level category picker: it fetches the category tree from the backend, lists the top-level
 * categories on the left and the sub-entries of the highlighted one on the right. Callers open it
 * through showActivity, which starts it for a result under request code SearchActivity.TYPE. The
 * fields addList, addsList and select are shared by the request handler, the left-list click
 * listener and both adapters. The left list only switches the right list. Tapping a right-hand row
 * returns that row's name as the result and closes the screen.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.http.FormAction;
import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 分类选择
 */
public class TypeSelectActivity extends BaseActivity {
    /**
     * Outer-instance reference so the anonymous listeners and inner adapters can reach the
     * activity.
     */
    TypeSelectActivity me = this;

    addAdapter addAdapt = null;

    addsAdapter addsAdapt = null;

    /**
     * Top-level categories from the response's "data" array; each map is read for "name" and for
     * its "list" of sub-entries.
     */
    ArrayList<HashMap<String, Object>> addList = new ArrayList<HashMap<String, Object>>();

    /**
     * Sub-entries of the currently highlighted category; this is the list the right-hand adapter
     * shows.
     */
    ArrayList<HashMap<String, Object>> addsList = new ArrayList<HashMap<String, Object>>();

    /**
     * Index of the highlighted left row. It starts at 0 because the first right list shown comes
     * from entry 0.
     */
    int select = 0;

    private String typeName = "";

    private String subjectName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window features before content is added, so this must run before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.address_select);

        init();
    }

    /**
     * The caller gets RESULT_OK and a "name" extra in its onActivityResult under
     * SearchActivity.TYPE when a sub-entry is tapped.
     */
    public static void showActivity(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, TypeSelectActivity.class);
        context.startActivityForResult(intent, SearchActivity.TYPE);
    }

    public void init() {
        final ListView listView1 = (ListView) findViewById(R.id.listView);
        final ListView listView2 = (ListView) findViewById(R.id.listView1);

        findViewById(R.id.btn_icon).setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText("选择分类");

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                me.finish();
            }
        });

        // send sets the endpoint and then defers to FormAction, and handle receives the raw
        // response text.
        FormAction form = new FormAction(me) {
            public void send(Handler handler) {
                setUrl("http://www.app-backend.example/pxs/search/course/findschooltype.htm");
                super.send(handler);
            }

            public void handle(String text) {
                HashMap<String, Object> result = JsonHelper.getObject(text, HashMap.class);
                addList = (ArrayList<HashMap<String, Object>>) result.get("data");
                // The right list is seeded from the first category, which matches select = 0 so
                // the highlight and the shown sub-entries agree.
                addsList = (ArrayList<HashMap<String, Object>>) addList.get(0).get("list");
                addAdapt = new addAdapter(addList);
                listView1.setAdapter(addAdapt);

                addsAdapt = new addsAdapter(addsList);
                listView2.setAdapter(addsAdapt);
            }
        };
        form.submit();

        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The new index must be stored before notifyDataSetChanged, because getView
                // compares each position with select to choose the highlighted background.
                select = arg2;

                typeName = StringUtils.chagneToString(addList.get(arg2).get("name"));

                addsList = (ArrayList<HashMap<String, Object>>) addList.get(arg2).get("list");

                addAdapt.notifyDataSetChanged();

                // addsAdapter keeps its own list reference, so reassigning addsList alone would
                // not change what is shown. A new adapter is built and set instead.
                addsAdapt = new addsAdapter(addsList);
                listView2.setAdapter(addsAdapt);
            }
        });

        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
        });
    }

    private class addAdapter extends BaseAdapter {

        private List<HashMap<String, Object>> mData;

        private LayoutInflater mInflater;

        public addAdapter(List<HashMap<String, Object>> data) {
            mData = data;
            mInflater = me.getLayoutInflater();

        }

        /**
         * The "list" entry can be absent, leaving mData null. The row count is then 0 rather than
         * an exception.
         */
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final HashMap<String, Object> data = mData.get(position);

            // A fresh row is inflated on every call. The background is recomputed from select each
            // time, so rows never keep an old highlight.
            convertView = mInflater.inflate(R.layout.address_select_item, parent, false);

            if (select == position) {
                convertView.setBackgroundResource(R.color.search_city_select);
            } else {
                convertView.setBackgroundResource(R.color.search_city);
            }

            ((TextView) convertView.findViewById(R.id.city)).setText(StringUtils.chagneToString(data.get("name")));
            return convertView;
        }
    }

    private class addsAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, Object>> mData;

        private LayoutInflater mInflater;

        public addsAdapter(ArrayList<HashMap<String, Object>> data) {
            mData = data;
            mInflater = me.getLayoutInflater();

        }

        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Each row carries its own click handler. The row's map is captured as final so the
         * handler returns the name of the row that was tapped.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final HashMap<String, Object> data = mData.get(position);

            convertView = mInflater.inflate(R.layout.address_selects_item, parent, false);

            TextView textView = (TextView) convertView.findViewById(R.id.city);
            textView.setText(StringUtils.chagneToString(data.get("name")));

            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    subjectName = StringUtils.chagneToString(data.get("name"));
                    Intent intent = new Intent();
                    // The result Intent carries the name under the key "name", which is the key
                    // the caller reads.
                    intent.putExtra("name", StringUtils.chagneToString(data.get("name")));
                    me.setResult(Activity.RESULT_OK, intent);
                    me.finish();
                }
            });
            return convertView;
        }
    }
}
