/*
 * Shows the items of one micro course, chosen by course id, in a pull-to-refresh list paged by a
 * string timestamp. showActivity passes the course id and name. init reads them, uses the name as
 * the title and wires a slide listener that sends slide value 2 to onRefresh and any other value
 * to onMore. It also adds an item click listener that opens HomeOtherActivity. reflash posts the
 * course id, page size, anchor time and direction; handle merges the returned rows into the shared
 * list and sets oldPostion before onRefreshComplete redraws the list. Each row shows cover, title,
 * label and author, and opens MicroCourseActivity with its id and price.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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

public class HomeMicroCourseActivity extends BaseActivity {

    
    /**
     * Alias for the activity, used inside anonymous classes where `this` would refer to the
     * listener or request object.
     */
    HomeMicroCourseActivity me = this;
    homeCourseAdatper attAdapt = null;
    /**
     * Rows on screen. handle reassigns this field, which is why onRefreshComplete passes it back
     * to the adapter.
     */
    ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    
    private TextView title;
    private PullToRefreshListView listView;
    private String courseName="";
    private String courseId="";
    
    /**
     * Row to select once any load finishes. It is set on success, on failure, on error and when
     * the request does not start.
     */
    private int oldPostion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home_course);
        init();
    }

    public static void showActivity(Activity context,String courseId,String courseName) {
        Intent intent = new Intent();
        intent.putExtra("courseId", courseId);
        intent.putExtra("courseName", courseName);
        intent.setClass(context, HomeMicroCourseActivity.class);
        context.startActivityForResult(intent, RequestCode.HOME_STATISTACS);
    }

    @SuppressWarnings("unchecked")
    public void init() {

        // Both extras are read before the title is set. A missing courseName leaves the title
        // empty, and a missing courseId is sent as a null cid.
        courseId = getIntent().getStringExtra("courseId");
        courseName = getIntent().getStringExtra("courseName");
        
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.finish();
            }
        });

        title = (TextView) findViewById(R.id.title);
        title.setText(courseName);

      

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
        
        // Header views take positions before the data rows. With one header, a tap at position 3
        // maps to list index 2.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                   int p = position-listView.getHeaderViewsCount();
                   HomeOtherActivity.show(me,StringUtils.chagneToString(list.get(p).get("id")),arg1.getId());
            }
        });
        // Called after both listeners are registered, so any slide the widget reports from here is
        // handled.
        listView.onSlideUp();
       
    }
    

    /**
     * Fetches older items, anchored on the last row's string_time value, or with a null anchor
     * when nothing is loaded yet.
     */
    public void onMore(int slide) {
        if (list.isEmpty()) {
            reflash(slide, null);
        } else {
            reflash(slide, StringUtils.chagneToString(list.get(list.size() - 1).get("string_time")));
        }
    }

    /**
     * Fetches newer items, anchored on the first row's string_time value, with the same null
     * fallback on an empty list.
     */
    public void onRefresh(int slide) {
        if (list.isEmpty()) {
            reflash(slide, null);
        } else {
            reflash(slide, StringUtils.chagneToString(list.get(0).get("string_time")));
        }
    }

    private void reflash(final int slide, final String time) {
        new AsyncFormAction(me) {
            @Override
            public boolean start() {
                setUrl("http://www.course-host.example/pxs/microlecture/findCourseInfoByCId.htm");
                addParam("cid", courseId);
                // Page size is 10, and direction carries the raw slide value so the server can
                // tell newer from older.
                addParam("results", "10");
                addParam("time", time);
                addParam("direction", slide + "");
                // When super.start() returns false, the indicator is closed right away so the list
                // does not stay in its loading state.
                if (!super.start()) {
                    oldPostion = listView.getFirstVisiblePosition();
                    me.onRefreshComplete(slide);
                }
                return true;
            }

            @Override
            public void handle(HashMap<String, Object> result) {
                ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>)
                        result.get("data");
                // A missing data array counts as zero new rows, so the position arithmetic below
                // still works.
                int newSize = datas == null ? 0 : datas.size();
                // Prepended rows push the visible row down by the new count. For example, first
                // visible 4 with 10 new rows selects row 14.
                if (slide == 2) {
                    oldPostion = listView.getFirstVisiblePosition() + newSize;
                } else {
                    int oldSize = me.list.size();
                    // Appended rows: select the first new row while the total stays within 30.
                    // With 28 old rows and 10 new the total passes 30, so 30 - 10 = 20 is used,
                    // matching the first new row if the merged list keeps 30 rows ending with the
                    // new ones.
                    if (oldSize + newSize <= 30) {
                        oldPostion = oldSize;
                    } else {
                        oldPostion = 30 - newSize;
                    }
                }

                // Merges on the long_id key with 30 as the limit. That limit has to stay in step
                // with the 30 used above.
                me.list = ListHelper.fillData(me.list, datas, "long_id", 30, slide);
                me.onRefreshComplete(slide);
            }

            @Override
            protected void failure(HashMap<String, Object> result) {
                super.failure(result);
                // The list is left as it was. The indicator still has to close and the current row
                // is kept.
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
        // Rebind first because list may now be a new object, then redraw, close the refresh state
        // and select oldPostion against the new row count.
        attAdapt.setData(list);
        attAdapt.notifyDataSetChanged();
        listView.onRefreshComplete();
        listView.setSelection(oldPostion);
    }

   
    /**
     * Caches the row's child views so each is looked up only when a row is inflated.
     */
    static class ViewCache {
        
        private ImageView icon; 
        private TextView title;
        private TextView teacher;
        private TextView lable;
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
            // Treats a null list as empty.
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
            final HashMap<String, Object> data = mData.get(position);
            final ViewCache cache;
            if (convertView != null && convertView.getTag() != null) {
                cache = (ViewCache) convertView.getTag();
            } else {
                cache = new ViewCache();
                convertView = mInflater.inflate(R.layout.home_micro_item,parent, false);
                cache.icon = (ImageView) convertView.findViewById(R.id.icon);

                cache.title = (TextView) convertView.findViewById(R.id.title);
                cache.teacher = (TextView) convertView.findViewById(R.id.teacher);
                cache.lable = (TextView) convertView.findViewById(R.id.lable);
            }
            
            // The cover comes from string_cover and is loaded through ZenvavanContext with the
            // list view and row position.
            ZenvavanContext.loadIcon(HomeMicroCourseActivity.this.me, listView, cache.icon, (String)data.get("string_cover"),position);

           cache.title.setText((String)data.get("text_title"));
           cache.lable.setText((String)data.get("text_lable"));
           cache.teacher.setText((String)data.get("text_uname"));
            
            // The captured map ties the click to this row's current data. The id is sent as a
            // string and the price is passed from string_price_t.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("id",StringUtils.chagneToString(data.get("long_id")));
                    intent.putExtra("coursePrice",(String)data.get("string_price_t"));
                    MicroCourseActivity.showActivity(me,intent);
                }
            });
            
            return convertView;
        }
    }
}
