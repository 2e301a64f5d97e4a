/*
 * Builds a UTF-8 multipart request body and reports its bytes to a progress listener while they
 * are written.
 */
package com.zenvavan.px.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultipartEntity extends MultipartEntity{
	private CountingOutputStream.OnProgressListener opl = null;
	
	public CustomMultipartEntity(HttpMultipartMode multipartMode,CountingOutputStream.OnProgressListener opl) {
		super(multipartMode,null,Charset.forName("UTF-8"));
		this.opl = opl;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// opl is read at this point, so setOpl only affects bodies written after the call. If opl
		// is null the bytes are still written, but nothing is reported.
		super.writeTo(new CountingOutputStream(outstream, opl));
	}

	public void setOpl(CountingOutputStream.OnProgressListener opl) {
		this.opl = opl;
	}
}
