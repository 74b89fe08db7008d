/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.sym.server.util.SyMUtil;

public class UserMgmtUtil
{
    /** A user management setting (such as the SAML nameID format) from conf/framework_params.conf. */
    public static String getUserMgmtParameter(String name)
    {
        return SyMUtil.getConf("framework_params.conf").getProperty(name);
    }
}
