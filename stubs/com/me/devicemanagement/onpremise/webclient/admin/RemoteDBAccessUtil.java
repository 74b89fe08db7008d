/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.devicemanagement.onpremise.webclient.admin;

import com.adventnet.sym.server.util.SyMUtil;

import java.util.Properties;

public class RemoteDBAccessUtil
{
    /** url, username, password and cryptkey of the server's database, from conf/database_params.conf. */
    public static Properties getDBProps()
    {
        return SyMUtil.getConf("database_params.conf");
    }
}
