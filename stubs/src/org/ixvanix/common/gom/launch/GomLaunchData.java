/* Stand-in for the IDE's smart launch data (not served by any registry). */
package org.ixvanix.common.gom.launch;

import org.eclipse.core.resources.IProject;

public class GomLaunchData {
    private final IProject project;
    private final String mode;

    public GomLaunchData(IProject project, String mode) {
        this.project = project;
        this.mode = mode;
    }

    public IProject getProject() {
        return project;
    }

    public String getMode() {
        return mode;
    }
}
