/* Stand-in for the IDE's device launch command holder (not served by any registry). */
package org.ixvanix.nativecommon.launch;

import org.ixvanix.common.ui.view.console.ConsoleManager;
import org.ixvanix.sdblib.IDevice;

public class TizenLaunchCommand {
    final IDevice device;
    final ConsoleManager console;

    public TizenLaunchCommand(IDevice device, ConsoleManager console) {
        this.device = device;
        this.console = console;
    }
}
