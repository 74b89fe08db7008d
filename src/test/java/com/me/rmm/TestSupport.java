/*
 * Shared fixtures for the tests. It captures RmmLogger messages into LOGS, edits conf files under
 * server.home and runs SQL on the server database. reset puts the database rows, the in-memory
 * counts, the licence and SubProductsStandIn back to a known start. Tests call reset first, then
 * assert on LOGS or query the database with value.
 */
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
    /**
     * Static and shared by all tests; reset clears it.
     */
    public static final List<String> LOGS = new ArrayList<>();
    private static final Logger RMM_LOGGER = Logger.getLogger("RmmLogger");

    static {
        // The static block runs once per class loading, so the handler is added once and messages
        // aren't captured twice.
        RMM_LOGGER.addHandler(new Handler() {
            public void publish(LogRecord record)
            {
                // formatMessage fills in the {0}-style parameters, so each entry is the logged
                // text without level or time.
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

    /** Sets a value in a conf file of the tests' server.home copy. */
    public static void setConf(String fileName, String key, String value) throws Exception
    {
        // The path is resolved against the server.home system property, and the file must already
        // exist.
        java.io.File file = new java.io.File(System.getProperty("server.home"), "conf/" + fileName);
        Properties props = new Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            props.load(in);
        }
        props.setProperty(key, value);
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            // store rewrites the whole file, dropping its comments and key order and adding a
            // timestamp comment line.
            props.store(out, null);
        }
    }

    public static Connection connect() throws Exception
    {
        Properties db = RemoteDBAccessUtil.getDBProps();
        return DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
    }

    public static void sql(String... statements) throws Exception
    {
        // Statements run in order on one connection; the first one that fails throws and the rest
        // are skipped.
        try (Connection connection = connect(); Statement stmt = connection.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    public static Object value(String query) throws Exception
    {
        try (Connection connection = connect(); Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            // Returns the first column of the first row, or null when the query returns no rows.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** Demo rows as stubs/db sets them up, empty counts in memory, the stand-in's data anew, the free licence. */
    public static SubProductsStandIn reset() throws Exception
    {
        // Both tables are emptied before the inserts, so rows left by earlier tests can't collide
        // with these.
        sql("DELETE FROM RmmManagedEndpoints", "DELETE FROM RmmParams",
                "INSERT INTO RmmManagedEndpoints VALUES (1, 1, 0, 1, '{\"ncmAddon\":1}', 0), (2, 3, 2, 0, '{\"ncmAddon\":0}', 0), (9, 5, 5, 5, NULL, 0)");
        RMMManagedEndpoints.getInstance().setRmmEndpointEntities(new ArrayList<>());
        GeneralLicenseAPI.getInstance().setLicense("F", 0);
        // Cleared here so messages from earlier tests don't reach this test's assertions.
        LOGS.clear();
        // start is called on every reset, and the same instance is returned.
        SubProductsStandIn.getInstance().start();
        return SubProductsStandIn.getInstance();
    }
}
