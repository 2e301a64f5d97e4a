/*
 * Converts objects to JSON strings and back through one shared Jackson ObjectMapper. Any failure
 * becomes an unchecked JsonCreateException or JsonToObjException that keeps the cause.
 */
package com.zenvavan.px.http;

import com.zenvavan.px.util.StringUtils;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonHelper {
    private static ObjectMapper mapper = new ObjectMapper();
    private static JsonFactory jsonFactory = new JsonFactory();

    public static JsonFactory getJsonFactory() {
        return jsonFactory;
    }

    public static String createJson(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new JsonCreateException("create json String fail",e);
        }
    }

    public static <T> T getObject(String json, Class<T> clazz) {
        try {

            // Null, empty or whitespace-only input gives null instead of a parse attempt, so
            // callers must check for null.
            return  StringUtils.isBlank(json)?null: mapper.readValue(json, clazz);
        } catch (Exception e) {
            throw new JsonToObjException("can't convert this json to " + clazz + " type",e);
        }
    }

}
