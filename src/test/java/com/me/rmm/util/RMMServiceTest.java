/*
 * Runs RMMService start and stop against the database and the server home named by the server.home
 * system property. TestSupport.sql and TestSupport.value seed and query tables, and
 * TestSupport.LOGS holds log lines for checks. setUp seeds build 1100 in RmmServerBuildHistory and
 * sets FIRST_START_AFTER_UPGRADE to false; the upgrade test deletes these to trigger first-start
 * work. The tests cover loading counts and writing them back, one-time read grants, build
 * compatibility against rmm_fw_buildnumber in the sub-product's productProperties, the global-task
 * refresh, the free-edition migration request, and HTTPS enforcement in secure_port.conf.
 */
package com.me.rmm.util;

import com.me.devicemanagement.framework.server.task.GlobalTaskHandler;
import com.me.rmm.TestSupport;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.license.core.RmmEndpointEntity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import subproducts.SubProductsStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RMMServiceTest
{
    private static final String SERVER_HOME = System.getProperty("server.home");
    private SubProductsStandIn standIn;

    @Before
    public void setUp() throws Exception
    {
        standIn = TestSupport.reset();
        // ON CONFLICT DO NOTHING keeps setUp from failing when the build 1100 row already exists.
        TestSupport.sql("INSERT INTO RmmServerBuildHistory VALUES (1100, 0, 0) ON CONFLICT DO NOTHING",
                "INSERT INTO RmmParams VALUES ('FIRST_START_AFTER_UPGRADE', 'false')");
    }

    private String counts()
    {
        // Sorting the entity strings makes the comparison independent of list order.
        return RMMManagedEndpoints.getInstance().getRmmEndpointEntities().stream().map(RmmEndpointEntity::toString).sorted().collect(Collectors.joining("; "));
    }

    @Test
    public void startLoadsCountsAndStopWritesThemBack() throws Exception
    {
        RMMService service = new RMMService();
        service.start();
        assertEquals("Acme Corp {DC=1, MDM=0, OPM=1, addons={ncmAddon=1}}; Globex {DC=3, MDM=2, OPM=0, addons={ncmAddon=0}}", counts());

        // Initech has no row yet; stop writes it under CUSTOMER_ID 3 with 4 computers and addon
        // JSON {"ncmAddon":0}, and the entity at index 0 is saved under CUSTOMER_ID 1 with OPM 7.
        RmmEndpointEntity initech = new RmmEndpointEntity("Initech");
        initech.setDcEndpointsCount(4L);
        RMMManagedEndpoints.getInstance().getRmmEndpointEntities().add(initech);
        RMMManagedEndpoints.getInstance().getRmmEndpointEntities().get(0).setOpmEndpointsCount(7L);
        service.stop();
        assertEquals(7L, TestSupport.value("SELECT MANAGED_OPM_DEVICES FROM RmmManagedEndpoints WHERE CUSTOMER_ID = 1"));
        assertEquals(4L, TestSupport.value("SELECT MANAGED_COMPUTERS FROM RmmManagedEndpoints WHERE CUSTOMER_ID = 3"));
        assertEquals("{\"ncmAddon\":0}", TestSupport.value("SELECT MANAGED_ADDON_DEVICES FROM RmmManagedEndpoints WHERE CUSTOMER_ID = 3"));
    }

    @Test
    public void firstStartAfterUpgradeGrantsReadOnlyAccessOnce() throws Exception
    {
        String revoke = "REVOKE SELECT ON ALL TABLES IN SCHEMA public FROM medc, public";
        String canRead = "SELECT has_table_privilege('medc', 'customerinfo', 'SELECT')";
        // Revokes read access and clears the build row and every RmmParams entry; start then
        // grants SELECT to medc on customerinfo and rmmmanagedendpoints but not to public on
        // dbcredentialsaudit, resets the flag and records the startup time.
        TestSupport.sql(revoke, "DELETE FROM RmmServerBuildHistory WHERE BUILD_NUMBER = 1100", "DELETE FROM RmmParams");
        new RMMService().start();
        assertEquals(true, TestSupport.value(canRead));
        assertEquals(true, TestSupport.value("SELECT has_table_privilege('medc', 'rmmmanagedendpoints', 'SELECT')"));
        assertEquals(false, TestSupport.value("SELECT has_table_privilege('public', 'dbcredentialsaudit', 'SELECT')"));
        assertEquals("false", RmmUtil.getValueFromRmmParam("FIRST_START_AFTER_UPGRADE"));
        assertTrue(TestSupport.value("SELECT LAST_STARTUP_TIME FROM RmmServerBuildHistory WHERE BUILD_NUMBER = 1100") != null);

        // With the flag now false, a second start does not grant access again.
        TestSupport.sql(revoke);
        new RMMService().start();
        assertEquals(false, TestSupport.value(canRead));
        assertEquals("false", RmmUtil.getValueFromRmmParam("FIRST_START_AFTER_UPGRADE"));
    }

    @Test
    public void buildMismatchWithMonitoringReportsTheOlderSide() throws Exception
    {
        File serverLock = new File(SERVER_HOME, "bin/server.lock");
        Files.write(serverLock.toPath(), "locked".getBytes());
        File copiedLock = new File(SERVER_HOME, "logs/server.lock");
        // Removed first so that its existence afterwards proves start copied server.lock into
        // logs.
        copiedLock.delete();

        // Monitoring build 1200 against DC 1100 reports the DC side as older, copies the lock and
        // saves database_params.conf; 1000 instead asks for a monitoring upgrade.
        standIn.data.getJSONObject("productProperties").put("rmm_fw_buildnumber", "1200");
        new RMMService().start();
        assertTrue(TestSupport.LOGS.stream().anyMatch(log -> log.startsWith("DC build not compatible")));
        assertTrue(TestSupport.LOGS.stream().anyMatch(log -> log.contains("older than the monitoring server build")));
        assertTrue(copiedLock.exists());
        assertTrue(new File(SERVER_HOME, "logs/debuglogs/database_params.conf").exists());

        TestSupport.LOGS.clear();
        standIn.data.getJSONObject("productProperties").put("rmm_fw_buildnumber", "1000");
        new RMMService().start();
        assertTrue(TestSupport.LOGS.stream().anyMatch(log -> log.startsWith("OPM build not compatible")));
        assertTrue(TestSupport.LOGS.stream().anyMatch(log -> log.contains("Upgrade the monitoring server")));

        // An equal build number or a missing one logs no incompatibility.
        for (String buildNumber : new String[]{"1100", null}) {
            TestSupport.LOGS.clear();
            standIn.data.getJSONObject("productProperties").put("rmm_fw_buildnumber", buildNumber);
            new RMMService().start();
            assertFalse(TestSupport.LOGS.stream().anyMatch(log -> log.contains("build not compatible")));
        }
        serverLock.delete();
    }

    @Test
    public void globalTaskRefreshesCountsAndLimitFlag() throws Exception
    {
        new RMMService().start();
        // Running the global tasks after start refreshes the totals to 10 and ncmAddon to 3, and
        // sets LICENSE_LIMIT_EXCEEDED.
        GlobalTaskHandler.getInstance().runGlobalTasks();
        assertEquals(10L, (long)RMMManagedEndpoints.getInstance().getTotalEndpoints());
        assertEquals(3L, (long)RMMManagedEndpoints.getInstance().getTotalAddonEndpoints("ncmAddon"));
        assertEquals("true", RmmUtil.getValueFromRmmParam("LICENSE_LIMIT_EXCEEDED"));
    }

    @Test
    public void freeEditionMigrationIsAskedOnceEvenWithoutTheUpgradeFlag() throws Exception
    {
        // Only the upgrade flag is removed; two starts still request the free-edition migration
        // once.
        TestSupport.sql("DELETE FROM RmmParams WHERE PARAM_NAME = 'FIRST_START_AFTER_UPGRADE'");
        new RMMService().start();
        new RMMService().start();
        assertEquals(1, standIn.freeEditionMigrations);
    }

    @Test
    public void enableHttpsRecordsEnforcement() throws Exception
    {
        // rmmEnableHttps(true) writes both enforceHttps and autoEnforce as "true".
        RMMService.rmmEnableHttps(true);
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(SERVER_HOME, "conf/secure_port.conf"))) {
            props.load(in);
        }
        assertEquals("true", props.getProperty("enforceHttps"));
        assertEquals("true", props.getProperty("autoEnforce"));
    }
}
