/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery
{
    void addJoin(Join join);

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    List<String> getTableNames();

    String toSQL();
}
