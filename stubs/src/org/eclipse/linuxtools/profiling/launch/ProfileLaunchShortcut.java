/*
 * Stand-in for the profiling framework's launch shortcut (not served by any registry): launches the
 * selected project's configuration of the subclass's type, made on first use.
 */
package org.eclipse.linuxtools.profiling.launch;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.ixvanix.nativecommon.ProjectUtil;

public abstract class ProfileLaunchShortcut implements ILaunchShortcut {
    protected abstract ILaunchConfigurationType getLaunchConfigType();

    protected abstract void setDefaultProfileAttributes(ILaunchConfigurationWorkingCopy config) throws CoreException;

    @Override
    public void launch(IEditorPart editor, String mode) {
        launch(Adapters.adapt(editor.getEditorInput(), IResource.class), mode);
    }

    @Override
    public void launch(ISelection selection, String mode) {
        if (selection instanceof IStructuredSelection) {
            launch(Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class), mode);
        }
    }

    private void launch(IResource resource, String mode) {
        if (resource == null) {
            return;
        }
        IProject project = resource.getProject();
        try {
            for (ILaunchConfiguration config : getLaunchManager().getLaunchConfigurations(getLaunchConfigType())) {
                // Here the first configuration of this type that names the project is launched.
                // The profiling framework's shortcut also matches the program path and lets the
                // user choose when several configurations match.
                if (project.getName().equals(config.getAttribute(ProjectUtil.PROJECT_ATTR, ""))) {
                    DebugUITools.launch(config, mode);
                    return;
                }
            }
        } catch (CoreException e) {
            e.printStackTrace();
        }
        ILaunchConfiguration config = createConfiguration(project, mode);
        if (config != null) {
            DebugUITools.launch(config, mode);
        }
    }

    public static void showErrorDialog(String title, String message, Throwable cause) {
        Display.getDefault().syncExec(() -> MessageDialog.openError(ProfileLaunchPlugin.getActiveWorkbenchShell(),
                title, message));
    }

    protected ILaunchManager getLaunchManager() {
        return DebugPlugin.getDefault().getLaunchManager();
    }

    protected ILaunchConfiguration createConfiguration(IProject project, String mode) {
        try {
            ILaunchConfigurationWorkingCopy config = getLaunchConfigType().newInstance(null,
                    getLaunchManager().generateLaunchConfigurationName(project.getName()));
            config.setAttribute(ProjectUtil.PROJECT_ATTR, project.getName());
            setDefaultProfileAttributes(config);
            return config.doSave();
        } catch (CoreException e) {
            e.printStackTrace();
            return null;
        }
    }
}
