/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.adventnet.tools.prevalent;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** The per-component properties of one product's entry in a licence file. */
public class Details
{
    private final Map<String, Properties> componentProperties = new HashMap<>();

    public void setComponentProperties(String component, Properties properties)
    {
        componentProperties.put(component, properties);
    }

    public Properties getComponentProperties(String component)
    {
        return componentProperties.get(component);
    }
}
