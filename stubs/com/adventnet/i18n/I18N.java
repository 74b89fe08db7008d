/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.adventnet.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N
{
    /** The message of the key from the RmmMessages bundle; the key itself when the bundle has none. */
    public static String getMsg(String key)
    {
        try {
            return ResourceBundle.getBundle("RmmMessages").getString(key);
        }
        catch (MissingResourceException e) {
            return key;
        }
    }
}
