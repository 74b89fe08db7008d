/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.dc.common.api.response;

public class DCAPIErrorCodes
{
    public static final String INTERNAL_ERROR = "GENERIC0005";
    public static final String INVALID_LICENSE = "LICENSE0001";
}
