/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.adventnet.authentication;

public class PAM
{
    /** Session attribute holding the domain of the user being signed in. */
    public static final String DOMAINNAME = "domainName";
}
