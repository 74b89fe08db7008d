/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.SyMUtil;

public class AuthDBUtil
{
    /** The AaaLogin rows of the account with this login name in this domain ("-" for none). */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(new Table("AaaLogin"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0)));
        return SyMUtil.getPersistence().get(query);
    }
}
