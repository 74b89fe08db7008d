/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.dconpremise.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.SyMUtil;

public class DCUserHandler
{
    /** The AaaLogin rows of every account with this mail ID. */
    public static DataObject getAccountDOEmail(String email, String serviceName) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(new Table("AaaLogin"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "EMAIL"), email, 0));
        return SyMUtil.getPersistence().get(query);
    }
}
