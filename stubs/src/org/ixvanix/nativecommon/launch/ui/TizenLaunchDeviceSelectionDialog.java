/* Stand-in for the IDE's device selection dialog (not served by any registry): a plain list of the devices. */
package org.ixvanix.nativecommon.launch.ui;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.ixvanix.sdblib.IDevice;

public class TizenLaunchDeviceSelectionDialog extends ElementListSelectionDialog {
    public TizenLaunchDeviceSelectionDialog(Shell shell, IDevice[] devices) {
        super(shell, new LabelProvider());
        setTitle("Select a device");
        setElements(devices);
    }

    public IDevice getSelectedDevice() {
        return (IDevice) getFirstResult();
    }
}
