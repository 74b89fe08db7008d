/*
 * Checks the ncmAddon implementation that RMMAddonsProvider hands out, against a single customer,
 * Acme Corp, seeded with four managed NCM devices. Before each test, TestSupport.reset() returns
 * the SubProductsStandIn object. Its data map sets what the sub-product reports, and its
 * stop/start methods make the sub-product unreachable or reachable. GeneralLicenseAPI.setLicense
 * switches the licence type. The tests cover the usage maps, the purchased count under each
 * licence type, the reached and exceeded thresholds, parsing of licence-file counts, and the
 * free-edition props, including the error entry written when the sub-product is stopped.
 */
package com.me.rmm.license.addons;

import com.adventnet.tools.prevalent.Details;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.license.GeneralLicenseAPI;
import com.me.rmm.TestSupport;
import com.me.rmm.license.addons.core.RmmAddonImpl;
import com.me.rmm.license.addons.provider.RMMAddonsProvider;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.license.core.RmmEndpointEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import subproducts.SubProductsStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RmmNcmAddonTest
{
    private final RMMAddonsProvider provider = RMMAddonsProvider.getInstance();
    /**
     * Looked up by the key "ncmAddon", the same key the usage and count maps below are checked
     * under.
     */
    private final RmmAddonImpl ncm = provider.getAddonImpl("ncmAddon");
    private SubProductsStandIn standIn;

    @Before
    public void setUp() throws Exception
    {
        // Reset first, so the Acme entry added next is built on fresh state; the returned object
        // is kept for tests that change sub-product data or stop it.
        standIn = TestSupport.reset();
        RmmEndpointEntity acme = new RmmEndpointEntity("Acme Corp");
        // Four managed devices is the figure behind every expected "managed" value and shortfall
        // in this class.
        acme.setAddonEndpointsCount("ncmAddon", 4L);
        RMMManagedEndpoints.getInstance().getRmmEndpointEntities().add(acme);
    }

    private static Map<String, Details> licenseFile(String ncmDevices)
    {
        Details opm = new Details();
        if (ncmDevices != null) {
            Properties ncmProps = new Properties();
            ncmProps.setProperty("NumberOfDevices", ncmDevices);
            opm.setComponentProperties("NCM", ncmProps);
        }
        return Map.of("OpManager", opm);
    }

    @Test
    public void usageShowsCountsLimitsAndShortfall()
    {
        Map usage = provider.getAllAddonUsageDetails().get(0);
        // With no licence set, purchased is 0, so 4 managed against 0 is both reached and
        // exceeded, and shortfall is 4 − 0 = 4.
        assertEquals(Map.of("type", "ncmAddon", "managed", 4, "purchased", 0, "isEndpointLimitReached", true, "isEndpointLimitExceeded", true, "shortfall", 4), usage);
        assertTrue(provider.isEndpointsLicenseExceeded());
    }

    @Test
    public void purchasedCountFollowsTheLicenceType() throws Exception
    {
        assertEquals(0, ncm.getPurchasedEndpointsCount());
        // Licence type "T" makes the purchased count -1, which the usage map reports as
        // "Unlimited", with exceeded false and no shortfall key.
        GeneralLicenseAPI.getInstance().setLicense("T", 50);
        assertEquals(-1, ncm.getPurchasedEndpointsCount());
        Map usage = provider.getAllAddonUsageDetails().get(0);
        assertEquals("Unlimited", usage.get("purchased"));
        assertEquals(false, usage.get("isEndpointLimitExceeded"));
        assertNull(usage.get("shortfall"));
        // Under licence type "R" the count comes from the sub-product's ncmLicensedDeviceCount;
        // the text "unlimited" also maps to -1.
        GeneralLicenseAPI.getInstance().setLicense("R", 50);
        standIn.data.put("ncmLicensedDeviceCount", "25");
        assertEquals(25, ncm.getPurchasedEndpointsCount());
        standIn.data.put("ncmLicensedDeviceCount", "unlimited");
        assertEquals(-1, ncm.getPurchasedEndpointsCount());
    }

    @Test
    public void limitIsReachedAtThePurchasedCountAndExceededPastIt() throws Exception
    {
        GeneralLicenseAPI.getInstance().setLicense("R", 50);
        // Purchased 4 equals managed 4, so the limit is reached but not exceeded, the addon stays
        // enabled and there is no shortfall; at 5 purchased it is no longer reached.
        standIn.data.put("ncmLicensedDeviceCount", "4");
        assertTrue(ncm.isEndpointsLicenseReached());
        assertFalse(ncm.isEndpointsLicenseExceeded());
        assertTrue(ncm.isEnabled());
        assertNull(provider.getAllAddonUsageDetails().get(0).get("shortfall"));
        standIn.data.put("ncmLicensedDeviceCount", "5");
        assertFalse(ncm.isEndpointsLicenseReached());
    }

    @Test
    public void licenseFileCountsAreParsed() throws Exception
    {
        Map<String, Map<String, Object>> countDetails = new HashMap<>();
        provider.addAllAddonCountDetails(licenseFile("unlimited"), countDetails);
        // An "unlimited" device count in the file becomes purchased "Unlimited" beside the managed
        // 4.
        assertEquals(Map.of("managed", 4, "purchased", "Unlimited"), countDetails.get("ncmAddon"));
        assertEquals(25, ncm.getPurchasedEndpointsCount(licenseFile("25")));
        assertEquals(0, ncm.getPurchasedEndpointsCount(licenseFile(null)));
        // Both a non-numeric value and one with a leading space fail with a DCAPIException
        // carrying HTTP 400, so the count is parsed without trimming.
        for (String bad : new String[]{"abc", " 5"}) {
            try {
                ncm.getPurchasedEndpointsCount(licenseFile(bad));
                fail(bad);
            }
            catch (DCAPIException e) {
                assertEquals(400, e.getResponse().getStatus());
            }
        }
    }

    @Test
    public void freeEditionCountsAndLicenceProps() throws Exception
    {
        Map<String, Object> countDetails = new HashMap<>();
        provider.addAllAddonFreeEditionCountDetails(countDetails);
        assertEquals(Map.of("managed", 4, "purchased", 0), countDetails.get("ncmAddon"));
        Map<String, Object> props = new HashMap<>();
        provider.addAllAddonProps(props);
        // The free edition reports 0 purchased, and the addon is disabled.
        assertEquals(Map.of("managed", 4, "purchased", 0, "isEnabled", false), props.get("ncmAddon"));
        GeneralLicenseAPI.getInstance().setLicense("R", 50);
        // With the sub-product stopped, addAllAddonProps records an errorMsg under the addon
        // instead of throwing, and the exceeded check answers false; the finally block restarts it
        // for later tests.
        standIn.stop();
        try {
            provider.addAllAddonProps(props);
            assertEquals("Unable to fetch the addon licence details.", ((Map)props.get("ncmAddon")).get("errorMsg"));
            assertFalse(provider.isEndpointsLicenseExceeded());
        }
        finally {
            standIn.start();
        }
    }
}
