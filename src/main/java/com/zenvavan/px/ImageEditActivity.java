/*
 * Opens the photo whose path arrives in the imgUrl extra, scaled by ImageUtil.zoomBitmap with
 * 1024, and offers a strip of filters under it. Each ColorEntity maps a bitmap to a filtered one,
 * either by an overridden getBitmap or by handing its 20-value array to ImageUtil.colorManange. A
 * tap applies the chosen filter to the untouched original and marks that thumbnail. Save writes
 * large and small JPEGs and returns their paths in the bigImg and samllImg extras with RESULT_OK;
 * cancel returns RESULT_CANCELED.
 */
package com.zenvavan.px;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.px.util.BPImageUtil;
import com.zenvavan.px.util.ZenvavanContext;
import com.zenvavan.px.util.ImageUtil;
import com.zenvavan.px.util.MessageBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageEditActivity extends BaseActivity {
	// 图片编辑
	Bitmap priBitmap;
	public Bitmap oldBmp = null;
	Bitmap bitmap = null;
	ImageView mImageView = null;
	private ViewGroup panelClient;
	private View selView;
	String imgUrl = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_edit_activity);
		panelClient = (ViewGroup) this.findViewById(R.id.panel_sel_client);
		// Fixed sample image used only to render the thumbnails, so each one previews its filter
		// on the same picture.
		priBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.normal);
		imgUrl = getIntent().getStringExtra("imgUrl");
		try {
			bitmap = ImageUtil.zoomBitmap(imgUrl, 1024);
			// A null result shows the toast "拍照失败，请重试" (photo failed, please retry) and ends the
			// activity with RESULT_CANCELED.
			if(bitmap==null){
				MessageBox.toast(this, "拍照失败，请重试");
				setResult(RESULT_CANCELED, null);
				this.finish();
			}
		} catch (Exception e) {
			setResult(RESULT_CANCELED, null);
			this.finish();
			return;
		}
		// oldBmp keeps the unfiltered image; every filter is applied to it rather than to the
		// current bitmap.
		oldBmp = bitmap;
		mImageView = (ImageView) findViewById(R.id.image);
		mImageView.setImageBitmap(bitmap);

		initColores();
		// One view per entry is added in the order initColores builds colors, so that list order
		// is the strip order.
		panelClient.removeAllViews();
		for (ColorEntity entity : colors) {
			View view = createSelImg(entity);
			panelClient.addView(view);
		}
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A single timestamp prefixes both file names, so each save yields a matching pair
				// of names.
				String fileName = System.currentTimeMillis() + "";
				// The current, possibly filtered bitmap is scaled by 1024 for the large file and
				// by 240 for the small one.
				String bigImg = saveMyBitmap(ImageUtil.zoomBitmap(bitmap,1024),fileName + "temp_edit.jpg");
				String samllImg = saveMyBitmap(ImageUtil.zoomBitmap(bitmap,240),fileName + "temp_small_edit.jpg");
				bitmap = null;
				Intent result = new Intent();
				result.putExtra("samllImg", samllImg);
				result.putExtra("bigImg", bigImg);
				ImageEditActivity.this.setResult(RESULT_OK, result);
				ImageEditActivity.this.finish();
			}
		});

		findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent result = new Intent();
						setResult(RESULT_CANCELED, result);
						ImageEditActivity.this.finish();
					}
				});
	}

	/**
	 * Pairs a display name with a 20-value array. The default getBitmap applies that array through
	 * colorManange and ignores its name argument; entries with a null array override getBitmap.
	 */
	private class ColorEntity {
		private float[] clolor;
		private String name;
		public ColorEntity(String name, float[] clolor) {
			this.name = name;
			this.clolor = clolor;
		}
		
		public Bitmap getBitmap(Bitmap b,String name){
			return ImageUtil.colorManange(b, clolor);
		}
	}

	private ArrayList<ColorEntity> colors = new ArrayList<ColorEntity>();

	/**
	 * Starting from oldBmp means picking a second filter replaces the first instead of stacking on
	 * it.
	 */
	private void clickSelImg(ColorEntity cEntity) {
		bitmap = cEntity.getBitmap(oldBmp, imgUrl);
		mImageView.setImageBitmap(bitmap);
	}

	private View createSelImg(final ColorEntity entity) {
		View view = this.getLayoutInflater().inflate(R.layout.img_edit_item,null);
		ImageView img = (ImageView) view.findViewById(R.id.img_icon);
		img.setImageBitmap(entity.getBitmap(priBitmap, "img_icon"));
		TextView title = (TextView) view.findViewById(R.id.img_title);
		title.setText(entity.name);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickSelImg(entity);
				// Keeps a single selection: the previously tapped thumbnail is cleared before the
				// new one is marked.
				if (selView != null) {
					selView.setSelected(false);
				}
				selView = v;
				selView.setSelected(true);
			}
		});
		return view;
	}

	/**
	 * The first five entries ("原图" original, "灰色" gray, "底片" film, "浮雕" emboss, "光照" lighting)
	 * pass a null array and override getBitmap. The rest rely on the default matrix path.
	 */
	private void initColores() {
		ColorEntity item = new ColorEntity("原图", null){
			@Override
			public Bitmap getBitmap(Bitmap b,String name) {
				return b;
			}
		};
		colors.add(item);
		
		ColorEntity item1 = new ColorEntity("灰色", null){
			@Override
			public Bitmap getBitmap(Bitmap b,String name) {
				return ImageUtil.toGrayscale(b);
			}
		};
		colors.add(item1);
		
        ColorEntity item2 = new ColorEntity("底片", null){
			@Override
			public Bitmap getBitmap(Bitmap b,String name) {
				return BPImageUtil.film(b);
			}
		};
        colors.add(item2);
		
		ColorEntity item3 = new ColorEntity("浮雕", null){
			@Override
			public Bitmap getBitmap(Bitmap b,String name) {
				return BPImageUtil.emboss(b);
			}
		};
		colors.add(item3);
		
		
		ColorEntity item4 = new ColorEntity("光照", null){
			@Override
			public Bitmap getBitmap(Bitmap b,String name) {
				// The light is centred on the image, at (400, 300) for an 800×600 bitmap.
				return BPImageUtil.sunshine(b, b.getWidth()/2, b.getHeight()/2);
			}
		};
		colors.add(item4);
		
		
		ColorEntity item5 = new ColorEntity("反冲负片", new float[] { -3.2218f, 3.8918f,
				0.33f, 0, 0, 0.7782f, -0.1082f, 0.33f, 0, 0, 0.7782f,
				3.8918f, -3.67f, 0, 0, 0, 0, 0, 1, 0 });
		colors.add(item5);
        
		ColorEntity item6 = new ColorEntity("老照片", new float[] { 0.393f, 0.769f,
				0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f,
				0.131f, 0, 0, 0, 0, 0, 0.8f, 0 });
		colors.add(item6);
        
        ColorEntity item7 = new ColorEntity("春绿", new float[] { 1.8f, 0.8f,
				0.3f, 0, 0, 0.0f, 1.5f, 0.0f, 0.1f, 0, 0.2f, 0.5f, 1.0f, 0.2f,
				0, 0, 0, 0, 1, 0 });
		colors.add(item7);
		
		ColorEntity item8 = new ColorEntity("靛蓝", new float[] { 1.0f, 0.0f, 0.5f,
				0.0f, 0, 0.3f, 1.1f, 0.0f, 0.0f, 0, 0.0f, 0.2f, 0.5f, 0.5f, 0,
				0, 0, 0, 1, 0 });
		colors.add(item8);
		
		ColorEntity item9 = new ColorEntity("反色", new float[] { -1.0f, 0.0f,
				0.0f, 0.0f, 255.0f, 0.0f, -1.0f, 0.0f, 0.0f, 255.0f, 0.0f,
				0.0f, -1.0f, 0.0f, 255.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f });
		colors.add(item9);

		ColorEntity item10 = new ColorEntity("素秋", new float[] { 1.6f, 0.1f,
				0.5f, 0, 0, 0, 1, 0, 0, 0, 0.2f, 0.2f, 0.2f, 0, 0, 0, 0, 0, 1,
				0 });
		colors.add(item10);
		
		ColorEntity item11 = new ColorEntity("黑白", new float[] { 1.5f, 1.5f,
				1.5f, 0, -1f, 1.5f, 1.5f, 1.5f, 0, -1f, 1.5f, 1.5f, 1.5f, 0,
				-1f, 0, 0, 0, 1, 0 });
		colors.add(item11);
		
		ColorEntity item12 = new ColorEntity("阿尔法白", new float[] { 1f, 0, 0f,
				0f, 0, 0, 1f, 0f, 0f, 0, 0, 0, 1f, 0f, 0, -1f, -1f, -1f, 1f, 0 });
		colors.add(item12);
		
		ColorEntity item13 = new ColorEntity("宝丽来彩", new float[] { 1.438f, -0.122f,
				-0.016f, 0f, 0, -0.062f, 1.378f, -0.016f, 0f, 0, -0.062f,
				-0.122f, 1.483f, 0f, 0, 0, 0, 0, 1, 0 });
		colors.add(item13);
	}

	/**
	 * Writes a JPEG at quality 70 into the albums directory and returns its absolute path.
	 * IOException is rethrown unchecked, and the stream is closed in finally whether or not
	 * writing succeeded.
	 */
	public String saveMyBitmap(Bitmap image, String fileName) {
		FileOutputStream fOut = null;
		File f = new File(ZenvavanContext.getAlbumsDir(), fileName);
		String s = f.getAbsolutePath();
		try {
			fOut = new FileOutputStream(f);
			image.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
			fOut.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {// 如果这里不使用finally的话，有可能会出现“too many openfile”
			if (fOut != null)
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return s;
	}
}
