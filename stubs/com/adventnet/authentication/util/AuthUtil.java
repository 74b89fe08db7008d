/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil
{
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    /** The credential that the host's login set for the current request's thread. */
    public static Credential getUserCredential()
    {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential)
    {
        CREDENTIAL.set(credential);
    }
}
