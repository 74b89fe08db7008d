/*
 * Looks up API entries in the products config held by AdsCommonUtilExtn: by id across all
 * products, by name within one product, and the headers an entry declares. Each lookup throws
 * IllegalArgumentException when nothing matches.
 */
package com.me.rmm.ads.api;

import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.Properties;

import org.json.JSONObject;

public class RestAPIUtil
{
    public static JSONObject getAPI(Long apiId) throws Exception
    {
        for (Object product : AdsCommonUtilExtn.getProducts()) {
            for (Object api : ((JSONObject)product).getJSONArray("apis")) {//No I18N
                // getLong returns a primitive, so apiId is unboxed and compared by value; the
                // first match in product order wins, and a null apiId throws NullPointerException.
                if (((JSONObject)api).getLong("id") == apiId) {//No I18N
                    return (JSONObject)api;
                }
            }
        }
        throw new IllegalArgumentException("No API with id " + apiId);//No I18N
    }

    public static Long getAPIId(Long productId, String apiName) throws Exception
    {
        // Only the given product's entries are searched, so the same name under another product is
        // not found.
        for (Object api : AdsCommonUtilExtn.getProduct(productId).getJSONArray("apis")) {//No I18N
            if (((JSONObject)api).getString("name").equals(apiName)) {//No I18N
                return ((JSONObject)api).getLong("id");//No I18N
            }
        }
        throw new IllegalArgumentException("No API " + apiName + " for product " + productId);//No I18N
    }

    public static Properties getAPIHeaders(Long apiId) throws Exception
    {
        Properties headers = new Properties();
        // An entry with no headers object yields empty Properties.
        JSONObject headersJSON = getAPI(apiId).optJSONObject("headers");//No I18N
        if (headersJSON != null) {
            for (String name : headersJSON.keySet()) {
                headers.setProperty(name, headersJSON.getString(name));
            }
        }
        return headers;
    }
}
