package com.me.rmm;

import com.me.devicemanagement.framework.server.license.GeneralLicenseAPI;
import com.me.devicemanagement.onpremise.webclient.admin.RemoteDBAccessUtil;
import com.me.rmm.license.core.RMMManagedEndpoints;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import subproducts.SubProductsStandIn;

/** Shared set-up: the demo rows of the database, the sub-products stand-in and the free licence. */
public class TestSupport
{
    public static final List<String> LOGS = new ArrayList<>();
    private static final Logger RMM_LOGGER = Logger.getLogger("RmmLogger");

    static {
        RMM_LOGGER.addHandler(new Handler() {
            public void publish(LogRecord record)
            {
                LOGS.add(new java.util.logging.SimpleFormatter().formatMessage(record));
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        });
    }

    public static Connection connect() throws Exception
    {
        Properties db = RemoteDBAccessUtil.getDBProps();
        return DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
    }

    public static void sql(String... statements) throws Exception
    {
        try (Connection connection = connect(); Statement stmt = connection.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    public static Object value(String query) throws Exception
    {
        try (Connection connection = connect(); Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** Demo rows as stubs/db sets them up, empty counts in memory, the stand-in's data anew, the free licence. */
    public static SubProductsStandIn reset() throws Exception
    {
        sql("DELETE FROM RmmManagedEndpoints", "DELETE FROM RmmParams",
                "INSERT INTO RmmManagedEndpoints VALUES (1, 1, 0, 1, '{\"ncmAddon\":1}', 0), (2, 3, 2, 0, '{\"ncmAddon\":0}', 0), (9, 5, 5, 5, NULL, 0)");
        RMMManagedEndpoints.getInstance().setRmmEndpointEntities(new ArrayList<>());
        GeneralLicenseAPI.getInstance().setLicense("F", 0);
        LOGS.clear();
        SubProductsStandIn.getInstance().start();
        return SubProductsStandIn.getInstance();
    }
}
