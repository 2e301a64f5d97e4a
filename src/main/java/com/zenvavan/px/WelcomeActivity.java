/*
 * Shows a fullscreen welcome screen, starts the push notification service and prepares a location
 * listener, then decides where to send the user. A LoadTread waits half a second, sets the service
 * root address and reads a launch flag from shared preferences, which it passes back in a Message
 * under "login". Its result handler records the screen size and density. It then opens
 * MainActivity if the flag was already set, or WelcomeFirstActivity on a first launch, and
 * finishes this activity in both cases.
 */
package com.zenvavan.px;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.mapapi.LocationListener;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.BaseHandler;
import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneDAO;
import com.zenvavan.px.util.PhoneUtils;

import org.androidpn.px.client.ServiceManager;

public class WelcomeActivity extends BaseActivity
{

    /**
     * Refers to the activity so that the inner and anonymous classes can use it as a Context.
     */
    private WelcomeActivity me = this;
    private View view;
    /**
     * Tab index taken from the launching intent, or -1 when absent; it is passed on to
     * MainActivity.
     */
    private int index;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        view = (ViewGroup) getLayoutInflater().inflate(R.layout.welcome, null);
        setContentView(view);
        index = getIntent().getIntExtra("index", -1);
        initNotification();
        // This must run before onResume, which registers mLocationListener for updates.
        initMap();
        new LoadTread(false).start();
        String sid = getIntent().getStringExtra("sid");
        String schoolType = getIntent().getStringExtra("sType");
        // When a school id is supplied, stale values are deleted and the id is stored prefixed
        // with the user id, e.g. user 7 and sid 12 give "7,12".
        if (sid != null) //绑定学校id
        {
            PhoneDAO.delParam(me, "schoolId");
            PhoneDAO.delParam(me, "schoolType");
            PhoneDAO.insertParam(me, "schoolId", PXUtils.getUid(me) + "," + sid);
            PhoneDAO.insertParam(me, "schoolType", schoolType);
        }
    }

    private void initNotification()
    {
        ServiceManager serviceManager = new ServiceManager(this);
        serviceManager.setNotificationIcon(R.drawable.appicon);
        serviceManager.startService();

    }

    private void init()
    {
        if (!PhoneUtils.isConnectInternet(me) && ZenvavanContext.loginState != ZenvavanContext.LOGIN_OUT)
        {
            ZenvavanContext.loginState = ZenvavanContext.LOGIN_OUT;
        }
        ZenvavanContext.loginState = ZenvavanContext.LOGIN_IN;

        // Closing the welcome screen after opening the main screen keeps Back from returning to
        // it.
        MainActivity.show(me, index);
        me.finish();
    }

    private class LoadTread extends BaseHandler
    {

        public LoadTread(boolean isFirst)
        {
        }

        @Override
        public void send(Handler handler)
        {
            try
            {
                // Holds the splash for about 500 ms; if interrupted, it logs the exception and
                // continues loading.
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            initUser(handler);
        }

        @Override
        public void onHandleResult(Message msg)
        {
            initDisply();
            Bundle bundle = msg.getData();
            boolean login = bundle.getBoolean("login");
            // The "login" value is the stored flag, so it is false only on the first launch.
            if (login) //true为不是第一次进入,false为第一次进入
            {
                init();
            }
            else
            {
                // First-time users go to WelcomeFirstActivity logged out.
                ZenvavanContext.loginState = ZenvavanContext.LOGIN_OUT;
                Intent mIntent = new Intent();
                mIntent.setClass(me, WelcomeFirstActivity.class);
                me.startActivity(mIntent);
                me.finish();
            }
        }

    }

    private void initUser(Handler handler)
    {
        PXUtils.rootService = "http://www.service.example";
        loadUser(handler);
    }

    private void loadUser(Handler handler)
    {
        SharedPreferences preferences = getSharedPreferences("chache_cleartime", MODE_PRIVATE);
        String key = "isFirst";
        // Defaults to false when the key has never been written, which marks a first launch.
        boolean isFirst = preferences.getBoolean(key, false);

        // The flag is written once, so every later launch reads true and skips the first-run
        // screen.
        if (!isFirst)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, true);
            editor.commit();
        }
        // The value read before the write is the one sent, so a first launch still reports false.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putBoolean("login", isFirst);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public void initDisply()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;// 屏幕宽度
        int screenHeight = dm.heightPixels;// 屏幕高度
        // Stored as {width, height} in pixels, e.g. {720, 1280}.
        PhoneUtils.getApplication(me).setDisplyer(new int[] { screenWidth, screenHeight });

        DisplayMetrics dm1 = new DisplayMetrics();
        me.getWindowManager().getDefaultDisplay().getMetrics(dm1);
        // Density is the pixel scale factor, e.g. 2.0 when 1 dp equals 2 px.
        float density = dm1.density;
        PhoneUtils.getApplication(me).setScale(density);
    }

    public void initMap()
    {
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location)
            {
                if (location != null)
                {
                    // Saved as "longitude,latitude", e.g. "116.4,39.9", replacing the previous
                    // "lon_loc" entry.
                    String strLog = location.getLongitude() + "," + location.getLatitude();
                    PhoneDAO.delParam(me, "lon_loc");
                    PhoneDAO.insertParam(me, "lon_loc", strLog);
                }
            }
        };
    }

    LocationListener mLocationListener;

    @Override
    protected void onPause()
    {

        PXApplication app = PXApplication.getInstence();
        // Location updates are requested only while the activity is in the foreground, and the map
        // manager stops here.
        app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
        app.mBMapMan.stop();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        PXApplication app = PXApplication.getInstence();
        // Registers the listener that initMap created in onCreate, then starts the map manager.
        app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
        app.mBMapMan.start();
        super.onResume();
    }

}
