package com.me.rmm.util;

import java.util.Map;

import org.json.JSONObject;

public class CommonUtil
{
    /** Nested objects and arrays become plain Maps and Lists, so the result serializes as JSON. */
    public static Map jsonObjectToMap(JSONObject jsonObject)
    {
        return jsonObject.toMap();
    }

    public static JSONObject mapToJSONObject(Map map)
    {
        // Entries whose value is null are left out of the result.
        return new JSONObject(map);
    }
}
