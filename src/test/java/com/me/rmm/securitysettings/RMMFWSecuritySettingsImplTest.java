/*
 * Scores the basic security settings with RMMFWSecuritySettingsImpl, driven by values written to
 * framework_params.conf through TestSupport.setConf. The score helper sets the latest build, the
 * update-message priority and the two advisory statuses, then returns the filled model. restore
 * writes fixed values back after each test. The tests show that the central-server-upgrade point
 * is lost only when a newer build comes with priority 1, and that each enabled advisory adds a
 * point.
 */
package com.me.rmm.securitysettings;

import com.me.ems.framework.securitysettings.api.v1.model.SecuritySettingsModel;
import com.me.rmm.TestSupport;
import com.me.rmm.securitysettings.api.core.RMMFWSecuritySettingsImpl;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RMMFWSecuritySettingsImplTest
{
    private SecuritySettingsModel score(String latestBuild, String priority, String advisory, String offlineAdvisory) throws Exception
    {
        TestSupport.setConf("framework_params.conf", "LATEST_BUILD_VERSION", latestBuild);
        TestSupport.setConf("framework_params.conf", "UPDATE_MESSAGE_PRIORITY", priority);
        TestSupport.setConf("framework_params.conf", "securityAdvisoryStatus", advisory);
        TestSupport.setConf("framework_params.conf", "offlineSecurityAdvisoryStatus", offlineAdvisory);
        SecuritySettingsModel model = new SecuritySettingsModel();
        new RMMFWSecuritySettingsImpl().getSecuritySettings(model);
        return model;
    }

    @After
    public void restore() throws Exception
    {
        score("11.2.3", "0", "1", "0");
    }

    @Test
    public void centralServerUpgradeLosesItsPointOnlyForAPriorityFix() throws Exception
    {
        // Up to date, the secure score is 3 of 7; a newer latest build at priority 1 drops it to
        // 2, sets isSecurityFixAvailable and supplies servicePackUrl.
        SecuritySettingsModel upToDate = score("11.2.3", "1", "0", "0");
        assertEquals(7, upToDate.getBasicSettingTotalScore());
        assertEquals(3, upToDate.getBasicSettingSecureScore());
        assertEquals(true, upToDate.getBasicSettings().get("isCentralServerUpgraded"));

        SecuritySettingsModel fixAvailable = score("11.3.0", "1", "0", "0");
        assertEquals(2, fixAvailable.getBasicSettingSecureScore());
        assertEquals(false, fixAvailable.getBasicSettings().get("isCentralServerUpgraded"));
        assertEquals(true, fixAvailable.getBasicSettings().get("isSecurityFixAvailable"));
        assertEquals("http://localhost:8080/updates/servicepack", fixAvailable.getBasicSettings().get("servicePackUrl"));

        // "11.3" counts as newer than the installed build, while "11.1.10" counts as not newer.
        assertEquals(false, score("11.3", "1", "0", "0").getBasicSettings().get("isCentralServerUpgraded"));
        assertEquals(true, score("11.1.10", "1", "0", "0").getBasicSettings().get("isCentralServerUpgraded"));

        // At priority 2 the newer build costs no point, and no isSecurityFixAvailable entry is
        // set.
        SecuritySettingsModel notPriority = score("11.3.0", "2", "0", "0");
        assertEquals(3, notPriority.getBasicSettingSecureScore());
        assertNull(notPriority.getBasicSettings().get("isSecurityFixAvailable"));
    }

    @Test
    public void eachAdvisoryNotificationAddsItsPoint() throws Exception
    {
        // From the base of 3 at priority 0, each advisory status of 1 adds one point: 4, 4, then 5
        // with both set.
        assertEquals(4, score("11.2.3", "0", "1", "0").getBasicSettingSecureScore());
        assertEquals(4, score("11.2.3", "0", "0", "1").getBasicSettingSecureScore());
        assertEquals(5, score("11.2.3", "0", "1", "1").getBasicSettingSecureScore());
    }
}
