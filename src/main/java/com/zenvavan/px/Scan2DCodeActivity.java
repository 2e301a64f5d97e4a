/*
 * Scans a QR code from the live camera preview and returns its text as the resultValue extra. The
 * camera opens when the preview surface exists and is released when the surface goes away. Every
 * preview frame is decoded, and the first success clears the frame callback, sets RESULT_OK and
 * closes the screen. Callers launch it through startForResult.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenvavan.px.util.MessageBox;

/**
 * 扫描二维码, 结果以 resultValue 返回
 */
public class Scan2DCodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public static final int SCAN_TREE = 1;
	Scan2DCodeActivity me = this;
	private Camera camera;

	public static void startForResult(Activity context, int requestCode, int scanType) {
		Intent intent = new Intent();
		intent.setClass(context, Scan2DCodeActivity.class);
		intent.putExtra("scanType", scanType);
		context.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scan_2dcode);
		((SurfaceView) findViewById(R.id.cameraPreview)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Any failure while opening or setting up the camera shows a toast and closes the
			// screen, so the caller gets no resultValue.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// Turns the on-screen preview 90 degrees for portrait; the frame bytes passed to
			// decode keep the camera's own orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			MessageBox.toast(me, "无法打开摄像头");
			me.finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is removed before stopping, so no frame arrives for a released camera.
			// camera is then nulled, so a second destroy does nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			// Stops further frames, so the result is set only once even if more frames are already
			// queued.
			camera.setPreviewCallback(null);
			setResult(RESULT_OK, new Intent().putExtra("resultValue", text));
			me.finish();
		}
	}

	/** 解析一帧预览图像(NV21), 没有二维码时返回null */
	public static String decode(byte[] data, int width, int height) {
		try {
			// The first width*height bytes of an NV21 frame are the luminance plane, used here
			// uncropped and unmirrored. QRCodeReader throws a ReaderException subclass when it
			// finds no code or a checksum fails, and that case becomes null.
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
