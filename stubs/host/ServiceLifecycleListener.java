/* Stand-in for the host server's service lifecycle: creates and starts RMMService with the web application, stops and destroys it at the end. */
package host;

import com.adventnet.mfw.service.Service;
import com.me.rmm.util.RMMService;

import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ServiceLifecycleListener implements ServletContextListener
{
    /**
     * The host's log of the service, written straight to the console: at a JVM shutdown (Ctrl-C) the
     * JDK closes its log handlers, and the service's stop messages would be lost.
     */
    private static final Logger RMM_LOGGER = new Logger("RmmLogger", null) {
        public void log(LogRecord record)
        {
            if (isLoggable(record.getLevel())) {
                System.err.print(new SimpleFormatter().format(record));
            }
        }
    };
    private Service service;

    static {
        LogManager.getLogManager().addLogger(RMM_LOGGER);
    }

    public void contextInitialized(ServletContextEvent event)
    {
        try {
            service = new RMMService();
            service.create(null);
            service.start();
        }
        catch (Exception e) {
            throw new IllegalStateException("RMMService failed to start", e);
        }
    }

    public void contextDestroyed(ServletContextEvent event)
    {
        try {
            service.stop();
            service.destroy();
        }
        catch (Exception e) {
            throw new IllegalStateException("RMMService failed to stop", e);
        }
    }
}
