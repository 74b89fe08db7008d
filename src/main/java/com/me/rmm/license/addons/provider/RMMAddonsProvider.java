/*
 * Keeps a fixed list of license add-on names and, for each name, loads an RmmAddonImpl by
 * reflection and merges its license, count, usage and upgrade data into maps the caller supplies.
 * getInstance must run first: it creates the shared instance and fills the static add-on list that
 * every bulk method walks. Each bulk method loops over that list and calls its single-add-on twin.
 * Each twin builds a fresh implementation object through getAddonImpl, so no add-on object is kept
 * between calls. Usage maps also pass through addAddonShortfallDetails, which records a shortfall
 * wherever the managed count is above the purchased count.
 */
package com.me.rmm.license.addons.provider;

import com.adventnet.tools.prevalent.Details;
import com.me.rmm.license.addons.core.RmmAddonImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMAddonsProvider {


    /**
     * Count and free-edition results are written to the license log, while reflection errors,
     * limit-check errors and the shortfall trace go to the general log.
     */
    private static Logger licenseLogger = Logger.getLogger("LicenseLogger");
    private static Logger logger = Logger.getLogger("RmmLogger");

    private static RMMAddonsProvider rmmAddonsProvider = null;
    /**
     * This list is static and is filled only by the first getInstance call, so it stays null until
     * then, and the bulk methods read it directly.
     */
    private static List<String> rmmAddons = null;

    private RMMAddonsProvider() {

    }

    /**
     * Creates the instance lazily and registers the single known add-on name; later calls return
     * the same instance without touching the list.
     */
    public static RMMAddonsProvider getInstance() {
        if (rmmAddonsProvider == null) {
            rmmAddonsProvider = new RMMAddonsProvider();
            rmmAddons = new ArrayList<>();
            rmmAddons.add("ncmAddon");
        }
        return rmmAddonsProvider;
    }

    /**
     * Returns the live list itself, so a caller's changes alter which add-ons every bulk method
     * visits.
     */
    public List<String> getAddonsList() {
        return rmmAddons;
    }

    /**
     * Maps an add-on name to its implementation class and calls its no-arg constructor; an unknown
     * name, or any reflection or cast failure (which is logged), gives null.
     */
    public RmmAddonImpl getAddonImpl(String addonName) {
        RmmAddonImpl rmmAddonImpl = null;
        try {
            switch (addonName) {
                case "ncmAddon":
                    rmmAddonImpl = (RmmAddonImpl) Class.forName("com.me.rmm.license.addons.impl.RmmNcmAddonImpl").newInstance();
                    break;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception During Class Instantiation for RmmAddonImpl...", ex);
        }
        return rmmAddonImpl;
    }

    public void addAllAddonCountDetails(Map<String, Details> componentLicenseFileDetails, Map<String, Map<String, Object>> countDetailsMap) throws Exception {
        for (String addonName : rmmAddons) {
            addAddonCountDetails(addonName, componentLicenseFileDetails, countDetailsMap);
        }
    }

    public void addAddonCountDetails(String addonName, Map<String, Details> componentLicenseFileDetails, Map<String, Map<String, Object>> countDetailsMap) throws Exception {
        RmmAddonImpl addonImpl = getAddonImpl(addonName);
        // Only count-based add-ons add an entry, keyed by add-on name and holding whatever map the
        // implementation returns.
        if (addonImpl.isCountBased()) {
            Map addonCountDetails = addonImpl.getCountDetails(componentLicenseFileDetails);
            licenseLogger.log(Level.INFO, "RMMLicense : {0} Addon Count Details - {1}", new Object[]{addonName, addonCountDetails});
            countDetailsMap.put(addonName, addonCountDetails);
        }
    }

    public void addAllAddonFreeEditionCountDetails(Map<String, Object> countDetailsMap) throws Exception {
        for (String addonName : rmmAddons) {
            addAddonFreeEditionCountDetails(addonName, countDetailsMap);
        }
    }

    public void addAddonFreeEditionCountDetails(String addonName, Map<String, Object> countDetailsMap) throws Exception {
        RmmAddonImpl addonImpl = getAddonImpl(addonName);
        if (addonImpl.isCountBased()) {
            Map addonCountDetails = addonImpl.getFreeEditionCountDetails();
            licenseLogger.log(Level.INFO, "RMMLicense : {0} Addon Count Details - {1}", new Object[]{addonName, addonCountDetails});
            countDetailsMap.put(addonName, addonCountDetails);
        }
    }

    public void addAllAddonProps(Map<String, Object> licenseDetails) {
        for (String addon : rmmAddons) {
            addAddonProps(addon, licenseDetails);
        }
    }

    public void addAddonProps(String addonName, Map<String, Object> licenseDetails) {
        RmmAddonImpl addonImpl = getAddonImpl(addonName);
        Map addonDetails = addonImpl.getLicenseDetails();
        licenseDetails.put(addonName, addonDetails);
    }

    /**
     * Returns true as soon as one add-on reports that its limit is exceeded, and the add-ons after
     * it are not checked.
     */
    public Boolean isEndpointsLicenseExceeded() {
        for (String addon : rmmAddons) {
            if (isEndpointsLicenseExceeded(addon))
                return true;
        }
        return false;
    }

    /**
     * An add-on that is not count based is reported as not exceeded, and so is any exception from
     * its checks, which is logged instead.
     */
    public Boolean isEndpointsLicenseExceeded(String addonName) {
        RmmAddonImpl addonImpl = getAddonImpl(addonName);
        try {
            if (addonImpl.isCountBased()) {
                return addonImpl.isEndpointsLicenseExceeded();
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting license limit exceeded param",e);
        }
        return false;
    }

    /**
     * Each usage map is tagged with its add-on name under "type", and add-ons that report no usage
     * data are left out.
     */
    public List<Map<String, Object>> getAllAddonUsageDetails() {
        List<Map<String, Object>> addonDetails = new ArrayList<>();

        for (String addonName : rmmAddons) {
            Map addonUsageMap = (Map) getAddonUsageDetails(addonName).get(addonName);
            if (addonUsageMap != null && !addonUsageMap.isEmpty()) {
                addonUsageMap.put("type", addonName);
                addonDetails.add(addonUsageMap);
            }
        }
        return addonDetails;
    }

    public Map<String, Object> getAddonUsageDetails(String addonName) {
        // The result is keyed by add-on name so the shortfall routine can walk it; it stays empty
        // when the add-on reports no usage.
        Map addonUsageMap = new HashMap();
        Map addonUsageDetails = getAddonImpl(addonName).getUsageDetails();
        if (addonUsageDetails != null && !addonUsageDetails.isEmpty()) {
            addonUsageMap.put(addonName, addonUsageDetails);
            addAddonShortfallDetails(addonUsageMap);
        }
        return addonUsageMap;
    }

    /**
     * Edits each inner map in place. Entries with no "purchased" key, or with a purchased value of
     * "Unlimited", are skipped; otherwise purchased and managed must both be Integers. Example:
     * purchased 10 and managed 12 gives shortfall 2, while purchased 12 and managed 10 adds
     * nothing.
     */
    public void addAddonShortfallDetails(Map<String, Map<String, Object>> countDetailsMap) {
        logger.log(Level.INFO, "Adding shortfall details to usage map ...");
        for (String key : countDetailsMap.keySet()) {
            Map<String, Object> countMap = countDetailsMap.get(key);
            if (countMap.containsKey("purchased") && !countMap.get("purchased").equals("Unlimited")) {
                int purchased = (Integer) countMap.get("purchased");
                int managed = (Integer) countMap.get("managed");
                if (purchased < managed) {
                    countMap.put("shortfall", (managed - purchased));
                }
            }
        }
        logger.log(Level.INFO, "Addon usage details - {0}", countDetailsMap);
    }

    /**
     * Runs each add-on's pre-upgrade hook in list order; an exception from one add-on stops the
     * loop.
     */
    public void preLicenseUpgradeActions() {
        for (String addonName : rmmAddons) {
            preLicenseUpgradeActions(addonName);
        }
    }

    public void preLicenseUpgradeActions(String addonName) {
        getAddonImpl(addonName).preLicenseUpgradeActions();
    }

    public void postLicenseUpgradeActions() {
        for (String addonName : rmmAddons) {
            postLicenseUpgradeActions(addonName);
        }
    }

    public void postLicenseUpgradeActions(String addonName) {
        getAddonImpl(addonName).postLicenseUpgradeActions();
    }
}
