/*
 * Sends a POST through ChsiHttpClient and parses the body as a JSON array of objects.
 * fetchObjectsWithCookie keeps the HttpResult and swaps its data for a JSONObject array, while
 * fetchObjects returns only the array. Both return null on any exception. postForm passes straight
 * through to the client's authorization call.
 */
package cn.com.lanlano.chsiapp.service;

import android.util.Log;

import cn.com.lanlano.chsiapp.http.ChsiHttpClient;
import cn.com.lanlano.chsiapp.model.HttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared fetch helpers. The server answers with a JSON array, and &quot; entities are turned into
 * single quotes before parsing.
 */
public class NetService {
    /**
     * A null or ERROR result from the client is returned unchanged. Otherwise the data's toString
     * is parsed, so a body that is not a JSON array, or that holds a non-object element, throws,
     * and the method returns null.
     */
    public static HttpResult fetchObjectsWithCookie(String url, String cookie){
        HttpResult httpResult = null;
        try {
            httpResult = ChsiHttpClient.postForResult(url, cookie);
            if(httpResult == null || httpResult.getStatus().equals(HttpResult.ResultStatus.ERROR)){

            } else {
                Log.d(" NetService", "[getJsonObjectsByUrl] , response == " + httpResult.getStatus());
                // A body containing &quot;hi&quot; is parsed as 'hi'.
                JSONArray jArray = new JSONArray(httpResult.getData().toString().replace("&quot;", "'"));
                int nLen = jArray.length();
                JSONObject[] jsonObjects = new JSONObject[nLen];
                for(int i = 0; i < nLen; i++){
                    jsonObjects[i] = jArray.getJSONObject(i);
                    Log.d(" NetService", "[getJsonObjectsByUrl] , jsonObjects[i] == " + jsonObjects[i]);
                }
                // Callers cast getData back to JSONObject[] once the status is not ERROR.
                httpResult.setResponseType(HttpResult.ResponseType.JSON_OBJ_ARR);
                httpResult.setData(jsonObjects);
            }
        } catch (Exception e) {
            e.printStackTrace();
            httpResult = null;
        }
        return httpResult;
    }

    /**
     * Returns null when the client answers connect_error or when parsing fails, and an empty array
     * for an empty JSON array. A partly parsed array is never returned, because jsonObjects is
     * assigned only after the loop finishes.
     */
    public static JSONObject[] fetchObjects(String url) {
        JSONObject[] jsonObjects = null;
        try {
            // A null response throws here and is caught, so the method returns null.
            String response = ChsiHttpClient.postAndGetResponse(url).replace("&quot;", "'");
            Log.d(" NetService", "[getJsonObjectsByUrl] , response == " + response);
            if (!"connect_error".equals(response)) {
                JSONArray jArray = new JSONArray(response);
                int nLen = jArray.length();
                JSONObject[] parsed = new JSONObject[nLen];
                for (int i = 0; i < nLen; i++) {
                    parsed[i] = jArray.getJSONObject(i);
                    Log.d(" NetService", "[getJsonObjectsByUrl] , jsonObjects[i] == " + parsed[i]);
                }
                jsonObjects = parsed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObjects;
    }

    /**
     * Sends params to url through ChsiHttpClient.checkAuthorization and returns its string answer
     * as it is.
     */
    public static String postForm(String url, String params) {
        return ChsiHttpClient.checkAuthorization(url, params);
    }
}
