package com.me.rmm.license.core;

import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.license.addons.provider.RMMAddonsProvider;
import com.me.rmm.util.RmmUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class RMMLicenseUtil
{
    private static Logger logger = Logger.getLogger("RmmLogger");//No I18N
    private static RMMLicenseUtil rmmLicenseUtil = null;
    public static final String LICENSE_LIMIT_EXCEEDED = "LICENSE_LIMIT_EXCEEDED";//No I18N
    public static final String OPM_FREE_EDITION_MIGRATED = "OPM_FREE_EDITION_MIGRATED";//No I18N
    /**
     * Marks a purchased count with no limit, as returned by getPurchasedEndpointsCount.
     */
    public static final int UNLIMITED = -1;

    public static synchronized RMMLicenseUtil getInstance()
    {
        if (rmmLicenseUtil == null) {
            rmmLicenseUtil = new RMMLicenseUtil();
        }
        return rmmLicenseUtil;
    }

    /**
     * Sets each customer's counts from what the sub-products report and clears what they no longer
     * report. OpManager goes last, so the addon counts it reports stand.
     */
    public void updateManagedEndpointsCount() throws Exception
    {
        // The first failing call throws and skips the rest, the removal of deleted customers
        // included.
        updateProductEndpointsCount("DC", 101L);//No I18N
        updateProductEndpointsCount("DC", 201L);//No I18N
        updateProductEndpointsCount("OpManager", 0L);//No I18N
        RMMManagedEndpoints.getInstance().removeDeletedCustomersCount();
    }

    private void updateProductEndpointsCount(String productTag, Long endpointType) throws Exception
    {
        Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);
        Long apiId = RestAPIUtil.getAPIId(productId, "GET_MANAGED_ENDPOINTS_COUNT");//No I18N
        Properties reqParams = new Properties();
        // Zero means no endpointType param is sent to the product.
        if (endpointType != 0) {
            reqParams.put("endpointType", endpointType);//No I18N
        }
        Object response = new RestAPI().execute(productId, apiId, reqParams, RestAPIUtil.getAPIHeaders(apiId));
        // The response must be a JSON array; an object or text throws ClassCastException.
        List<Map<String, Object>> countList = (List)((JSONArray)response).toList();
        logger.log(Level.INFO, "Managed endpoints count of {0} type {1} : {2}", new Object[]{productTag, endpointType, countList});//No I18N
        RMMManagedEndpoints.getInstance().setEndpointsCount(RMMManagedEndpoints.MANAGED, productTag, countList, endpointType);
        RMMManagedEndpoints.getInstance().removeUnManagedEndpointsCount(productTag, countList, endpointType);
    }

    /** True when the total passes the purchased count (unlimited never does) or any addon's limit is exceeded. */
    public boolean isLicenseLimitExceeded()
    {
        int purchased = RMMLicenseProvider.getGeneralLicenseAPI().getPurchasedEndpointsCount();
        // Reaching the purchased count is allowed, only passing it counts: 50 purchased with 50
        // managed is not exceeded, 51 is.
        boolean exceeded = purchased != UNLIMITED && RMMManagedEndpoints.getInstance().getTotalEndpoints() > purchased;
        // The addon check runs only when the endpoint limit isn't already exceeded.
        return exceeded || RMMAddonsProvider.getInstance().isEndpointsLicenseExceeded();
    }

    public void setLicenseLimitExceededParam()
    {
        // Stored as "true" or "false"; a failed save is only logged by saveOrUpdateRmmParam.
        RmmUtil.saveOrUpdateRmmParam(LICENSE_LIMIT_EXCEEDED, String.valueOf(isLicenseLimitExceeded()));
    }

    /** On the free licence, asks the monitoring product once to move to its free edition. */
    public void triggerOPMFreeEditionMigration() throws Exception
    {
        // The licence type matches case-insensitively. The flag is saved only after the call
        // returns, so a failed request is tried again on the next call.
        if ("F".equalsIgnoreCase(RMMLicenseProvider.getGeneralLicenseAPI().getLicenseType()) && !"true".equals(RmmUtil.getValueFromRmmParam(OPM_FREE_EDITION_MIGRATED))) {//No I18N
            Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");//No I18N
            Object response = new RestAPI().execute(productId, "MIGRATE_TO_FREE_EDITION", new Properties(), new Properties());//No I18N
            logger.log(Level.INFO, "OPM free edition migration response : {0}", response);//No I18N
            // If this save fails it is only logged, and the migration is requested again next
            // time.
            RmmUtil.saveOrUpdateRmmParam(OPM_FREE_EDITION_MIGRATED, "true");//No I18N
        }
    }
}
