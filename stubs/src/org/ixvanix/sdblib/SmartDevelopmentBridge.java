/* Stand-in for the device bridge (not rebuilt): lists this machine as the one device while the system property device.version is set. */
package org.ixvanix.sdblib;

public class SmartDevelopmentBridge {
    private static final SmartDevelopmentBridge BRIDGE = new SmartDevelopmentBridge();

    public static SmartDevelopmentBridge getBridge() {
        return BRIDGE;
    }

    public IDevice[] getDevices() {
        return System.getProperty("device.version") == null ? new IDevice[0] : new IDevice[] { new LocalDevice() };
    }
}
