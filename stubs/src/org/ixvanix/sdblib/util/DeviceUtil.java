/* Stand-in for the device bridge library's device helpers (not served by any registry). */
package org.ixvanix.sdblib.util;

import org.ixvanix.sdblib.IDevice;

public class DeviceUtil {
    public static boolean isOnline(IDevice device) {
        return device != null;
    }
}
