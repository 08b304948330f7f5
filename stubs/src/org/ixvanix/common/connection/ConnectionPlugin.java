/* Stand-in for the IDE's connection plug-in (not served by any registry): the current device is the bridge's first device. */
package org.ixvanix.common.connection;

import org.ixvanix.sdblib.IDevice;
import org.ixvanix.sdblib.SmartDevelopmentBridge;

public class ConnectionPlugin {
    private static final ConnectionPlugin PLUGIN = new ConnectionPlugin();

    public static ConnectionPlugin getDefault() {
        return PLUGIN;
    }

    public IDevice getCurrentDevice() {
        IDevice[] devices = SmartDevelopmentBridge.getBridge().getDevices();
        return devices.length == 0 ? null : devices[0];
    }
}
