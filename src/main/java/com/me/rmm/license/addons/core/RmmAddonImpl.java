/*
 * Reports an add-on's purchased and managed endpoint counts, and derives enabled, reached and
 * exceeded flags from them. Subclasses override the count getters. The summary methods here call
 * those getters and map the sentinel -1 to the text "Unlimited". Each flag method looks up the
 * purchased count again, so getUsageDetails looks it up three times.
 */
package com.me.rmm.license.addons.core;

import com.adventnet.i18n.I18N;
import com.adventnet.tools.prevalent.Details;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public abstract class RmmAddonImpl {

    String className = RmmAddonImpl.class.getName();
    /**
     * Sentinel purchased count meaning no limit. parseCountToInt produces it, and the enabled,
     * reached and exceeded checks test for it before comparing counts.
     */
    protected final int unlimitedCode = -1;
    protected Logger licenseLogger = Logger.getLogger("LicenseLogger");//No I18N
    protected Logger logger = Logger.getLogger("RmmLogger");//No I18N

    public Boolean isCountBased() {return true;}

    /**
     * Any exception is logged and swallowed, so callers can get a partial map. If counting fails
     * the map is empty, and if a flag check fails afterwards it holds only the counts.
     */
    public Map<String, Object> getUsageDetails() {
        Map<String, Object> usageDetailsMap = new HashMap();
        try {
            usageDetailsMap.putAll(getCountDetails());
            usageDetailsMap.put("isEndpointLimitReached", isEndpointsLicenseReached());
            usageDetailsMap.put("isEndpointLimitExceeded", isEndpointsLicenseExceeded());
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Error in getting addon license usage details", e); //No I18N
        }
        return usageDetailsMap;
    }

    public Map<String, Object> getCountDetails() throws Exception {
        Map<String, Object> addonCountMap = new HashMap();
        int purchasedEndpoints = getPurchasedEndpointsCount();
        int managedEndpoints = getManagedEndpointsCount();
        addonCountMap.put("managed", managedEndpoints);
        // A purchased count of -1 becomes "Unlimited" while 25 stays the integer 25, so the
        // "purchased" value is either a String or an Integer.
        addonCountMap.put("purchased", (purchasedEndpoints == unlimitedCode) ? "Unlimited" : purchasedEndpoints);
        return addonCountMap;
    }

    /**
     * Reads the purchased count from the supplied license file details instead of the live
     * license. Failures are logged to the license log and rethrown.
     */
    public Map<String, Object> getCountDetails(Map<String, Details> componentLicenseFileDetails) throws Exception {
        Map<String, Object> addonCountMap = new HashMap();
        try {
            int purchasedEndpoints = getPurchasedEndpointsCount(componentLicenseFileDetails);
            int managedEndpoints = getManagedEndpointsCount();
            addonCountMap.put("managed", managedEndpoints);
            addonCountMap.put("purchased", (purchasedEndpoints == unlimitedCode) ? "Unlimited" : purchasedEndpoints);
        }
        catch(Exception e) {
            licenseLogger.log(Level.SEVERE, "Error in getting addon count details", e); //No I18N
            throw e;
        }
        return addonCountMap;
    }

    public Map<String, Object> getFreeEditionCountDetails() {
        Map<String, Object> addonCountMap = new HashMap();
        int purchasedEndpoints = getFreeEditionEndpointsCount();
        int managedEndpoints = getManagedEndpointsCount();
        addonCountMap.put("managed", managedEndpoints);
        // The free-edition count is put as it is, without the -1 to "Unlimited" mapping.
        addonCountMap.put("purchased", purchasedEndpoints);
        return addonCountMap;
    }


    /**
     * Count keys are added only for count-based add-ons. On failure the map gets a localized
     * "errorMsg" and keeps whatever was put before the exception.
     */
    public Map<String, Object> getLicenseDetails() {
        Map<String, Object> addonDetailsMap = new HashMap();
        try {
            if (isCountBased())
                addonDetailsMap.putAll(getCountDetails());
            addonDetailsMap.put("isEnabled", isEnabled());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "RMMLicense : Error fetching Addon Details - {0}", e);//No I18N
            addonDetailsMap.put("errorMsg", I18N.getMsg("rmm.license.addon.error"));//No I18N
        }
        return addonDetailsMap;
    }

    protected int parseCountToInt(String countStr) throws DCAPIException {
        try {
            // "unlimited" matches in any case, and the text "-1" also parses to the sentinel. Null
            // or any other non-integer text becomes a bad-request license error that quotes the
            // text.
            return (countStr.equalsIgnoreCase("unlimited")) ? unlimitedCode : Integer.valueOf(countStr);
        }
        catch (Exception e) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "Count (" + countStr + ") not valid");
        }
    }

    /**
     * With these zero defaults, an add-on that overrides no count is not enabled and, since 0 >=
     * 0, counts as having reached its limit.
     */
    public int getPurchasedEndpointsCount(Map<String, Details> componentLicenseFileDetails) throws Exception {return 0;}

    public int getPurchasedEndpointsCount() throws Exception {return 0;}

    public int getManagedEndpointsCount() {return 0;}

    public int getFreeEditionEndpointsCount() {return 0;}

    public Boolean isEnabled() throws Exception {
        int purchasedCount = getPurchasedEndpointsCount();
        return (purchasedCount == unlimitedCode || purchasedCount > 0);
    }

    /**
     * Exceeded means strictly more managed than purchased. For example, 10 managed against 10
     * purchased is reached but not exceeded, while 11 is both. An unlimited purchase is never
     * reached or exceeded.
     */
    public Boolean isEndpointsLicenseExceeded() throws Exception {
        int purchasedCount = getPurchasedEndpointsCount();
        if (purchasedCount != unlimitedCode)
            return (getManagedEndpointsCount() > purchasedCount);
        else
            return false;
    }

    public Boolean isEndpointsLicenseReached() throws Exception {
        int purchasedCount = getPurchasedEndpointsCount();
        if (purchasedCount != unlimitedCode)
            return (getManagedEndpointsCount() >= purchasedCount);
        else
            return false;
    }

    /**
     * These default hooks return null, so callers of an add-on that does not override them get
     * null rather than an empty list or map.
     */
    public List getManagedEndpointsDetails(Map params) throws Exception {
        return null;
    }

    public Map deleteManagedEndpoints(Boolean inverseDelete, List<Map> deleteList) throws Exception {
        return null;
    }

    public void preLicenseUpgradeActions() {
    }

    public void postLicenseUpgradeActions() {
    }
}
