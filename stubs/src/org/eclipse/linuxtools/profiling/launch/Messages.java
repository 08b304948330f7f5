/* Stand-in for the profiling framework's messages (not served by any registry): a key stands for its own text. */
package org.eclipse.linuxtools.profiling.launch;

public final class Messages {
    public static String getString(String key) {
        return key;
    }
}
