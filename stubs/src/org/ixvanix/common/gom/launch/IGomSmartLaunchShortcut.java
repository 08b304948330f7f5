/* Stand-in for the IDE's smart launch shortcut interface (not served by any registry). */
package org.ixvanix.common.gom.launch;

public interface IGomSmartLaunchShortcut {
    void smartLaunch(GomLaunchData launchData);
}
