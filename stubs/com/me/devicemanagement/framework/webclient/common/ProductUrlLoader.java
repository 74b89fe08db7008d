/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.devicemanagement.framework.webclient.common;

import com.adventnet.sym.server.util.SyMUtil;

/** Product URLs from conf/framework_params.conf. */
public class ProductUrlLoader
{
    private static final ProductUrlLoader INSTANCE = new ProductUrlLoader();

    public static ProductUrlLoader getInstance()
    {
        return INSTANCE;
    }

    public String getValue(String key)
    {
        return SyMUtil.getConf("framework_params.conf").getProperty(key);
    }
}
