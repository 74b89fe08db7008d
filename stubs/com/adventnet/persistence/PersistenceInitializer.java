/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;

import java.util.Properties;

public class PersistenceInitializer
{
    /** Builds the database adapter class named by the dbadapter property. */
    public static DBAdapter createDBAdapter(Properties dbProps) throws Exception
    {
        return (DBAdapter)Class.forName(dbProps.getProperty("dbadapter")).getDeclaredConstructor().newInstance();
    }
}
