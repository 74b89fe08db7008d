/*
 * Sends one HTTP request to a sub-product API described in the products config and turns the reply
 * into a JSON object, JSON array or text. Every public execute overload ends in call. The name
 * overload first resolves the id through RestAPIUtil, and the jsonBody overload turns the params
 * into a JSON body with an empty query string. call builds the URL from the product's baseUrl and
 * the API's path, then sets the API's method, the timeouts and the given headers. It writes any
 * body and then reads the reply.
 */
package com.me.rmm.ads.api;

import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls a sub-product's REST API. The answer is a JSONObject or JSONArray when the body is one,
 * else its text; an HTTP error status throws.
 */
public class RestAPI
{
    private static Logger logger = Logger.getLogger("RmmLogger");//No I18N

    public Object execute(Long productId, Long apiId, Properties params, Properties headers) throws Exception
    {
        // Passing false sends the params in the query string.
        return execute(productId, apiId, params, headers, false);
    }

    /** With jsonBody true the params go as a JSON body, else in the query string. */
    public Object execute(Long productId, Long apiId, Properties params, Properties headers, boolean jsonBody) throws Exception
    {
        if (jsonBody) {
            // Properties is a Map, so each key becomes a JSON field, as in {"id":"5"}; the empty
            // Properties passed here keeps the query string empty.
            return execute(productId, apiId, new JSONObject(params).toString(), new Properties(), headers);
        }
        // A null body means nothing is written and no Content-Type is set.
        return call(productId, apiId, null, params, headers);
    }

    public Object execute(Long productId, String apiName, Properties params, Properties headers) throws Exception
    {
        // An unknown name throws IllegalArgumentException before any request is sent.
        return execute(productId, RestAPIUtil.getAPIId(productId, apiName), params, headers);
    }

    public Object execute(Long productId, Long apiId, String jsonBody, Properties queryParams, Properties headers) throws Exception
    {
        return call(productId, apiId, jsonBody, queryParams, headers);
    }

    private Object call(Long productId, Long apiId, String body, Properties queryParams, Properties headers) throws Exception
    {
        JSONObject api = RestAPIUtil.getAPI(apiId);
        StringBuilder url = new StringBuilder(AdsCommonUtilExtn.getProduct(productId).getString("baseUrl")).append(api.getString("path"));//No I18N
        // The first param gets "?" and later ones get "&", with keys and values form-encoded in
        // UTF-8, so {a=1, b=x y} gives "?a=1&b=x+y"; the order is the Hashtable's iteration order,
        // not the order the params were put.
        String separator = "?";
        for (Map.Entry<Object, Object> param : queryParams.entrySet()) {
            url.append(separator).append(URLEncoder.encode(String.valueOf(param.getKey()), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
            separator = "&";
        }
        logger.log(Level.FINE, "RestAPI : {0} {1}", new Object[]{api.getString("method"), url});//No I18N
        HttpURLConnection connection = (HttpURLConnection)new URL(url.toString()).openConnection();
        connection.setRequestMethod(api.getString("method"));//No I18N
        // Allows 10 s to connect and 30 s for each read; going past either throws
        // SocketTimeoutException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        for (Map.Entry<Object, Object> header : headers.entrySet()) {
            connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
        }
        // Set after the header loop, so this Content-Type replaces one passed in headers.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");//No I18N
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // This call sends the request and waits for the status line.
        int status = connection.getResponseCode();
        // Any status of 400 or more throws before the body is read, with the API's name in the
        // message.
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " from " + api.getString("name"));//No I18N
        }
        String text;
        try (InputStream in = connection.getInputStream()) {
            // Trimmed so leading whitespace can't hide the start of JSON; an empty body comes back
            // as "".
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        // The first character picks the type; a body that starts with a brace but isn't valid JSON
        // throws JSONException.
        if (text.startsWith("{")) {
            return new JSONObject(text);
        }
        if (text.startsWith("[")) {
            return new JSONArray(text);
        }
        return text;
    }
}
