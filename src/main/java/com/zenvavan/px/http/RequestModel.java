/*
 * Collects the URI and parameters of one POST, either as URL-encoded name-value pairs or as a
 * multipart entity. The isMutiPart flag decides where text values go and which body Request sends.
 */
package com.zenvavan.px.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class RequestModel {
	private String uri;
	private MultipartEntity multiData = new CustomMultipartEntity(
			HttpMultipartMode.BROWSER_COMPATIBLE, null);
	private List<BasicNameValuePair> formData = new ArrayList<BasicNameValuePair>();
	private boolean isMutiPart = false;

	public RequestModel(boolean isMutiPart) {
		this.isMutiPart = isMutiPart;
	}
	

	public RequestModel() {
		this(false);
	}

	public boolean isMutiPart() {
		return isMutiPart;
	}

	public void setMutiPart(boolean isMutiPart) {
		this.isMutiPart = isMutiPart;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setUri(CharSequence uri) {
		// A null CharSequence leaves the previous URI in place.
		if (uri != null)
			this.uri = String.valueOf(uri);
	}

	public void clear() {
		this.formData.clear();
		// A fresh entity replaces the old one, so a progress listener set on the old entity does
		// not carry over.
		this.multiData = new CustomMultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, null);
	}

	public void addParam(String key, File file) {
		// Files always go to the multipart entity whatever the flag is, so they are sent only when
		// the model is multipart.
		multiData.addPart(key, new FileBody(file));
	}
	public void addParam(String key, String val){
		// The flag is read at call time, so it must be set before adding values; values added
		// earlier stay in the other container.
		if (isMutiPart) {
			try {
				multiData.addPart(key, new StringBody(val, Charset
						.forName("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			formData.add(new BasicNameValuePair(key, val));
		}
	}
	public void addParam(String key, CharSequence val) {
		// String.valueOf turns a null value into the text "null".
		addParam(key,String.valueOf(val));
	}

	public MultipartEntity getMultiData() {
		return multiData;
	}

	public List<BasicNameValuePair> getFormData() {
		return formData;
	}

	/**
	 * The cast holds because multiData is only ever assigned a CustomMultipartEntity.
	 */
	public void setOnProgressListener(CountingOutputStream.OnProgressListener onProgressListener) {

		((CustomMultipartEntity) this.multiData).setOpl(onProgressListener);
	}

}
