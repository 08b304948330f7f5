/*
 * Static helpers that run shell commands on the device currently selected in the connection plugin
 * and copy files back from it. runApplication hands back a process handle so the caller can keep
 * track of the program it started. runCommand runs a command and returns nothing. pull opens a
 * sync service for one transfer. Failures are printed and not thrown, so callers see only null or
 * false.
 */
package org.ixvanix.profiler.codecoverage;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.linuxtools.profiling.launch.Messages;
import org.eclipse.linuxtools.profiling.launch.ProfileLaunchPlugin;
import org.ixvanix.common.connection.ConnectionPlugin;
import org.ixvanix.sdblib.IDevice;
import org.ixvanix.sdblib.exception.SdbCommandRejectedException;
import org.ixvanix.sdblib.exception.TimeoutException;
import org.ixvanix.sdblib.service.SyncResult;
import org.ixvanix.sdblib.service.SyncService;

public class CommandManager {
    /**
     * Uses the two-argument executeShellCommand with false and returns null when it throws
     * IOException; LaunchDelegate.runApplication checks for that null.
     */
    public static Process runApplication(String command) {
        IDevice device = ConnectionPlugin.getDefault().getCurrentDevice();
        Process rtProc = null;
        try {
            rtProc = device.executeShellCommand(command, false);
        } catch (IOException e) {
            e.printStackTrace();
        }     
        return rtProc;
    }
    
    /**
     * A rejected command or an I/O failure is only printed, so the caller cannot tell whether the
     * command ran.
     */
    public static void runCommand(String command)
    {
        try {
            IDevice device = ConnectionPlugin.getDefault().getCurrentDevice();
            device.executeShellCommand(command);
        } catch (SdbCommandRejectedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean pull(String remoteFilePath, String localFilePath)
    {
        IDevice device = null;
        SyncService syncService = null;
        try {
            device = ConnectionPlugin.getDefault()
                    .getCurrentDevice();
            syncService = device.getSyncService();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (SdbCommandRejectedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // syncService is still null when any of the three exceptions was caught; the dialog
        // reports this and the device is not used further.
        if (syncService == null) {
            MessageDialog.openError(
                    ProfileLaunchPlugin.getActiveWorkbenchShell(),
                    Messages.getString("ProfileLaunchShortcut.Coverage_Launcher"), //$NON-NLS-1$
                    "SyncService is null"); //$NON-NLS-1$
            
            return false;
        }
        
        // The remote path is resolved to a file entry on the same device, and the service is
        // closed after this single transfer, so each call opens a fresh one.
        SyncResult result = syncService.pull(device.getFileEntry(remoteFilePath), localFilePath);
        syncService.close();
        
        return result.isOk();
    }
}
