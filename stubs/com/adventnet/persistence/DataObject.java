/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rows per table, with the rows added and updated since it was read. */
public class DataObject
{
    final Map<String, List<Row>> rows = new LinkedHashMap<>();
    final List<Row> addedRows = new ArrayList<>();
    final List<Row> updatedRows = new ArrayList<>();

    private List<Row> tableRows(String tableName)
    {
        return rows.computeIfAbsent(tableName.toLowerCase(), name -> new ArrayList<>());
    }

    public Iterator getRows(String tableName)
    {
        return new ArrayList<>(tableRows(tableName)).iterator();
    }

    public Row getRow(String tableName)
    {
        List<Row> tableRows = tableRows(tableName);
        return tableRows.isEmpty() ? null : tableRows.get(0);
    }

    public Row getRow(String tableName, Criteria criteria)
    {
        return tableRows(tableName).stream().filter(criteria::matches).findFirst().orElse(null);
    }

    public void addRow(Row row)
    {
        tableRows(row.getTableName()).add(row);
        addedRows.add(row);
    }

    public void updateRow(Row row)
    {
        if (!addedRows.contains(row) && !updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    public int size(String tableName)
    {
        return tableRows(tableName).size();
    }

    public boolean isEmpty()
    {
        return rows.values().stream().allMatch(List::isEmpty);
    }
}
