/*
 * Copies each top-level key of a JSON object into a string map; nested objects and arrays come
 * back as their JSON text, so only the first level is parsed.
 */
package com.dalvarex.gp.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONParseUtil {
    /**
     * 取出应答第一层的值，如 Status、Code
     */
    public static Map<String, String> requestParse(JSONObject object) {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.optString(key));
        }
        return map;
    }
}
