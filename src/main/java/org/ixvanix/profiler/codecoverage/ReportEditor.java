/*
 * A part listener that acts only when an editor becomes visible. If the editor's input is the file
 * report.txt directly inside the project's Coverage_Report folder, it initializes the coverage
 * views for that project from the file. Every other event is ignored.
 */
package org.ixvanix.profiler.codecoverage;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.ixvanix.profiler.codecoverage.ui.ViewInitializer;

public class ReportEditor implements IPartListener2 {

	@Override
	public void partActivated(IWorkbenchPartReference partRef) {
	}

	@Override
	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	@Override
	public void partClosed(IWorkbenchPartReference partRef) {
	}

	@Override
	public void partDeactivated(IWorkbenchPartReference partRef) {
	}

	@Override
	public void partOpened(IWorkbenchPartReference partRef) {
	}

	@Override
	public void partHidden(IWorkbenchPartReference partRef) {
	}

	@Override
	public void partVisible(IWorkbenchPartReference partRef) {
		// getPart(false) does not restore a part that has not been created yet; such a part gives
		// null and fails the instanceof test.
		IWorkbenchPart part = partRef.getPart(false);
		if (part instanceof IEditorPart) {
			IEditorPart editor = (IEditorPart) part;
			IFile file = editor.getEditorInput().getAdapter(IFile.class);
			if (file != null) {
				IProject project = file.getProject();
				if (project != null && file.getName().equals("report.txt")) { //$NON-NLS-1$
					String filePath = file.getLocation().toOSString();
					
					// Compares full OS paths: /work/app/Coverage_Report/report.txt matches, but
					// /work/app/other/report.txt does not.
					if ((project.getLocation().toOSString() + File.separator + "Coverage_Report" + File.separator + "report.txt").equals(filePath)) {
						new ViewInitializer(project).init(filePath, null);
					}
				}
			}
		}
		
	}

	@Override
	public void partInputChanged(IWorkbenchPartReference partRef) {
	}
}
