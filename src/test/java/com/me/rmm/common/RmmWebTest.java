/*
 * Exercises RMMRestrictionFilter and RmmSamlResponseExtendedServlet against Mockito mocks, with
 * session attributes kept in a HashMap so tests can inspect them. Each test begins from
 * TestSupport.reset, and restore puts the edited conf values and the user credential back
 * afterwards. The SAML tests build a SAML 2.0 Response, sign it with the key in test_idp.key and
 * the certificate from saml.properties, base64-encode it and post it to doPost. Acceptance shows
 * as a redirect to j_security_check; refusal shows as a forward to the login page with
 * saml_error_msg set.
 */
package com.me.rmm.common;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.rmm.TestSupport;
import com.me.rmm.common.filter.RMMRestrictionFilter;
import com.me.rmm.common.servlet.RmmSamlResponseExtendedServlet;
import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class RmmWebTest
{
    /**
     * Used both as the request URL and as the Destination and Recipient inside the built response,
     * so the two match.
     */
    private static final String ACS_URL = "http://localhost:8080/samlResponse";
    /**
     * Backing store for the mocked session; the stubs below read, write and clear it.
     */
    private final Map<String, Object> sessionAttributes = new HashMap<>();
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final HttpSession session = mock(HttpSession.class);
    /**
     * Returned for any dispatcher path, so a forward to it marks a refusal.
     */
    private final RequestDispatcher loginPage = mock(RequestDispatcher.class);

    @Before
    public void setUp() throws Exception
    {
        TestSupport.reset();
        // setAttribute writes into the map.
        doAnswer(i -> sessionAttributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
        // getAttribute reads from the map, giving null for unset names.
        when(session.getAttribute(anyString())).thenAnswer(i -> sessionAttributes.get(i.getArgument(0)));
        // invalidate empties the map, so a sign-out can be checked by the loss of earlier
        // attributes.
        doAnswer(i -> {
            sessionAttributes.clear();
            return null;
        }).when(session).invalidate();
        // Both getSession variants return the same session, whichever one the servlet calls.
        when(request.getSession(anyBoolean())).thenReturn(session);
        when(request.getSession()).thenReturn(session);
        when(request.getContextPath()).thenReturn("");
        // thenAnswer builds a new StringBuffer on each call, so a caller appending to one doesn't
        // change what the next call gets.
        when(request.getRequestURL()).thenAnswer(i -> new StringBuffer(ACS_URL));
        when(request.getRequestURI()).thenReturn("/samlResponse");
        // The servlet's login page and any other dispatcher path all resolve to loginPage.
        when(request.getRequestDispatcher(anyString())).thenReturn(loginPage);
    }

    /**
     * setConf writes real files that outlive a test, so the nameID mode and the SAML switch are
     * put back here along with the credential.
     */
    @After
    public void restore() throws Exception
    {
        // An empty nameID is the mode the tests use by default, where the NameID is the account
        // name.
        TestSupport.setConf("framework_params.conf", "nameID", "");
        TestSupport.setConf("saml.properties", "saml.enabled", "true");
        AuthUtil.setUserCredential(null);
    }

    @Test
    public void filterRefusesRestrictedURIsAndPassesOthers() throws Exception
    {
        FilterConfig config = mock(FilterConfig.class);
        // The filter reads its restricted paths as one comma-separated init parameter.
        when(config.getInitParameter("restrictedURLs")).thenReturn("/api/rmm/endpointsCount,/rmmDebug");
        RMMRestrictionFilter filter = new RMMRestrictionFilter();
        filter.init(config);
        FilterChain chain = mock(FilterChain.class);
        StringWriter body = new StringWriter();
        // Captures the body written on refusal so the error code can be checked.
        when(response.getWriter()).thenReturn(new PrintWriter(body));

        // Removing ";jsessionid=1", merging "//" and dropping "./" and "x/../" gives
        // "/api/rmm/endpointsCount", so this URI must be refused with 403, the RESTRICTED0001 body
        // and no call down the chain.
        when(request.getRequestURI()).thenReturn("//api/rmm/./x/../endpointsCount;jsessionid=1");
        filter.doFilter(request, response, chain);
        verify(response).setStatus(403);
        assertTrue(body.toString().contains("\"error_code\":\"RESTRICTED0001\""));
        verify(chain, never()).doFilter(request, response);

        // A longer path under a restricted one goes through, so matching is on the whole path, not
        // on a prefix.
        when(request.getRequestURI()).thenReturn("/api/rmm/endpointsCount/more");
        filter.doFilter(request, response, chain);
        verify(chain).doFilter(request, response);
    }

    /**
     * With tamper true the NameID is changed after signing, so the response no longer matches its
     * signature.
     */
    private void postSamlResponse(String nameId, boolean tamper) throws Exception
    {
        // Truncated to seconds and printed as ISO-8601; the response is valid from now until 600 s
        // later.
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        String later = Instant.now().plusSeconds(600).truncatedTo(ChronoUnit.SECONDS).toString();
        String idp = "http://localhost:8080/test-idp";
        // Destination, Recipient and the audience must match what the servlet is configured to
        // expect, and nameId goes in as the NameID text.
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_"
                + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + ACS_URL + "\"><saml:Issuer>" + idp + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + idp + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">" + nameId + "</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\"" + later
                + "\" Recipient=\"" + ACS_URL + "\"/></saml:SubjectConfirmation></saml:Subject><saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + later
                + "\"><saml:AudienceRestriction><saml:Audience>http://localhost:8080/metadata</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\"><saml:AuthnContext><saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password"
                + "</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement></saml:Assertion></samlp:Response>";
        String key;
        // The signing key that goes with the IdP certificate in saml.properties.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("test_idp.key")) {
            key = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Signs the whole document with RSA-SHA256, so any later change to its content breaks
        // validation.
        String signed = Util.addSign(Util.convertStringToDocument(xml), Util.loadPrivateKey(key),
                Util.loadCert(SyMUtil.getConf("saml.properties").getProperty("onelogin.saml2.idp.x509cert")), Constants.RSA_SHA256);
        // Tampering appends x to the NameID text, so "admin" becomes "adminx" inside an otherwise
        // unchanged signed response.
        String encoded = Util.base64encoder(tamper ? signed.replace(">" + nameId + "<", ">" + nameId + "x<") : signed);
        // Both lookups are stubbed because the servlet may read the parameter either way.
        when(request.getParameter("SAMLResponse")).thenReturn(encoded);
        when(request.getParameterMap()).thenReturn(Map.of("SAMLResponse", new String[]{encoded}));
        post();
    }

    /**
     * doPost is protected in HttpServlet, so an anonymous subclass calls it from its instance
     * initializer.
     */
    private void post() throws Exception
    {
        new RmmSamlResponseExtendedServlet() {
            {
                doPost(request, response);
            }
        };
    }

    /**
     * A successful sign-in redirects to j_security_check and leaves the user name, the domain and
     * the saml marker in the session.
     */
    private void assertSignedIn(String name, String domain) throws Exception
    {
        verify(response).sendRedirect("j_security_check");
        assertEquals(name, sessionAttributes.get("j_username"));
        assertEquals(domain, sessionAttributes.get("domainName"));
        assertEquals("true", sessionAttributes.get("saml"));
    }

    /**
     * A refusal forwards to the login page, never redirects, and stores the shown message.
     */
    private void assertRefused(String message) throws Exception
    {
        verify(loginPage).forward(request, response);
        verify(response, never()).sendRedirect("j_security_check");
        assertEquals(message, sessionAttributes.get("saml_error_msg"));
    }

    @Test
    public void nameIdSignsInItsAccount() throws Exception
    {
        postSamlResponse("admin", false);
        // A plain name has no domain part, so domainName stays null.
        assertSignedIn("admin", null);
    }

    @Test
    public void domainNameIdIsSplit() throws Exception
    {
        // In Java source this is CORP\alice; the servlet splits it into user alice and domain
        // "corp" in lower case.
        postSamlResponse("CORP\\alice", false);
        assertSignedIn("alice", "corp");
    }

    @Test
    public void mailIdMapsToItsOneAccount() throws Exception
    {
        // In mailID mode the NameID is a mail address looked up among the user accounts.
        TestSupport.setConf("framework_params.conf", "nameID", "mailID");
        postSamlResponse("alice@acme.example", false);
        assertSignedIn("alice", "corp");
    }

    @Test
    public void mailIdOfTwoAccountsIsRefused() throws Exception
    {
        TestSupport.setConf("framework_params.conf", "nameID", "mailID");
        postSamlResponse("shared@acme.example", false);
        // The address is held by two accounts, so no single account can be chosen.
        assertRefused("More than one user account has this mail ID. Contact your administrator.");
    }

    @Test
    public void unknownUserIsRefused() throws Exception
    {
        postSamlResponse("ghost", false);
        assertRefused("No user account exists for this SAML user. Contact your administrator.");
        TestSupport.setConf("framework_params.conf", "nameID", "mailID");
        // Only the message is checked the second time, because verify would count two forwards to
        // loginPage and fail.
        postSamlResponse("ghost@acme.example", false);
        assertEquals("No user account exists for this SAML user. Contact your administrator.", sessionAttributes.get("saml_error_msg"));
    }

    @Test
    public void disabledSamlIsRefused() throws Exception
    {
        // The switch is read per request, so turning it off refuses even a valid response.
        TestSupport.setConf("saml.properties", "saml.enabled", "false");
        postSamlResponse("admin", false);
        assertRefused("SAML Authentication is disabled");
    }

    @Test
    public void responseFailingValidationIsRefused() throws Exception
    {
        // The changed NameID fails signature validation and gets the generic message.
        postSamlResponse("admin", true);
        assertRefused("Authentication failed");
    }

    @Test
    public void missingResponseIsRefusedWithItsErrorCode() throws Exception
    {
        // With no SAMLResponse parameter the servlet forwards with an error code and then throws
        // ServletException.
        when(request.getParameterMap()).thenReturn(Map.of());
        try {
            post();
            // Reached only if no exception was thrown; fail's AssertionError is not a
            // ServletException, so the catch doesn't swallow it.
            fail();
        }
        catch (ServletException e) {
            verify(loginPage).forward(request, response);
            assertTrue(String.valueOf(sessionAttributes.get("saml_error_msg")).startsWith("Error Code : "));
        }
    }

    @Test
    public void differentSignedInUserIsSignedOutFirst() throws Exception
    {
        // Another user, admin, already holds the session along with a credential and an extra
        // attribute.
        when(request.getUserPrincipal()).thenReturn(() -> "admin");
        AuthUtil.setUserCredential(new Credential("-"));
        sessionAttributes.put("previous", "user");
        postSamlResponse("CORP\\alice", false);
        // The old session is invalidated before the new attributes are set, so "previous" is gone
        // while alice's sign-in attributes remain.
        verify(session).invalidate();
        assertEquals(null, sessionAttributes.get("previous"));
        assertSignedIn("alice", "corp");
    }
}
