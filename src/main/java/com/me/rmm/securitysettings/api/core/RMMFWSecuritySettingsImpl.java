/*
 * Scores this product's security settings into a SecuritySettingsModel by running a fixed sequence
 * of checks. Four of them are inherited: secure communication, third-party SSL certificate,
 * two-factor login and backup password. The server-upgrade and advisory-notification checks are
 * defined here. Each check defined here adds one point to the basic total score per item before
 * testing it, and one point to the secure score only when the item passes. The model therefore
 * ends up holding a passed-out-of-possible tally.
 */
package com.me.rmm.securitysettings.api.core;

import com.me.devicemanagement.onpremise.server.util.UpdatesParamUtil;
import com.me.ems.framework.security.breachnotification.core.BreachNotificationCoreUtil;
import com.me.ems.framework.security.breachnotification.core.OfflineBreachNotificationCoreUtil;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsAPI;
import com.me.ems.framework.securitysettings.api.v1.model.SecuritySettingsModel;
import com.me.ems.onpremise.security.securitysettings.FWSecuritySettingsImpl;
import com.me.rmm.common.RmmProductLoader;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMFWSecuritySettingsImpl extends FWSecuritySettingsImpl implements SecuritySettingsAPI
{
	Logger logger = Logger.getLogger(RMMFWSecuritySettingsImpl.class.getName());

	/**
	 * The model is filled in place in this order. An exception from any check propagates to the
	 * caller and leaves the later checks unrun.
	 */
	@Override
	public void getSecuritySettings(SecuritySettingsModel secModel) throws Exception
	{
		setSecureCommunicationEnabled(secModel);

		setThirdPartSSLCertificateUsed(secModel);

		setTwoFactorEnabled(secModel);

		setCentralServerUpgrade(secModel);

		setBackUpPassword(secModel);

		setPersonalizedSecuritySettings(secModel);
	}

	/** Scores the online and offline security advisory notification settings. **/
	private void setPersonalizedSecuritySettings(SecuritySettingsModel secModel) throws Exception
	{
		secModel.incrementBasicSettingTotalScore(1);
		// The status is cast to Integer and compared with 1, so only the value 1 counts as enabled
		// and any other integer as disabled.
		Boolean enabledSecurityAdvisoryNotifications = ((Integer) BreachNotificationCoreUtil.getInstance().getUserInfo().get("securityAdvisoryStatus")) == 1;
		if(enabledSecurityAdvisoryNotifications){
			secModel.incrementBasicSettingSecureScore(1);
		}

		secModel.incrementBasicSettingTotalScore(1);
		// The same test runs against the offline notification info and is scored as a separate
		// item, so the two settings together contribute up to 2 secure points out of 2 total.
		Boolean enabledOfflineSecurityAdvisoryNotifications = ((Integer) OfflineBreachNotificationCoreUtil.getInstance().getOfflineBreachNotifyInfo().get("securityAdvisoryStatus")) == 1;
		if(enabledOfflineSecurityAdvisoryNotifications){
			secModel.incrementBasicSettingSecureScore(1);
		}
	}

	/**
	 * Marks the server as needing an upgrade only when a newer build is published and the update
	 * message carries priority 1. In every other case the item earns its secure point and is
	 * flagged as upgraded.
	 */
	protected void setCentralServerUpgrade(SecuritySettingsModel secSettingsModel) {
		logger.log(Level.INFO, "Inside setCentralServerUpgrade of RMMFWSecuritySettingsImpl");
		secSettingsModel.incrementBasicSettingTotalScore(1);
		String latestBuildVersion = UpdatesParamUtil.getUpdParameter("LATEST_BUILD_VERSION");
		String currentProductVersion = (String) RmmProductLoader.getInstance().getValue("rmm_productversion");
		// Starts as up to date, so when no latest build version is known the server is treated as
		// current.
		boolean isServerUpToDate =true;
		boolean isSecurityFixAvailable = false;
		if(latestBuildVersion != null) {
			// The versions compare part by part as integers, a missing part counting as 0, e.g.
			// "11.2.3" against "11.3" or "11.10" gives out of date.
			String[] latestParts = latestBuildVersion.split("\\.");
			String[] currentParts = currentProductVersion.split("\\.");
			// Equal versions such as "11.2.0" against "11.2" never reach the break and stay up to
			// date, and a current part greater than the latest part also counts as up to date.
			for(int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
				int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
				int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
				if(currentPart != latestPart) {
					isServerUpToDate = currentPart > latestPart;
					break;
				}
			}
		}
		String securityBadge = UpdatesParamUtil.getUpdParameter("UPDATE_MESSAGE_PRIORITY");
		// An outdated server whose priority is anything other than "1" still scores as upgraded.
		if(!isServerUpToDate && securityBadge != null && securityBadge.equals("1")){
			isSecurityFixAvailable = true;
		}
		if(isSecurityFixAvailable) {
			secSettingsModel.setBasicSettings("isCentralServerUpgraded",false);
			secSettingsModel.setBasicSettings("isSecurityFixAvailable",isSecurityFixAvailable);
			// This method sets the fix flag and the download URL only in this branch, where the
			// secure point is withheld.
			secSettingsModel.setBasicSettings("servicePackUrl",UpdatesParamUtil.getUpdParameter("UPDATE_DOWNLOAD_URL"));
		}
		else {
			secSettingsModel.incrementBasicSettingSecureScore(1);
			secSettingsModel.setBasicSettings("isCentralServerUpgraded",true);
		}
	}
}
