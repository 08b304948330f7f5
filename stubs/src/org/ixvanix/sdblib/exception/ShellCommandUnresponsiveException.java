/* Stand-in for the device bridge library's ShellCommandUnresponsiveException (not served by any registry). */
package org.ixvanix.sdblib.exception;

public class ShellCommandUnresponsiveException extends Exception {
    private static final long serialVersionUID = 1L;
}
