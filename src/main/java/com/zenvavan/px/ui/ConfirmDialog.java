/*
 * Shows an alert with a title, the given message, and confirm and cancel buttons. The
 * OnOkClickListener is read when showConfirm builds the dialog, so it must be set before that
 * call. With a null listener, confirm just dismisses the dialog, and cancel always only dismisses.
 */
package com.zenvavan.px.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenvavan.px.R;

public class ConfirmDialog {
	private Context context;
	private String message;
	private OnOkClickListener onOkClickListener;

	public ConfirmDialog(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	public void setOnOkClickListener(OnOkClickListener onOkClickListener) {
		this.onOkClickListener = onOkClickListener;
	}

	public void showConfirm() {
		new AlertDialog.Builder(context).setTitle(R.string.alert)
				.setMessage(message)
				.setPositiveButton(R.string.confirm, onOkClickListener)
				.setNegativeButton(R.string.qcancel, null).show();
	}

	/**
	 * Narrows DialogInterface.OnClickListener so callers pass a confirm-specific type; it adds no
	 * methods of its own.
	 */
	public static interface OnOkClickListener extends DialogInterface.OnClickListener {
	}
}
