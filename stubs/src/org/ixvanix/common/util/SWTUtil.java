/* Stand-in for the IDE's SWT helpers (not served by any registry). */
package org.ixvanix.common.util;

import org.eclipse.swt.widgets.Display;

public class SWTUtil {
    public static void syncExec(Runnable runnable) {
        Display.getDefault().syncExec(runnable);
    }
}
