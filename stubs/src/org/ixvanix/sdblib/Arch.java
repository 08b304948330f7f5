/* Stand-in for the device bridge library's CPU architecture enum (not served by any registry). */
package org.ixvanix.sdblib;

public enum Arch {
    X86, ARM
}
