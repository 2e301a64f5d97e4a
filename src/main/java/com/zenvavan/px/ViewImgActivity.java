/*
 * Shows a full-screen, swipeable gallery of the images whose paths arrive in the "urls"
 * string-array extra, with a caption that tracks the current position. Each path also gets its own
 * background load task, and every successful load refreshes the adapter so the gallery rebinds.
 * Touch events on the gallery drive a two-finger pinch. The distance between fingers, a scaling
 * flag and the running scale factor are kept in fields between calls. Each step of the pinch
 * resizes the selected child view.
 */
package com.zenvavan.px;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Gallery;
import android.widget.TextView;

import com.zenvavan.px.ui.GalleryAdapter;
import com.zenvavan.px.util.ImgSDCardLoaderTask;
import com.zenvavan.px.util.TaskParam;
import com.zenvavan.px.widget.MyGallery;

public class ViewImgActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener
{
    /**
     * Filled from the default display in onCreate, so they hold zero until the first instance has
     * been created.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * The array goes under the "urls" key that onCreate reads. It must not be null, because
     * onCreate takes its length.
     */
    public static void show(Activity context, String[] imgUrl)
    {
        Intent intent = new Intent();
        intent.putExtra("urls", imgUrl);
        intent.setClass(context, ViewImgActivity.class);
        context.startActivity(intent);
    }

    ViewImgActivity me = this;

    private MyGallery gallery;
    private GalleryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this has to come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.view_img);

        this.findViewById(R.id.cancel).setOnClickListener(this);

        final String[] imgUrls = getIntent().getStringArrayExtra("urls");

        gallery = (MyGallery) findViewById(R.id.gallery);
        gallery.setVerticalFadingEdgeEnabled(false);
        gallery.setHorizontalFadingEdgeEnabled(false);
        adapter = new GalleryAdapter(this, imgUrls);

        final TextView caption = (TextView) findViewById(R.id.caption);

        // Captured once for the caption listener, so position 2 of 5 images shows "3/5".
        final int size = imgUrls.length;
        adapter.setSlideListener(new GalleryAdapter.SlideListener() {

            @Override
            public void slided(int positon, View v)
            {
                caption.setText((positon + 1) + "/" + size);
            }
        });

        gallery.setAdapter(adapter);
        gallery.setOnTouchListener(this);

        screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();

        // Starts one loader per path. Only a non-null bitmap triggers notifyDataSetChanged, so a
        // failed load leaves the gallery as it was.
        for (String filename : imgUrls)
        {
            TaskParam param = new TaskParam();
            param.setFilename(filename);
            ImgSDCardLoaderTask task = new ImgSDCardLoaderTask(null);
            task.setOnComplateImgLoad(new ImgSDCardLoaderTask.OnComplateImgLoad() {

                @Override
                public void onComplateLoad(Bitmap bitmap)
                {
                    if (bitmap != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            task.execute(param);
        }
    }

    /**
     * Pinch state that persists across touch events: the last finger distance, whether a pinch is
     * active, and the accumulated scale (1 means the base 480 by 854 size).
     */
    float beforeLenght = 0.0f;
    float afterLenght = 0.0f;
    boolean isScale = false;
    float currentScale = 1;

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Masking strips the pointer-index bits, so a second finger going down or up matches the
        // pointer cases whichever index it has.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {

            //多点触摸
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch only starts when the two fingers are more than 5 px apart. Closer
                // touches leave isScale false, and moves are ignored.
                beforeLenght = spacing(event);
                if (beforeLenght > 5f)
                {
                    isScale = true;
                }
                break;
            //多点松开
            case MotionEvent.ACTION_POINTER_UP:
                isScale = false;
                break;
            case MotionEvent.ACTION_MOVE:

                if (isScale)
                {
                    afterLenght = spacing(event);
                    // Fingers that have come within 5 px are treated as noise, and the event is
                    // not consumed.
                    if (afterLenght < 5f)
                    {
                        return false;
                    }
                    float gapLenght = afterLenght - beforeLenght;
                    if (gapLenght == 0)
                        return false;
                    if (Math.abs(gapLenght) > 5f)
                    {
                        // The change in distance is normalised by 854. Spreading 85.4 px wider
                        // gives +0.1, taking currentScale from 1.0 to 1.1, and the view becomes
                        // 528 by 939 after the int casts.
                        float scaleRate = gapLenght / 854;

                        Animation myAnimation_Scale = new ScaleAnimation(currentScale, currentScale + scaleRate, currentScale, currentScale + scaleRate, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

                        myAnimation_Scale.setDuration(100);
                        myAnimation_Scale.setFillAfter(true);
                        myAnimation_Scale.setFillEnabled(true);

                        currentScale = currentScale + scaleRate;
                        View view = gallery.getSelectedView();
                        view.setLayoutParams(new Gallery.LayoutParams((int) (480 * currentScale), (int) (854 * currentScale)));

                        // The distance is rebased after each applied step, so the next move scales
                        // by the increment rather than from the pinch start.
                        beforeLenght = afterLenght;
                    }
                    // Consuming the event while pinching stops the gallery's own touch handling
                    // from also scrolling. Moves of 5 px or less are still consumed.
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Euclidean distance between pointers 0 and 1. For example, points (0,0) and (30,40) give 50.
     * It is called only on a second-finger down or during an active pinch, when two pointers
     * exist.
     */
    @SuppressLint("FloatMath")
    private float spacing(MotionEvent event)
    {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    @Override
    public void onClick(View v)
    {
        // Only the cancel button is handled, and it closes the viewer.
        switch (v.getId())
        {
            case R.id.cancel:
                me.finish();
                break;

            default:
                break;
        }
    }
}
