/*
 * Stand-in for the host server framework's licence: it answers the free licence ("F") with nothing
 * purchased. Only a test's own call to setLicense may change that.
 */
package com.me.devicemanagement.framework.server.license;

public class GeneralLicenseAPI
{
    private static final GeneralLicenseAPI INSTANCE = new GeneralLicenseAPI();
    private String licenseType = "F";
    private int purchasedEndpointsCount = 0;

    public static GeneralLicenseAPI getInstance()
    {
        return INSTANCE;
    }

    /** "T" trial, "F" free, "R" registered. */
    public String getLicenseType()
    {
        return licenseType;
    }

    /** -1 for unlimited. */
    public int getPurchasedEndpointsCount()
    {
        return purchasedEndpointsCount;
    }

    public void setLicense(String licenseType, int purchasedEndpointsCount)
    {
        this.licenseType = licenseType;
        this.purchasedEndpointsCount = purchasedEndpointsCount;
    }
}
