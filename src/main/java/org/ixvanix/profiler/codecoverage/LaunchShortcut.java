/*
 * Starts coverage runs from an editor, from a selection or through smartLaunch. Both launch
 * overloads show a dialog when checkTarget reports no connected device and otherwise hand over to
 * the superclass. New configurations use the type looked up in getLaunchConfigType and are set to
 * launch in the background. setDefaultProfileAttributes also raises the canInitialize flag, which
 * isCanInitialize reports until setCanInitialize changes it.
 */
package org.ixvanix.profiler.codecoverage;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.linuxtools.profiling.launch.ProfileLaunchPlugin;
import org.eclipse.linuxtools.profiling.launch.ProfileLaunchShortcut;
import org.eclipse.ui.IEditorPart;
import org.ixvanix.common.gom.launch.GomLaunchData;
import org.ixvanix.common.gom.launch.IGomSmartLaunchShortcut;
import org.ixvanix.common.util.SWTUtil;

public class LaunchShortcut extends ProfileLaunchShortcut implements IGomSmartLaunchShortcut {
	/**
	 * Becomes true only when setDefaultProfileAttributes or an outside caller of setCanInitialize
	 * sets it.
	 */
	private boolean canInitialize;
	
	@Override
	public void launch(IEditorPart editorpart, String mode) {
		if (ProfileLaunchPlugin.checkTarget() == 0) {
			showErrorDialog("Cannot run Code Coverage",
					"No device is connected", null);
		}
		else {
			super.launch(editorpart,mode);
		}
	}	

	@Override
	public void launch(ISelection selection, String mode) {
		if (ProfileLaunchPlugin.checkTarget() == 0) {
			showErrorDialog("Cannot run Code Coverage",
					"No device is connected", null);
		}
		else {
			super.launch(selection,mode);
		}
	}

	protected ILaunchConfigurationType getLaunchConfigType() {
		return getLaunchManager().getLaunchConfigurationType("%coverageProfileConfigTypeID"); //$NON-NLS-1$
	}

	protected void setDefaultProfileAttributes(ILaunchConfigurationWorkingCopy config)
			throws CoreException {
		setCanInitialize(true);
		config.setAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", true);
	}

	public void setCanInitialize(boolean canInitialize) {
		this.canInitialize = canInitialize;
	}

	public boolean isCanInitialize() {
		return canInitialize;
	}

	@Override
	public void smartLaunch(final GomLaunchData launchData) {
		// The configuration is created on the calling thread, and the launch itself runs on the UI
		// thread through syncExec, which blocks until DebugUITools.launch returns.
		final ILaunchConfiguration config = super.createConfiguration(launchData.getProject(), launchData.getMode());
		SWTUtil.syncExec(new Runnable() {
			@Override
			public void run() {
				DebugUITools.launch(config, launchData.getMode());
			}
		});
	}
}
