/* Stand-in for the device bridge library's I/O helpers (not served by any registry). */
package org.ixvanix.sdblib.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {
    public static void tryClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
