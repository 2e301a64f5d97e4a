/*
 * Passes every write through to the wrapped stream and tells an optional listener how many bytes
 * each array write carried.
 */
package com.zenvavan.px.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {
	private OnProgressListener onProgressListener;

	public CountingOutputStream(OutputStream out, OnProgressListener opl) {
		super(out);
		this.onProgressListener = opl;
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		super.write(buffer, offset, length);
		// Reports the length of this chunk, not a running total, so the listener must add the
		// values up. Single-byte write(int) calls are not reported.
		if (this.onProgressListener != null)
			this.onProgressListener.onProgressUpdate(length);
	}

	public interface OnProgressListener {
		public void onProgressUpdate(long progress);
	}

	public void setOnProgressListener(OnProgressListener onProgressListener) {
		this.onProgressListener = onProgressListener;
	}
}
