package com.example.ccbarleylibrary;

import com.bokecc.sskt.base.exception.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class BarLeyUtil {

    /**
     * Returns when the reply is {"result":"OK"}; any other result throws its errorMsg.
     */
    public static void parseLianmaiJson(String json) throws JSONException, ApiException {
        JSONObject jsonObject = new JSONObject(json);
        if (!"OK".equals(jsonObject.optString("result"))) {
            throw new ApiException(jsonObject.optString("errorMsg"));
        }
    }

    /**
     * The userid of a kick message, empty when it has none.
     */
    public static String parseUserId(String json) throws JSONException {
        return new JSONObject(json).optString("userid");
    }
}
