/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.adventnet.authentication;

/** The signed-in user of the current request. */
public class Credential
{
    private final String loginName;
    private final String domainName;

    public Credential(String loginName, String domainName)
    {
        this.loginName = loginName;
        this.domainName = domainName;
    }

    public String getLoginName()
    {
        return loginName;
    }

    public String getDomainName()
    {
        return domainName;
    }
}
