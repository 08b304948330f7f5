/* Stand-in for the device bridge library's device interface (not served by any registry); LocalDevice implements it. */
package org.ixvanix.sdblib;

import java.io.File;
import java.io.IOException;

import org.ixvanix.sdblib.exception.SdbCommandRejectedException;
import org.ixvanix.sdblib.exception.ShellCommandUnresponsiveException;
import org.ixvanix.sdblib.exception.TimeoutException;
import org.ixvanix.sdblib.receiver.MultiLineReceiver;
import org.ixvanix.sdblib.service.SyncService;

public interface IDevice {
    interface PlatformInfo {
        String getPlatformVersion();
    }

    Process executeShellCommand(String command, boolean root) throws IOException;

    void executeShellCommand(String command) throws SdbCommandRejectedException, IOException;

    void executeShellCommand(String command, MultiLineReceiver receiver) throws TimeoutException,
            SdbCommandRejectedException, ShellCommandUnresponsiveException, IOException;

    SyncService getSyncService() throws TimeoutException, SdbCommandRejectedException, IOException;

    File getFileEntry(String remotePath);

    PlatformInfo getPlatformInfo() throws TimeoutException, SdbCommandRejectedException, IOException;

    Arch getArch();
}
