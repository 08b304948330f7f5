/* Stand-in for CDT's build configuration (not served by any registry). */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {
    String getName();
}
