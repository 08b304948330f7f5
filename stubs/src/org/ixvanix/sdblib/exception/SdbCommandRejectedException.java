/* Stand-in for the device bridge library's SdbCommandRejectedException (not served by any registry). */
package org.ixvanix.sdblib.exception;

public class SdbCommandRejectedException extends Exception {
    private static final long serialVersionUID = 1L;
}
