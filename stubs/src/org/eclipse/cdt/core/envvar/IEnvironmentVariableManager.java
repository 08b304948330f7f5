/* Stand-in for CDT's build environment (not served by any registry). */
package org.eclipse.cdt.core.envvar;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface IEnvironmentVariableManager {
    IEnvironmentVariable[] getVariables(ICConfigurationDescription description, boolean resolveMacros);
}
