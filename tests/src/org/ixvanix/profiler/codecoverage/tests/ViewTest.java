package org.ixvanix.profiler.codecoverage.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.ixvanix.profiler.codecoverage.ui.CovLaunchTab;
import org.ixvanix.profiler.codecoverage.ui.ViewInitializer;
import org.junit.After;
import org.junit.Test;

/** The Coverage view, the double-click, source annotation, report reload and the preference page. */
public class ViewTest {
    static String report(IProject p, String... rows) {
        return "Coverage report\nFile '" + p.getLocation() + "/src/main.c':\nName:Lines:Miss:Line:Cover\n"
                + "-------------------\n" + String.join("\n", rows) + "\n\n";
    }

    static Tree tree() throws Exception {
        CovLaunchTab view = (CovLaunchTab) Fixtures.page().showView(CovLaunchTab.ID);
        for (Control c : view.getTab().getChildren()) {
            if (c instanceof Tree) {
                return (Tree) c;
            }
        }
        throw new AssertionError("no tree in the view");
    }

    static String[] row(TreeItem item) {
        return new String[] { item.getText(0), item.getText(1), item.getText(2), item.getText(4) };
    }

    @After
    public void tearDown() throws Exception {
        Fixtures.deleteAll();
    }

    @Test
    public void showsProjectFileAndFunctionRows() throws Exception {
        IProject app = Fixtures.project("app");
        Fixtures.write(app, "Coverage_Report/report.txt",
                report(app, "main:10:2:3:80.00%", "ns::helper:4:4:9:0.00%", "TOTAL:14:6:0:57.14%"));
        tree().removeAll();
        new ViewInitializer(app).init(app.getLocation() + "/Coverage_Report/report.txt", null);
        Tree tree = tree();
        assertTrue(Fixtures.waitFor(() -> tree.getItemCount() > 0));

        TreeItem project = tree.getItem(0);
        assertArrayEquals(new String[] { "app", "14", "6", "57.14" }, row(project));
        assertTrue(project.getExpanded());
        TreeItem file = project.getItem(0);
        assertArrayEquals(new String[] { "src/main.c", "14", "6", "57.14" }, row(file));
        assertArrayEquals(new String[] { "main", "10", "2", "80.0" }, row(file.getItem(0)));
        assertArrayEquals(new String[] { "ns::helper", "4", "4", "0.0" }, row(file.getItem(1)));
        assertEquals("9", file.getItem(1).getText(6));
        assertArrayEquals(new String[] { "Total", "14", "6", "57.14" }, row(tree.getItem(2)));
        assertTrue(Arrays.toString(row(tree.getItem(1))), tree.getItem(1).getText(0).isEmpty());
    }
}
