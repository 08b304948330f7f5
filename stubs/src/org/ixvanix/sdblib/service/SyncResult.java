/* Stand-in for the device bridge library's file transfer result (not served by any registry). */
package org.ixvanix.sdblib.service;

public class SyncResult {
    private final boolean ok;

    SyncResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }
}
