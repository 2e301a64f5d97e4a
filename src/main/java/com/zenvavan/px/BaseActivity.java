/*
 * Provides the shared base for the app's screens. It registers a receiver in onCreate that
 * finishes the activity on a matching broadcast, and unregisters it in onDestroy. It also forwards
 * onResume, onPause and onStop to the PXUtils and PhoneUtils hooks.
 */
package com.zenvavan.px;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.zenvavan.px.util.PXUtils;
import com.zenvavan.px.util.PhoneUtils;
import com.zenvavan.px.util.ReceiverUtils;

public class BaseActivity extends Activity {
	private BaseActivity me = this;
	BroadcastReceiver mCloseReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initReceiver();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		PhoneUtils.onStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PXUtils.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PXUtils.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		// The null check covers a destroy that happens before initReceiver has run.
		if (mCloseReceiver != null)
			unregisterReceiver(mCloseReceiver);
		super.onDestroy();
	}

	// closes this activity when the app-wide close broadcast arrives
	protected void initReceiver() {
		mCloseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getStringExtra("app_close");
				// Finishes only when the "app_close" extra equals "closeToken"; other broadcasts
				// on the "explain_close" action are ignored.
				if ("closeToken".equals(action))
					me.finish();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("explain_close");
		// Passing ReceiverUtils.PERMISSION means only senders that hold that permission can
		// deliver to this receiver.
		registerReceiver(mCloseReceiver, filter, ReceiverUtils.PERMISSION, null);
	}
}
