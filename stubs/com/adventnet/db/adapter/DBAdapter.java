/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.db.adapter;

import java.util.Properties;

public interface DBAdapter
{
    void initialize(Properties dbProps) throws Exception;

    SQLGenerator getSQLGenerator();
}
