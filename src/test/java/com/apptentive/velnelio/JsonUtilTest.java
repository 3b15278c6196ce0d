/*
 * Checks that JsonUtil.toMap and JsonUtil.toList turn org.json objects and arrays into plain Java
 * maps and lists at every depth, with JSON null kept as a Java null entry. Each test builds the
 * expected structure by hand and relies on the equals of maps and lists.
 */
package com.apptentive.velnelio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {
    @Test
    public void toMapConvertsNestedObjectsAndArraysAndNulls() throws Exception {
        Map<String, Object> inner = new HashMap<String, Object>();
        inner.put("b", null);
        Map<String, Object> deep = new HashMap<String, Object>();
        deep.put("d", Collections.emptyList());
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("a", Arrays.asList(1, inner));
        expected.put("c", deep);
        expected.put("e", null);
        expected.put("f", "text");
        assertEquals(expected, JsonUtil.toMap(new JSONObject("{\"a\":[1,{\"b\":null}],\"c\":{\"d\":[]},\"e\":null,\"f\":\"text\"}")));
    }

    @Test
    public void toListConvertsEachElementAndKeepsNullsInPlace() throws Exception {
        // Integers come back as Integer and 1.5 as Double, so Arrays.asList(2, null) and 1.5
        // compare equal only if toList keeps those number types.
        List<?> list = JsonUtil.toList(new JSONArray("[null,[2,null],{\"x\":[true]},1.5]"));
        assertEquals(Arrays.asList(null, Arrays.asList(2, null), Collections.singletonMap("x", Arrays.asList(true)), 1.5), list);
    }
}
