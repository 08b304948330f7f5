package org.ixvanix.profiler.codecoverage.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/** Workspace projects and files for the tests, and a wait that keeps the UI thread running. */
final class Fixtures {
    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    static IProject project(String name) throws Exception {
        IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (!p.exists()) {
            p.create(null);
        }
        p.open(null);
        return p;
    }

    static IFile write(IProject p, String path, String content) throws Exception {
        IFile f = p.getFile(path);
        for (IResource r = f.getParent(); r instanceof IFolder && !r.exists(); r = f.getParent()) {
            IFolder folder = (IFolder) r;
            while (!folder.getParent().exists()) {
                folder = (IFolder) folder.getParent();
            }
            folder.create(true, true, null);
        }
        ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        if (f.exists()) {
            f.setContents(in, true, false, null);
        } else {
            f.create(in, true, null);
        }
        return f;
    }

    /** Runs the UI event loop until the condition holds or ten seconds pass; returns the condition. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        return condition.getAsBoolean();
    }

    static void deleteAll() throws Exception {
        page().closeAllEditors(false);
        for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            p.delete(true, true, null);
        }
    }
}
