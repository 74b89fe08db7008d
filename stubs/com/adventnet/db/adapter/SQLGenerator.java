/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.db.adapter;

import com.adventnet.ds.query.Column;

import java.util.Properties;

public interface SQLGenerator
{
    void initialize(Properties dbProps);

    String getDBSpecificTableName(String tableName);

    String getDBSpecificColumnName(String columnName);

    String getDBSpecificDecryptionString(Column column, String columnName);
}
