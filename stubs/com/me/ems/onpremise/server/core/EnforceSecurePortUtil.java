/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.ems.onpremise.server.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

public class EnforceSecurePortUtil
{
    /** Records in conf/secure_port.conf that HTTPS is enforced, and whether it was enforced automatically. */
    public static void enforceInsecureComm(boolean autoEnforce) throws Exception
    {
        Properties props = new Properties();
        props.setProperty("enforceHttps", "true");
        props.setProperty("autoEnforce", String.valueOf(autoEnforce));
        try (OutputStream out = new FileOutputStream(new File(System.getProperty("server.home"), "conf" + File.separator + "secure_port.conf"))) {
            props.store(out, "HTTPS enforcement");
        }
    }
}
