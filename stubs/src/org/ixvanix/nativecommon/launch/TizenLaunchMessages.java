/* Stand-in for the IDE's launch messages (not served by any registry). */
package org.ixvanix.nativecommon.launch;

public class TizenLaunchMessages {
    public static final String LAUNCH_APPLICATION = "Launching the application";
    public static final String PREPARE_TO_LAUNCH = "Preparing to launch";
    public static final String NO_TARGET = "No device is connected";
}
