/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.adventnet.authentication;

/** The signed-in user of the current request. */
public class Credential
{
    private final String domainName;

    public Credential(String domainName)
    {
        this.domainName = domainName;
    }

    public String getDomainName()
    {
        return domainName;
    }
}
