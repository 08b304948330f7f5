/* Stand-in for CDT's managed build information (not served by any registry). */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {
    IConfiguration getDefaultConfiguration();

    String getConfigurationName();
}
