/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.adventnet.authentication.saml.util;

import com.adventnet.sym.server.util.SyMUtil;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

/** SAML settings from conf/saml.properties: java-saml's own keys and saml.enabled. */
public class SamlUtil
{
    public static boolean isSamlEnabled()
    {
        return Boolean.parseBoolean(SyMUtil.getConf("saml.properties").getProperty("saml.enabled"));
    }

    public static Saml2Settings getSamlSettings()
    {
        return new SettingsBuilder().fromProperties(SyMUtil.getConf("saml.properties")).build();
    }
}
