/* Stand-in for CDT's build environment variable (not served by any registry). */
package org.eclipse.cdt.core.envvar;

public interface IEnvironmentVariable {
    String getName();

    String getValue();
}
