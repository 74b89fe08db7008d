/*
 * Handles the SAML response returned to the application, for both GET and POST, through
 * processRequest. When SAML is enabled, Auth validates the response and the asserted name ID is
 * mapped to a local account, optionally through an email lookup, and split into domain and login
 * name. checkIfUserAlreadyLoggedIn then compares that name with any existing principal: the same
 * user is sent home, a different user is signed out through a REST call and given a fresh session,
 * and no user continues as is. On success the browser is redirected to j_security_check with
 * j_username and the domain in the session. Every failure path forwards to the context root with
 * login_status, skipSAML, SAML_errorCode, ERROR_MESSAGE and saml_error_msg set in the session.
 */
package com.me.rmm.common.servlet;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.saml.Auth;
import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dconpremise.server.authentication.DCUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RmmSamlResponseExtendedServlet extends HttpServlet {

    // Logger for this File
    private static Logger logger = Logger.getLogger("UserManagementLogger");

    /**
     * Each getSession(false) call here expects a session to exist already; the attributes written
     * into it are how outcomes reach the page behind the context root.
     */
    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        RequestDispatcher rd = null;
        logger.log(Level.INFO, "RMM SAML Handling");
        if (!SamlUtil.isSamlEnabled()) {
            logger.log(Level.INFO, "SAML authentication is disabled");
            request.getSession(false).setAttribute("saml_error_msg", "SAML Authentication is disabled");
            // Forwards to "/" when the application runs at the root context (empty context path),
            // otherwise to the context path itself.
            rd = request.getRequestDispatcher((request.getContextPath().isEmpty()) ? "/" : request.getContextPath());
            rd.forward(request, response);
            return;
        }
        Auth auth = new Auth(SamlUtil.getSamlSettings(), request, response);
        try {
            String domain = null;
            String name = null;
            // processResponse must run first, because isAuthenticated and getNameId read what it
            // parsed.
            auth.processResponse();
            if (auth.isAuthenticated()) {
                logger.log(Level.INFO, "SAML: SAML response has been Authenticated Successfully");
                request.getSession(false).setAttribute("saml", "true");
                request.getSession(false).setAttribute("login_status", "success");
                name = auth.getNameId(); //Gets the username used for Authentication
                String nameID = UserMgmtUtil.getUserMgmtParameter("nameID");//Fetches the nameID format mentioned by user in SAML settings
                logger.log(Level.INFO, "SAML: nameId={0} and name={1}", new String[]{nameID, name});
                if (nameID != null && nameID.equalsIgnoreCase("mailID")) {//mailID is mentioned in nameID format then fetches the Account DO using the given email ID
                    DataObject dataObject = DCUserHandler.getAccountDOEmail(name, "System");
                    // More than one AaaLogin row means the email is shared by several accounts, so
                    // login is refused rather than picking one.
                    if (dataObject.size("AaaLogin") > 1) {
                        logger.log(Level.SEVERE, "Multiple user with same mail ID exists.");
                        request.getSession(false).setAttribute("login_status", "failed");
                        request.getSession(false).setAttribute("skipSAML", "true");
                        request.getSession(false).setAttribute("SAML_errorCode", I18N.getMsg("dc.saml.multiple_account_exists"));
                        request.getSession(false).setAttribute("ERROR_MESSAGE", I18N.getMsg("dc.saml.multiple_account_exists"));
                        request.getSession(false).setAttribute("saml_error_msg", I18N.getMsg("dc.saml.multiple_account_exists"));
                        rd = request.getRequestDispatcher((request.getContextPath().isEmpty()) ? "/" : request.getContextPath());
                        rd.forward(request, response);
                        return;
                    } else if (dataObject == null || dataObject.isEmpty()) {
                        logger.log(Level.SEVERE, "User account validation failed.");
                        request.getSession(false).setAttribute("login_status", "failed");
                        request.getSession(false).setAttribute("skipSAML", "true");
                        request.getSession(false).setAttribute("SAML_errorCode", I18N.getMsg("dc.saml.no_account_exists"));
                        request.getSession(false).setAttribute("ERROR_MESSAGE", "User account validation failed.");
                        request.getSession(false).setAttribute("saml_error_msg", I18N.getMsg("dc.saml.no_account_exists"));
                        rd = request.getRequestDispatcher((request.getContextPath().isEmpty()) ? "/" : request.getContextPath());
                        rd.forward(request, response);
                        return;
                    }
                    logger.log(Level.INFO, "getLoginNameForMail  starts");
                    // Only one account is left at this point; its NAME and DOMAINNAME rebuild the
                    // login name.
                    Row aaaloginRow = dataObject.getRow("AaaLogin");
                    name = (String) aaaloginRow.get("NAME");
                    domain = (String) aaaloginRow.get("DOMAINNAME");
                    // For example, NAME "jdoe" with DOMAINNAME "CORP" gives "CORP\jdoe". With
                    // DOMAINNAME "-" or null the result stays "jdoe" and domain keeps that value.
                    name = (domain == null || domain.equalsIgnoreCase("-")) ? name : domain + "\\" + name;
                }
                // Splits at the first backslash and lowercases the domain, so "CORP\jdoe" becomes
                // domain "corp" and name "jdoe". Without a backslash, domain keeps its earlier
                // value: null, or whatever the email lookup set.
                if (name.contains("\\")) {
                    domain = name.substring(0, name.indexOf('\\')).toLowerCase();
                    name = name.substring(name.indexOf('\\') + 1);
                    logger.log(Level.INFO, "SAML: Domain = {0} Name = {1} ", new String[]{domain, name});
                } else {
                    logger.log(Level.INFO, "SAML: Domain = -- Name = {0}", name);
                }
                // The result is 1 for the same user already logged in, 2 for a different logged-in
                // user, and 0 for no principal.
                int loggedInUser = checkIfUserAlreadyLoggedIn(name, domain, request);
                if (loggedInUser == 1) {
                    logger.log(Level.INFO, "User already authenticated");
                    // The same user already holds a login, so no new container login is started.
                    response.sendRedirect(request.getContextPath());
                    return;
                }
                else if(loggedInUser == 2){
                    // Another user is logged in. The SINGLE_SIGNOUT_ALL API configured for the
                    // parent product is called, then the old session is replaced so the new user's
                    // attributes go into a clean one. Any failure here is wrapped in
                    // DCAPIException and handled by the outer catch.
                    try {
                        RestAPI restAPI = new RestAPI();
                        Properties reqParams = new Properties();
                        Long parentProductId = AdsCommonUtilExtn.getParentProductId();
                        Long apiId = RestAPIUtil.getAPIId(parentProductId,"SINGLE_SIGNOUT_ALL");
                        Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
                        Object responseJSON = restAPI.execute(parentProductId,apiId,reqParams,headerProps,false);
                        logger.log(Level.INFO,"RMM SAML SSO Logout Response :: {0}",responseJSON);
                        request.getSession(false).invalidate();
                        // The new session is marked as SAML and is the one the getSession(false)
                        // calls below write j_username and the domain into.
                        request.getSession(true).setAttribute("saml", "true");
                    }
                    catch (Exception ex) {
                        throw  new DCAPIException(ex);
                    }
                }
                // The account is looked up by name and domain (null becomes "-") in the "System"
                // service.
                if (validateUserAccount(name, domain, request)) {
                    request.getSession(false).setAttribute("j_username", name);
                    request.getSession(false).setAttribute(PAM.DOMAINNAME, domain);
                    // A relative redirect, so the browser goes to j_security_check under the
                    // current path with j_username and the domain waiting in the session.
                    String redirectURL = "j_security_check";

                    response.sendRedirect(redirectURL);

                } else {
                    logger.log(Level.SEVERE, "User account validation failed.");
                    request.getSession(false).setAttribute("login_status", "failed");
                    request.getSession(false).setAttribute("skipSAML", "true");
                    request.getSession(false).setAttribute("SAML_errorCode", I18N.getMsg("dc.saml.no_account_exists"));
                    request.getSession(false).setAttribute("ERROR_MESSAGE", "User account validation failed.");
                    request.getSession(false).setAttribute("saml_error_msg", I18N.getMsg("dc.saml.no_account_exists"));
                    rd = request.getRequestDispatcher((request.getContextPath().isEmpty()) ? "/" : request.getContextPath());
                    rd.forward(request, response);

                }

            } else {

                // In this branch, name and domain are still null. Any existing principal therefore
                // yields 2 (a name never equals null), and that session is discarded before the
                // failure attributes are written.
                int loggedInUser = checkIfUserAlreadyLoggedIn(name, domain, request);
                if (loggedInUser != 0) {
                    request.getSession().invalidate();
                    request.getSession(true);//creating the new session 
                }
                logger.log(Level.WARNING, "Authentication failed");
                request.getSession(false).setAttribute("login_status", "failed");
                request.getSession(false).setAttribute("skipSAML", "true");
                request.getSession(false).setAttribute("ERROR_MESSAGE", "Authentication failed");
                request.getSession(false).setAttribute("SAML_errorCode", "Authentication failed");
                request.getSession(false).setAttribute("saml_error_msg", "Authentication failed");
                rd = request.getRequestDispatcher((request.getContextPath().isEmpty()) ? "/" : request.getContextPath());
                rd.forward(request, response);
            }
        } catch (Exception e) {

            // For a SamlException the error code is shown as "Error Code : " plus its code; other
            // exceptions use their message. saml_error_msg copies whichever SAML_errorCode was
            // set. After forwarding, the exception is rethrown as a ServletException, which doGet
            // and doPost wrap once more.
            logger.log(Level.WARNING, "Authentication failed for user :: {0}", auth.getNameId());
            logger.log(Level.WARNING, "Exception occurred :: ", e);
            request.getSession(false).setAttribute("ERROR_MESSAGE", e.getMessage());
            request.getSession(false).setAttribute("skipSAML", "true");
            if (e instanceof SamlException) {
                request.getSession(false).setAttribute("SAML_errorCode", "Error Code : " + ((SamlException) e).getErrorCode());
            } else {
                request.getSession(false).setAttribute("SAML_errorCode", e.getMessage());
            }
            request.getSession(false).setAttribute("saml_error_msg", request.getSession(false).getAttribute("SAML_errorCode"));
            rd = request.getRequestDispatcher((request.getContextPath().isEmpty()) ? "/" : request.getContextPath());
            rd.forward(request, response);
            throw new ServletException("Exception occurred while processing response", e);
        }
    }

    private boolean validateUserAccount(String userName, String domainName, HttpServletRequest request) throws Exception {
        // "-" is the domain value for accounts without a domain, matching the "-" that
        // processRequest treats as no domain.
        if (domainName == null) {
            domainName = "-";
        }

        DataObject accountDO = AuthDBUtil.getAccountDO(userName, "System", domainName);

        // Success means AuthDBUtil returned a non-null, non-empty account DataObject; the request
        // parameter is not used.
        if ((accountDO != null && !accountDO.isEmpty())) {
            return true;
        }
        logger.log(Level.WARNING, "No such Account Exists for user  - " + userName);
        return false;

    }

    /*
     * This will check whether the user has logged in already by comparing the
     * saml response username and domain name with request.getUserPrincipal
     */
    private int checkIfUserAlreadyLoggedIn(String userName, String domain, HttpServletRequest request) {
        // The active domain comes from AuthUtil's current user credential, not from the request.
        // The username is compared case-insensitively, but a null SAML domain never matches, so a
        // name without a domain always yields 2 when someone is logged in.
        if (request.getUserPrincipal() != null) {
            String activeUsername = request.getUserPrincipal().getName();
            String activeUserDomain = AuthUtil.getUserCredential().getDomainName();

            if (activeUsername.equalsIgnoreCase(userName) && (domain != null && domain.equalsIgnoreCase(activeUserDomain))) {
                logger.log(Level.INFO, "SAML: User {0}\\{1} already logged in", new String[]{userName, domain});
                return 1;
            } else {
                logger.log(Level.INFO, "SAML: Logged in user: {0}\\{1}; but SAML request received for: {2}\\{3}", new String[]{activeUsername, activeUserDomain, userName, domain});
                return 2;
            }
        } else {
            return 0; //returns 0 when no user is logged in yet
        }
    }

    /**
     * doGet and doPost share processRequest. Any exception becomes a ServletException whose
     * message ends with the exception's toString.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException("Exception during SAML authentication" + e);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException("Exception during SAML authentication" + e);
        }
    }
}
