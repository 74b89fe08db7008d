/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.sym.server.util.SyMUtil;

public class UpdatesParamUtil
{
    /** An update parameter (LATEST_BUILD_VERSION, UPDATE_MESSAGE_PRIORITY, UPDATE_DOWNLOAD_URL) from conf/framework_params.conf. */
    public static String getUpdParameter(String name)
    {
        return SyMUtil.getConf("framework_params.conf").getProperty(name);
    }
}
