/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/** Customers of the server, from table CustomerInfo. */
public class CustomerInfoUtil
{
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance()
    {
        return INSTANCE;
    }

    private Row getCustomerRow(String column, Object value) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(new Table("CustomerInfo"));
        query.setCriteria(new Criteria(Column.getColumn("CustomerInfo", column), value, 0));
        return SyMUtil.getPersistence().get(query).getRow("CustomerInfo");
    }

    public String getCustomerName(Long customerId) throws Exception
    {
        Row row = getCustomerRow("CUSTOMER_ID", customerId);
        return (row == null) ? null : (String)row.get("CUSTOMER_NAME");
    }

    public Long getCustomerId(String customerName)
    {
        try {
            Row row = getCustomerRow("CUSTOMER_NAME", customerName);
            return (row == null) ? null : (Long)row.get("CUSTOMER_ID");
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public List<Properties> getCustomerInfoList() throws Exception
    {
        List<Properties> customers = new ArrayList<>();
        Iterator rows = SyMUtil.getPersistence().get(new SelectQueryImpl(new Table("CustomerInfo"))).getRows("CustomerInfo");
        while (rows.hasNext()) {
            Row row = (Row)rows.next();
            Properties customer = new Properties();
            customer.put("CUSTOMER_ID", row.get("CUSTOMER_ID"));
            customer.put("CUSTOMER_NAME", row.get("CUSTOMER_NAME"));
            customers.add(customer);
        }
        return customers;
    }
}
