/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.ems.framework.security.breachnotification.core;

import com.adventnet.sym.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Map;

public class BreachNotificationCoreUtil
{
    private static final BreachNotificationCoreUtil INSTANCE = new BreachNotificationCoreUtil();

    public static BreachNotificationCoreUtil getInstance()
    {
        return INSTANCE;
    }

    /** The security advisory notification setting (1 enabled) from conf/framework_params.conf. */
    public Map<String, Object> getUserInfo()
    {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("securityAdvisoryStatus", Integer.valueOf(SyMUtil.getConf("framework_params.conf").getProperty("securityAdvisoryStatus", "0")));
        return userInfo;
    }
}
