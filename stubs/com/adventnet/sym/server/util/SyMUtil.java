/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.sym.server.util;

import com.adventnet.persistence.Persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SyMUtil
{
    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence()
    {
        return PERSISTENCE;
    }

    /** A conf file of server.home/conf, read anew at each call; empty when it is missing. */
    public static Properties getConf(String fileName)
    {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home"), "conf" + File.separator + fileName);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            catch (Exception e) {
                throw new IllegalStateException("Can't read " + file, e);
            }
        }
        return props;
    }
}
