/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.ems.onpremise.security.securitysettings;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsAPI;
import com.me.ems.framework.securitysettings.api.v1.model.SecuritySettingsModel;

/** The host's own security checks, each a point scored from a flag of conf/framework_params.conf. */
public class FWSecuritySettingsImpl implements SecuritySettingsAPI
{
    public void getSecuritySettings(SecuritySettingsModel secModel) throws Exception
    {
        setSecureCommunicationEnabled(secModel);
        setThirdPartSSLCertificateUsed(secModel);
        setTwoFactorEnabled(secModel);
        setCentralServerUpgrade(secModel);
        setBackUpPassword(secModel);
    }

    private void scoreSetting(SecuritySettingsModel secModel, String name)
    {
        boolean enabled = Boolean.parseBoolean(SyMUtil.getConf("framework_params.conf").getProperty(name));
        secModel.incrementBasicSettingTotalScore(1);
        if (enabled) {
            secModel.incrementBasicSettingSecureScore(1);
        }
        secModel.setBasicSettings(name, enabled);
    }

    protected void setSecureCommunicationEnabled(SecuritySettingsModel secModel)
    {
        scoreSetting(secModel, "isSecureCommunicationEnabled");
    }

    protected void setThirdPartSSLCertificateUsed(SecuritySettingsModel secModel)
    {
        scoreSetting(secModel, "isThirdPartySSLCertificateUsed");
    }

    protected void setTwoFactorEnabled(SecuritySettingsModel secModel)
    {
        scoreSetting(secModel, "isTwoFactorEnabled");
    }

    protected void setCentralServerUpgrade(SecuritySettingsModel secModel)
    {
        scoreSetting(secModel, "isCentralServerUpgraded");
    }

    protected void setBackUpPassword(SecuritySettingsModel secModel)
    {
        scoreSetting(secModel, "isBackUpPasswordSet");
    }
}
