/*
 * Stand-in for the IDE's native launch delegate (not served by any registry). The build runs
 * <sdk>/tools/ninja in <project>/<active configuration>/ with the options last given to
 * CommonConfigurationManager.setMiscToolOptions in the environment variable MISC_TOOL_OPTIONS.
 * This machine is the device, so deploying and the checks have nothing to do.
 */
package org.ixvanix.nativecommon.launch;

import java.io.File;
import java.io.IOException;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.ixvanix.common.core.application.InstallPathConfig;
import org.ixvanix.common.ui.view.console.ConsoleManager;
import org.ixvanix.nativecommon.ProjectUtil;
import org.ixvanix.nativecommon.build.CommonConfigurationManager;
import org.ixvanix.sdblib.IDevice;

public abstract class TizenLaunchDelegate extends LaunchConfigurationDelegate {
    protected TizenLaunchCommand tizenCommand;
    protected ConsoleManager launchConsole;
    protected IDevice currentDevice;

    @Override
    public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor)
            throws CoreException {
        IProject project = ProjectUtil.getProject(configuration);
        ProcessBuilder pb = new ProcessBuilder(InstallPathConfig.getSDKPath() + File.separator + "tools"
                + File.separator + "ninja").inheritIO();
        pb.directory(new File(project.getLocation().toFile(), getBuildConfigName(configuration)));
        pb.environment().put("MISC_TOOL_OPTIONS", CommonConfigurationManager.getMiscToolOptions());
        try {
            if (pb.start().waitFor() != 0) {
                newCoreException("Build failed in " + pb.directory(), null);
            }
        } catch (IOException | InterruptedException e) {
            newCoreException("Build failed in " + pb.directory(), e);
        } finally {
            project.refreshLocal(IProject.DEPTH_INFINITE, monitor);
        }
        // Returning false tells the debug platform not to run its own workspace build before the
        // launch, so the ninja run above is the only build.
        return false;
    }

    protected void newCoreException(String message, Throwable cause) throws CoreException {
        LaunchUtils.newCoreException(message, cause);
    }

    protected void activateProgressView() {
    }

    protected void verifyCProjectConfigurationSettings(ILaunchConfiguration configuration) {
    }

    protected void verifyBuildConfiguration(ILaunchConfiguration configuration, String mode,
            IProgressMonitor monitor) {
    }

    protected void setConsole(ILaunchConfiguration configuration) {
        launchConsole = new ConsoleManager(configuration.getName());
    }

    protected void deployApplication(ILaunchConfiguration configuration, IProgressMonitor monitor) {
    }

    /** Only the active configuration exists here. */
    protected IConfiguration getBuildConfiguration(String name, IProject project) {
        return ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
    }

    protected String getBuildConfigName(ILaunchConfiguration configuration) throws CoreException {
        return ManagedBuildManager.getBuildInfo(ProjectUtil.getProject(configuration)).getConfigurationName();
    }
}
