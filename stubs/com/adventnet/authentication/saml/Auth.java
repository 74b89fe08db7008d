/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.adventnet.authentication.saml;

import com.onelogin.saml2.exception.SAMLException;
import com.onelogin.saml2.settings.Saml2Settings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Hands the SAML work on to java-saml; its exceptions come out as SamlException. */
public class Auth
{
    private final com.onelogin.saml2.Auth auth;

    public Auth(Saml2Settings settings, HttpServletRequest request, HttpServletResponse response) throws SamlException
    {
        try {
            auth = new com.onelogin.saml2.Auth(settings, request, response);
        }
        catch (SAMLException e) {
            throw toSamlException(e);
        }
    }

    private static SamlException toSamlException(Exception e)
    {
        int errorCode = -1;
        if (e instanceof com.onelogin.saml2.exception.ValidationError) {
            errorCode = ((com.onelogin.saml2.exception.ValidationError)e).getErrorCode();
        }
        else if (e instanceof com.onelogin.saml2.exception.Error) {
            errorCode = ((com.onelogin.saml2.exception.Error)e).getErrorCode();
        }
        else if (e instanceof com.onelogin.saml2.exception.SettingsException) {
            errorCode = ((com.onelogin.saml2.exception.SettingsException)e).getErrorCode();
        }
        return new SamlException(e.getMessage(), errorCode, e);
    }

    /** Validates the posted SAMLResponse; an invalid response leaves the user unauthenticated. */
    public void processResponse() throws SamlException
    {
        try {
            auth.processResponse();
        }
        catch (Exception e) {
            throw toSamlException(e);
        }
    }

    public boolean isAuthenticated()
    {
        return auth.isAuthenticated();
    }

    public String getNameId()
    {
        return auth.getNameId();
    }
}
