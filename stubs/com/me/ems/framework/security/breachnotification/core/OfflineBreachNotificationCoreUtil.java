/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.ems.framework.security.breachnotification.core;

import com.adventnet.sym.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Map;

public class OfflineBreachNotificationCoreUtil
{
    private static final OfflineBreachNotificationCoreUtil INSTANCE = new OfflineBreachNotificationCoreUtil();

    public static OfflineBreachNotificationCoreUtil getInstance()
    {
        return INSTANCE;
    }

    /** The offline security advisory notification setting (1 enabled) from conf/framework_params.conf. */
    public Map<String, Object> getOfflineBreachNotifyInfo()
    {
        Map<String, Object> notifyInfo = new HashMap<>();
        notifyInfo.put("securityAdvisoryStatus", Integer.valueOf(SyMUtil.getConf("framework_params.conf").getProperty("offlineSecurityAdvisoryStatus", "0")));
        return notifyInfo;
    }
}
