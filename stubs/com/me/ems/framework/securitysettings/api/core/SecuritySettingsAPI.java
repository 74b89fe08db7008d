/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.ems.framework.securitysettings.api.core;

import com.me.ems.framework.securitysettings.api.v1.model.SecuritySettingsModel;

public interface SecuritySettingsAPI
{
    void getSecuritySettings(SecuritySettingsModel secModel) throws Exception;
}
