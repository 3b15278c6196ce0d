/*
 * Converts between org.json trees and plain Java maps and lists. toMap, toList and unwrapValue
 * recurse into each other: objects become HashMaps, arrays become ArrayLists, and JSONObject.NULL
 * becomes null. toJsonValue goes the other way, turning Map values into JSON objects recursively.
 */
package com.apptentive.velnelio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

  public static Object toJsonValue(Object object) throws JSONException {
    Object result = object;
    if (object instanceof Map) {
      JSONObject jsonObject = new JSONObject();
      Map map = (Map) object;
      for (Object key : map.keySet()) {
        jsonObject.put(key.toString(), toJsonValue(map.get(key)));
      }
      result = jsonObject;
    } else if (object instanceof Iterable) {
      JSONArray jsonArray = new JSONArray();
      // Iterable items are put into the array as they are, without the recursive conversion that
      // map values get.
      for (Object item : (Iterable) object) {
        jsonArray.put(item);
      }
      result = jsonArray;
    }
    return result;
  }

  public static boolean isEmpty(JSONObject jsonObject) {
    // names() returns null when the object has no keys, so only a key-less object counts as empty.
    return jsonObject.names() == null;
  }

  public static Map<String, Object> getMap(JSONObject jsonObject, String name) throws JSONException {
    // getJSONObject throws JSONException when the name is missing or its value is not an object.
    return toMap(jsonObject.getJSONObject(name));
  }

  public static Map<String, Object> toMap(JSONObject object) throws JSONException {
    Map<String, Object> map = new HashMap<String, Object>();

    Iterator keys = object.keys();
    while (keys.hasNext()) {
      String key = (String) keys.next();
      map.put(key, unwrapValue(object.get(key)));
    }

    return map;
  }

  public static List toList(JSONArray array) throws JSONException {
    List list = new ArrayList();
    for(int i = 0; i < array.length(); i++) {
      list.add(unwrapValue(array.get(i)));
    }
    return list;
  }

  private static Object unwrapValue(Object object) throws JSONException {
    // This is an identity check against the JSON null sentinel, so a stored JSON null comes back
    // as a Java null in the map or list.
    if (object == JSONObject.NULL) {
      object = null;
    } else if (object instanceof JSONObject) {
      object = toMap((JSONObject) object);
    } else if (object instanceof JSONArray) {
      object = toList((JSONArray) object);
    }
    return object;
  }

}
