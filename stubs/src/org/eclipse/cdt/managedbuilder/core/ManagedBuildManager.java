/*
 * Stand-in for CDT's managed build manager (not served by any registry). A project's settings live
 * in its project-scoped preferences, the file <project>/.settings/stubs.prefs:
 * "configuration=Release" picks the active build configuration (Debug when absent), and
 * "env/NAME=value" sets a build environment variable (see CCorePlugin).
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class ManagedBuildManager {
    public static class BuildConfiguration implements IManagedBuildInfo, IConfiguration, ICConfigurationDescription {
        public final IEclipsePreferences settings;

        BuildConfiguration(IProject project) {
            settings = new ProjectScope(project).getNode("stubs");
        }

        @Override
        public String getName() {
            return settings.get("configuration", "Debug");
        }

        @Override
        public String getConfigurationName() {
            return getName();
        }

        @Override
        public IConfiguration getDefaultConfiguration() {
            return this;
        }
    }

    public static IManagedBuildInfo getBuildInfo(IProject project) {
        return new BuildConfiguration(project);
    }

    public static ICConfigurationDescription getDescriptionForConfiguration(IConfiguration config) {
        return (BuildConfiguration) config;
    }
}
