/*
 * Holds one customer's endpoint counts: three product buckets and a map of addon counts, seeded
 * with 0 for each count-based addon that RMMAddonsProvider lists at construction. The add methods
 * apply signed deltas and clamp at 0, while the setters store values as given.
 */
package com.me.rmm.license.core;

import com.me.rmm.license.addons.provider.RMMAddonsProvider;

import java.util.HashMap;
import java.util.Map;

public class RmmEndpointEntity
{
    private String customerName;
    private Long dcEndpointsCount;
    private Long mdmEndpointsCount;
    private Long opmEndpointsCount;
    // Count-based addons only
    private Map<String,Object> addonEndpointsCountMap;

    public RmmEndpointEntity(String customerName)
    {
        this.customerName = customerName;
        this.dcEndpointsCount = 0l;
        this.mdmEndpointsCount = 0l;
        this.opmEndpointsCount = 0l;
        this.addonEndpointsCountMap = new HashMap<>();
        // Only addons whose implementation reports isCountBased get a key; any other addon stays
        // absent, so looking it up returns null.
        RMMAddonsProvider.getInstance().getAddonsList().stream().forEach(addonName -> {
            if(RMMAddonsProvider.getInstance().getAddonImpl(addonName).isCountBased()) {
                addonEndpointsCountMap.put(addonName,0l);
            }
        });
    }

    @Override
    public String toString()
    {
        return customerName + " {DC=" + dcEndpointsCount + ", MDM=" + mdmEndpointsCount + ", OPM=" + opmEndpointsCount + ", addons=" + addonEndpointsCountMap + "}";
    }

    public String getCustomerName()
    {
        return customerName;
    }

    public void setCustomerName(String customerName)
    {
        this.customerName = customerName;
    }

    public Long getDcEndpointsCount()
    {
        return dcEndpointsCount;
    }

    public void setDcEndpointsCount(Long dcEndpointsCount)
    {
        this.dcEndpointsCount = dcEndpointsCount;
    }

    public Long getMdmEndpointsCount()
    {
        return mdmEndpointsCount;
    }

    public void setMdmEndpointsCount(Long mdmEndpointsCount)
    {
        this.mdmEndpointsCount = mdmEndpointsCount;
    }

    public Long getOpmEndpointsCount()
    {
        return opmEndpointsCount;
    }

    public void setOpmEndpointsCount(Long opmEndpointsCount)
    {
        this.opmEndpointsCount = opmEndpointsCount;
    }

    public Map<String,Object> getAddonEndpointsCountMap()
    {
        return addonEndpointsCountMap;
    }

    public void setAddonEndpointsCountMap(Map<String,Object> countMap)
    {
        // Merges rather than replaces: each given value is parsed from its text into a Long, and
        // keys not in countMap keep their current counts.
        for(String addonName:countMap.keySet()) {
            Long addonCount = Long.valueOf(countMap.get(addonName).toString());
            addonEndpointsCountMap.put(addonName,addonCount);
        }
    }

    /**
     * Casts every value to Long, so the map must hold only Long values; an empty map sums to 0.
     */
    public Long getAllAddonEndpointsCount() { return addonEndpointsCountMap.values().stream().mapToLong(addonCount -> (Long)addonCount).sum(); }

    public Long getAddonEndpointsCount(String addonName)
    {
        return (Long)addonEndpointsCountMap.get(addonName);
    }

    public void setAddonEndpointsCount(String addonName,Long endpointsCount)
    {
        addonEndpointsCountMap.put(addonName,endpointsCount);
    }

    /**
     * replaceAll changes only existing keys, so it zeroes the seeded and any added addons without
     * creating new keys.
     */
    public void setAllAddonEndpointsCount(Long defaultValue)
    {
        addonEndpointsCountMap.replaceAll((addonName,endpointsCount) -> defaultValue);
    }

    /**
     * The key must exist, because a null current count fails on unboxing. The sum is clamped at 0:
     * a current count of 3 plus a delta of -5 gives -2, which is stored as 0.
     */
    public void addAddonEndpointCount(String addonName,Long endpointsCount)
    {
        Long currentCount = (Long)addonEndpointsCountMap.get(addonName);
        Long updatedCount = (currentCount+endpointsCount);

        if (updatedCount < 0) {
            updatedCount = 0l;
        }
        addonEndpointsCountMap.put(addonName,updatedCount);
    }

    /**
     * Clamps like the addon version, so repeated negative deltas never drive the bucket below 0;
     * the MDM and OPM methods below do the same.
     */
    public void addDcEndpointCount(Long endpointsCount)
    {
        dcEndpointsCount = dcEndpointsCount + endpointsCount;
        if (dcEndpointsCount < 0) {
            dcEndpointsCount = 0l;
        }
    }

    public void addMdmEndpointCount(Long endpointsCount)
    {
        mdmEndpointsCount = mdmEndpointsCount + endpointsCount;
        if (mdmEndpointsCount < 0) {
            mdmEndpointsCount = 0l;
        }
    }

    public void addOpmEndpointCount(Long endpointsCount)
    {
        opmEndpointsCount = opmEndpointsCount + endpointsCount;
        if (opmEndpointsCount < 0) {
            opmEndpointsCount = 0l;
        }
    }
}
