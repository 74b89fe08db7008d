/*
 * Reads and writes name-value rows of RmmParams, and fetches single product properties from the
 * product tagged OpManager through RestAPI. Both param methods go through getRmmParamDO and log
 * errors instead of throwing them. A database error therefore reads as a missing value or as a
 * write that silently didn't happen.
 */
package com.me.rmm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RmmUtil
{
    private static Logger logger = Logger.getLogger("RmmLogger");//No I18N

    /**
     * The returned DataObject holds the matching row, if any. saveOrUpdateRmmParam adds to it or
     * updates it and then writes it back.
     */
    private static DataObject getRmmParamDO(String paramName) throws Exception
    {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmParams"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("RmmParams", "PARAM_NAME"), paramName, Criteria.EQUAL));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /** Returns null when the parameter is not stored. */
    public static String getValueFromRmmParam(String paramName)
    {
        try {
            Row row = getRmmParamDO(paramName).getRow("RmmParams");
            // PARAM_VALUE is cast to String.
            return (row == null) ? null : (String)row.get("PARAM_VALUE");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reading RMM param " + paramName, e);//No I18N
            return null;
        }
    }

    public static void saveOrUpdateRmmParam(String paramName, String paramValue)
    {
        try {
            DataObject paramDO = getRmmParamDO(paramName);
            Row row = paramDO.getRow("RmmParams");
            // With no row for this name a new one is inserted; otherwise only its value changes.
            if (row == null) {
                row = new Row("RmmParams");
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                paramDO.addRow(row);
            }
            else {
                row.set("PARAM_VALUE", paramValue);
                paramDO.updateRow(row);
            }
            SyMUtil.getPersistence().update(paramDO);
        }
        catch (Exception e) {
            // Errors are logged, not thrown, so callers get no sign that the value wasn't saved.
            logger.log(Level.SEVERE, "Exception while saving RMM param " + paramName, e);//No I18N
        }
    }

    /** Asks the monitoring product for one of its product properties; null when it has none or can't be reached. */
    public static String getProductPropertyFromMonitoring(String key)
    {
        try {
            Properties reqParams = new Properties();
            reqParams.put("key", key);
            // Sends key as a query parameter; any failure, such as an unknown tag or an HTTP error
            // status, ends in the catch below and a null result.
            Object response = new RestAPI().execute(AdsCommonUtilExtn.getProductIdByTagName("OpManager"), "GET_PRODUCT_PROPERTY", reqParams, new Properties());//No I18N
            // Only a JSON object reply holding the key counts: {"build":5} for key "build" returns
            // "5", while a text or array reply returns null.
            if (response instanceof JSONObject && ((JSONObject)response).has(key)) {
                return String.valueOf(((JSONObject)response).get(key));
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting the product property " + key + " from monitoring", e);//No I18N
        }
        return null;
    }
}
