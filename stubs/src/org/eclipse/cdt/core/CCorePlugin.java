/*
 * Stand-in for CDT's core plug-in (not served by any registry). The build environment is this
 * process's environment overlaid with the project's "env/NAME=value" settings (see
 * ManagedBuildManager).
 */
package org.eclipse.cdt.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager.BuildConfiguration;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class CCorePlugin implements IEnvironmentVariableManager {
    private static final CCorePlugin PLUGIN = new CCorePlugin();

    private record Variable(String getName, String getValue) implements IEnvironmentVariable {
    }

    public static CCorePlugin getDefault() {
        return PLUGIN;
    }

    public IEnvironmentVariableManager getBuildEnvironmentManager() {
        return this;
    }

    /**
     * In this stub resolveMacros is ignored and values come back as stored, while CDT resolves
     * macros in them when it is true; any description other than a BuildConfiguration fails the
     * cast below.
     */
    @Override
    public IEnvironmentVariable[] getVariables(ICConfigurationDescription description, boolean resolveMacros) {
        Map<String, String> variables = new HashMap<>(System.getenv());
        Preferences env = ((BuildConfiguration) description).settings.node("env");
        try {
            for (String name : env.keys()) {
                variables.put(name, env.get(name, ""));
            }
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        return variables.entrySet().stream().map(v -> new Variable(v.getKey(), v.getValue()))
                .toArray(IEnvironmentVariable[]::new);
    }
}
