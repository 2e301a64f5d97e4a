/*
 * Unchecked exception that JsonHelper.createJson throws when serializing an object to JSON fails,
 * keeping the original cause.
 */
package com.zenvavan.px.http;

public class JsonCreateException extends RuntimeException {
	public JsonCreateException(){
		super();
	}
	public JsonCreateException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public JsonCreateException(String detailMessage) {
		super(detailMessage);
	}

	public JsonCreateException(Throwable throwable) {
		super(throwable);
	}
}
