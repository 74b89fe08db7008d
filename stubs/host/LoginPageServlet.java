/* Stand-in for the host server's login page: opens the session and shows the login and SAML status messages. */
package host;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginPageServlet extends HttpServlet
{
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        HttpSession session = request.getSession(true);
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().print("<html><body><h1>RMM Central login</h1><p id=\"login_status\">" + escape(session.getAttribute("login_status"))
                + "</p><p id=\"saml_error_msg\">" + escape(session.getAttribute("saml_error_msg")) + "</p></body></html>");
    }

    private static String escape(Object value)
    {
        return (value == null) ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
