/*
 * Supplies NCM counts to the add-on base. The purchased limit comes from component license file
 * details or from the live license type, and for type R it is fetched from a remote product over a
 * REST call. The managed count comes from the shared endpoint tally under "ncmAddon". Listing and
 * deletion make further REST calls to the same product. Deletion can invert its input: the list is
 * first replaced by the managed endpoints not in it, and the IDs left are then sent for deletion.
 */
package com.me.rmm.license.addons.impl;

import com.adventnet.tools.prevalent.Details;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.license.addons.core.RmmAddonImpl;
import com.me.rmm.license.core.RMMLicenseProvider;
import com.me.rmm.license.core.RMMManagedEndpoints;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RmmNcmAddonImpl extends RmmAddonImpl {
    public static final String NCM_COMPONENT = "NCM";
    public static final String NCM_DETAILS_URL = "ncmAddonDetailsUrl"; //NoI18N
    /**
     * Built once, at class load, from the product URL loader's "dcUrl" value.
     */
    public static final String NCM_DOC_LINK = (ProductUrlLoader.getInstance()).getValue("dcUrl") + "/network-configuration-management.html";


    @Override
    public int getPurchasedEndpointsCount(Map<String, Details> componentLicenseFileDetails) throws Exception {

        // If the product-tag key is absent, this get returns null and the component lookup below
        // throws, which is logged and rethrown.
        Details opmLicenseFileDetails = componentLicenseFileDetails.get("OpManager");
        String propertyKey = "NumberOfDevices";
        int purchasedEndpointsCount = 0;

        try {
            Properties ncmProps =  opmLicenseFileDetails.getComponentProperties(NCM_COMPONENT);
            // With no NCM properties, the count falls back to the free-edition count, which is 0
            // here. Otherwise "NumberOfDevices" is parsed, so "unlimited" gives -1.
            if(ncmProps == null){
                purchasedEndpointsCount = getFreeEditionEndpointsCount();
            }else{
                purchasedEndpointsCount  = parseCountToInt(ncmProps.getProperty(propertyKey));
            }
        }
        catch (Exception e) {
            licenseLogger.log(Level.SEVERE, "RMMLicense : Exception in gettingPurchasedEndpoint for NCM", e);//No I18N
            throw e;
        }
        return purchasedEndpointsCount;
    }

    @Override
    public int getPurchasedEndpointsCount() throws Exception {
        int purchasedEndpointsCount = 0;
        try {
            // The license type picks the source: T is unlimited, F uses the free-edition count,
            // and R asks the remote product. A null or any other type leaves 0, so the add-on
            // reads as not enabled.
            String licenseType = RMMLicenseProvider.getGeneralLicenseAPI().getLicenseType();
            if(licenseType != null ) {
                if (licenseType.equalsIgnoreCase("T")) {
                    purchasedEndpointsCount = unlimitedCode;
                }
                else if (licenseType.equalsIgnoreCase("F")) {
                    purchasedEndpointsCount = getFreeEditionEndpointsCount();
                }
                else if (licenseType.equalsIgnoreCase("R")) {
                    Long opmProductID = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
                    RestAPI restAPI = new RestAPI();
                    Object response = restAPI.execute(opmProductID, "GET_LICENSE_DETAILS", new Properties(), new Properties());
                    // The reply is cast directly to JSONObject and read with getString, so a reply
                    // that is not an object, or one missing "NCMLicensedDeviceCount", throws and
                    // is rethrown below.
                    JSONObject responseJSON = (JSONObject) response;
                    String ncmPurchasedCountStr = responseJSON.getString("NCMLicensedDeviceCount");
                    purchasedEndpointsCount = parseCountToInt(ncmPurchasedCountStr);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "RMMLicense : Exception in gettingPurchasedEndpoint for NCM", e);//No I18N
            throw e;
        }
        return purchasedEndpointsCount;
    }

    @Override
    public int getFreeEditionEndpointsCount() {
        return 0;
    }

    @Override
    public int getManagedEndpointsCount() {
        // The tally is turned into text and parsed, so it must print as a plain integer. A null
        // tally throws.
        return Integer.parseInt(RMMManagedEndpoints.getInstance().getTotalAddonEndpoints("ncmAddon").toString());
    }

    @Override
    public List getManagedEndpointsDetails(Map params) throws Exception {
        List responseList = new ArrayList();
        try{
            String productTag = "OpManager";
            Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);
            Integer pageNo = (Integer) params.get("pageNo");
            Integer pageSize = (Integer) params.get("pageSize");
            String displayName = (String) params.get("displayName");
            String sortOrder = (String) params.get("sortOrder");

            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            // Limits the listing to managed devices, with the filter sent as URL-encoded JSON.
            reqParams.put("advancedFilters", URLEncoder.encode("{\"ManagedStateHolder__MANAGED\":[true]}"));
            reqParams.put("skipMarkedDevices", "true");
            reqParams.put("jqgridLoad","true");
            reqParams.put("jqgrid_id", "Devices");
            // Page and size of null or 0, and a null or empty sort order, are left out of the
            // request.
            if (pageNo != null && pageNo != 0)
                reqParams.put("page", pageNo);
            if (pageSize != null && pageSize != 0)
                reqParams.put("rows", pageSize);
            if (sortOrder != null && !sortOrder.isEmpty())
                reqParams.put("sord", sortOrder);
            Long apiId = RestAPIUtil.getAPIId(productId, "GET_NCM_ENDPOINTS");
            Object responseJSON = restAPI.execute(productId, apiId, reqParams, new Properties());
            // Only a non-empty JSONObject reply with a "rows" array yields entries. Any other
            // reply returns an empty list.
            if (responseJSON != null && !responseJSON.toString().isEmpty() && responseJSON instanceof JSONObject) {
                JSONArray ncmDevicesList = ((JSONObject)responseJSON).optJSONArray("rows");
                if (ncmDevicesList != null) {
                    for(Object ncmDevice : ncmDevicesList){
                        JSONObject ncmDeviceJson = (JSONObject)ncmDevice;
                        Map ncmDeviceMap = new HashMap();
                        ncmDeviceMap.put("displayName",ncmDeviceJson.optString("RESOURCENAME"));
                        // "endpointID" is the key that deletion and inversion compare on. Fields
                        // missing from a row become empty strings through optString.
                        ncmDeviceMap.put("endpointID",ncmDeviceJson.optString("id"));
                        ncmDeviceMap.put("remoteOfficeName",ncmDeviceJson.optString("PROBE_NAME"));
                        ncmDeviceMap.put("customerName",ncmDeviceJson.optString("CUSTOMER_NAME"));
                        ncmDeviceMap.put("isManaged",ncmDeviceJson.optString("MANAGED"));
                        responseList.add(ncmDeviceMap);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting NCM endpoints ",e); //No I18N
            throw e;
        }
        return responseList;
    }

    @Override
    public Map deleteManagedEndpoints(Boolean inverseDelete, List<Map> deleteList) throws Exception {
        Map responseMap = new HashMap();
        Boolean deleteStatus = false;
        try{
            // A null flag counts as false. Inversion runs before the IDs are gathered and rewrites
            // the caller's list in place, so the caller sees the inverted list afterwards.
            if(inverseDelete!= null && inverseDelete){
                performInverseOperation(deleteList);
            }
            String productTag = "OpManager";
            Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);
            List endpointsIDs = new ArrayList();
            for(Map endpoint : deleteList){
                endpointsIDs.add(endpoint.get("endpointID"));
            }
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            Long apiId = RestAPIUtil.getAPIId(productId, "DELETE_NCM_ENDPOINTS");
            // The IDs are sent in the List's toString form, for example [12, 15].
            reqParams.put("DEVICE_IDS",endpointsIDs.toString());
            Object responseJSON = restAPI.execute(productId, apiId, reqParams, new Properties());
            // The status stays false unless the reply is a JSONObject whose "isSuccess" is true.
            // Any other reply is reported as false rather than thrown.
            if (responseJSON != null && !responseJSON.toString().isEmpty()) {
                logger.log(Level.INFO,"RmmLicense : NCM Delete API response "+responseJSON);//No I18N
                if(responseJSON instanceof JSONObject){
                    JSONObject jsonObject = (JSONObject)responseJSON;
                    if(jsonObject.has("isSuccess")){
                        Boolean isSuccess = jsonObject.getBoolean("isSuccess");
                        if(isSuccess){
                            deleteStatus = true;
                        }
                    }
                }
            }
            responseMap.put("ncmEndpointsDeleteStatus",deleteStatus);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in deleting NCM endpoints ",e); //No I18N
            throw e;
        }
        return responseMap;
    }



    // Replaces the given list with all managed NCM endpoints that are not in it
     private void performInverseOperation(List<Map> deleteList) throws Exception {
        try {
            // An empty params map fetches with no page, size or sort parameters. IDs are compared
            // as strings, so the number 12 matches the text "12". For example, managed endpoints
            // 1, 2 and 3 with a given list of 2 leave the list holding 1 and 3.
            List<Map> allNCMEndpoints = getManagedEndpointsDetails(new HashMap());
            List<Map> inversedDeleteList = allNCMEndpoints.stream().filter(x -> deleteList.stream().noneMatch(y -> x.get("endpointID").toString().equals(y.get("endpointID").toString()))).collect(Collectors.toList());
            deleteList.clear();
            deleteList.addAll(inversedDeleteList);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in NCM - performInverseOperation ",e); //No I18N
            throw e;
        }
    }
}
