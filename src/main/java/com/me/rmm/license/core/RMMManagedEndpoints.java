/*
 * Keeps a process-wide tally of endpoint counts per customer, split into DC, MDM and OpManager
 * buckets plus count-based addons, with one RmmEndpointEntity per customer in a static list.
 * Callers reach it through the lazily built singleton. updateEndpointsCount applies signed deltas
 * and setEndpointsCount writes absolute values, and both create a customer's entity the first time
 * the name appears. The getTotal methods sum the shared list, either over all customers or over
 * those whose name equals a given one exactly. Two cleanup methods prune or zero the entities of
 * customers missing from a supplied list, matching names case-insensitively.
 */
package com.me.rmm.license.core;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class RMMManagedEndpoints
{
    protected static Logger logger = Logger.getLogger("RmmLogger");
    protected static RMMManagedEndpoints rmmManagedEndpoints = null;
    protected static int managedEndpointsCount = 0;
    protected static int dcEndpointsCount = 0;
    protected static int opmEndpointsCount = 0;
    public static final int MANAGED = 1;
    public static final int UNMANAGED = 0;
    protected static boolean isEndpointLimitExceeded = false;
    /**
     * Static, so the singleton and any other instance read and write the same list of per-customer
     * entities.
     */
    private static List<RmmEndpointEntity> rmmEndpointEntities = new ArrayList<RmmEndpointEntity>();

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls return the
     * cached one.
     */
    public static synchronized RMMManagedEndpoints getInstance()
    {
        if (rmmManagedEndpoints == null)
        {
            rmmManagedEndpoints = new RMMManagedEndpoints();
        }
        return rmmManagedEndpoints;
    }

    /**
     * Applies a signed delta per customer. Each map must carry customerName and an endpointsCount
     * whose text parses as a long, and a negative count is treated as 0. MANAGED adds the count
     * and any other status subtracts it. The entity's add methods clamp the result at 0, so a DC
     * count of 5 with an unmanaged count of 8 ends at 0, not -3. A null productTag makes the call
     * do nothing.
     */
    public void updateEndpointsCount(int managedStatus,String productTag,String addonName,List<Map<String, Object>> endpointsList,Long endpointType)
    {
        if (productTag != null)
        {
            endpointsList.stream().forEach(e -> {
                String customerName = (String)e.get("customerName");
                Long count = Long.valueOf(e.get("endpointsCount").toString());
                Long endpointsCount = ((count.longValue() < 0) ? 0 : count.longValue());
                // A supplier is used because a stream can be consumed only once; each get() opens
                // a fresh stream over the shared list.
                Supplier<Stream<RmmEndpointEntity>> streamSupplier = () -> { return rmmEndpointEntities.stream();};

                // Names are matched with exact, case-sensitive equals, so names that differ only
                // in case get separate entities.
                if (streamSupplier.get().filter(x -> x.getCustomerName().equals(customerName)).count() <= 0)
                {
                    rmmEndpointEntities.add(new RmmEndpointEntity(customerName));
                }

                streamSupplier.get().filter(x -> x.getCustomerName().equals(customerName)).forEach(y -> {
                    // Count based Addon endpoint count
                    if(addonName!=null && !addonName.isEmpty()){
                        // A non-empty addonName sends the delta to that addon only and skips the
                        // product buckets. The name must already be a key in the entity's addon
                        // map, otherwise unboxing its null count throws NullPointerException.
                        y.addAddonEndpointCount(addonName,(managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount));
                    }
                    else{
                        if(productTag.equals("DC"))
                        {
                            // endpointType is compared through its decimal text: 101 selects the
                            // DC bucket and 201 the MDM bucket. Any other type, or a tag other
                            // than DC or OpManager, changes nothing.
                            if(endpointType.toString().equalsIgnoreCase("101"))
                            {
                                y.addDcEndpointCount((managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount));
                            }
                            else if(endpointType.toString().equalsIgnoreCase("201"))
                            {
                                y.addMdmEndpointCount((managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount));
                            }
                        }

                        else if(productTag.equals("OpManager"))
                        {
                            y.addOpmEndpointCount((managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount));
                        }
                    }
                });
                streamSupplier.get().close();
            });
        }
    }

    /**
     * Writes absolute counts instead of deltas, overwriting the bucket chosen by productTag and
     * endpointType; the setters do not clamp. It also reads an optional addons list from each map
     * and stores each addon's count as given, whatever the product branch, so one call can refresh
     * both product and addon figures.
     */
    public void setEndpointsCount(int managedStatus,String productTag,List<Map<String, Object>> endpointsList,Long endpointType)
    {
        if (productTag != null)
        {
            endpointsList.stream().forEach(e -> {
                String customerName = (String)e.get("customerName");
                Long count = Long.valueOf(e.get("endpointsCount").toString());
                Long endpointsCount = ((count.longValue() < 0) ? 0 : count.longValue());
                // Unchecked cast: the value must be a list of maps with addonName and
                // endpointsCount keys, or null to skip addons.
                List<Map> addonDetails = (ArrayList<Map>)e.get("addons");

                Supplier<Stream<RmmEndpointEntity>> streamSupplier = () -> { return rmmEndpointEntities.stream();};

                if (streamSupplier.get().filter(x -> x.getCustomerName().equals(customerName)).count() <= 0)
                {
                    rmmEndpointEntities.add(new RmmEndpointEntity(customerName));
                }

                streamSupplier.get().filter(x -> x.getCustomerName().equals(customerName)).forEach(y -> {
                    if(productTag.equals("DC"))
                    {
                        if(endpointType.toString().equalsIgnoreCase("101"))
                        {
                            y.setDcEndpointsCount((managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount));
                        }
                        else if(endpointType.toString().equalsIgnoreCase("201"))
                        {
                            y.setMdmEndpointsCount((managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount));
                        }
                    }
                    else if(productTag.equals("OpManager"))
                    {
                        y.setOpmEndpointsCount((managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount));
                    }

                    // Set Counts for count based addons
                    if(addonDetails!=null && !addonDetails.isEmpty()) {
                        addonDetails.stream().forEach(addonMap -> {
                            String addonName = addonMap.get("addonName").toString();
                            Long addonCount = Long.valueOf(addonMap.get("endpointsCount").toString());
                            // A put, so this can also create keys for addons the entity's
                            // constructor did not seed.
                            y.setAddonEndpointsCount(addonName,addonCount);
                        });
                    }
                });
                streamSupplier.get().close();
            });
        }
    }

    /**
     * Sums only the DC, MDM and OPM buckets across all customers and leaves addon counts out; an
     * empty list gives 0.
     */
    public Long getTotalEndpoints()
    {
    	 return rmmEndpointEntities.stream().mapToLong(e -> e.getDcEndpointsCount() + e.getMdmEndpointsCount() + e.getOpmEndpointsCount()).sum();
    }

    public Long getTotalDcEndpoints()
    {
   	 	return rmmEndpointEntities.stream().mapToLong(e -> e.getDcEndpointsCount()).sum();
    }

    public Long getTotalMdmEndpoints()
    {
   	 	return rmmEndpointEntities.stream().mapToLong(e -> e.getMdmEndpointsCount()).sum();
    }

    public Long getTotalOpmEndpoints()
    {
   	 	return rmmEndpointEntities.stream().mapToLong(e -> e.getOpmEndpointsCount()).sum();
    }

    /**
     * Every entity must hold a key for addonName, because a missing key yields null, which fails
     * when unboxed for mapToLong.
     */
    public Long getTotalAddonEndpoints(String addonName)
    {
        return rmmEndpointEntities.stream().mapToLong(e -> e.getAddonEndpointsCount(addonName)).sum();
    }

    public Long getTotalAllAddonEndpoints()
    {
        return rmmEndpointEntities.stream().mapToLong(e -> e.getAllAddonEndpointsCount()).sum();
    }

    /**
     * This and the per-customer totals below use exact equals, so a name that differs in case sums
     * to 0, and entities sharing a name are all added.
     */
    public Long getTotalAllAddonEndpoints(String customerName)
    {
        return rmmEndpointEntities.stream()
                .filter(e -> e.getCustomerName().equals(customerName))
                .mapToLong(e -> e.getAllAddonEndpointsCount()).sum();
    }

    public Long getTotalEndpoints(String customerName)
    {
        return rmmEndpointEntities.stream()
          .filter(e -> e.getCustomerName().equals(customerName))
          .mapToLong(e -> e.getDcEndpointsCount() + e.getMdmEndpointsCount() + e.getOpmEndpointsCount()).sum();
    }

    public Long getTotalDcEndpoints(String customerName)
    {
        return rmmEndpointEntities.stream()
                .filter(e -> e.getCustomerName().equals(customerName))
                .mapToLong(e -> e.getDcEndpointsCount()).sum();
    }

    public Long getTotalMdmEndpoints(String customerName)
    {
        return rmmEndpointEntities.stream()
                .filter(e -> e.getCustomerName().equals(customerName))
                .mapToLong(e -> e.getMdmEndpointsCount()).sum();
    }

    public Long getTotalOpmEndpoints(String customerName)
    {
        return rmmEndpointEntities.stream()
                .filter(e -> e.getCustomerName().equals(customerName))
                .mapToLong(e -> e.getOpmEndpointsCount()).sum();
    }

    /**
     * Returns the shared list itself, and the cleanup methods remove and reset its entries in
     * place through it.
     */
    public List<RmmEndpointEntity> getRmmEndpointEntities()
    {
        return rmmEndpointEntities;
    }

    /**
     * Replaces the static list for every caller, even though it is assigned through this.
     */
    public void setRmmEndpointEntities(List<RmmEndpointEntity> rmmEndpointEntities)
    {
        this.rmmEndpointEntities = rmmEndpointEntities;
    }

    /**
     * Drops the entity of each customer whose name matches no CUSTOMER_NAME from CustomerInfoUtil,
     * compared case-insensitively. Exceptions are logged and swallowed, so any removals made
     * before a failure stay in effect.
     */
    public void removeDeletedCustomersCount()
    {
        try
        {
            logger.log(Level.WARNING,"Removing deleted customer endpoints count from RMM");
            List<Properties> customerList = CustomerInfoUtil.getInstance().getCustomerInfoList();
            List<RmmEndpointEntity> rmmEndpointEntities = RMMManagedEndpoints.getInstance().getRmmEndpointEntities();
            // Iterates over a copy because removing from the ArrayList while streaming it directly
            // would throw ConcurrentModificationException.
            new ArrayList<RmmEndpointEntity>(rmmEndpointEntities).stream()
                    .forEach(e -> {
                        // The empty branch runs when some customer matches; the else runs only
                        // when none match and removes the entity. With an empty customer list
                        // every entity is removed.
                        if(!customerList.stream().noneMatch(s -> s.get("CUSTOMER_NAME").toString().equalsIgnoreCase(e.getCustomerName()))) {}
                        else
                        {
                            rmmEndpointEntities.remove(e);
                        }
                    });
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception while checking for deleted customers",ex);
        }
    }

    /**
     * Zeroes the counts of customers absent from endpointsList, matched case-insensitively on
     * customerName. The bucket picked by productTag and endpointType is set to 0, and customers
     * present in the list keep their counts. An empty list resets every entity, and errors are
     * logged rather than thrown.
     */
    public void removeUnManagedEndpointsCount(String productTag,List<Map<String, Object>> endpointsList,Long endpointType)
    {
        try
        {
            Long defaultValue = new Long(0);
            logger.log(Level.WARNING,"Removing unmanaged endpoints count from RMM");
            List<RmmEndpointEntity> rmmEndpointEntities = RMMManagedEndpoints.getInstance().getRmmEndpointEntities();
            new ArrayList<RmmEndpointEntity>(rmmEndpointEntities).stream()
                    .forEach(e -> {
                        if(!endpointsList.stream().noneMatch(s -> s.get("customerName").toString().equalsIgnoreCase(e.getCustomerName()))) {}
                        else
                        {
                            if(productTag.equals("DC"))
                            {
                                if(endpointType.toString().equalsIgnoreCase("101"))
                                {
                                    e.setDcEndpointsCount(defaultValue);
                                }
                                else if(endpointType.toString().equalsIgnoreCase("201"))
                                {
                                    e.setMdmEndpointsCount(defaultValue);
                                }
                            }
                            else if(productTag.equals("OpManager"))
                            {
                                e.setOpmEndpointsCount(defaultValue);
                            }
                            // Sits outside the tag branch, so every addon count is reset to 0 even
                            // for tags that touch no product bucket.
                            e.setAllAddonEndpointsCount(defaultValue);
                        }
                    });
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception while checking for unmanaged endpoints",ex);
        }
    }
}
