/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

/** Equality conditions (comparator 0, EQUAL), joined with and. */
public class Criteria
{
    public static final int EQUAL = 0;
    private final List<Column> columns = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public Criteria(Column column, Object value, int comparator)
    {
        // Any comparator other than 0 throws here, while the host framework's Criteria also
        // accepts others, such as not-equal and like.
        if (comparator != EQUAL) {
            throw new IllegalArgumentException("Only EQUAL is supported");
        }
        columns.add(column);
        values.add(value);
    }

    public Criteria and(Criteria criteria)
    {
        columns.addAll(criteria.columns);
        values.addAll(criteria.values);
        return this;
    }

    public List<Column> getColumns()
    {
        return columns;
    }

    public List<Object> getValues()
    {
        return values;
    }

    public boolean matches(Row row)
    {
        for (int i = 0; i < columns.size(); i++) {
            Object value = row.get(columns.get(i).getColumnName());
            if (value == null || values.get(i) == null || !String.valueOf(value).equals(String.valueOf(values.get(i)))) {
                return false;
            }
        }
        return true;
    }
}
