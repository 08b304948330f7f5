/* Stand-in for the device bridge library's TimeoutException (not served by any registry). */
package org.ixvanix.sdblib.exception;

public class TimeoutException extends Exception {
    private static final long serialVersionUID = 1L;
}
