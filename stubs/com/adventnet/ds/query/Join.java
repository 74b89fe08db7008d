/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.ds.query;

public class Join
{
    public static final int INNER_JOIN = 2;
    final String baseTable;
    final String referencedTable;
    final String[] baseColumns;
    final String[] referencedColumns;
    final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
    {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public String getReferencedTable()
    {
        return referencedTable;
    }

    /** The join clause; type 2 is an inner join, any other a left join. */
    public String toSQL()
    {
        StringBuilder sql = new StringBuilder(joinType == INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ").append(referencedTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i]).append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sql.toString();
    }
}
