package org.ixvanix.profiler.codecoverage.ui;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.texteditor.ITextEditor;
import org.ixvanix.profiler.preference.CoveragePreferencePage;

/**
 * Annotates a source file from its report <project>/Coverage_Report/<path>.txt. As a part listener
 * it does so for each text editor opened while annotation is switched on, by the view's
 * double-click or by the preference, and then clears the markers when the document is edited.
 */
public class SourceClickHandler implements IPartListener2 {
	private static SourceClickHandler singleton = new SourceClickHandler();

	private boolean annotated;

	public static SourceClickHandler getSourceClickHandler() {
		return singleton;
	}

	public void setAnnotated(boolean annotated) {
		this.annotated = annotated;
	}

	public void handleFileOpen(IFile file) {
		File report = new File(file.getProject().getLocation().toFile(), "Coverage_Report" + File.separator
				+ file.getProjectRelativePath().toOSString() + ".txt");
		try {
			new AnnotateSource().annotateUsingFile(report);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void partOpened(IWorkbenchPartReference partRef) {
		IWorkbenchPart part = partRef.getPart(false);
		if (!(part instanceof ITextEditor) || !(annotated || CoveragePreferencePage.isCoverageEnabledOnClick())) {
			return;
		}
		ITextEditor editor = (ITextEditor) part;
		IFile file = editor.getEditorInput().getAdapter(IFile.class);
		if (file != null) {
			handleFileOpen(file);
			editor.getDocumentProvider().getDocument(editor.getEditorInput())
					.addDocumentListener(new DocumentChangeListener());
		}
	}
}
