/*
 * Handles double-clicks on a coverage tree whose items are nested project, file and line entries.
 * Clicks on the first two levels only toggle expansion. A click on a deeper item refreshes the
 * named project, turns the project name and file path into a workspace file, and passes that file
 * to SourceClickHandler. It then opens the file in its default editor with the caret at the item's
 * start line, setting the handler's annotated flag only while the editor opens. A single shared
 * instance is returned by getInstance.
 */
package org.ixvanix.profiler.codecoverage.ui;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * This class is used to handle the double click on Code Coverage Treeviewer.
 * Once double-clicked on treeviewer, this class will open the necessary source code in an editor and paint the code coverage of each line.
 *
 */
public class TreeViewerDoubleClickListener implements Listener{
    IProject project;
    /**
     * Created eagerly at class load, so getInstance never returns null and every caller shares the
     * same project field.
     */
    private static TreeViewerDoubleClickListener singleton= new TreeViewerDoubleClickListener();

    public static TreeViewerDoubleClickListener getInstance() {
        return singleton;
    }

    public void setProject(IProject p){
        project = p;
    }

    public void handleEvent(Event event){

        Tree tree=(Tree)event.widget;
        TreeItem select[]= tree.getSelection();
        // Only the first selected item is used; a null parent means it is a top-level (project)
        // entry.
        TreeItem fileItem=select[0].getParentItem();

        if(fileItem==null)
        {
            select[0].setExpanded(!select[0].getExpanded());
            return;
        }

        TreeItem projectItem=fileItem.getParentItem();

        // A null grandparent means the item is a file entry, which is expanded or collapsed
        // instead of opened.
        if(projectItem==null)
         {
            select[0].setExpanded(!select[0].getExpanded());
            return;
        }

        String name = projectItem.getText(CovLaunchTab.NAME_COLUMN);
        String path = fileItem.getText(CovLaunchTab.NAME_COLUMN);


        IProject select_project=ResourcesPlugin.getWorkspace().getRoot().getProject(name);

        try {
            // Refreshing the whole project tree lets getFile below resolve files written to disk
            // outside the workspace; a failure is only printed, and opening still goes ahead.
            select_project.refreshLocal (IResource.DEPTH_INFINITE, new NullProgressMonitor());
        } catch (CoreException e) {
            e.printStackTrace();
        }

        SourceClickHandler sourceClickHandler = SourceClickHandler.getSourceClickHandler();
        // The first segment of the workspace-relative path is the project, e.g. name "demo" and
        // path "src/a.c" give "demo/src/a.c".
        IPath filteredPath = new Path(name +File.separator+ path);
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(filteredPath);

        sourceClickHandler.handleFileOpen(file);
        sourceClickHandler.setAnnotated(true);
        //to open in same editor we call openeditor directly
        openEditor(file, Integer.parseInt(select[0].getText(CovLaunchTab.LINE_START_COLUMN)));
        // Resetting the flag right after openEditor keeps later editor opens from being treated as
        // coverage clicks.
        sourceClickHandler.setAnnotated(false);
    }

    public void openEditor(IFile filetoopen, int lineNum){

        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // The editor id comes from the registry's default editor for the file name, so the file's
        // extension decides which editor is used.
        String id = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(filetoopen.getName()).getId();
        try {


            /*
             * To paint the code coverage on Source Editor we are opening the editor twice
             * */
            page.openEditor(new FileEditorInput(filetoopen),
                    id);
            // The page reuses an editor already open on the same input, so this call returns the
            // part opened just above.
            IEditorPart editorPart = page.openEditor(new FileEditorInput(filetoopen),
                    id);
            IEditorInput input = editorPart.getEditorInput();
            // The cast only succeeds for text editors; any other editor type ends in the catch
            // below.
            ITextEditor editor = (ITextEditor) editorPart;
            IDocumentProvider documentProvider = editor.getDocumentProvider();
            documentProvider.connect(input);
            IDocument doc= documentProvider.getDocument(input);
            // The editor keeps its own connection, so the document stays available.
            documentProvider.disconnect(input);
            // IDocument line numbers are zero-based, so the column value is used directly as that
            // index, e.g. "12" selects the thirteenth line.
            IRegion lineRegion = doc.getLineInformation(lineNum);
            // A length of zero places the caret at the start of the line and scrolls to it without
            // selecting any text.
            editor.selectAndReveal(lineRegion.getOffset(), 0);

        } catch (Exception e) {
            // Any failure, including a line number beyond the document, is printed and not passed
            // on to the tree.
            e.printStackTrace();
        }

    }
}
