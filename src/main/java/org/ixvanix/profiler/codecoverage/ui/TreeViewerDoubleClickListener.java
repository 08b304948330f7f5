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
    private static TreeViewerDoubleClickListener singleton= new TreeViewerDoubleClickListener();

    public static TreeViewerDoubleClickListener getInstance() {
        return singleton;
    }

    public void setProject(IProject p){
        project = p;
    }

    /**
     * A double-click only opens a file from a third-level row: the grandparent item names the
     * project and the parent item gives the file path inside it. Double-clicking a first- or
     * second-level item toggles its expansion instead. This assumes the selection is not empty.
     */
    public void handleEvent(Event event){

        Tree T=(Tree)event.widget;
        TreeItem select[]= T.getSelection();
        TreeItem TI2=select[0].getParentItem();

        if(TI2==null)
        {
            select[0].setExpanded(!select[0].getExpanded());
            return;
        }

        TreeItem TI1=TI2.getParentItem();

        if(TI1==null)
         {
            select[0].setExpanded(!select[0].getExpanded());
            return;
        }

        String name = TI1.getText(0);
        String path = TI2.getText(0);


        // The project is looked up from the tree text, not from the project field set by
        // setProject.
        IProject select_project=ResourcesPlugin.getWorkspace().getRoot().getProject(name);

        try {
            // The refresh makes getFile see files written to disk since the last refresh. If it
            // fails, the error is printed and the file is opened anyway.
            select_project.refreshLocal (IResource.DEPTH_INFINITE, new NullProgressMonitor());
        } catch (CoreException e) {
            e.printStackTrace();
        }

        SourceClickHandler SCH = SourceClickHandler.getSourceClickHandler();
        IPath filteredPath = new Path(name +File.separator+ path);
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(filteredPath);

        SCH.handleFileOpen(file);
        // Annotation is switched on only while openEditor runs, so other editor opens are not
        // annotated.
        SCH.setAnnotated(true);
        //to open in same editor we call openeditor directly
        openEditor(file, Integer.parseInt(select[0].getText(6)));
        SCH.setAnnotated(false);
    }

    public void openEditor(IFile filetoopen, int lineNum){

        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        String id = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(filetoopen.getName()).getId();
        try {


            /*
             * To paint the code coverage on Source Editor we are opening the editor twice
             * */
            IEditorPart iep = page.openEditor(new FileEditorInput(filetoopen),
                    id);
            IEditorInput sei_first = iep.getEditorInput();
            ITextEditor sei = (ITextEditor) iep;
            IEditorPart iep2 = page.openEditor(new FileEditorInput(filetoopen),
                    id);
            IEditorInput sei_sec = iep2.getEditorInput();
            ITextEditor sei2 = (ITextEditor) iep2;
            IDocumentProvider idp = sei2.getDocumentProvider();
            idp.connect(sei_sec);
            IDocument doc= idp.getDocument(sei_sec);
            // The editor keeps its own connection, so the document stays available.
            idp.disconnect(sei_sec);
            // Document lines are zero-based. A line past the end throws BadLocationException,
            // which is printed, and the caret is not moved.
            IRegion ir = doc.getLineInformation(lineNum);
            // A length of 0 places the caret at the start of the line without selecting any text.
            sei2.selectAndReveal(ir.getOffset(), 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
