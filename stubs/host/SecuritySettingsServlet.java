/* Stand-in for the host server's security settings page: scores the settings through the implementation named in its init-param and answers the model as JSON. */
package host;

import com.me.ems.framework.securitysettings.api.core.SecuritySettingsAPI;
import com.me.ems.framework.securitysettings.api.v1.model.SecuritySettingsModel;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SecuritySettingsServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        SecuritySettingsModel secModel = new SecuritySettingsModel();
        try {
            SecuritySettingsAPI securitySettings = (SecuritySettingsAPI)Class.forName(getInitParameter("securitySettingsImpl")).getDeclaredConstructor().newInstance();
            securitySettings.getSecuritySettings(secModel);
        }
        catch (Exception e) {
            throw new ServletException(e);
        }
        response.setContentType("application/json");
        response.getWriter().print(new JSONObject().put("totalScore", secModel.getBasicSettingTotalScore()).put("secureScore", secModel.getBasicSettingSecureScore())
                .put("basicSettings", secModel.getBasicSettings()));
    }
}
