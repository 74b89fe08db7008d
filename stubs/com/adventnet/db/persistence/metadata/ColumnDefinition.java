/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition
{
    private String columnName;
    private String dataType;

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public String getDataType()
    {
        return dataType;
    }
}
