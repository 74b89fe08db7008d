/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.devicemanagement.framework.server.task;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the global task listeners and runs them all once a day. */
public class GlobalTaskHandler
{
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final GlobalTaskHandler INSTANCE = new GlobalTaskHandler();
    private final List<GlobalTaskListener> listeners = new CopyOnWriteArrayList<>();

    private GlobalTaskHandler()
    {
        new Timer("GlobalTaskTimer", true).scheduleAtFixedRate(new TimerTask() {
            public void run()
            {
                runGlobalTasks();
            }
        }, DAY, DAY);
    }

    public static GlobalTaskHandler getInstance()
    {
        return INSTANCE;
    }

    public void addGlobalTaskListener(GlobalTaskListener listener)
    {
        listeners.add(listener);
    }

    public void runGlobalTasks()
    {
        listeners.forEach(GlobalTaskListener::executeTask);
    }
}
