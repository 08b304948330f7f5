/*
 * Clears all coverage markers in a project whenever a text document changes, so no marker stays on
 * a line number that the edit may have shifted. The project comes from the file of the active text
 * editor, not from the changed document itself, and each step returns early when the window, page,
 * editor or file is missing.
 */
package org.ixvanix.profiler.codecoverage.ui;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

public class DocumentChangeListener implements IDocumentListener {

	@Override
	public void documentAboutToBeChanged(DocumentEvent event) {
	}

	@Override
	public void documentChanged(DocumentEvent event) {

		final IDocument document = event.getDocument();

		final IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		if (workbenchWindow == null) {
			return;
		}

		final IWorkbenchPage workbenchPage = workbenchWindow.getActivePage();
		if (workbenchPage == null) {
			return;
		}

		final IEditorPart editor = workbenchPage.getActiveEditor();
		if (editor == null) {
			return;
		}

		if (!(editor instanceof ITextEditor)) {
			return;
		}

		// An editor input that does not adapt to IFile gives null and leaves every marker in
		// place.
		final IFile iFile = editor.getEditorInput().getAdapter(IFile.class);
		if (document == null || iFile == null) {
			return;
		}

		final IProject project = iFile.getProject();
		try {
			// Each marker type is removed from the project and every resource below it, but only
			// when findMarkers reports at least one.
			if (project.findMarkers("codecoverage.CoverageAnnotation", true, IResource.DEPTH_INFINITE).length > 0) {
				project.deleteMarkers("codecoverage.CoverageAnnotation", true, IResource.DEPTH_INFINITE);
			}

			if (project.findMarkers("codecoverage.NoCoverageAnnotation", true, IResource.DEPTH_INFINITE).length > 0) {
				project.deleteMarkers("codecoverage.NoCoverageAnnotation", true, IResource.DEPTH_INFINITE);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
