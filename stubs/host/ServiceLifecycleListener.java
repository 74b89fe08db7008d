/* Stand-in for the host server's service lifecycle: creates and starts RMMService with the web application, stops and destroys it at the end. */
package host;

import com.adventnet.mfw.service.Service;
import com.me.rmm.util.RMMService;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ServiceLifecycleListener implements ServletContextListener
{
    private Service service;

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
