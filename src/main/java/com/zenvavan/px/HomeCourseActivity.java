/*
 * Shows one user's courses in a pull-to-refresh list that pages through a remote course list by
 * timestamp. showActivity passes the user id, onCreate reads it, and init wires up the close
 * button, the adapter and a slide listener that sends slide value 2 to onRefresh and any other
 * value to onMore. Both of those pick an anchor time from the first or last row and call reflash.
 * Its async form request fills the shared list and oldPostion, then onRefreshComplete rebinds the
 * adapter and restores the scroll row. Tapping a row opens the purchase screen for that course.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.http.AsyncFormAction;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ListHelper;
import com.zenvavan.px.util.RequestCode;
import com.zenvavan.px.util.StringUtils;
import com.zenvavan.px.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeCourseActivity extends BaseActivity {

    
    /**
     * Alias for the activity, so the anonymous listeners and request callbacks can reach its
     * members where `this` would mean the inner object.
     */
    HomeCourseActivity me = this;
    homeCourseAdatper attAdapt = null;
    /**
     * Rows on screen. handle replaces this reference with the result of ListHelper.fillData, so
     * the adapter has to be given the new list again through setData.
     */
    ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    
    private TextView title;
    private PullToRefreshListView listView;
    private String userId ="";
    
    /**
     * Row index to select after each load ends. Every request outcome assigns it before
     * onRefreshComplete reads it.
     */
    private int oldPostion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home_course);
        // May be null when the activity is started without the extra. It is sent as-is as the uid
        // parameter.
        userId = getIntent().getStringExtra("userId");
        init();
    }

    public static void showActivity(Activity context, String userId) {
        Intent intent = new Intent();
        intent.putExtra("userId", userId);
        intent.setClass(context, HomeCourseActivity.class);
        // Started for a result under RequestCode.HOME_STATISTACS, so the caller's onActivityResult
        // sees this request code when the screen closes.
        context.startActivityForResult(intent, RequestCode.HOME_STATISTACS);
    }

    @SuppressWarnings("unchecked")
    public void init() {

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.finish();
            }
        });

        title = (TextView) findViewById(R.id.title);
        title.setText("我的课程");

      

        listView = (PullToRefreshListView) findViewById(R.id.listView);
        attAdapt = new homeCourseAdatper(list);
        listView.setAdapter(attAdapt);

        listView.setOnSlideListener(new PullToRefreshListView.OnSlideListener() {
            @Override
            public void onSlide(int slide) {
                // 2: pulled down, load newer items
                if (slide == 2) {
                    me.onRefresh(slide);
                } else {
                    me.onMore(slide);
                }
            }
        });
        // Runs after the slide listener is registered, so any slide the widget reports from here
        // reaches onRefresh or onMore.
        listView.onSlideUp();
    }

    /**
     * Loads older rows, anchored on the last row's time. With an empty list the anchor is null and
     * the server decides where to start.
     */
    public void onMore(int slide) {
        if (list.isEmpty()) {
            reflash(slide, null);
        } else {
            reflash(slide, StringUtils.chagneToString(list.get(list.size() - 1).get("time")));
        }
    }

    /**
     * Loads newer rows, anchored on the first row's time, and falls back to a null anchor when
     * nothing is loaded yet.
     */
    public void onRefresh(int slide) {
        if (list.isEmpty()) {
            reflash(slide, null);
        } else {
            reflash(slide, StringUtils.chagneToString(list.get(0).get("time")));
        }
    }

    private void reflash(final int slide, final String time) {
        new AsyncFormAction(me) {
            @Override
            public boolean start() {
                setUrl("http://www.course-host.example/pxs/mobile/course/getCourseList.htm");
                addParam("uid", userId);
                // Asks for 10 rows per page. The direction parameter forwards the raw slide value
                // so the server knows which side of the anchor to return.
                addParam("results", "10");
                addParam("time", time);
                addParam("direction", slide + "");
                // If super.start() reports false, the refresh indicator is closed at once and the
                // current scroll row is kept.
                if (!super.start()) {
                    oldPostion = listView.getFirstVisiblePosition();
                    me.onRefreshComplete(slide);
                }
                // Returns true whether or not the request actually started.
                return true;
            }

            @Override
            public void handle(HashMap<String, Object> result) {
                ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>)
                        result.get("data");
                if (slide == 2) {
                    // New rows go on top, so the visible row keeps its place by shifting by the
                    // new count. For example, first visible 3 plus 10 new rows selects row 13.
                    oldPostion = listView.getFirstVisiblePosition() + datas.size();
                } else {
                    int oldSize = me.list.size();
                    int newSize = datas.size();
                    // Appended rows: the selection lands on the first new row, as long as the
                    // merged list is at most 30. With 15 old rows and 10 new, row 15 is selected.
                    // With 25 old and 10 new the total is 35, so 30 - 10 = 20 is chosen, which is
                    // the first new row if the list keeps 30 rows ending with the new ones.
                    if (oldSize + newSize <= 30) {
                        oldPostion = oldSize;
                    } else {
                        oldPostion = 30 - newSize;
                    }
                }

                // Merges on the long_id key with 30 as the limit and slide as the direction. The
                // position arithmetic above depends on that same 30.
                me.list = ListHelper.fillData(me.list, datas, "long_id", 30, slide);
                me.onRefreshComplete(slide);
            }

            @Override
            protected void failure(HashMap<String, Object> result) {
                super.failure(result);
                // On failure or error the list is not changed, but the refresh must still complete
                // so the widget leaves its loading state.
                oldPostion = listView.getFirstVisiblePosition();
                me.onRefreshComplete(slide);
            }

            @Override
            protected void error(HashMap<String, Object> result) {
                oldPostion = listView.getFirstVisiblePosition();
                me.onRefreshComplete(slide);
            }
        }.start();

    }

    private void onRefreshComplete(int state) {
        // The order matters: rebind the possibly replaced list, redraw, close the indicator, and
        // only then select, so the selection uses the new row count.
        attAdapt.setData(list);
        attAdapt.notifyDataSetChanged();
        listView.onRefreshComplete();
        listView.setSelection(oldPostion);
    }

   
    /**
     * Holds the row's child views so that each findViewById lookup happens only once per inflated
     * row.
     */
    static class ViewCache {
        
        private ImageView icon; 
        private TextView title;
        private TextView teacher;
        private TextView money;
        private TextView content;
    }
    
    private class homeCourseAdatper extends BaseAdapter {
        
        private List<HashMap<String, Object>> mData;
        private LayoutInflater mInflater;
        
        public void setData(List<HashMap<String, Object>> mData) {
            this.mData = mData;
        }
        
        public homeCourseAdatper(List<HashMap<String, Object>> mData) {
            this.mData = mData;
            this.mInflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list view draws no rows.
            return mData==null?0:mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // position is taken as a direct index into mData.
            final HashMap<String, Object> data = mData.get(position);
            final ViewCache cache;
            if (convertView != null && convertView.getTag() != null) {
                cache = (ViewCache) convertView.getTag();
            } else {
                cache = new ViewCache();
                convertView = mInflater.inflate(R.layout.home_course_item,parent, false);
                cache.icon = (ImageView) convertView.findViewById(R.id.icon);

                cache.title = (TextView) convertView.findViewById(R.id.title);
                cache.teacher = (TextView) convertView.findViewById(R.id.teacher);
                cache.money = (TextView) convertView.findViewById(R.id.money);
                cache.content = (TextView)convertView.findViewById(R.id.content);
            }
            
            // Image loading is delegated to ZenvavanContext, along with the list view and row
            // position, using the row's cover URL.
            ZenvavanContext.loadIcon(HomeCourseActivity.this.me, listView, cache.icon, (String)data.get("cover"),position);

           cache.title.setText((String)data.get("title"));
           cache.content.setText((String)data.get("describe"));
           // The price is read as a float from its string form. A value of 0 or 0.00 shows the
           // free label, and 12.5 shows ￥12.5.
           if(Float.valueOf(""+data.get("price"))==0){
               cache.money.setText("免费");
           }else{
               cache.money.setText("￥"+data.get("price"));
           }
            // The listener captures this row's map, so a recycled view always opens the course
            // currently bound to it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent();
                    it.putExtra("courseName",StringUtils.chagneToString(data.get("title")));
                    it.putExtra("courseMoney",StringUtils.chagneToString(data.get("price")));
                    it.putExtra("courseId",StringUtils.chagneToString(data.get("cid")));
                    BuyCourseContentActivity.showActivity(HomeCourseActivity.this.me, it);
                    
                }
            });
            
            return convertView;
        }
    }
}
