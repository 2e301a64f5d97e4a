/*
 * Shows a paged, pull-to-refresh list of teachers fetched from the server and filtered by the
 * search box, a city code and a subject type and name chosen in other screens. A slide gesture
 * calls onRefresh for value 2 and onMore for any other value. Each takes the createtime of the
 * first or last row as a cursor and calls reflash. reflash posts the filters, merges the returned
 * rows into the shared list through ListHelper.fillData with a cap of 30, and sets oldPostion.
 * onRefreshComplete then hands the list to the adapter and scrolls back to oldPostion. Changing
 * any filter empties the list and starts a fresh load.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.px.http.JsonHelper;
import com.zenvavan.px.http.NoLoginFormAction;
import com.zenvavan.px.ui.TeacherListAdatper;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 教师查找列表
 */
public class  TeacherListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Lets the anonymous listeners and the request object reach this activity.
     */
    TeacherListActivity me = this;
    TeacherListAdatper adatper;

    private EditText searchText;

    private Intent intent;

    /**
     * Backs the adapter, and handle swaps in the list that fillData returns, so onRefreshComplete
     * must pass the current reference back through setData.
     */
    ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * Scroll position restored after each load, set in handle or in start when super.start()
     * reports false.
     */
    private int oldPostion = 0;
    /**
     * "0" means no city filter and is restored whenever the returned city name is blank.
     */
    private String cityCode = "0";

    /**
     * An empty subject or type name means that filter is not applied, which is also the value
     * after the subject screen returns a blank type.
     */
    private String subjectName = "";
    private String typeName = "";

    private PullToRefreshListView listView;
    private TextView address;
    private TextView subject;

    private String schoolType="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.teacher_list);
        init();
    }

    /**
     * Opens the list for a result under HOME_STATISTACS with the search box prefilled with name.
     */
    public static void showActivity(Activity context, String name) {
        Intent intent = new Intent();
        intent.putExtra("searchText", name);
        intent.setClass(context, TeacherListActivity.class);
        context.startActivityForResult(intent, RequestCode.HOME_STATISTACS);
    }

    public void init() {
        intent = getIntent();
        schoolType = PhoneDAO.getParamValue(me, "schoolType");
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        View head = getLayoutInflater().inflate(R.layout.teacher_list_head, null);
        // Only "1" shows the extra header row and only "0" hides it; any other stored value leaves
        // the layout's default visibility.
        if (schoolType.equals("1")) {
            head.findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
        } else if (schoolType.equals("0")) {
            head.findViewById(R.id.linearLayout1).setVisibility(View.GONE);
        }
        // The first value from PhoneUtils.getDisplyer is halved so the address and subject labels
        // split the header row evenly; 720 gives each label 360.
        int widthDp = PhoneUtils.getDisplyer(me)[0];
        android.widget.LinearLayout.LayoutParams lla = new LinearLayout.LayoutParams(widthDp / 2, LinearLayout.LayoutParams.MATCH_PARENT);

        address = (TextView) head.findViewById(R.id.address);
        address.setLayoutParams(lla);
        subject = (TextView) head.findViewById(R.id.subject);
        subject.setLayoutParams(lla);

        address.setOnClickListener(this);
        subject.setOnClickListener(this);

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.searchs).setOnClickListener(this);

        searchText = (EditText) findViewById(R.id.search_text);
        searchText.setText(intent.getStringExtra("searchText"));
        adatper = new TeacherListAdatper(me, list, listView);
        listView.setAdapter(adatper);
        listView.addHeaderView(head);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Item positions count the header view, so the header count is subtracted to
                    // index into list; with one header, position 1 maps to row 0.
                    int p = position - listView.getHeaderViewsCount();
                    HomeOtherActivity.show(me, StringUtils.chagneToString(list.get(p).get("buinId")), R.id.search_text);
                }
            });
        //滑动时刷新或加载更多
        listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
                @Override
                public void onSlide(int slide) {
                    if (slide == 2) {
                        me.onRefresh(slide);
                    } else {
                        me.onMore(slide);
                    }
                }
            });

        // Runs once all listeners are attached, the same call used after each filter change on an
        // emptied list.
        listView.onSlideUp();
    }

    /**
     * Sends the createtime of the last row as the paging cursor, or a null time when nothing has
     * loaded yet.
     */
    public void onMore(int slide) {
        String time = null;
        if (list.isEmpty()) {
            reflash(slide, null);
            return;
        }
        time = StringUtils.chagneToString(list.get(list.size() - 1).get("createtime"));
        reflash(slide, time);
    }

    /**
     * Sends the createtime of the newest (first) row, or null when the list is empty.
     */
    public void onRefresh(int slide) {
        String time = null;
        if (list.isEmpty()) {
            reflash(slide, null);
            return;
        }
        time = StringUtils.chagneToString(list.get(0).get("createtime"));
        reflash(slide, time);
    }

    /**
     * Posts one page request of 10 rows, passing slide as the direction and time as the cursor
     * alongside all current filters.
     */
    private void reflash(final int slide, final String time) {
        new NoLoginFormAction(me) {
            @Override
            public boolean start() {

                this.setUrl("http://www.training.example/pxs/school/School/getSchoolTeacher.htm");
                addParam("teacherName", StringUtils.chagneToString(searchText.getText()));
                // The stored schoolId is comma separated and its second field is sent as sid;
                // "a,b" sends "b".
                addParam("sid", PhoneDAO.getParamValue(me, "schoolId").split(",")[1]);
                addParam("time", time);
                addParam("direction", slide + "");
                addParam("results", "10");
                addParam("szcode", cityCode);
                addParam("typeName", typeName);
                addParam("subjectName", subjectName);
                // When super.start() reports false, the completion step runs here directly at the
                // current scroll position so the pull indicator closes; true is returned either
                // way.
                if (!super.start()) {
                    oldPostion = listView.getFirstVisiblePosition();
                    me.onRefreshComplete(slide);
                    return true;
                }
                return true;
            }

            @Override
            public void handle(String result) {

                HashMap<String, Object> resultData;
                try {
                    resultData = JsonHelper.getObject(result, HashMap.class);
                } catch ( Exception e) {
                    // An unparsable body leaves list and oldPostion untouched.
                    return;
                }
                @SuppressWarnings("unchecked")
                ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) resultData.get("data");
                // On a refresh the new rows go above, so the position shifts down by their count:
                // first visible 3 with 10 new rows gives 13. On a load-more the position is the
                // old size while the total stays within 30 (12 + 10 gives 12), and 30 minus the
                // new count otherwise (25 + 10 gives 20).
                oldPostion = listView.getFirstVisiblePosition();
                if (datas != null && datas.size() > 0) {
                    if (slide == 2) {
                        oldPostion = listView.getFirstVisiblePosition() + datas.size();
                    } else {
                        int oldSize = me.list.size();
                        int newSize = datas.size();
                        if (oldSize + newSize <= 30) {
                            oldPostion = oldSize;
                        } else {
                            oldPostion = 30 - newSize;
                        }
                    }
                    // Merge keyed on "id", capped at 30 rows and directed by slide; its result
                    // replaces list.
                    me.list = ListHelper.fillData(me.list, datas, "id", 30, slide);
                }
            }

            @Override
            public void doUI(String result) {
                // Runs the shared completion step so the adapter, the indicator and the scroll
                // position are updated.
                me.onRefreshComplete(slide);
            }

        }.start();
    }

    private void onRefreshComplete(int state) {
        adatper.setData(list);
        adatper.notifyDataSetChanged();
        listView.onRefreshComplete();
        listView.setSelection(oldPostion);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                me.finish();
                break;
            case R.id.searchs:
                // Clearing first makes onRefresh and onMore send a null time so the search starts
                // from the top.
                list.clear();
                listView.onSlideUp();
                break;
            case R.id.subject:
                SubjectSelectActivity.showActivity(me, typeName, subjectName);
                break;
            case R.id.address:
                CitySelectActivity.showActivity(me, "", "0");
                break;

            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A blank city name resets the label to "全国" and the code to "0"; otherwise the returned
        // name and citySzcode are applied.
        if (requestCode == RequestCode.CITY_SELECT_CODE) {

            if (StringUtils.isBlank(data.getStringExtra("cityName"))) {
                address.setText("全国");
                cityCode = "0";
            } else {
                address.setText(data.getStringExtra("cityName"));
                cityCode = data.getStringExtra("citySzcode");
            }
        } else if (requestCode == RequestCode.SELECT_SUBJECT) {

            // A blank type resets the label and clears both type and subject names; otherwise the
            // label shows type followed by subject.
            if (StringUtils.isBlank(data.getStringExtra("typeName"))) {
                subject.setText("学科");
                typeName = "";
                subjectName = "";
            } else {
                typeName = data.getStringExtra("typeName");
                subjectName = data.getStringExtra("subjectName");
                subject.setText(typeName + subjectName);
            }

        }

        // Every returned result, whatever its request code, empties the list and reloads with the
        // current filters.
        list.clear();
        listView.onSlideUp();

    }

}
