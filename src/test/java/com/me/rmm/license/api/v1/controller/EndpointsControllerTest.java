/*
 * Calls the REST controllers in this package through an in-memory JerseyTest with Jackson
 * registered. The SubProductsStandIn object from TestSupport.reset() supplies the computers,
 * mobileDevices and networkDevices lists that the controllers read and delete from. Every request
 * names its versioned vendor media type. The helpers turn a "path?query" string into a WebTarget
 * and send DELETE with a JSON body. After each call, the tests read standIn.data and RmmParams to
 * confirm side effects: usage totals, paging, filtering and sorting, addon listing, routing of
 * deletes, delete flags, inverse delete, and the 500 error body when the sub-product is stopped.
 */
package com.me.rmm.license.api.v1.controller;

import com.me.rmm.TestSupport;
import com.me.rmm.util.RmmUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.test.JerseyTest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import subproducts.SubProductsStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The API as the web application's Jersey servlet serves it, against the sub-products stand-in. */
public class EndpointsControllerTest
{
    /**
     * An anonymous JerseyTest is used because this class does not extend it; configure scans the
     * controller package and registers JacksonFeature so responses deserialize into Map and List.
     */
    private final JerseyTest jersey = new JerseyTest() {
        protected Application configure()
        {
            return new ResourceConfig().packages("com.me.rmm.license.api.v1.controller").register(JacksonFeature.class);
        }
    };
    private SubProductsStandIn standIn;

    @Before
    public void setUp() throws Exception
    {
        standIn = TestSupport.reset();
        // Starts the Jersey container for each test after the reset; tearDown stops it.
        jersey.setUp();
        // The Jersey client by default rejects a DELETE that carries an entity; suppressing HTTP
        // compliance validation lets delete() send its JSON body.
        jersey.client().property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true);
    }

    @After
    public void tearDown() throws Exception
    {
        jersey.tearDown();
    }

    private WebTarget target(String pathAndQuery)
    {
        // Each query parameter must have the form name=value; e.g.
        // "rmm/endpoints?isDeleteAll=false&deleteMgmtEndpoints=true" gives path rmm/endpoints plus
        // two queryParam calls.
        String[] parts = pathAndQuery.split("\\?");
        WebTarget target = jersey.target(parts[0]);
        for (String param : (parts.length > 1) ? parts[1].split("&") : new String[0]) {
            target = target.queryParam(param.split("=")[0], param.split("=")[1]);
        }
        return target;
    }

    private Map get(String path, String type)
    {
        return target(path).request(type).get(Map.class);
    }

    private List<Map> list(String path, String type)
    {
        return target(path).request(type).get(List.class);
    }

    private Map delete(String path, String type, String body)
    {
        // The accepted type follows the body type: endpointsList expects deleteStatus, any other
        // type expects addonDeleteStatus; the body is sent as "application/<type>.v1+json".
        return target(path).request(type.equals("endpointsList") ? "application/deleteStatus.v1+json" : "application/addonDeleteStatus.v1+json")
                .build("DELETE", Entity.entity(body, "application/" + type + ".v1+json")).invoke(Map.class);
    }

    private List<String> names(String kind)
    {
        List<String> names = new ArrayList<>();
        // Collects the "name" of each JSON object under the given key of the sub-product data, in
        // stored order.
        standIn.data.getJSONArray(kind).forEach(device -> names.add(((JSONObject)device).getString("name")));
        return names;
    }

    @Test
    public void managedEndpointsRefreshesCountsAndAnswersUsage()
    {
        // Totals add up as 4 DC + 2 MDM + 4 OPM = 10; with 0 purchased the limit is exceeded, and
        // the NCM addon shows 3 managed with a shortfall of 3.
        Map usage = get("rmm/managedEndpoints", "application/licenseUsageStatus.v1+json");
        assertEquals(true, usage.get("updateStatus"));
        assertEquals(4, usage.get("dcEndpoints"));
        assertEquals(2, usage.get("mdmEndpoints"));
        assertEquals(4, usage.get("opmEndpoints"));
        assertEquals(10, usage.get("totalEndpoints"));
        assertEquals(0, usage.get("purchasedEndpoints"));
        assertEquals(true, usage.get("isEndpointLimitExceeded"));
        Map ncm = (Map)((List)usage.get("addons")).get(0);
        assertEquals("ncmAddon", ncm.get("type"));
        assertEquals(3, ncm.get("managed"));
        assertEquals(3, ncm.get("shortfall"));
    }

    @Test
    public void opManagerEndpointsArePagedFilteredAndSorted()
    {
        // Page 2 of size 2, sorted descending, yields acme-edge-router then acme-core-switch; the
        // filter value "EDGE" together with customer 1 and type 301 yields exactly one device.
        List<Map> page = list("rmm/opManager/endpoints?pageNo=2&pageSize=2&sortOrder=desc", "application/endpointsList.v1+json");
        assertEquals("acme-edge-router", page.get(0).get("endpoint"));
        assertEquals("acme-core-switch", page.get(1).get("endpoint"));
        List<Map> filtered = list("rmm/opManager/endpoints?customerID=1&endpointTypeID=301&endpointDisplayName=EDGE", "application/endpointsList.v1+json");
        assertEquals(1, filtered.size());
        assertEquals(301, filtered.get(0).get("endpointTypeId"));
    }

    @Test
    public void ncmAddonEndpointsListsManagedDevices()
    {
        // Sorted descending, globex-firewall comes first; its endpointID comes back as the string
        // "23".
        List<Map> page = list("rmm/addons/endpoints?addonName=ncmAddon&pageNo=1&pageSize=2&sortOrder=desc", "application/addonEndpointsList.v1+json");
        assertEquals(2, page.size());
        assertEquals("globex-firewall", page.get(0).get("displayName"));
        assertEquals("23", page.get(0).get("endpointID"));
        assertEquals("Globex Probe", page.get(0).get("remoteOfficeName"));
    }

    @Test
    public void deleteSendsEachKindToItsSubProductAndRefreshesCounts()
    {
        // Type 101 goes to DC, 201 to MDM and 303 to OpManager, where the endpointID is a device
        // name. Afterwards one entry of each kind is gone, ShortfallDeviceResolvedCount is 1, and
        // the total drops from 10 to 7.
        String body = "{\"endpoints\":[{\"endpointID\":1,\"endpointTypeID\":101,\"customerID\":1},{\"endpointID\":11,\"endpointTypeID\":201,\"customerID\":1},"
                + "{\"endpointID\":\"globex-firewall\",\"endpointTypeID\":303,\"customerID\":2}]}";
        Map status = delete("rmm/endpoints", "endpointsList", body);
        assertEquals(Map.of("dcEndpointDeleteStatus", true, "mdmEndpointDeleteStatus", true, "opmEndpointDeleteStatus", true), status);
        assertEquals(List.of("acme-pc-02", "globex-pc-01", "initech-pc-01"), names("computers"));
        assertEquals(List.of("initech-tablet-01"), names("mobileDevices"));
        assertEquals(3, names("networkDevices").size());
        assertEquals("1", RmmUtil.getValueFromRmmParam("ShortfallDeviceResolvedCount"));
        assertEquals("true", RmmUtil.getValueFromRmmParam("LICENSE_LIMIT_EXCEEDED"));
        assertEquals(7, get("rmm/managedEndpoints", "application/licenseUsageStatus.v1+json").get("totalEndpoints"));
    }

    @Test
    public void deleteFlagsChooseTheSubProducts()
    {
        String body = "{\"endpoints\":[{\"endpointID\":1,\"endpointTypeID\":101,\"customerID\":1},{\"endpointID\":\"globex-firewall\",\"endpointTypeID\":303,\"customerID\":2}]}";
        // deleteMgmtEndpoints removes only the computer (4 to 3), leaving 4 network devices; the
        // second call with deleteMonitoringEndpoints removes only the network device, bringing the
        // resolved count to 2.
        delete("rmm/endpoints?isDeleteAll=false&deleteMgmtEndpoints=true", "endpointsList", body);
        assertEquals(3, names("computers").size());
        assertEquals(4, names("networkDevices").size());
        delete("rmm/endpoints?isDeleteAll=false&deleteMonitoringEndpoints=true", "endpointsList", body);
        assertEquals(3, names("computers").size());
        assertEquals(3, names("networkDevices").size());
        assertEquals("2", RmmUtil.getValueFromRmmParam("ShortfallDeviceResolvedCount"));
    }

    @Test
    public void inverseDeleteKeepsOnlyTheNamedEndpoints()
    {
        String body = "{\"endpoints\":[{\"endpointID\":2,\"endpointTypeID\":101,\"customerID\":1},{\"endpointID\":\"globex-firewall\",\"endpointTypeID\":303,\"customerID\":2}]}";
        // Inverse delete keeps only the listed endpoints, acme-pc-02 (ID 2) and globex-firewall;
        // the mobile list is emptied because none was named.
        Map status = delete("rmm/endpoints?inverseDelete=true", "endpointsList", body);
        assertEquals(true, status.get("opmEndpointDeleteStatus"));
        assertEquals(List.of("acme-pc-02"), names("computers"));
        assertEquals(List.of(), names("mobileDevices"));
        assertEquals(List.of("globex-firewall"), names("networkDevices"));
    }

    @Test
    public void ncmAddonDeleteRemovesSelectedOrAllButSelected()
    {
        // Deleting ID 21 leaves two NCM devices; an inverse delete naming ID 23 then leaves only
        // globex-firewall, and each call adds one to the resolved count.
        Map status = delete("rmm/addons/endpoints?addonName=ncmAddon", "addonEndpointsList", "{\"endpoints\":[{\"endpointID\":\"21\"}]}");
        assertEquals(true, status.get("ncmEndpointsDeleteStatus"));
        assertEquals(List.of("acme-edge-router", "globex-firewall"), ncmNames());
        delete("rmm/addons/endpoints?addonName=ncmAddon&inverseDelete=true", "addonEndpointsList", "{\"endpoints\":[{\"endpointID\":\"23\"}]}");
        assertEquals(List.of("globex-firewall"), ncmNames());
        assertEquals("2", RmmUtil.getValueFromRmmParam("ShortfallDeviceResolvedCount"));
    }

    private List<String> ncmNames()
    {
        List<String> names = new ArrayList<>();
        list("rmm/addons/endpoints?addonName=ncmAddon", "application/addonEndpointsList.v1+json").forEach(device -> names.add((String)device.get("displayName")));
        // A null comparator sorts by natural order, so the comparison does not depend on the order
        // the server returns.
        names.sort(null);
        return names;
    }

    @Test
    public void unreachableSubProductAnswersInternalError()
    {
        // With the sub-product stopped, both usage and the OpManager listing answer 500 with
        // error_code GENERIC0005; the finally block restarts it, wrapping the checked exception
        // because the test declares none.
        standIn.stop();
        try {
            Response response = jersey.target("rmm/managedEndpoints").request("application/licenseUsageStatus.v1+json").get();
            assertEquals(500, response.getStatus());
            JSONObject error = new JSONObject(response.readEntity(String.class));
            assertEquals("GENERIC0005", error.getString("error_code"));
            assertTrue(error.getString("error_description").startsWith("Internal error"));
            assertEquals(500, jersey.target("rmm/opManager/endpoints").request("application/endpointsList.v1+json").get().getStatus());
        }
        finally {
            try {
                standIn.start();
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
