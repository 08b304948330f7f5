/* Stand-in for the profiling framework's plug-in (not served by any registry): one profiling run at a time, and the device count. */
package org.eclipse.linuxtools.profiling.launch;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.ixvanix.sdblib.SmartDevelopmentBridge;

public class ProfileLaunchPlugin {
    private static volatile boolean profiling;

    public static Shell getActiveWorkbenchShell() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        return window == null ? null : window.getShell();
    }

    public static int checkTarget() {
        return SmartDevelopmentBridge.getBridge().getDevices().length;
    }

    public static boolean isProfiling() {
        return profiling;
    }

    public static void startProfiling() {
        profiling = true;
    }

    public static void stopProfiling() {
        profiling = false;
    }
}
