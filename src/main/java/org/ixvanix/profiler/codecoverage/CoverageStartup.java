/*
 * At early startup the Code Coverage preference defaults are stored first, then one UI-thread
 * runnable registers this object as a window listener and passes every window already open through
 * windowOpened, the same path that later windows take.
 */
package org.ixvanix.profiler.codecoverage;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.ixvanix.nativecommon.Activator;
import org.ixvanix.profiler.codecoverage.ui.SourceClickHandler;
import org.ixvanix.profiler.preference.CoveragePreferencePage;

/**
 * Sets the preference defaults and adds the report and source part listeners to every workbench
 * window, open now or opened later.
 */
public class CoverageStartup implements IStartup, IWindowListener {

	@Override
	public void earlyStartup() {
		CoveragePreferencePage.initializeDefaultValues(Activator.getDefault().getPreferenceStore());
		final IWorkbench workbench = PlatformUI.getWorkbench();
		// earlyStartup runs off the UI thread, so the listener work is queued to the display
		// thread with asyncExec.
		workbench.getDisplay().asyncExec(() -> {
			workbench.addWindowListener(this);
			for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
				windowOpened(window);
			}
		});
	}

	@Override
	public void windowOpened(IWorkbenchWindow window) {
		// Each window gets its own new ReportEditor, but the source handler is one shared
		// instance, so its annotated flag is the same in every window.
		window.getPartService().addPartListener(new ReportEditor());
		window.getPartService().addPartListener(SourceClickHandler.getSourceClickHandler());
	}

	@Override
	public void windowActivated(IWorkbenchWindow window) {
	}

	@Override
	public void windowDeactivated(IWorkbenchWindow window) {
	}

	@Override
	public void windowClosed(IWorkbenchWindow window) {
	}
}
