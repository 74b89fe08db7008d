/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

/** One row of a table; column names are kept upper case, as the code spells them. */
public class Row
{
    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public Object get(String columnName)
    {
        return values.get(columnName.toUpperCase());
    }

    public void set(String columnName, Object value)
    {
        values.put(columnName.toUpperCase(), value);
    }
}
