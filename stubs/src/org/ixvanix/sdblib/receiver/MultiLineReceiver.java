/* Stand-in for the device bridge library's shell output receiver (not served by any registry). */
package org.ixvanix.sdblib.receiver;

import java.io.IOException;

public abstract class MultiLineReceiver {
    public abstract void processNewLines(String[] lines);

    /** Nothing is buffered here, so there is nothing left to hand on. */
    public void close() throws IOException {
    }
}
