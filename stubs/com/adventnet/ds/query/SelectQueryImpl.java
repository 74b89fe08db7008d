/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
    private final Table table;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table)
    {
        this.table = table;
    }

    public void addJoin(Join join)
    {
        joins.add(join);
    }

    /** Every query selects all the columns of its tables. */
    public void addSelectColumn(Column column)
    {
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public List<String> getTableNames()
    {
        List<String> tableNames = new ArrayList<>();
        tableNames.add(table.getTableName());
        joins.forEach(join -> tableNames.add(join.getReferencedTable()));
        return tableNames;
    }

    /** The criteria's values are left as parameters, in order. */
    public String toSQL()
    {
        StringBuilder sql = new StringBuilder("SELECT ");
        List<String> tableNames = getTableNames();
        for (int i = 0; i < tableNames.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(tableNames.get(i)).append(".*");
        }
        sql.append(" FROM ").append(table.getTableName());
        joins.forEach(join -> sql.append(join.toSQL()));
        if (criteria != null) {
            for (int i = 0; i < criteria.getColumns().size(); i++) {
                Column column = criteria.getColumns().get(i);
                sql.append(i > 0 ? " AND " : " WHERE ").append(column.getTableAlias()).append('.').append(column.getColumnName()).append(" = ?");
            }
        }
        return sql.toString();
    }
}
