/*
 * Loads rmm_product.conf from the classpath once, on the first getInstance, and answers key
 * lookups from the loaded properties.
 */
package com.me.rmm.common;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Product details of the RMM server (build number, product version) from rmm_product.conf.
 */
public class RmmProductLoader
{
    private static Logger logger = Logger.getLogger("RmmLogger");//No I18N
    private static RmmProductLoader rmmProductLoader = null;
    private Properties productProps = new Properties();

    private RmmProductLoader()
    {
        // When the resource is missing the stream is null and load throws, so that case also ends
        // in the catch below.
        try (InputStream in = RmmProductLoader.class.getClassLoader().getResourceAsStream("rmm_product.conf")) {//No I18N
            productProps.load(in);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while loading the RMM product conf", e);//No I18N
        }
    }

    public static synchronized RmmProductLoader getInstance()
    {
        if (rmmProductLoader == null) {
            rmmProductLoader = new RmmProductLoader();
        }
        return rmmProductLoader;
    }

    /**
     * Returns a String or null, typed as Object.
     */
    public Object getValue(String key)
    {
        return productProps.getProperty(key);
    }
}
