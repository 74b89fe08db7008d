package com.me.rmm.license.task;

import com.me.devicemanagement.framework.server.task.GlobalTaskListener;
import com.me.rmm.license.core.RMMLicenseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The framework's global task: refreshes the endpoint counts and the licence limit flag. */
public class RMMGlobalTask implements GlobalTaskListener
{
    private static Logger logger = Logger.getLogger("RmmLogger");//No I18N

    @Override
    public void executeTask()
    {
        try {
            RMMLicenseUtil.getInstance().updateManagedEndpointsCount();
            // Skipped when the count update throws, so the stored flag keeps its last value.
            RMMLicenseUtil.getInstance().setLicenseLimitExceededParam();
        }
        catch (Exception e) {
            // Logged and not rethrown.
            logger.log(Level.SEVERE, "Exception in RMM global task", e);//No I18N
        }
    }
}
