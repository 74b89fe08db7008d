package com.me.rmm.license.core;

import com.me.devicemanagement.framework.server.license.GeneralLicenseAPI;

public class RMMLicenseProvider
{
    /** The framework's licence of this server: its type ("T" trial, "F" free, "R" registered) and purchased endpoints. */
    public static GeneralLicenseAPI getGeneralLicenseAPI()
    {
        // Not cached here; every caller asks the framework again.
        return GeneralLicenseAPI.getInstance();
    }
}
