/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;

import java.util.Properties;

public class DMPostgresDBAdapter implements DBAdapter
{
    private SQLGenerator sqlGenerator;

    /** Builds the SQL generator class named by the sqlgenerator property. */
    public void initialize(Properties dbProps) throws Exception
    {
        sqlGenerator = (SQLGenerator)Class.forName(dbProps.getProperty("sqlgenerator")).getDeclaredConstructor().newInstance();
        sqlGenerator.initialize(dbProps);
    }

    public SQLGenerator getSQLGenerator()
    {
        return sqlGenerator;
    }
}
