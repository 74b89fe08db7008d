/* Stand-in for the host server framework: plain JDBC on PostgreSQL, only the members the RMM code calls. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.onpremise.webclient.admin.RemoteDBAccessUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Persistence
{
    private Connection getConnection() throws Exception
    {
        Properties dbProps = RemoteDBAccessUtil.getDBProps();
        return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
    }

    /** Runs the query and returns its rows per table, each column in the row of the table the driver names for it. */
    public DataObject get(SelectQuery selectQuery) throws Exception
    {
        DataObject dataObject = new DataObject();
        try (Connection connection = getConnection(); PreparedStatement stmt = connection.prepareStatement(selectQuery.toSQL())) {
            Criteria criteria = selectQuery.getCriteria();
            for (int i = 0; criteria != null && i < criteria.getValues().size(); i++) {
                stmt.setObject(i + 1, criteria.getValues().get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData metaData = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Row> rowsOfTables = new LinkedHashMap<>();
                    // Each result row fills a row for every table of the query, because the stub's
                    // SQL selects all columns of all tables and ignores the added select columns,
                    // which the host framework's query honours.
                    for (String tableName : selectQuery.getTableNames()) {
                        rowsOfTables.put(tableName.toLowerCase(), new Row(tableName));
                    }
                    for (int column = 1; column <= metaData.getColumnCount(); column++) {
                        rowsOfTables.get(metaData.getTableName(column).toLowerCase()).set(metaData.getColumnName(column), rs.getObject(column));
                    }
                    rowsOfTables.forEach((tableName, row) -> dataObject.rows.computeIfAbsent(tableName, name -> new ArrayList<>()).add(row));
                }
            }
        }
        return dataObject;
    }

    /** Inserts the added rows and updates the changed rows by primary key. */
    public DataObject update(DataObject dataObject) throws Exception
    {
        try (Connection connection = getConnection()) {
            for (Row row : dataObject.addedRows) {
                StringBuilder columns = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (String column : row.values.keySet()) {
                    columns.append(columns.length() > 0 ? ", " : "").append(column);
                    marks.append(marks.length() > 0 ? ", ?" : "?");
                }
                execute(connection, "INSERT INTO " + row.getTableName() + " (" + columns + ") VALUES (" + marks + ")", new ArrayList<>(row.values.values()));
            }
            for (Row row : dataObject.updatedRows) {
                List<String> keys = new ArrayList<>();
                try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, row.getTableName().toLowerCase())) {
                    while (rs.next()) {
                        keys.add(rs.getString("COLUMN_NAME").toUpperCase());
                    }
                }
                StringBuilder sql = new StringBuilder("UPDATE " + row.getTableName() + " SET ");
                List<Object> values = new ArrayList<>();
                for (Map.Entry<String, Object> entry : row.values.entrySet()) {
                    if (!keys.contains(entry.getKey())) {
                        sql.append(values.isEmpty() ? "" : ", ").append(entry.getKey()).append(" = ?");
                        values.add(entry.getValue());
                    }
                }
                for (int i = 0; i < keys.size(); i++) {
                    sql.append(i > 0 ? " AND " : " WHERE ").append(keys.get(i)).append(" = ?");
                    values.add(row.get(keys.get(i)));
                }
                execute(connection, sql.toString(), values);
            }
        }
        dataObject.addedRows.clear();
        dataObject.updatedRows.clear();
        return dataObject;
    }

    private void execute(Connection connection, String sql, List<Object> values) throws Exception
    {
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                stmt.setObject(i + 1, (value == null || value instanceof Number || value instanceof String || value instanceof Boolean) ? value : value.toString());
            }
            stmt.executeUpdate();
        }
    }
}
