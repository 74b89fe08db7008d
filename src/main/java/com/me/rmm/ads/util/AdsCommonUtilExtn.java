package com.me.rmm.ads.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Products of the RMM server (the parent DC and the monitoring OpManager) and their APIs, from
 * ads_products.json.
 */
public class AdsCommonUtilExtn
{
    private static JSONArray products = null;

    /**
     * Read once and kept for the life of the class, so later edits to the file are not seen.
     * Synchronized so concurrent first calls read it only once.
     */
    public static synchronized JSONArray getProducts() throws Exception
    {
        if (products == null) {
            // A missing resource makes readAllBytes throw and leaves products null, so the next
            // call tries again.
            try (InputStream in = AdsCommonUtilExtn.class.getClassLoader().getResourceAsStream("ads_products.json")) {//No I18N
                products = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");//No I18N
            }
        }
        return products;
    }

    /**
     * The first product with that id wins; a null productId throws on unboxing.
     */
    public static JSONObject getProduct(Long productId) throws Exception
    {
        for (Object product : getProducts()) {
            if (((JSONObject)product).getLong("id") == productId) {//No I18N
                return (JSONObject)product;
            }
        }
        throw new IllegalArgumentException("No product with id " + productId);//No I18N
    }

    public static Long getProductIdByTagName(String tagName) throws Exception
    {
        for (Object product : getProducts()) {
            if (((JSONObject)product).getString("tag").equals(tagName)) {//No I18N
                return ((JSONObject)product).getLong("id");//No I18N
            }
        }
        throw new IllegalArgumentException("No product tagged " + tagName);//No I18N
    }

    public static Long getParentProductId() throws Exception
    {
        for (Object product : getProducts()) {
            // A product without "parent" counts as not parent; the first one with true wins.
            if (((JSONObject)product).optBoolean("parent")) {//No I18N
                return ((JSONObject)product).getLong("id");//No I18N
            }
        }
        throw new IllegalStateException("No parent product");//No I18N
    }
}
