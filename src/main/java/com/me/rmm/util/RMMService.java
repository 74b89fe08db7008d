/*
 * Runs as a platform service for the RMM product. start() registers the global task listener and
 * records server startup. It then loads per-customer endpoint counts from the RmmManagedEndpoints
 * table into the in-memory RMMManagedEndpoints holder. Next it grants read-only database access on
 * the first start after an upgrade, triggers the free-edition migration and compares the
 * management and monitoring framework build numbers. stop() writes the holder's counts back to the
 * same table, so the holder is the state shared between the two. Failures in both methods are
 * logged instead of thrown, so the service lifecycle goes on.
 */
package com.me.rmm.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.task.GlobalTaskHandler;
import com.me.devicemanagement.onpremise.start.servertroubleshooter.util.ServerTroubleshooterUtil;
import com.me.devicemanagement.onpremise.webclient.admin.RemoteDBAccessUtil;
import com.me.ems.onpremise.server.core.EnforceSecurePortUtil;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.license.core.RmmEndpointEntity;
import com.me.rmm.license.task.RMMGlobalTask;
import com.me.rmm.server.util.RMMServerBuildHistoryProvider;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RMMService implements Service
{
    private static Logger out;
    /**
     * Both paths are fixed once at class load from the server.home property;
     * buildNumberInCompatibilityFound builds its conf and bin paths from serverHome.
     */
    public static String serverHome;
    public static String dbSettingsConf;
    static {
        RMMService.out = Logger.getLogger("RmmLogger");
        RMMService.serverHome = System.getProperty("server.home");
        RMMService.dbSettingsConf = System.getProperty("server.home") + File.separator + "conf" + File.separator + "dbSettings.conf";
    }
    
    public void create(final DataObject dataObject) throws Exception {
    }
    
    @Override
    public void start() throws Exception {
        RMMService.out.log(Level.INFO, "Starting RMM Service...");
        try {
            GlobalTaskHandler.getInstance().addGlobalTaskListener(new RMMGlobalTask());
            RMMServerBuildHistoryProvider.getInstance().updateServerStartup();
            RMMService.out.log(Level.INFO, "Getting the managed endpoints count details from DB");
            // Loading here gives stop() a list to write back; the holder is only replaced when the
            // whole load succeeds.
            this.updateEndpointsCountInMemory();
            RMMService.out.log(Level.INFO, "Add permission to readonly user");
            grantsReadOnlyUserTableAccess();
            RMMLicenseUtil.getInstance().triggerOPMFreeEditionMigration();
           	rmmOpmCompatablityCheck();
        }
        catch (Exception e) {
            RMMService.out.log(Level.SEVERE, "Exception occurred while Starting the RMM Service", e);
        }
    }
    
	/**
	 * Static helper not called within this class; it passes autoEnforce straight to the
	 * secure-port utility and logs rather than throws on failure.
	 */
	public static void rmmEnableHttps(boolean autoEnforce) {
        try {
        	EnforceSecurePortUtil.enforceInsecureComm(autoEnforce);
        } catch (final Exception e) {
        	out.log(Level.SEVERE, "Error when enabling HTTPS in RMM", e);
        }
	}
    
    public void stop() throws Exception {
        RMMService.out.log(Level.INFO, "Stopping RMMService...");
        try {
            RMMService.out.log(Level.INFO, "Getting the count details from RMMManagedEndpoints Class");
            // Writing the counts back is the only work done on stop, and any error is logged so
            // shutdown continues.
            this.updateEndpointsCountInDB();
        }
        catch (Exception e) {
            RMMService.out.log(Level.SEVERE, "Exception occurred while updating the endpoints count", e);
        }
    }
    
    public void destroy() throws Exception {
    }
    
    /**
     * Rebuilds the whole entity list from the table, one entity per joined row, keyed by the
     * customer name looked up from the row's customer ID, then replaces the holder's list in a
     * single call.
     */
    private void updateEndpointsCountInMemory() {
        RMMService.out.log(Level.INFO, "Inside updateEndpointsCountInMemory method..");
        try {
            final List<RmmEndpointEntity> rmmEndpointEntities = new ArrayList<RmmEndpointEntity>();
            final SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmManagedEndpoints"));
            // The inner join restricts the rows to customers present in CustomerInfo, so counts for
            // customers without such a row are skipped.
            selectQuery.addJoin(new Join("RmmManagedEndpoints", "CustomerInfo", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));
            // Only the RmmManagedEndpoints rows of the fetched DataObject are iterated below.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            final DataObject detailsDO = SyMUtil.getPersistence().get(selectQuery);
            final Iterator itr = detailsDO.getRows("RmmManagedEndpoints");
            int count = 0;
            while (itr.hasNext()) {
                final Row productRow = (Row)itr.next();
                final Long customerID = (Long)productRow.get("CUSTOMER_ID");
                // The three counts are read as Long and handed to the entity setters unchanged, so
                // a null column stays null.
                final Long computersCount = (Long)productRow.get("MANAGED_COMPUTERS");
                final Long mobileDevicesCount = (Long)productRow.get("MANAGED_MOBILE_DEVICES");
                final Long opmDevicesCount = (Long)productRow.get("MANAGED_OPM_DEVICES");
                final String addonEndpointsJSONStr = (String)productRow.get("MANAGED_ADDON_DEVICES");
                final String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerID);
                final RmmEndpointEntity rmmEndpointEntity = new RmmEndpointEntity(customerName);
                rmmEndpointEntity.setOpmEndpointsCount(opmDevicesCount);
                rmmEndpointEntity.setMdmEndpointsCount(mobileDevicesCount);
                rmmEndpointEntity.setDcEndpointsCount(computersCount);
                // The add-on counts are kept as a JSON object string, e.g. {"addonA": 3} becomes a
                // one-entry map; a null column leaves the entity's add-on map unset.
                if (addonEndpointsJSONStr != null) {
                    final Map<String, Object> addonEndpointsCountMap = new JSONObject(addonEndpointsJSONStr).toMap();
                    rmmEndpointEntity.setAddonEndpointsCountMap(addonEndpointsCountMap);
                }
                rmmEndpointEntities.add(rmmEndpointEntity);
            }
            RMMService.out.log(Level.INFO, "RmmEndpointEntity.." + rmmEndpointEntities.toString());
            // The list is handed over only after every row is built, so a failure midway leaves
            // the holder without this partial list.
            RMMManagedEndpoints.getInstance().setRmmEndpointEntities(rmmEndpointEntities);
        }
        catch (Exception e) {
            RMMService.out.log(Level.SEVERE, "Exception in updating count details:" + e.getMessage(), e);
        }
    }
    
    /**
     * Writes the in-memory counts back as an upsert. Each entity's name is turned back into a
     * customer ID, and the matching row is updated or a new row is added. All changes are then
     * committed in one persistence update at the end.
     */
    private void updateEndpointsCountInDB() {
        try {
            RMMService.out.log(Level.INFO, "Inside updateEndpointsCountInDB method..");
            final SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmManagedEndpoints"));
            // The query is the same inner-joined one used by the load, so the rows matched below
            // are the ones the load could read.
            selectQuery.addJoin(new Join("RmmManagedEndpoints", "CustomerInfo", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            final DataObject detailsDO = SyMUtil.getPersistence().get(selectQuery);
            final List<RmmEndpointEntity> rmmEndpointEntities = RMMManagedEndpoints.getInstance().getRmmEndpointEntities();
            // Each entity is handled in its own try, so one failing entity is logged and skipped
            // while the rest still reach the final update.
            rmmEndpointEntities.stream().forEach(endpointEntity -> {
                final String customerName = endpointEntity.getCustomerName();
                final Long customerID = CustomerInfoUtil.getInstance().getCustomerId(customerName);
                RMMService.out.log(Level.SEVERE, "updating count details for customer" + customerName + "with endpoint entity :: {0}", endpointEntity.toString());
                try {
                    final Criteria criteria = new Criteria(Column.getColumn("RmmManagedEndpoints", "CUSTOMER_ID"), customerID, Criteria.EQUAL);
                    Row productRow = detailsDO.getRow("RmmManagedEndpoints", criteria);
                    // The add-on map is wrapped as a JSON object for the MANAGED_ADDON_DEVICES
                    // column, which the load parses back into a map.
                    final JSONObject addonEndpointsJSON = new JSONObject(endpointEntity.getAddonEndpointsCountMap());
                    // No existing row for this customer ID means a new row is built with the same
                    // columns plus the ID and added to the DataObject; otherwise the found row is
                    // changed in place.
                    if (productRow == null) {
                        productRow = new Row("RmmManagedEndpoints");
                        productRow.set("CUSTOMER_ID", customerID);
                        productRow.set("MANAGED_COMPUTERS", endpointEntity.getDcEndpointsCount());
                        productRow.set("MANAGED_MOBILE_DEVICES", endpointEntity.getMdmEndpointsCount());
                        productRow.set("MANAGED_OPM_DEVICES", endpointEntity.getOpmEndpointsCount());
                        productRow.set("MANAGED_ADDON_DEVICES", addonEndpointsJSON);
                        // UPDATED_TIME records the epoch milliseconds of this write.
                        productRow.set("UPDATED_TIME", System.currentTimeMillis());
                        detailsDO.addRow(productRow);
                    }
                    else {
                        productRow.set("MANAGED_COMPUTERS", endpointEntity.getDcEndpointsCount());
                        productRow.set("MANAGED_MOBILE_DEVICES", endpointEntity.getMdmEndpointsCount());
                        productRow.set("MANAGED_OPM_DEVICES", endpointEntity.getOpmEndpointsCount());
                        productRow.set("MANAGED_ADDON_DEVICES", addonEndpointsJSON);
                        productRow.set("UPDATED_TIME", System.currentTimeMillis());
                        detailsDO.updateRow(productRow);
                    }
                }
                catch (Exception ex) {
                    RMMService.out.log(Level.SEVERE, "DataAccess Exception in updating count details:" + ex.getMessage(), ex);
                }
            });
            // Runs after the loop, so per-entity failures above do not stop the rows that were
            // prepared from being sent.
            SyMUtil.getPersistence().update(detailsDO);
            RMMService.out.log(Level.INFO, "Updated the count details in DB");
        }
        catch (Exception e) {
            RMMService.out.log(Level.SEVERE, "Exception in updating count details:" + e.getMessage(), e);
        }
    }

	/**
	 * Compares the framework build number of the management side, read from the product loader,
	 * with the one read from the monitoring product. A missing number on either side only logs a
	 * warning and skips the comparison.
	 */
	private void rmmOpmCompatablityCheck() throws Exception
	{
		/** Checking compatibility based on build number **/
		RMMService.out.log(Level.INFO, "RMM OPM compatibility");
		String dcRmmFwBuildNoStr = (String) RmmProductLoader.getInstance().getValue("rmm_fw_buildnumber");
		String opmRmmFwBuildNoStr = RmmUtil.getProductPropertyFromMonitoring("rmm_fw_buildnumber");
		boolean toProceed = true;

		if(dcRmmFwBuildNoStr == null){
			RMMService.out.log(Level.WARNING, "RMM FW build number for management is empty");
			toProceed = false;
		}

		if(opmRmmFwBuildNoStr == null){
			RMMService.out.log(Level.WARNING, "RMM FW build number for monitoring is empty");
			toProceed = false;
		}


		// Equal builds pass silently. A lower management build reports
		// dcrmm_build_number_incompatible and a higher one reports
		// opmrmm_build_number_incompatible, e.g. 120 against 125 gives the dcrmm reason.
		if (toProceed) {
			RMMService.out.log(Level.INFO, "RMM OPM compatibility : DC_RMM_FW - {0} & OPM_RMM_FW - {1}", new Object[]{dcRmmFwBuildNoStr,opmRmmFwBuildNoStr});

			// A non-numeric build string throws out of this method into start's try block, where
			// it is logged; this is the last step there, so nothing else is skipped.
			int dcRmmFwBuildNo = Integer.parseInt(dcRmmFwBuildNoStr);

			int opmRmmFwBuildNo = Integer.parseInt(opmRmmFwBuildNoStr);

			if (dcRmmFwBuildNo < opmRmmFwBuildNo) {
				RMMService.out.log(Level.WARNING, "DC build not compatible. DcRmmFwBuild :: {0} OpmRmmFwBuild :: {1}", new Object[]{dcRmmFwBuildNo,opmRmmFwBuildNo});
				buildNumberInCompatibilityFound("dcrmm_build_number_incompatible");
			} else if (dcRmmFwBuildNo > opmRmmFwBuildNo) {
				RMMService.out.log(Level.WARNING, "OPM build not compatible. DcRmmFwBuild :: {0} OpmRmmFwBuild :: {1}", new Object[]{dcRmmFwBuildNo,opmRmmFwBuildNo});
				buildNumberInCompatibilityFound("opmrmm_build_number_incompatible");
			}
		}
	}

	/**
	 * Gathers diagnostics first: it copies debugger logs from the conf folder, and the server.lock
	 * file when it exists. It then asks the troubleshooter for the root cause and solution keyed
	 * by the reason string, logging the reason if that call fails.
	 */
	public void buildNumberInCompatibilityFound(final String reason) {
		ServerTroubleshooterUtil.copyDebuggerLogs(serverHome + File.separator + "conf");
		String serverLockFileNameFull = serverHome + File.separator + "bin" + File.separator + "server.lock";
		if(new File(serverLockFileNameFull).exists()){
			ServerTroubleshooterUtil.copyFilesToLog(serverLockFileNameFull, "server.lock");
		}

		try {
			RMMTroubleShooterUtil.getInstance().getRootCauseSolutionForStartupFailure(reason);
		} catch (final Exception ex) {
			RMMService.out.log(Level.SEVERE, "Error in getting root cause for a failure :: {0}", reason);
		}
	}

	/** On the first start after an upgrade, reads the postgres superuser password and grants read-only table access. **/
	public void grantsReadOnlyUserTableAccess() {
		RMMService.out.log(Level.INFO, "Inside grantsReadOnlyUserTableAccess()");
		// The FIRST_START_AFTER_UPGRADE parameter gates the work, and it is reset to false at the
		// end whatever the outcome. The grants are therefore attempted once per upgrade even when
		// both connections fail.
		String firstStart = RmmUtil.getValueFromRmmParam("FIRST_START_AFTER_UPGRADE");
		RMMService.out.log(Level.INFO, "Flag value : "+ firstStart);
		if("true".equalsIgnoreCase(firstStart)){
			RMMService.out.log(Level.INFO, "Inside the function");
			final Properties dbProps = RemoteDBAccessUtil.getDBProps();
			// The column, given a SCHAR definition, is passed to the SQL generator's
			// decryption-string call below, which builds the selected expression for PASSWORD from
			// it.
			Column col = new Column("DBCredentialsAudit", "PASSWORD");
			ColumnDefinition colDef = new ColumnDefinition();
			colDef.setColumnName("PASSWORD");
			colDef.setDataType("SCHAR");
			col.setDefinition(colDef);
			String password = null;
			RMMService.out.log(Level.INFO, "Getting the superuser password from tables...");
			// This first connection uses the configured application credentials only to read the
			// postgres user's stored password from DBCredentialsAudit.
			try (Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"))) {
				final Properties dbProperties = new Properties();
				dbProperties.putAll(dbProps);
				// The adapter and SQL generator are set to the postgres classes, overriding the
				// copied properties, so the generated table, column and decryption SQL use the
				// postgres dialect.
				dbProperties.setProperty("dbadapter", "com.adventnet.db.adapter.postgres.DMPostgresDBAdapter");
				dbProperties.setProperty("sqlgenerator", "com.adventnet.db.adapter.postgres.DCPostgresSQLGenerator");
				DBAdapter dbAdapter = PersistenceInitializer.createDBAdapter(dbProperties);
				dbAdapter.initialize(dbProperties);
				try (Statement stmt = connection.createStatement()) {
					String dcuserSelect = dbAdapter.getSQLGenerator().getDBSpecificDecryptionString(col, dbAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD"));
					dcuserSelect = "SELECT  " + dcuserSelect + " FROM " + dbAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") + " WHERE " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = 'postgres'";
					try (ResultSet rs = stmt.executeQuery(dcuserSelect)) {
						// Only the first matching row is read; with no row, or if anything above
						// throws, password stays null.
						if (rs.next()) {
							password = rs.getString(1);
						}
					}
				}

			} catch (final Exception e) {
				RMMService.out.log(Level.SEVERE, "Exception occurred while getting superuser password", e);
			}
			String ro_user = "medc";
			String database = "rmmcentral";
			String dc_user = "dcuser";
			// The second connection logs in as postgres with the password read above, which is
			// null if that read found nothing or failed.
			try (Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), "postgres", password)) {
				RMMService.out.log(Level.INFO, "Connection established...");
				try (Statement stmt = connection.createStatement()) {

					RMMService.out.log(Level.INFO, "Providing the access to readonly user to table permission..");

					// The grants go to the read-only role alone, after first removing every existing
					// schema privilege from it and from PUBLIC.
					stmt.execute("REVOKE ALL ON SCHEMA public FROM \"" + ro_user + "\", public");
					// The statements run in order on one statement object, and the first one that
					// throws skips the rest and goes to the catch below.
					stmt.execute("GRANT CONNECT ON DATABASE \"" + database + "\" TO \"" + ro_user + "\"");
					stmt.execute("GRANT USAGE ON SCHEMA public TO \"" + ro_user + "\"");
					stmt.execute("GRANT SELECT ON ALL TABLES IN SCHEMA public TO \"" + ro_user + "\"");
					// Default privileges cover tables that dc_user creates later, so the read-only
					// role can select from them without another grant.
					stmt.execute("ALTER DEFAULT PRIVILEGES FOR ROLE \"" + dc_user + "\" IN SCHEMA public GRANT SELECT ON TABLES TO \"" + ro_user + "\"");

					RMMService.out.log(Level.INFO, "Access to readonly user has been completed...");
				}
			} catch (Exception e) {
				RMMService.out.log(Level.SEVERE, "Error occurred while creating medc user", e);
			}
			RmmUtil.saveOrUpdateRmmParam("FIRST_START_AFTER_UPGRADE", "false");
		}
	}
}
