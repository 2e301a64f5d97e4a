/*
 * Lets the user take a photo or pick one from the gallery and, when cropping is on, passes that
 * image to a crop activity. getDialog and getAppleDialog offer the two choices, which call
 * doCamera or doCapture, and each of these starts an activity with its own request code. The
 * hosting activity must forward its onActivityResult arguments to capituredImage, which records
 * the picked image URI and, if cropping is enabled, starts doCrop. The constructor fixes the crop
 * output URI, which is read later through getImageCaptureUriCutted, while imageCaptureUri holds
 * the latest camera or gallery source.
 */
package com.zenvavan.px.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.zenvavan.px.entity.MenuItem;
import com.zenvavan.px.ui.PopListView;
import com.zenvavan.px.ui.PopupWinDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * image 拍照裁剪操作工具类
 *
 */
public class ImageCrop {

	private PopListView dialog = null;
	private Activity activity = null;
	public int cropWidth = 100;
	public int cropHeight = 100;
	/**
	 * These hold the width-to-height ratio sent to the crop activity, and calcAspectXY keeps them
	 * in step with the crop size set through the setters.
	 */
	private int aspectX = 1;
	private int aspectY = 1;
	private Uri imageCaptureUri;
	private Uri imageCaptureUriCutted;
	private boolean isCrop = false;
	
	public final static int PICK_FROM_CAMERA = 3002;
	public final static int PICK_FROM_FILE = 3003;
	public final static int CROP_IMAGE = 3004;
	
	public ImageCrop(Activity activity){
		this.activity = activity;
		newImageFileCutted();
	}
	
	public ImageCrop(Activity activity, boolean crop){
		this(activity);
		this.isCrop = crop;
	}
	
	public void setCrop(boolean crop){
		this.isCrop = crop;
	}
	
    
	public PopListView getDialog() {
		if(dialog==null){
			dialog = new PopListView(this.activity);
	        ArrayList<String[]> items = new ArrayList<String[]>();
	        items.add(new String[]{"0","拍照"});
	        items.add(new String[]{"1","从相册选择"});
	        dialog.setData(items);
	        dialog.setOnItemSelectedListener(new PopListView.OnPopItemSelectedListener(){
				@Override
				public void onItemSelected(View v, int position, String[] result) {
					// The first array element is the key "0" or "1" given when the items were
					// added, so the action follows the key and not the list position.
					int key = Integer.valueOf(result[0]);
					
					switch(key){
					case 0:
						doCamera();
						break;
					case 1:
						doCapture();
						break;
					}
				}
			});
		}
		return dialog;
    }
    
    
    private PopupWinDialog appleDialog;
    /**
     * 提供类苹果的下拉对话框
     * @return
     */
    public PopupWinDialog getAppleDialog(){
    	if(appleDialog==null){
	    	appleDialog = new PopupWinDialog(activity, "请选择");
	    	ArrayList<MenuItem<Object>> items = new ArrayList<MenuItem<Object>>();
	    	items.add(new MenuItem<Object>(0, "拍照", 1));
	    	items.add(new MenuItem<Object>(1, "从相册中选取", 0));
	    	appleDialog.addMenuItems(items);
	    	appleDialog.setItemOnClickListener(new PopupWinDialog.OnClickListener(){
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(int position, View v) {
					@SuppressWarnings("rawtypes")
					MenuItem item = (MenuItem)v.getTag();
					switch(item.getId()){
					case 0:
						doCamera();
						break;
					case 1:
						doCapture();
						break;
					}
					appleDialog.dismiss();
				}
	    	});
    	}
    	return appleDialog;
    }


	/**
	 * The camera writes its photo to imageCaptureUri, so the result intent's data is not needed
	 * afterwards. Without a mounted card newImageFile returns null and no activity is started.
	 */
	public void doCamera() {
				
		PhoneUtils.isOtherApp = true;
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		if(newImageFile()!=null){
			
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
			
			try {
				intent.putExtra("return-data", false);
	
				activity.startActivityForResult(intent, PICK_FROM_CAMERA);
	
			} catch (ActivityNotFoundException e) {
				
				e.printStackTrace();
	
			}
		}
	}



	public void doCapture() {
		
		PhoneUtils.isOtherApp = true;

		Intent intent = new Intent();
		

		intent.setType("image/*");
		
		intent.setAction(Intent.ACTION_GET_CONTENT);

		activity.startActivityForResult(Intent.createChooser(intent,

		"Complete action using"), PICK_FROM_FILE);

	}
	
	
	private boolean isSDCARDMounted(){  
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  
	}
	
	/**
	 * 用来生成裁切后的新文件
	 * @return
	 */
    private File newImageFileCutted() {  
    	  
    	File file = null;
        if (isSDCARDMounted()) {  
            File f = getFileDir();  
            // Every crop writes to the same temp_crop.jpg, so each new crop replaces the previous
            // result.
            file = new File(f, "temp_crop.jpg");  
            try{
            	imageCaptureUriCutted = Uri.fromFile(file);
            } catch(Exception e){
            	Toast.makeText(activity, "未装载SD卡，无法创建临时文件", Toast.LENGTH_LONG).show();
            }
        }  
  
        return file;  
    }
    
	/**
	 * 创建新的图像文件
	 * @return
	 */
    private File newImageFile() {  
    	  
        if (isSDCARDMounted()) {  
        	try{
	            File f = getFileDir();  
	            // The file is named by the current time in milliseconds, so each photo gets its
	            // own file in the image directory.
	            String fileName = String.valueOf(System.currentTimeMillis());  
	            File file = new File(f, fileName+".jpg");  
	            imageCaptureUri = Uri.fromFile(file);
	            return file;
        	} catch(Exception e){
            	Toast.makeText(activity, "未装载SD卡，无法创建临时文件", Toast.LENGTH_LONG).show();
            }
        }  
  
        return null;  
    }  
        
  
    private File getFileDir() {  
        File f = new File(ZenvavanContext.getSDCardRoot(), ZenvavanContext.IMG_DIR);  
        if (!f.exists())  
            f.mkdirs();  
        return f;  
    } 

	private void doCrop(){
        
		PhoneUtils.isOtherApp = true;
		
		Intent intent = new Intent("com.android.camera.action.CROP");
    	
        // When some activity handles the crop action, the intent is pinned to the first match.
        // Otherwise it stays implicit, with the source URI and image type set together.
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities( intent, 0 );
        
        ResolveInfo res = null;
        
        if(list.size()>0){
        	res = list.get(0);
        }
    	
        if(res!=null){
	        intent.setType("image/*");
	        intent.setComponent( new ComponentName( res.activityInfo.packageName, res.activityInfo.name));
	        intent.setData(imageCaptureUri);
        }else{
	    	intent.setDataAndType(imageCaptureUri, "image/*");
        }
    	// The cropped image goes to imageCaptureUriCutted as JPEG, since return-data is false and
    	// nothing comes back in the result.
    	intent.putExtra("outputX", cropWidth);
    	intent.putExtra("outputY", cropHeight);
        intent.putExtra("aspectX", aspectX); //第几份之一
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("scale", true);
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUriCutted);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
 
        activity.startActivityForResult(intent, CROP_IMAGE);
	
	}
	

	/**
	 * Builds a crop request that carries the bitmap itself and asks for a 128 by 128 square back
	 * in the result data, not in a file.
	 */
	public static Intent getCropImageIntent(Bitmap data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.putExtra("data", data);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 128);
        intent.putExtra("outputY", 128);
        intent.putExtra("return-data", true);
        
        return intent;
    }
	
	
    /**
     * Returns true only for RESULT_OK with one of the three request codes, so a cancelled camera
     * gives false. A gallery result replaces imageCaptureUri with the picked URI. With isCrop off,
     * both pick results still return true without cropping.
     */
    public boolean capituredImage(int requestCode, int resultCode, final Intent data){
    	boolean result = false;
    	
    	
    	if (resultCode == Activity.RESULT_OK) {
	    	switch (requestCode) {
			case PICK_FROM_CAMERA: {
				if(isCrop){
		    		doCrop();
		    	}
				result = true;
				break;
			}
			case PICK_FROM_FILE: {
				imageCaptureUri = data.getData();
				if(isCrop){
					doCrop();
				}
				result = true;
				break;
			}
			case CROP_IMAGE:{
				result = true;
				break;
			}
	    	}
    	}
    	return result;
    }

	private void calcAspectXY(){
		// Scaling by 10000 keeps integer precision: width 300 and height 200 give 15000 to 10000,
		// a 3 to 2 ratio. A zero height throws ArithmeticException, and assigning the public
		// fields directly skips this update.
		aspectX = cropWidth*10000/cropHeight;
		aspectY = 10000;
	}

	public int getCropWidth() {
		return cropWidth;
	}


	public void setCropWidth(int cropWidth) {
		this.cropWidth = cropWidth;
		calcAspectXY();
	}


	public int getCropHeight() {
		return cropHeight;
	}


	public void setCropHeight(int cropHeight) {
		this.cropHeight = cropHeight;
		calcAspectXY();
	}

	
	public Uri getImageCaptureUri() {
		return imageCaptureUri;
	}

	public Uri getImageCaptureUriCutted() {
		return imageCaptureUriCutted;
	}
	
	
}
