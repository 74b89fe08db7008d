/*
 * Checks how RMMManagedEndpoints keeps counts per customer. Counts arrive either through
 * EndpointsService.updateEndpointsCount, whose details map the push helper builds, or through
 * direct calls on the singleton. A managedStatus of 1 adds the given counts and 0 subtracts them.
 * productTag and endpointType choose the DC, MDM or OPM bucket, and a non-null addonName routes
 * the count to that addon instead. The tests cover clamping at zero, an unrecognised type, the
 * error when productTag is missing, and clearing or dropping customers that a report leaves out.
 */
package com.me.rmm.license.core;

import com.me.rmm.TestSupport;
import com.me.rmm.license.api.v1.service.EndpointsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RMMManagedEndpointsTest
{
    private final RMMManagedEndpoints endpoints = RMMManagedEndpoints.getInstance();

    @Before
    public void setUp() throws Exception
    {
        TestSupport.reset();
    }

    /**
     * Takes name and count pairs, so the argument count must be even; each map is a mutable
     * HashMap copy.
     */
    private static List<Map<String, Object>> counts(Object... customerAndCount)
    {
        List<Map<String, Object>> counts = new ArrayList<>();
        for (int i = 0; i < customerAndCount.length; i += 2) {
            counts.add(new HashMap<>(Map.of("customerName", customerAndCount[i], "endpointsCount", customerAndCount[i + 1])));
        }
        return counts;
    }

    /**
     * The endpointType key is omitted when null, as the OpManager pushes do.
     */
    private Map push(int managedStatus, String productTag, Object endpointType, String addonName, List<Map<String, Object>> counts) throws Exception
    {
        Map details = new HashMap();
        details.put("managedStatus", managedStatus);
        details.put("productTag", productTag);
        if (endpointType != null) {
            details.put("endpointType", endpointType);
        }
        details.put("addonName", addonName);
        details.put("countDetails", counts);
        return new EndpointsService().updateEndpointsCount(details);
    }

    @Test
    public void pushedDeltasAreAppliedAndUsageAnswered() throws Exception
    {
        // 3 + 2 gives 5 DC endpoints; the following removal push subtracts 1 from Acme, leaving a
        // total of 4.
        Map usage = push(1, "DC", 101, null, counts("Acme Corp", 3, "Globex", 2));
        assertEquals(true, usage.get("updateStatus"));
        assertEquals(5L, usage.get("dcEndpoints"));
        usage = push(0, "DC", 101, null, counts("Acme Corp", 1));
        assertEquals(4L, usage.get("totalEndpoints"));
    }

    @Test
    public void deltasGoByTypeAndNeverBelowZero() throws Exception
    {
        // Type 201 lands in MDM (2), while type 555 is counted in neither DC nor MDM. The -3 on
        // type 101 clamps DC at 0, and the addon push adds 5 to ncmAddon without touching OPM's 4.
        push(1, "DC", 201, null, counts("Acme Corp", 2));
        push(1, "DC", 555, null, counts("Acme Corp", 9));
        push(1, "OpManager", null, null, counts("Acme Corp", 4));
        push(1, "OpManager", null, "ncmAddon", counts("Acme Corp", 5));
        push(1, "DC", 101, null, counts("Acme Corp", -3));
        assertEquals(0L, (long)endpoints.getTotalDcEndpoints("Acme Corp"));
        assertEquals(2L, (long)endpoints.getTotalMdmEndpoints("Acme Corp"));
        assertEquals(4L, (long)endpoints.getTotalOpmEndpoints("Acme Corp"));
        assertEquals(5L, (long)endpoints.getTotalAddonEndpoints("ncmAddon"));
        // Removing 7 from the addon's 5 clamps it to 0, and removing 10 from OPM's 4 clamps it to
        // 0, so only MDM's 2 is left in the total.
        push(0, "OpManager", null, "ncmAddon", counts("Acme Corp", 7));
        push(0, "OpManager", null, null, counts("Acme Corp", 10));
        assertEquals(0L, (long)endpoints.getTotalAddonEndpoints("ncmAddon"));
        assertEquals(2L, (long)endpoints.getTotalEndpoints("Acme Corp"));
    }

    @Test(expected = Exception.class)
    public void missingProductTagIsAnInternalError() throws Exception
    {
        push(1, null, 101, null, counts("Acme Corp", 1));
    }

    @Test
    public void unreportedCustomersAreClearedAndDeletedCustomersDropped()
    {
        endpoints.setEndpointsCount(1, "DC", counts("Acme Corp", 3, "Globex", 2, "Gone Inc", 1), 101L);
        endpoints.setEndpointsCount(1, "OpManager", counts("Globex", 6), 0L);
        endpoints.getRmmEndpointEntities().forEach(e -> e.setAddonEndpointsCount("ncmAddon", 1L));

        // "globex" matches Globex despite the case, which keeps its DC 2 and addon 1; Acme, not
        // reported, drops to 0 for both DC and its addons.
        endpoints.removeUnManagedEndpointsCount("DC", counts("globex", 2), 101L);
        assertEquals(0L, (long)endpoints.getTotalDcEndpoints("Acme Corp"));
        assertEquals(2L, (long)endpoints.getTotalDcEndpoints("Globex"));
        assertEquals(0L, (long)endpoints.getTotalAllAddonEndpoints("Acme Corp"));
        assertEquals(1L, (long)endpoints.getTotalAllAddonEndpoints("Globex"));

        // An empty report clears OPM for every customer, taking Globex from 6 to 0.
        endpoints.removeUnManagedEndpointsCount("OpManager", counts(), 0L);
        assertEquals(0L, (long)endpoints.getTotalOpmEndpoints("Globex"));

        // Leaves two of the three entities created above.
        endpoints.removeDeletedCustomersCount();
        assertEquals(2, endpoints.getRmmEndpointEntities().size());
    }
}
