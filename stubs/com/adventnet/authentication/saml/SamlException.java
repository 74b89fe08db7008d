/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.adventnet.authentication.saml;

public class SamlException extends Exception
{
    private final int errorCode;

    public SamlException(String message, int errorCode, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
