/* Stand-in for the IDE's build settings (not served by any registry): the extra compiler options of the next build. */
package org.ixvanix.nativecommon.build;

public class CommonConfigurationManager {
    private static String miscToolOptions = "";

    public static void setMiscToolOptions(String options) {
        miscToolOptions = options;
    }

    public static String getMiscToolOptions() {
        return miscToolOptions;
    }
}
