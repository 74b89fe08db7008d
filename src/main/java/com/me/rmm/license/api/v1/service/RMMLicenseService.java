/*
 * Builds one map of licence usage for this server: endpoint counts per product, the purchased
 * count, licence type, limit state and addon usage, all read when the method is called.
 */
package com.me.rmm.license.api.v1.service;

import com.me.devicemanagement.framework.server.license.GeneralLicenseAPI;
import com.me.rmm.license.addons.provider.RMMAddonsProvider;
import com.me.rmm.license.core.RMMLicenseProvider;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.license.core.RMMManagedEndpoints;

import java.util.HashMap;
import java.util.Map;

public class RMMLicenseService {

	public Map getLicenseUsageDetails() {
		Map usageDetails = new HashMap();
		RMMManagedEndpoints managedEndpoints = RMMManagedEndpoints.getInstance();
		GeneralLicenseAPI licenseAPI = RMMLicenseProvider.getGeneralLicenseAPI();
		int purchased = licenseAPI.getPurchasedEndpointsCount();
		usageDetails.put("totalEndpoints", managedEndpoints.getTotalEndpoints());
		usageDetails.put("dcEndpoints", managedEndpoints.getTotalDcEndpoints());
		usageDetails.put("mdmEndpoints", managedEndpoints.getTotalMdmEndpoints());
		usageDetails.put("opmEndpoints", managedEndpoints.getTotalOpmEndpoints());
		// UNLIMITED (-1) becomes the string "Unlimited" and any other count stays an int, so
		// callers see two types under this key.
		usageDetails.put("purchasedEndpoints", (purchased == RMMLicenseUtil.UNLIMITED) ? "Unlimited" : purchased);
		usageDetails.put("licenseType", licenseAPI.getLicenseType());
		// Worked out afresh here, not read from the stored LICENSE_LIMIT_EXCEEDED param.
		usageDetails.put("isEndpointLimitExceeded", RMMLicenseUtil.getInstance().isLicenseLimitExceeded());
		usageDetails.put("addons", RMMAddonsProvider.getInstance().getAllAddonUsageDetails());
		return usageDetails;
	}
}
