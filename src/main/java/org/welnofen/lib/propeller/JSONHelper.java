package org.welnofen.lib.propeller;

import android.os.Bundle;
import android.os.Parcelable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts JSON data to maps, lists and {@link Bundle} instances, and back.
 */
final class JSONHelper {

    /**
     * Not instantiable.
     */
    private JSONHelper() {
    }

    /**
     * Converts the specified JSON object to a map of nested maps and lists; primitives stay as
     * org.json gives them and JSON nulls become {@code null}.
     *
     * @param json The JSON object.
     * @return The map.
     * @throws JSONException If the JSON data cannot be read.
     */
    static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            map.put(key, toObject(json.get(key), false));
        }

        return map;
    }

    /**
     * Converts the specified JSON object to a {@link Bundle}: strings, booleans, integral numbers
     * as long, decimals as double, objects as {@link Bundle} and arrays as a parcelable {@link
     * ArrayList} of {@link Bundle} or {@link PrimitiveParcelable}.
     *
     * @param json The JSON object.
     * @return The {@link Bundle}.
     * @throws JSONException If the JSON data cannot be read or holds nested arrays.
     */
    @SuppressWarnings("unchecked")
    static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = toObject(json.get(key), true);

            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            }
            else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            }
            else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            }
            else if (value instanceof Bundle) {
                bundle.putBundle(key, (Bundle) value);
            }
            else if (value instanceof ArrayList) {
                bundle.putParcelableArrayList(key, (ArrayList<Parcelable>) value);
            }
            else {
                bundle.putString(key, (value == null) ? null : value.toString());
            }
        }

        return bundle;
    }

    /**
     * Converts the specified JSON array to a list.  When bundle compatible, objects become {@link
     * Bundle} and primitives {@link PrimitiveParcelable} instances; otherwise objects become maps
     * and arrays lists.
     *
     * @param json The JSON array.
     * @param bundleCompatible {@code true} for a list a {@link Bundle} can hold, {@code false}
     * otherwise.
     * @return The list.
     * @throws JSONException If the JSON data cannot be read, or holds nested arrays when bundle
     * compatible.
     */
    static List<Object> toList(JSONArray json, boolean bundleCompatible) throws JSONException {
        List<Object> list = new ArrayList<Object>();

        for (int i = 0, count = json.length(); i < count; ++i) {
            Object value = toObject(json.get(i), bundleCompatible);

            if (bundleCompatible && !(value instanceof Bundle)) {
                if (value instanceof List) {
                    throw new JSONException("A nested JSON array cannot be held in a Bundle");
                }
                value = new PrimitiveParcelable(value);
            }
            list.add(value);
        }

        return list;
    }

    /**
     * Converts the specified list, as {@link #toList(JSONArray, boolean)} gives it, to a JSON
     * array.
     *
     * @param list The list of {@link Bundle}, {@link PrimitiveParcelable}, list and primitive
     * items.
     * @return The JSON array.
     * @throws JSONException If an item cannot be held in JSON.
     */
    static JSONArray toJSONArray(List<Object> list) throws JSONException {
        JSONArray json = new JSONArray();

        for (Object item : list) {
            json.put(toJSON(item));
        }

        return json;
    }

    /**
     * Converts the specified JSON value.
     *
     * @param value The JSON value.
     * @param bundleCompatible {@code true} to convert for a {@link Bundle}, {@code false}
     * otherwise.
     * @return The converted value.
     * @throws JSONException If the JSON data cannot be read.
     */
    private static Object toObject(Object value, boolean bundleCompatible) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return bundleCompatible ? toBundle((JSONObject) value) : toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value, bundleCompatible);
        }
        if (bundleCompatible && value instanceof Number) {
            Number number = (Number) value;

            if (number instanceof Integer || number instanceof Long || number instanceof BigInteger) {
                return number.longValue();
            }
            return number.doubleValue();
        }

        return value;
    }

    /**
     * Converts the specified value to a JSON value.
     *
     * @param value A {@link Bundle}, {@link PrimitiveParcelable}, list or primitive value.
     * @return The JSON value.
     * @throws JSONException If the value cannot be held in JSON.
     */
    @SuppressWarnings("unchecked")
    private static Object toJSON(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof PrimitiveParcelable) {
            return toJSON(((PrimitiveParcelable) value).value());
        }
        if (value instanceof List) {
            return toJSONArray((List<Object>) value);
        }
        if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            JSONObject json = new JSONObject();

            for (String key : bundle.keySet()) {
                json.put(key, toJSON(bundle.get(key)));
            }
            return json;
        }

        return value;
    }
}
