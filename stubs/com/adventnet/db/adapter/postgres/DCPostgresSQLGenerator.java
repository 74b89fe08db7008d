/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.ds.query.Column;

import java.util.Properties;

/** PostgreSQL names, and pgcrypto's decryption with the crypt key for SCHAR columns. */
public class DCPostgresSQLGenerator implements SQLGenerator
{
    private String cryptKey;

    public void initialize(Properties dbProps)
    {
        cryptKey = dbProps.getProperty("cryptkey");
    }

    public String getDBSpecificTableName(String tableName)
    {
        return "\"" + tableName.toLowerCase() + "\"";
    }

    public String getDBSpecificColumnName(String columnName)
    {
        return "\"" + columnName.toLowerCase() + "\"";
    }

    public String getDBSpecificDecryptionString(Column column, String columnName)
    {
        if (column.getDefinition() != null && "SCHAR".equals(column.getDefinition().getDataType())) {
            return "pgp_sym_decrypt(" + columnName + ", '" + cryptKey.replace("'", "''") + "')";
        }
        return columnName;
    }
}
