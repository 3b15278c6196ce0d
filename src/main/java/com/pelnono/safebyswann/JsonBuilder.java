/*
 * Writes JSON text step by step into a StringBuilder. A linked stack of scopes tracks whether the
 * current container is an array or an object and whether it already holds an entry. The add
 * methods append values to arrays, the put methods append key/value pairs to objects, and the
 * begin and putArray/putObject methods open nested containers that the end methods close. Writing
 * to the wrong kind of container, or after the root is closed, throws IllegalStateException.
 * toJson closes any open scopes and returns the text; result returns it only once every scope is
 * already closed.
 */
package com.pelnono.safebyswann;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

@SuppressWarnings("all")
public class JsonBuilder
{
    /**
     * One open container. Parent links form the stack, and the root has a null parent.
     */
    private static class JsonScope
    {
        boolean isArray;
        /**
         * Tells whether a comma must come before the next entry.
         */
        boolean hasElements;
        JsonScope parent;
    }

    /**
     * A shared formatter for second-precision UTC timestamps ending in a literal Z, used by
     * addDate and putDate.
     */
    private static final SimpleDateFormat isoFormat;

    StringBuilder buffer;
    private JsonScope scope;

    static
    {
        SimpleDateFormat format = null;
        try
        {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        catch (Exception ex)
        {
            System.out.println(ex);
            format = null;
        }
        isoFormat = format;
    }

    public JsonBuilder()
    {
        init(false);
    }

    public JsonBuilder(boolean isArray)
    {
        init(isArray);
    }

    /**
     * Starts over with a fresh root scope and buffer, dropping anything built so far.
     */
    public void init(boolean isArray)
    {
        scope = new JsonScope();
        scope.isArray = isArray;
        buffer = new StringBuilder(1024);
        buffer.append(isArray ? '[' : '{');
    }

    public JsonBuilder addString(String value)
    {
        beforeValue();
        buffer.append(JSONObject.quote(value));
        return this;
    }

    public JsonBuilder addLong(long value)
    {
        beforeValue();
        buffer.append(Long.toString(value));
        return this;
    }

    public JsonBuilder addDouble(double value)
    {
        beforeValue();
        buffer.append(Double.toString(value));
        return this;
    }

    public JsonBuilder addBoolean(boolean value)
    {
        beforeValue();
        buffer.append(value ? "true" : "false");
        return this;
    }

    public JsonBuilder addDate(Date date)
    {
        beforeValue();
        buffer.append(JSONObject.quote(isoFormat.format(date)));
        return this;
    }

    public JsonBuilder beginArray()
    {
        beforeValue();
        pushArray();
        return this;
    }

    public JsonBuilder beginObject()
    {
        beforeValue();
        pushObject();
        return this;
    }

    public JsonBuilder putString(String key, String value)
    {
        writeKey(key);
        buffer.append(JSONObject.quote(value));
        return this;
    }

    public JsonBuilder putLong(String key, long value)
    {
        writeKey(key);
        buffer.append(Long.toString(value));
        return this;
    }

    public JsonBuilder putDouble(String key, double value)
    {
        writeKey(key);
        buffer.append(Double.toString(value));
        return this;
    }

    public JsonBuilder putBoolean(String key, boolean value)
    {
        writeKey(key);
        buffer.append(value ? "true" : "false");
        return this;
    }

    public JsonBuilder putDate(String key, Date date)
    {
        writeKey(key);
        buffer.append(JSONObject.quote(isoFormat.format(date)));
        return this;
    }

    public JsonBuilder putArray(String key)
    {
        writeKey(key);
        pushArray();
        return this;
    }

    public JsonBuilder putObject(String key)
    {
        writeKey(key);
        pushObject();
        return this;
    }

    public JsonBuilder endArray()
    {
        // Closing pops the scope. Closing the root sets scope to null, after which every write
        // throws "Already completed".
        if (scope == null)
            throw new IllegalStateException("Already completed");
        if (!scope.isArray)
            throw new IllegalStateException("Array end in JSON object");

        scope = scope.parent;
        buffer.append(']');
        return this;
    }

    public JsonBuilder endObject()
    {
        if (scope == null)
            throw new IllegalStateException("Already completed");
        if (scope.isArray)
            throw new IllegalStateException("Object add in JSON array");

        scope = scope.parent;
        buffer.append('}');
        return this;
    }

    public String result()
    {
        // Unlike toJson, result does not close open containers for the caller.
        if (scope != null)
            throw new IllegalStateException("Already completed");

        return buffer.toString();
    }

    public String toJson()
    {
        // For a root object with an open "carrier" object, this loop appends "}" twice.
        while (scope != null)
        {
            if (scope.isArray)
                endArray();
            else
                endObject();
        }
        return buffer.toString();
    }

    private void beforeValue()
    {
        if (scope == null)
            throw new IllegalStateException("Already completed");
        if (!scope.isArray)
            throw new IllegalStateException("Array add in JSON object");

        // In an array, addLong(1) then addLong(2) writes "1,2", with the comma added only before
        // the second value.
        if (scope.hasElements)
            buffer.append(',');
        scope.hasElements = true;
    }

    private void writeKey(String key)
    {
        if (scope == null)
            throw new IllegalStateException("Already completed");
        if (scope.isArray)
            throw new IllegalStateException("Object add in JSON array");

        if (scope.hasElements)
            buffer.append(',');
        scope.hasElements = true;

        // The caller appends the value right after the colon.
        buffer.append(JSONObject.quote(key));
        buffer.append(':');
    }

    private void pushArray()
    {
        // This local shadows the field; the new scope's parent is the current one, which it then
        // replaces.
        JsonScope scope = new JsonScope();
        scope.isArray = true;
        scope.parent = this.scope;
        this.scope = scope;

        buffer.append('[');
    }

    private void pushObject()
    {
        JsonScope scope = new JsonScope();
        scope.isArray = false;
        scope.parent = this.scope;
        this.scope = scope;

        buffer.append('{');
    }

    /**
     * Text forms that match how values are written into the buffer.
     */
    public static String booleanToString(boolean value)
    {
        return !value ? "false" : "true";
    }

    public static String longToString(long value)
    {
        return "" + value;
    }

    public static String doubleToString(double value)
    {
        return "" + value;
    }

}
