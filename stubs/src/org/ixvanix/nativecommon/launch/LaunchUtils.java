/* Stand-in for the IDE's launch helpers (not served by any registry). */
package org.ixvanix.nativecommon.launch;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.ixvanix.sdblib.IDevice;

public class LaunchUtils {
    /** Every project of this stand-in builds an executable. */
    public static void verifyExecutableProject(IProject project) {
    }

    public static boolean isX86(String arch) {
        return arch != null && arch.matches("x86.*|i[3-6]86|amd64");
    }

    public static IDevice getDeviceFromLaunchConfiguration(ILaunchConfiguration config, IDevice[] devices)
            throws CoreException {
        String id = config.getAttribute("org.ixvanix.common.launch.device.id", "");
        for (IDevice device : devices) {
            if (getDeviceId(device).equals(id)) {
                return device;
            }
        }
        return null;
    }

    public static String getDeviceId(IDevice device) {
        return device.toString();
    }

    public static void newCoreException(String message, Throwable cause) throws CoreException {
        throw new CoreException(Status.error(message, cause));
    }
}
