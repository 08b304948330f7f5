/*
 * Brings the coverage view to the front and then fills its tree for a project and its referenced
 * projects. The view is shown first by a blocking call on the display thread, so it exists before
 * any tree work starts. Tree generation is then queued to run later on the same thread, so init
 * returns without waiting for it.
 */
package org.ixvanix.profiler.codecoverage.ui;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ViewInitializer {

    /**
     * Set once in the constructor and read by the queued tree-generation task, which runs after
     * init has returned.
     */
    private IProject project;

    public ViewInitializer(IProject inputProject) {
        this.project = inputProject;
    }

    /**
     * This method should be called for initializing a view. This method will initially show the coverage view and
     * then generates the coverage tree into it.
     */
    public void init(final String reportPath, final ArrayList<IProject> referencedProjects){
        // syncExec blocks the calling thread until the view has been shown on the UI thread.
        Display.getDefault().syncExec(new Runnable(){
            public void run(){
                try {

                    try {
                        IViewPart ivp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("codecoverage.ui.CovLaunchTab");
                        ivp.setFocus();
                    } catch (PartInitException e) {
                        e.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });



        // asyncExec queues this work on the UI thread and returns at once, so the tree is filled
        // after init has finished.
        Display.getDefault().asyncExec(new Runnable() {

           @Override
           public void run() {
              try {


                 // showView returns the instance already opened by the first step rather than
                 // creating a second view.
                 IViewPart ivp = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                       .getActivePage().showView("codecoverage.ui.CovLaunchTab");

                 // The cast needs this view id to be registered to CovLaunchTab; any other class
                 // ends in the catch.
                 CovLaunchTab tab = (CovLaunchTab)ivp;
                 tab.generateTree(tab.getTab(), project, referencedProjects);
                 ivp.setFocus();

              } catch (Exception ex) {
                 ex.printStackTrace();
              }

           }
        });

     }

}
