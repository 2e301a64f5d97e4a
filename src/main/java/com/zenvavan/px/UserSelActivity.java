/*
 * Lets the user pick people from one of three server lists and returns their ids. The launcher's
 * type extra (0 friends, 1 family, 2 followed) sets the title and list endpoint in onCreate; init
 * wires the adapter and listeners over datas, then initData fetches the list and swaps it into the
 * adapter. Tapping a row flips its isChecked flag; submit returns the ids of checked rows as a
 * long array under "ids" with RESULT_OK, while cancel returns RESULT_CANCELED with no data.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.ui.UserSelAdapter;
import com.zenvavan.px.util.RequestCode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户选择
 */
public class UserSelActivity extends BaseActivity {

    UserSelActivity me = this;

    /**
     * Endpoint chosen in onCreate from type; stays null for any type other than 0, 1 or 2.
     */
    private String url = null;

    UserSelAdapter adapter = null;

    ListView mListView = null;

    /**
     * Row maps drawn by the adapter; each carries an id and, once tapped, an isChecked Boolean.
     * initData replaces this list with the server's.
     */
    ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_sel);

        int type = getIntent().getIntExtra("type", 0);

        TextView title = (TextView) findViewById(R.id.title);

        switch (type) {
            case 0:
                title.setText("我的好友");
                url = "http://www.app-backend.example/pxs/base/base/findFriendList.htm";
                break;
            case 1:
                title.setText("我的家人");
                url = "http://www.app-backend.example/pxs/base/base/findFamilyList.htm";
                break;
            case 2:
                title.setText("我关注的人");
                url = "http://www.app-backend.example/pxs/base/base/findAttentionList.htm";
                break;
            default:
                break;
        }

        // init must run before initData so the adapter exists when the response arrives.
        init();

        initData();
    }

    public static void show(Activity context, int type) {

        Intent intent = new Intent(context, UserSelActivity.class);

        intent.putExtra("type", type);

        // Callers read the chosen ids in onActivityResult under USER_SEL_CODE.
        context.startActivityForResult(intent, RequestCode.USER_SEL_CODE);
    }

    public void init() {

        mListView = (ListView) findViewById(R.id.listView);

        adapter = new UserSelAdapter(me, datas);

        mListView.setAdapter(adapter);

        findViewById(R.id.cancel).setOnClickListener(onClickListener);
        findViewById(R.id.submit).setOnClickListener(onClickListener);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Header rows count in the raw position, so they are subtracted to index into
                // datas; with one header, tapping position 3 selects datas[2].
                position = position - mListView.getHeaderViewsCount();

                HashMap<String, Object> data = datas.get(position);

                Boolean isChecked = (Boolean) data.get("isChecked");

                // A row never tapped has no flag and counts as unchecked, so its first tap checks
                // it.
                if (isChecked != null && isChecked) {
                    data.put("isChecked", false);
                } else {
                    data.put("isChecked", true);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    public void initData() {

        new AsyncFormAction(me) {

            @Override
            public boolean start() {
                setUrl(url);
                return super.start();
            }

            @Override
            public void handle(HashMap<String, Object> result) {
                // Both the field and the adapter are pointed at the new list, so later taps and
                // submit read the same maps the adapter draws.
                datas = (ArrayList<HashMap<String, Object>>) result.get("data");
                adapter.setData(datas);
                adapter.notifyDataSetChanged();
            }
        }.start();
    }

    /******************************** 点击事件 *************************************/
    View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.cancel:
                    me.setResult(Activity.RESULT_CANCELED);
                    me.finish();
                    break;
                case R.id.submit:
                    Bundle conData = new Bundle();

                    ArrayList<Long> ids = new ArrayList<Long>();

                    for (HashMap<String, Object> data : datas) {
                        Boolean isChecked = (Boolean) data.get("isChecked");

                        if (isChecked != null && isChecked) {
                            // Each checked row's id is cast to Long and later unboxed into the
                            // array in list order.
                            ids.add((Long) data.get("id"));
                        }
                    }

                    Intent intent = new Intent();

                    // Sized to the checked count; with nothing checked an empty array is still
                    // returned with RESULT_OK.
                    long[] _ids = new long[ids.size()];

                    int i = 0;

                    for (Long id : ids) {
                        _ids[i++] = id;
                    }

                    conData.putLongArray("ids", _ids);

                    intent.putExtras(conData);

                    setResult(Activity.RESULT_OK, intent);

                    me.finish();
                    break;
            }
        }
    };
}
