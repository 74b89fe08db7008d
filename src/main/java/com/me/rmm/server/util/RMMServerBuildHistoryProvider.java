/*
 * Keeps one RmmServerBuildHistory row per build number with its first and last start times. It
 * sets the FIRST_START_AFTER_UPGRADE param when the running build has no row yet. The build number
 * comes from rmm_product.conf through RmmProductLoader.
 */
package com.me.rmm.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.util.RmmUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMServerBuildHistoryProvider
{
    private static Logger logger = Logger.getLogger("RmmLogger");//No I18N
    private static RMMServerBuildHistoryProvider buildHistoryProvider = null;

    public static synchronized RMMServerBuildHistoryProvider getInstance()
    {
        if (buildHistoryProvider == null) {
            buildHistoryProvider = new RMMServerBuildHistoryProvider();
        }
        return buildHistoryProvider;
    }

    /**
     * Records this start for the current build. A build not recorded yet is an upgrade or a new
     * install, so the first start after upgrade flag is set.
     */
    public void updateServerStartup() throws Exception
    {
        // A missing rmm_fw_buildnumber gives null, and Long.valueOf then throws
        // NumberFormatException, so nothing is recorded.
        Long buildNumber = Long.valueOf((String)RmmProductLoader.getInstance().getValue("rmm_fw_buildnumber"));//No I18N
        SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmServerBuildHistory"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("RmmServerBuildHistory", "BUILD_NUMBER"), buildNumber, Criteria.EQUAL));
        // For a build with no row the DataObject has no rows, and getRow below returns null.
        DataObject historyDO = SyMUtil.getPersistence().get(selectQuery);
        Row row = historyDO.getRow("RmmServerBuildHistory");
        // For a new build this one instant goes into both the first and the last start time.
        Long now = System.currentTimeMillis();
        boolean isNewBuild = (row == null);
        if (isNewBuild) {
            logger.log(Level.INFO, "First start of build {0}", buildNumber);//No I18N
            row = new Row("RmmServerBuildHistory");
            row.set("BUILD_NUMBER", buildNumber);
            row.set("FIRST_STARTUP_TIME", now);
            row.set("LAST_STARTUP_TIME", now);
            historyDO.addRow(row);
        }
        else {
            row.set("LAST_STARTUP_TIME", now);
            historyDO.updateRow(row);
        }
        // Writes the added or updated row in one call.
        SyMUtil.getPersistence().update(historyDO);
        // Set only after the history row is stored, so a failed update leaves the flag as it was;
        // this method never sets it back to false.
        if (isNewBuild) {
            RmmUtil.saveOrUpdateRmmParam("FIRST_START_AFTER_UPGRADE", "true");//No I18N
        }
    }
}
