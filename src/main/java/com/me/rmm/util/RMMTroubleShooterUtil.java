package com.me.rmm.util;

import com.adventnet.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMTroubleShooterUtil
{
    private static Logger logger = Logger.getLogger("RmmLogger");//No I18N
    private static RMMTroubleShooterUtil rmmTroubleShooterUtil = null;

    public static synchronized RMMTroubleShooterUtil getInstance()
    {
        if (rmmTroubleShooterUtil == null) {
            rmmTroubleShooterUtil = new RMMTroubleShooterUtil();
        }
        return rmmTroubleShooterUtil;
    }

    /** Logs the root cause and the solution that the message bundle holds for a startup failure reason. */
    public void getRootCauseSolutionForStartupFailure(String reason) throws Exception
    {
        // Keys follow the reason, e.g. reason "X" reads "rmm.troubleshoot.X.rootcause" and
        // "rmm.troubleshoot.X.solution". Nothing is returned; the only result is the log line.
        String rootCause = I18N.getMsg("rmm.troubleshoot." + reason + ".rootcause");//No I18N
        String solution = I18N.getMsg("rmm.troubleshoot." + reason + ".solution");//No I18N
        logger.log(Level.WARNING, "Startup failure reason : {0} Root cause : {1} Solution : {2}", new Object[]{reason, rootCause, solution});//No I18N
    }
}
