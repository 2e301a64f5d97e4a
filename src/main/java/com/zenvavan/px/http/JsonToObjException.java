/*
 * Unchecked exception that JsonHelper.getObject throws when a non-blank JSON string cannot be read
 * into the requested type; the message names that type.
 */
package com.zenvavan.px.http;

public class JsonToObjException extends RuntimeException {
    public JsonToObjException() {
        super();
    }

    public JsonToObjException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public JsonToObjException(String detailMessage) {
        super(detailMessage);
    }

    public JsonToObjException(Throwable throwable) {
        super(throwable);
    }
}
