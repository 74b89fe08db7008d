/*
 * Refreshes managed-endpoint license counts and deletes endpoints across sub-products, working
 * through their REST APIs or addon implementations. A delete request is split by endpointTypeID
 * into "101", "201" and all other entries, and each group goes to its own product-specific delete
 * method. Each of those methods returns a single status entry, and these are merged into one
 * status map. After a delete that reaches the sub-products, the managed counts are recomputed, the
 * limit-exceeded flag is refreshed and a persisted shortfall counter is incremented. Exceptions
 * caught in the methods are logged and rethrown as an internal-server-error DCAPIException.
 */
package com.me.rmm.license.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.license.addons.provider.RMMAddonsProvider;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.util.CommonUtil;
import com.me.rmm.util.RmmUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointsService {

	private static Logger logger = Logger.getLogger("RmmLogger");

	/**
	 * Recounts managed endpoints and sets the license-limit flag; the delete paths call it after
	 * their sub-product calls.
	 */
	RMMLicenseUtil rmmLicenseUtil = new RMMLicenseUtil();

	/**
	 * Supplies the license usage entries merged into the responses of both update methods.
	 */
	RMMLicenseService rmmLicenseService = new RMMLicenseService();

	/**
	 * Recounts first, so the usage details merged in afterwards reflect the new counts. A failure
	 * in either step becomes an internal-server-error DCAPIException, so a returned map always
	 * carries "updateStatus" true.
	 */
	public Map updateEndpointsCountDetails() throws DCAPIException {
		Map response = new HashMap();
		logger.log(Level.INFO, "Going to update endpoints Count by calling sub product APIs");
		try {
			rmmLicenseUtil.updateManagedEndpointsCount();
			response.put("updateStatus", true);
			response.putAll(rmmLicenseService.getLicenseUsageDetails());
			return response;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in updating the endpoints Count ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
	}

	/**
	 * detailsMap must hold "managedStatus" and "productTag"; if either is missing, toString
	 * throws, and that is reported as an internal error. "countDetails" and "addonName" may be
	 * absent and are then passed on as null.
	 */
	public Map updateEndpointsCount(final Map detailsMap) throws DCAPIException {
		Map response = new HashMap();
		try {
			final String managedStatusString = detailsMap.get("managedStatus").toString();
			final String productTag = detailsMap.get("productTag").toString();
			// Accepts a number or numeric text: endpointType 5 or "5" gives 5L, and a missing key
			// gives 0L. Non-numeric text throws NumberFormatException, which the catch below
			// reports.
			final Long endpointTypeID = Long.valueOf(detailsMap.getOrDefault("endpointType", 0).toString());
			final List<Map<String, Object>> deviceCountByCustomer = (List<Map<String, Object>>) detailsMap
					.get("countDetails");
			// managedStatus must be integer text, for example "1" becomes 1.
			final int managedStatus = Integer.parseInt(managedStatusString);
			String addonName=(String) detailsMap.get("addonName");
			logger.log(Level.INFO, "Going to update endpoints Count for  product :" + productTag
					+ "with managed status" + managedStatusString);
			RMMManagedEndpoints.getInstance().updateEndpointsCount(managedStatus, productTag, addonName, deviceCountByCustomer,endpointTypeID);
			response.put("updateStatus", true);
			response.putAll(rmmLicenseService.getLicenseUsageDetails());
			return response;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in updating the endpoints Count", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
	}

	/**
	 * Calls the OpManager product's GET_MANAGED_ENDPOINTS_DETAILS API and converts the JSON result
	 * into a list of maps. A page number or size that is null or 0, a null id and a null or empty
	 * name or sort value are left out of the request rather than sent.
	 */
	public List<Map> getOPMManagedEndpointsDetails(Integer pageNo, Integer pageSize, String endpointTypeID,
			String customerID, String endpointDisplayName, String sortOrder)
			throws DCAPIException {
		List<Map> responseList = new ArrayList();
		try {
			String productTag = "OpManager";
			Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);
			RestAPI restAPI = new RestAPI();
			Properties reqParams = new Properties();
			if (pageNo != null && pageNo != 0) {
				reqParams.put("pageNo", pageNo);
			}
			if (pageSize != null && pageSize != 0) {
				reqParams.put("pageSize", pageSize);
			}
			if (endpointTypeID != null) {
				reqParams.put("endpointTypeId", endpointTypeID);
			}
			if (customerID != null) {
				reqParams.put("customerID", customerID);
			}
			if (endpointDisplayName != null && !endpointDisplayName.isEmpty()) {
				reqParams.put("endpointDisplayName", endpointDisplayName);
			}

			if (sortOrder != null && !sortOrder.isEmpty()) {
				reqParams.put("sortOrder", sortOrder);
			}
			Long apiId = RestAPIUtil.getAPIId(productId, "GET_MANAGED_ENDPOINTS_DETAILS");
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);

			Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
			// An array result adds one map per JSONObject element and skips other elements. A
			// non-empty object result adds a single map. An empty object or any other result type
			// yields an empty list.
			if (responseJSON != null && !responseJSON.toString().isEmpty()) {
				if(responseJSON instanceof JSONArray) {
					JSONArray jsonArray = (JSONArray)responseJSON;						
					for(int i=0; i<jsonArray.length(); i++) {							
						Object json = jsonArray.get(i);
						if(json instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject)json;
							responseList.add(CommonUtil.jsonObjectToMap(jsonObj));							
						}						
					}					
				}
				else if(responseJSON instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject)responseJSON;
					if(jsonObject.length() != 0) {
							responseList.add(CommonUtil.jsonObjectToMap(jsonObject));
					}
				}
			}
			return responseList;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting the endpoints Count ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
	}

	/**
	 * Acts only when deleteMap is non-null and non-empty, has "endpoints", and that list is
	 * non-empty; otherwise it returns an empty map and does not recount. isDeleteAll is always
	 * unboxed, and deleteMgmtEndpoints and deleteMonitoringEndpoints are unboxed only when
	 * isDeleteAll is false. So any flag read on the taken path must be present, or the
	 * NullPointerException is reported as an internal error.
	 */
	public Map deleteManagedEndpointsDetails(Boolean inverseDelete, Map deleteMap)
			throws DCAPIException {
		
		Map statusMap = new HashMap();
		try {
			if (deleteMap != null && !deleteMap.isEmpty() && deleteMap.containsKey("endpoints")) {
				Boolean isDeleteAll = (Boolean) deleteMap.get("isDeleteAll");
				Boolean deleteMgmtEndpoints = (Boolean) deleteMap.get("deleteMgmtEndpoints");
				Boolean deleteMonitoringEndpoints = (Boolean) deleteMap.get("deleteMonitoringEndpoints");
				List<Map> deleteList = (ArrayList) deleteMap.get("endpoints");

				if (deleteList.size() > 0) {
					List<Map> dcList, opmList, dcMdmList;

					// Compares endpointTypeID as text, ignoring case. For example, entries with
					// types 101, 201 and 7 land one each in the DC, MDM and OpManager lists. Every
					// entry needs endpointTypeID, or the toString inside the filter throws.
					dcList = deleteList.stream()
							.filter(e -> e.get("endpointTypeID").toString().equalsIgnoreCase("101"))
							.collect(Collectors.toList());
					dcMdmList = deleteList.stream()
							.filter(e -> e.get("endpointTypeID").toString().equalsIgnoreCase("201"))
							.collect(Collectors.toList());
					opmList = deleteList.stream()
							.filter(e -> (!e.get("endpointTypeID").toString().equalsIgnoreCase("201")
									&& !e.get("endpointTypeID").toString().equalsIgnoreCase("101")))
							.collect(Collectors.toList());

					logger.log(Level.INFO, "Delete Computer List :: " + dcList.toString());
					logger.log(Level.INFO, "Delete MDM List:: " + dcMdmList.toString());
					logger.log(Level.INFO, "Delete OPM devices List :: " + opmList.toString());

					// Each selected sub-call runs even when its group is empty, because an inverse
					// delete can still act on an empty list. The three status keys are distinct,
					// so putAll never overwrites another group's result.
					if (isDeleteAll) {
						statusMap.putAll(deleteDCEndpointsDetails("DC", dcList, inverseDelete));
						statusMap.putAll(deleteMDMEndpointsDetails("DC", dcMdmList,
								inverseDelete));
						statusMap.putAll(deleteOPMEndpointsDetails("OpManager", opmList,
								inverseDelete));
					} else {
						if (deleteMgmtEndpoints) {
							statusMap.putAll(deleteDCEndpointsDetails("DC", dcList, inverseDelete));
							statusMap.putAll(deleteMDMEndpointsDetails("DC", dcMdmList,
									inverseDelete));
						}
						if (deleteMonitoringEndpoints) {
							statusMap.putAll(deleteOPMEndpointsDetails("OpManager", opmList,
									inverseDelete));
						}
					}
					// Runs whenever the list was non-empty, even if a sub-product reported false.
					// Recounting before setting the limit flag lets the flag use the updated
					// counts.
					rmmLicenseUtil.updateManagedEndpointsCount();
					rmmLicenseUtil.setLicenseLimitExceededParam();
					increaseShortfallDeviceResolvedCount();
				}

			} 
			return statusMap;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in deleting the endpoints  ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
	}

	/**
	 * Sends computerIDs as the list's text form inside a JSON body, with "inverse" as a query
	 * parameter. dcEndpointDeleteStatus is true when there is nothing to do (empty list, not
	 * inverse) or when the response object's "status" reads "true", and false otherwise.
	 * inverseDelete is unboxed, so it must not be null.
	 */
	public Map deleteDCEndpointsDetails(String productTag, List<Map> deleteList, Boolean inverseDelete)
			throws DCAPIException {
		Map responseMap = new HashMap();
		Boolean deleteStatus = Boolean.FALSE;
		try {
			Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);
			if (!deleteList.isEmpty() || inverseDelete) {
				RestAPI restAPI = new RestAPI();
				Properties reqParams = new Properties();
				Properties queryParams = new Properties();
				queryParams.put("inverse", inverseDelete);
				List computerList = new ArrayList();
				for (Map endpointMap : deleteList) {
					computerList.add(endpointMap.get("endpointID"));
				}
				// An inverse request with no ids also sends deleteAll=true.
				if (inverseDelete && computerList.isEmpty()) {
					queryParams.put("deleteAll", true);
				}
				// List text form, for example ids 12 and 15 become "[12, 15]".
				reqParams.setProperty("computerIDs", computerList.toString());

				Long apiId = RestAPIUtil.getAPIId(productId, "DELETE_DC_ENDPOINT_DETAILS");
				Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);

				Object responseJSON = restAPI.execute(productId, apiId, new JSONObject(reqParams).toString(),
						queryParams, headerProps);
				if (responseJSON != null && !responseJSON.toString().isEmpty()) {
					logger.log(Level.INFO, "Response in deleting the endpoints from DC " + responseJSON.toString());
					if (responseJSON instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject) responseJSON;
						if (jsonObject.has("status") && jsonObject.get("status").toString().equalsIgnoreCase("true")) {
							deleteStatus = true;
						}
					}
				}
			} else {
				deleteStatus = true;
			}
			responseMap.put("dcEndpointDeleteStatus", deleteStatus);
			return responseMap;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in deleting the endpoints from DC ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
	}

	/**
	 * Posts device_ids as list text, together with fixed wipe_reason and other_reason values,
	 * all_customers "true" and the inverse flag. mdmEndpointDeleteStatus is true when there is
	 * nothing to do. Otherwise it is true only if the response object has both "failurelist" and
	 * "successlist" and failurelist is empty.
	 */
	public Map deleteMDMEndpointsDetails(String productTag, List<Map> deleteList, Boolean inverseDelete)
			throws DCAPIException {
		Map responseMap = new HashMap();
		Boolean deleteStatus = Boolean.FALSE;
		try {
			if (!deleteList.isEmpty() || inverseDelete) {
				Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);
				List deviceList = new ArrayList();
				for (Map endpointMap : deleteList) {
					deviceList.add(endpointMap.get("endpointID"));
				}
				RestAPI restAPI = new RestAPI();
				Properties reqParams = new Properties();
				reqParams.setProperty("device_ids", deviceList.toString());
				reqParams.setProperty("wipe_reason", "3");
				reqParams.setProperty("other_reason", "Delete initiated from RMM");
				reqParams.setProperty("all_customers", "true");
				reqParams.setProperty("inverse", inverseDelete.toString());
				Long apiId = RestAPIUtil.getAPIId(productId, "DELETE_MDM_ENDPOINT_DETAILS");
				Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);

				Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps, true);
				if (responseJSON != null && !responseJSON.toString().isEmpty()) {
					logger.log(Level.SEVERE, "Delete MDM Endpoints Details Response :: " + responseJSON.toString());
					if (responseJSON instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject) responseJSON;
						if (jsonObject.has("failurelist") && jsonObject.has("successlist")) {
							// Assumes failurelist is a JSONArray; any other type throws
							// ClassCastException, which becomes an internal error.
							JSONArray jsonArray = (JSONArray) jsonObject.get("failurelist");
							if (jsonArray.length() > 0) {
								deleteStatus = false;
							} else {
								deleteStatus = true;
							}
						}
					}
				}
			} else {
				deleteStatus = true;
			}
			responseMap.put("mdmEndpointDeleteStatus", deleteStatus);
			return responseMap;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in deleting the endpoints from MDM ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
	}

	/**
	 * For an inverse delete, performInverseOperation first replaces deleteList's contents in place
	 * with the endpoints to remove. The body is {"endpoints":[...]}, and opmEndpointDeleteStatus
	 * is true if the response object has "result" or there was nothing to do. A null inverseDelete
	 * is treated as false.
	 */
	public Map deleteOPMEndpointsDetails(String productTag, List<Map> deleteList, Boolean inverseDelete)
			throws DCAPIException {
		Map responseMap = new HashMap();
		Boolean deleteStatus = Boolean.FALSE;
		try {
			List deleteJSONList = new ArrayList();
			if(inverseDelete != null && inverseDelete) {
				performInverseOperation(deleteList);
			}
			// With inverse set, the API is called even if the rewritten list came back empty.
			if (!deleteList.isEmpty() || (inverseDelete != null && inverseDelete)) {
				Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);
				for (Map endpointMap : deleteList) {
					// Renames endpointID to endpointName inside the caller's own maps, so the
					// entries passed in are changed by this call.
					String endpointName = (String) endpointMap.get("endpointID");
					endpointMap.put("endpointName", endpointName);
					endpointMap.remove("endpointID");
					deleteJSONList.add(CommonUtil.mapToJSONObject(endpointMap));
				}
				RestAPI restAPI = new RestAPI();
				Properties queryParams = new Properties();
				JSONObject reqParams = new JSONObject();
				reqParams.put("endpoints",deleteJSONList);
				Long apiId = RestAPIUtil.getAPIId(productId, "DELETE_OPM_ENDPOINT_DETAILS");
				Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);

				Object responseJSON = restAPI.execute(productId, apiId, reqParams.toString(), queryParams, headerProps);
				if (responseJSON != null && !responseJSON.toString().isEmpty()) {
					logger.log(Level.INFO, " OPM Delete API response " + responseJSON.toString());
					if (responseJSON instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject) responseJSON;
						if (jsonObject.has("result")) {
							deleteStatus = true;
						}
					}
				}
			} else {
				deleteStatus = true;
			}
			responseMap.put("opmEndpointDeleteStatus", deleteStatus);
			return responseMap;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in deleting the endpoints from MDM ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
	}

	/**
	 * Fetches the OpManager managed endpoints without paging parameters. opmList then holds every
	 * returned endpoint whose "endpoint" value is not among the given endpointIDs. For example,
	 * given [A] and a server list [A, B, C], opmList becomes entries for B and C.
	 */
	public void performInverseOperation(List<Map> opmList) throws DCAPIException {
		try {
			List<Map> deleteList = new ArrayList();
			RestAPI restAPI = new RestAPI();
			Properties reqParams = new Properties();
			Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
			Long apiId = RestAPIUtil.getAPIId(productId, "GET_MANAGED_ENDPOINTS_DETAILS");
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
			Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
			logger.log(Level.SEVERE, "Get OPM Endpoints Details Response :: "+responseJSON.toString());
			List idList = new ArrayList();
			// Ids are collected as text, and the server values are compared as text too, so a
			// numeric id matches its string form.
			for (Map endpointMap : opmList) {
				idList.add(endpointMap.get("endpointID").toString());
			}
			if (responseJSON != null && !responseJSON.toString().isEmpty()) {
				// Only an array response contributes entries; any other shape leaves opmList empty
				// after the replacement below.
				if(responseJSON instanceof JSONArray) {
					JSONArray jsonArray = (JSONArray)responseJSON;						
					for(int i=0; i<jsonArray.length(); i++) {							
						Object json = jsonArray.get(i);
						if(json instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject)json;
							Map detailsMap = new HashMap();
							if(!idList.contains(jsonObj.get("endpoint").toString())) {
								// Rebuilds each kept entry with the key names the delete path
								// expects: endpointID, endpointTypeID and customerID.
								detailsMap.put("endpointID", jsonObj.get("endpoint"));
								detailsMap.put("endpointTypeID", jsonObj.get("endpointTypeId"));
								detailsMap.put("customerID", jsonObj.get("customerId"));
								deleteList.add(detailsMap);
							}														
						}						
					}					
				}
			}
			// Replaces the contents rather than the reference, so deleteOPMEndpointsDetails sees
			// the new entries through its own deleteList variable.
			opmList.clear();
			opmList.addAll(deleteList);
			logger.log(Level.SEVERE, "Delete OPM devices List in inverse operation :: "+deleteList.toString());
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception in getting the endpoints from OPM for inverse deletion operation ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
	}

	/**
	 * Reads the stored ShortfallDeviceResolvedCount, treats a missing value as 0, adds one and
	 * saves it, so "4" becomes "5". Non-numeric stored text throws NumberFormatException into the
	 * calling delete method, which reports it as an internal error.
	 */
	private void increaseShortfallDeviceResolvedCount() {
		logger.log(Level.INFO, "Inside EndpointsService:increaseShortfallDeviceResolvedCount()");
		int shortfallDeviceResolvedCount = 0;
		String shortfallDeviceResolvedCountStr = RmmUtil.getValueFromRmmParam("ShortfallDeviceResolvedCount");
		if (shortfallDeviceResolvedCountStr != null) {
			shortfallDeviceResolvedCount = Integer.parseInt(shortfallDeviceResolvedCountStr);
		}
		shortfallDeviceResolvedCount++;
		RmmUtil.saveOrUpdateRmmParam("ShortfallDeviceResolvedCount", String.valueOf(shortfallDeviceResolvedCount));
	}

	/**
	 * Passes the paging and filter values, nulls included, to the addon implementation looked up
	 * by addonName.
	 */
	public List<Map> getAddonManagedEndpointsDetails(String addonName, Integer pageNo, Integer pageSize,
			String displayName, String sortOrder) throws Exception {
		List<Map> responseList = new ArrayList();
		try {
			Map params = new HashMap();
			params.put("pageNo", pageNo);
			params.put("pageSize", pageSize);
			params.put("displayName", displayName);
			params.put("sortOrder", sortOrder);

			responseList = RMMAddonsProvider.getInstance().getAddonImpl(addonName).getManagedEndpointsDetails(params);
			return responseList;
		} catch (Exception e) {
			// The {0} placeholder takes addonName from the parameter array.
			logger.log(Level.INFO, "Exception in getting {0} endpoint details ", new Object[] { addonName, e });
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
	}

	/**
	 * Like deleteManagedEndpointsDetails, but for a single addon. It also proceeds with an empty
	 * list when inverseDelete is true; inverseDelete is only unboxed when the list is empty. A
	 * null addon response adds nothing to the status map, and the recount, limit flag and counter
	 * steps still run.
	 */
	public Map deleteAddonManagedEndpoints(String addonName, Boolean inverseDelete, Map deleteMap)
			throws DCAPIException {
		Map statusMap = new HashMap();
		try {
			if(deleteMap!=null && !deleteMap.isEmpty() && deleteMap.containsKey("endpoints")) {
				List<Map> deleteList = (ArrayList<Map>) deleteMap.get("endpoints");
				if(deleteList.size()>0 || inverseDelete) {	
				logger.log(Level.INFO, "{0} Addon - Delete Devices List :: {1} , inverseDelete - {2}",new Object[] { addonName, deleteList.toString() , inverseDelete});
				Map addonDeleteResponse = RMMAddonsProvider.getInstance().getAddonImpl(addonName).deleteManagedEndpoints(inverseDelete, deleteList);							
				if(addonDeleteResponse!=null) {
					statusMap.putAll(addonDeleteResponse);
				}
				rmmLicenseUtil.updateManagedEndpointsCount();
				rmmLicenseUtil.setLicenseLimitExceededParam();		
				increaseShortfallDeviceResolvedCount();
			}
		}
			return statusMap;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in deleting the addon endpoints  ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error");
		}
	}
}
