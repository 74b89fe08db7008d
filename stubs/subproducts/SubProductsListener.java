/* Part of the sub-products stand-in: starts it with the web application and stops it with it. */
package subproducts;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class SubProductsListener implements ServletContextListener
{
    public void contextInitialized(ServletContextEvent event)
    {
        try {
            SubProductsStandIn.getInstance().start();
        }
        catch (Exception e) {
            throw new IllegalStateException("Can't start the sub-products stand-in", e);
        }
    }

    public void contextDestroyed(ServletContextEvent event)
    {
        SubProductsStandIn.getInstance().stop();
    }
}
