/* Stand-in for the IDE's install paths (not served by any registry): the SDK folder is the system property sdk.path. */
package org.ixvanix.common.core.application;

public class InstallPathConfig {
    public static String getSDKPath() {
        return System.getProperty("sdk.path");
    }
}
