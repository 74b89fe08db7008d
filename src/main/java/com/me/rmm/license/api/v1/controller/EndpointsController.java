/*
 * Exposes REST endpoints under the rmm path for license usage status, for paged lists of managed
 * and add-on endpoints, and for deleting them. Each route hands its parameters straight to one
 * EndpointsService instance. Media types are versioned per operation, and the write and delete
 * routes are limited to the listed roles.
 */
package com.me.rmm.license.api.v1.controller;

import com.me.rmm.license.api.v1.service.EndpointsService;

import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("rmm")
public class EndpointsController {

    /**
     * Created along with the controller instance; all request handling is delegated to it.
     */
    private EndpointsService endpointsService = new EndpointsService();

    /**
     * Filled in by the JAX-RS runtime for the current request.
     */
    @Context
    private SecurityContext securityContext;

    @Context
    ContainerRequestContext requestContext;

    @Path("managedEndpoints")
    @GET
    @RolesAllowed({"Settings_Write","CA_Write"})
    @Produces({"application/licenseUsageStatus.v1+json"})
    public Map updateEndpointsCountDetails() throws Exception {
        return this.endpointsService.updateEndpointsCountDetails();
    }

    /**
     * A missing pageNo or pageSize arrives as 0 because both are primitive ints with no default,
     * and missing string filters arrive as null.
     */
    @Path("opManager/endpoints")
    @GET
    @Produces({"application/endpointsList.v1+json"})
    public List getManagedEndpointsDetails(@QueryParam("pageNo") int pageNo,@QueryParam("pageSize") int pageSize,@QueryParam("endpointTypeID") String endpointTypeID,@QueryParam("customerID") String customerID,@QueryParam("endpointDisplayName") String endpointDisplayName, @QueryParam("sortOrder") String sortOrder) throws Exception{
        return this.endpointsService.getOPMManagedEndpointsDetails(pageNo,pageSize,endpointTypeID,customerID,endpointDisplayName,sortOrder);
    }

    /**
     * Shares its path with the add-on DELETE route below, and the HTTP method decides which
     * handler runs.
     */
    @Path("addons/endpoints")
    @GET
    @Produces({"application/addonEndpointsList.v1+json"})
    public List getAddonManagedEndpointsDetails(@QueryParam("addonName") String addonName, @QueryParam("pageNo") int pageNo,@QueryParam("pageSize") int pageSize, @QueryParam("displayName") String displayName, @QueryParam("sortOrder") String sortOrder) throws Exception{
        return this.endpointsService.getAddonManagedEndpointsDetails(addonName, pageNo,pageSize,displayName,sortOrder);
    }

    /**
     * The request body is the delete map. The three scope flags are written into it, replacing any
     * keys of the same name the client sent, so the service reads them from one place. If
     * isDeleteAll is omitted it is sent as true, while the other flags default to false.
     */
    @Path("endpoints")
    @DELETE
    @RolesAllowed({"SOM_Admin", "CA_Write","Settings_Write"})
    @Consumes({"application/endpointsList.v1+json"})
    @Produces({"application/deleteStatus.v1+json"})
    public Map deleteManagedEndpointsDetails(@DefaultValue("false") @QueryParam("inverseDelete") Boolean inverseDelete,@DefaultValue("true") @QueryParam("isDeleteAll") Boolean isDeleteAll,@DefaultValue("false") @QueryParam("deleteMgmtEndpoints") Boolean deleteMgmtEndpoints,@DefaultValue("false") @QueryParam("deleteMonitoringEndpoints") Boolean deleteMonitoringEndpoints,Map deleteMap) throws Exception{
        deleteMap.put("isDeleteAll",isDeleteAll);
        deleteMap.put("deleteMgmtEndpoints",deleteMgmtEndpoints);
        deleteMap.put("deleteMonitoringEndpoints",deleteMonitoringEndpoints);
        return this.endpointsService.deleteManagedEndpointsDetails(inverseDelete , deleteMap);
    }

    /**
     * Unlike the general delete, no flags are merged into the body map; inverseDelete and the
     * add-on name are passed as separate arguments.
     */
    @Path("addons/endpoints")
    @DELETE
    @RolesAllowed({"SOM_Admin", "CA_Write","Settings_Write"})
    @Consumes({"application/addonEndpointsList.v1+json"})
    @Produces({"application/addonDeleteStatus.v1+json"})
    public Map deleteAddonManagedEndpoints(@QueryParam("addonName") String addonName, @DefaultValue("false") @QueryParam("inverseDelete") Boolean inverseDelete,Map deleteMap) throws Exception{
        return this.endpointsService.deleteAddonManagedEndpoints(addonName,inverseDelete , deleteMap);
    }

}
