/*
 * Blocks any request whose normalized URI exactly matches an entry in a comma-separated list read
 * from the filter's "restrictedURLs" init parameter. Such a request gets a 403 JSON error body and
 * is not passed on; every other request continues down the chain unchanged.
 */
package com.me.rmm.common.filter;

import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

public class RMMRestrictionFilter implements Filter {

    /**
     * Empty by default, so nothing is blocked when the init parameter is absent. Matching uses
     * List.contains, so an entry must equal the normalized URI exactly.
     */
    private List restrictionList = new ArrayList();
    private static Logger logger = Logger.getLogger("RMMLogger");
    
    public void init(FilterConfig filterConfig) throws ServletException {
        String restrictedURLs = filterConfig.getInitParameter("restrictedURLs");
        if(restrictedURLs != null) {
            // split does not trim, so "/api/a, /api/b" yields " /api/b" with a leading space,
            // which never matches a URI.
            restrictionList = Arrays.asList(restrictedURLs.split(","));
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // Entries are compared against SecurityUtil's normalized form of the URI rather than the
        // raw request string; the casts assume an HTTP request and response.
        String currURI = SecurityUtil.getNormalizedRequestURI((HttpServletRequest) request);
        boolean isRestricted = this.restrictionList.contains(currURI);
        if(isRestricted){
            logger.log(Level.WARNING,"RMMRestrictionFilter :: Access restricted for {0}", currURI);
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.setStatus( HttpServletResponse.SC_FORBIDDEN );
            httpResponse.setHeader("Content-Type","application/json;charset=UTF-8");
            PrintWriter pout=httpResponse.getWriter();
            // The body is the JSON form of an APIException carrying the FORBIDDEN status and code
            // RESTRICTED0001.
            pout.print(new APIException(Response.Status.FORBIDDEN,"RESTRICTED0001","Unauthorized access to Forbidden API").toJSONObject().toString());
            pout.close();
            // Returning without calling filterChain.doFilter means the target resource never runs
            // for this request.
            return;
        }
        filterChain.doFilter(request, response);
    }

    public void destroy() {
        this.restrictionList = null;
    }
}
