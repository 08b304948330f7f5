/*
 * Drives the Coverage view end to end against projects created through Fixtures. Each test writes
 * a summary report built by report(), and often per-line reports, into a project. It then loads
 * them through ViewInitializer, CovLaunchTab.processLines, AnnotateSource or by opening an editor.
 * showApp() is the shared setup most view tests start from, and tree() and row() read what the
 * view shows. Tests that switch a preference on reset it in a finally block, and tearDown calls
 * Fixtures.deleteAll after each test.
 */
package org.ixvanix.profiler.codecoverage.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.ixvanix.nativecommon.Activator;
import org.ixvanix.profiler.codecoverage.ui.AnnotateSource;
import org.ixvanix.profiler.codecoverage.ui.CovLaunchTab;
import org.ixvanix.profiler.codecoverage.ui.FileInfo;
import org.ixvanix.profiler.codecoverage.ui.ProjectInfo;
import org.ixvanix.profiler.codecoverage.ui.ViewInitializer;
import org.ixvanix.profiler.preference.CoveragePreferencePage;
import org.junit.After;
import org.junit.Test;

/** The Coverage view, the double-click, source annotation, report reload and the preference page. */
public class ViewTest {
    /**
     * Rows use the colon-separated Name:Lines:Miss:Line:Cover layout under a single File header
     * for src/main.c of the given project, and the text ends with a blank line.
     */
    static String report(IProject p, String... rows) {
        return "Coverage report\nFile '" + p.getLocation() + "/src/main.c':\nName:Lines:Miss:Line:Cover\n"
                + "-------------------\n" + String.join("\n", rows) + "\n\n";
    }

    /**
     * Only the direct children of the view's tab control are searched, so a Tree nested deeper
     * fails the test with an AssertionError.
     */
    static Tree tree() throws Exception {
        CovLaunchTab view = (CovLaunchTab) Fixtures.page().showView(CovLaunchTab.ID);
        for (Control c : view.getTab().getChildren()) {
            if (c instanceof Tree) {
                return (Tree) c;
            }
        }
        throw new AssertionError("no tree in the view");
    }

    /**
     * Takes columns 0, 1, 2 and 4 and leaves out column 3, so expected arrays hold name, lines,
     * misses and percent.
     */
    static String[] row(TreeItem item) {
        return new String[] { item.getText(0), item.getText(1), item.getText(2), item.getText(4) };
    }

    @After
    public void tearDown() throws Exception {
        Fixtures.deleteAll();
    }

    static final String SOURCE = "int a;\nint twice(int x) {\n  return 2 * x;\n}\nint main(void) {\n  return twice(0);\n}\n";
    /** Per-line counts of SOURCE: covered, not covered and no-code lines, then the end of the report. */
    static final String LINE_REPORT = "    |int a;\n   0|int twice(int x) {\n   0|  return 2 * x;\n    |}\n"
            + "   1|int main(void) {\n   1|  return twice(0);\n    |}\n\n   5|after the end\n";

    /** The launched project app, with src/main.c and its reports, as the view shows it. */
    static Tree showApp() throws Exception {
        IProject app = Fixtures.project("app");
        Fixtures.write(app, "src/main.c", SOURCE);
        Fixtures.write(app, "Coverage_Report/src/main.c.txt", LINE_REPORT);
        Fixtures.write(app, "Coverage_Report/report.txt",
                report(app, "main:10:2:4:80.00%", "ns::helper:4:4:1:0.00%", "TOTAL:14:6:0:57.14%"));
        Tree tree = tree();
        // Clears rows left by an earlier load so the wait below only succeeds once this report has
        // filled the tree.
        tree.removeAll();
        new ViewInitializer(app).init(app.getLocation() + "/Coverage_Report/report.txt", null);
        // Rows appear after init returns, so the test polls until at least one exists.
        assertTrue(Fixtures.waitFor(() -> tree.getItemCount() > 0));
        return tree;
    }

    /**
     * Subtypes are included, so a query for IMarker.TEXT also counts the coverage annotation
     * markers, which are TEXT subtypes.
     */
    static IMarker[] markers(IResource r, String type) throws Exception {
        return r.findMarkers(type, true, IResource.DEPTH_INFINITE);
    }

    @Test
    public void showsProjectFileAndFunctionRowsAndTotals() throws Exception {
        IProject lib = Fixtures.project("lib");
        Fixtures.write(lib, "Coverage_Report/report.txt", report(lib, "TOTAL:6:0:0:100.00%"));
        IProject empty = Fixtures.project("empty");
        Fixtures.write(empty, "Coverage_Report/report.txt", "No coverage\n");
        // app references lib and empty, so their reports appear as extra top-level rows.
        IProject app = Fixtures.project("app");
        IProjectDescription description = app.getDescription();
        description.setReferencedProjects(new IProject[] { lib, empty });
        app.setDescription(description, null);
        Locale locale = Locale.getDefault();
        // Under a German locale 57.14 would format as 57,14, so loading under it checks that the
        // view writes a dot regardless; the old locale is restored even if loading fails.
        Locale.setDefault(Locale.GERMANY);
        Tree tree;
        try {
            tree = showApp();
        } finally {
            Locale.setDefault(locale);
        }

        TreeItem project = tree.getItem(0);
        assertArrayEquals(new String[] { "app", "14", "6", "57.14" }, row(project));
        assertTrue(project.getExpanded());
        TreeItem file = project.getItem(0);
        assertArrayEquals(new String[] { "src/main.c", "14", "6", "57.14" }, row(file));
        // Function percents come back as floats, so 80.00% shows as 80.0 while the project row
        // keeps 57.14.
        assertArrayEquals(new String[] { "main", "10", "2", "80.0" }, row(file.getItem(0)));
        assertArrayEquals(new String[] { "ns::helper", "4", "4", "0.0" }, row(file.getItem(1)));
        assertEquals("1", file.getItem(1).getText(6));
        for (TreeItem item : tree.getItems()) {
            if (item.getText(0).equals("lib")) {
                assertArrayEquals(new String[] { "lib", "6", "0", "100.0" }, row(item));
                assertFalse(item.getExpanded());
            } else if (item.getText(0).equals("empty")) {
                // A report with no File rows still gives its project a row, with empty counts.
                assertArrayEquals(new String[] { "empty", "", "", "" }, row(item));
            }
        }
        assertEquals(5, tree.getItemCount());
        // Total sums the projects: 14 + 6 = 20 lines, 6 + 0 = 6 misses, and (20 - 6) / 20 gives
        // 70.0 percent.
        assertArrayEquals(new String[] { "Total", "20", "6", "70.0" }, row(tree.getItem(4)));
        String total = new String(Files.readAllBytes(app.getLocation().append("Coverage_Report/total_report.txt").toFile().toPath()));
        // The text summary written beside the report lists the projects and then the total in that
        // order, each percent with a % sign.
        assertTrue(total, total.matches("(?s).*app +14 +6 +57.14%.*lib +6 +0 +100.0%.*Total +20 +6 +70.0%.*"));
        // HTML_ONCLICK is off here, so loading writes no HTML report.
        assertFalse(app.getLocation().append("Coverage_Report/report.html").toFile().exists());
    }

    @Test
    public void writesTheHtmlReportWhenEnabled() throws Exception {
        // Turned on before showApp so loading the report writes report.html; it is reset in
        // finally so later tests see it off.
        Activator.getDefault().getPreferenceStore().setValue(CoveragePreferencePage.HTML_ONCLICK, true);
        try {
            IProject app = Fixtures.project("app");
            showApp();
            String html = new String(Files.readAllBytes(app.getLocation().append("Coverage_Report/report.html").toFile().toPath()));
            // 80.0% gets coverage-medium and 57.14% gets coverage-low.
            assertTrue(html, html.contains("<tr class=\"function\"><td>main</td><td>10</td><td>2</td><td class=\"coverage-medium\">80.0%</td></tr>"));
            assertTrue(html, html.contains("<tr class=\"total\"><td>Total</td><td>14</td><td>6</td><td class=\"coverage-low\">57.14%</td></tr>"));
        } finally {
            Activator.getDefault().getPreferenceStore().setValue(CoveragePreferencePage.HTML_ONCLICK, false);
        }
    }

    @Test
    public void doubleClickOpensTheFunctionAnnotatedAtItsLineOrTogglesARow() throws Exception {
        Tree tree = showApp();
        // Project row, then src/main.c, then its first function, main.
        TreeItem function = tree.getItem(0).getItem(0).getItem(0);
        tree.setSelection(function);
        // The event carries no item, so the selection set just above is what picks the row.
        tree.notifyListeners(SWT.MouseDoubleClick, new Event());
        ITextEditor editor = (ITextEditor) Fixtures.page().getActiveEditor();
        IFile file = editor.getEditorInput().getAdapter(IFile.class);
        assertEquals("/app/src/main.c", file.getFullPath().toString());
        IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
        assertEquals(document.getLineOffset(4), ((ITextSelection) editor.getSelectionProvider().getSelection()).getOffset());
        assertEquals(2, markers(file, "codecoverage.CoverageAnnotation").length);
        assertEquals(2, markers(file, "codecoverage.NoCoverageAnnotation").length);

        // Double-clicking the project row, which the load expanded, collapses it instead of
        // opening an editor.
        tree.setSelection(tree.getItem(0));
        tree.notifyListeners(SWT.MouseDoubleClick, new Event());
        assertFalse(tree.getItem(0).getExpanded());
    }

    @Test
    public void annotatesOpenedSourcesOnlyWhenEnabled() throws Exception {
        IProject app = Fixtures.project("app");
        IFile file = Fixtures.write(app, "src/main.c", SOURCE);
        Fixtures.write(app, "Coverage_Report/src/main.c.txt", LINE_REPORT);
        IDE.openEditor(Fixtures.page(), file);
        // With ANNOTATE_ONCLICK off, opening the file adds no markers.
        assertEquals(0, markers(file, IMarker.TEXT).length);
        // Closing without saving lets the second open run the open handling again.
        Fixtures.page().closeAllEditors(false);

        Activator.getDefault().getPreferenceStore().setValue(CoveragePreferencePage.ANNOTATE_ONCLICK, true);
        try {
            IDE.openEditor(Fixtures.page(), file);
        } finally {
            // Reset before asserting, because the markers were already added while opening.
            Activator.getDefault().getPreferenceStore().setValue(CoveragePreferencePage.ANNOTATE_ONCLICK, false);
        }
        assertEquals(4, markers(file, IMarker.TEXT).length);
    }

    @Test
    public void editingAnAnnotatedSourceClearsTheMarkers() throws Exception {
        Tree tree = showApp();
        tree.setSelection(tree.getItem(0).getItem(0).getItem(0));
        tree.notifyListeners(SWT.MouseDoubleClick, new Event());
        ITextEditor editor = (ITextEditor) Fixtures.page().getActiveEditor();
        IProject app = Fixtures.project("app");
        // Counted over the whole project: the four line markers of main.c.
        assertEquals(4, markers(app, IMarker.TEXT).length);
        // Inserting a line at offset 0 shifts every reported line, and the test expects all
        // markers dropped.
        editor.getDocumentProvider().getDocument(editor.getEditorInput()).replace(0, 0, "// edited\n");
        assertEquals(0, markers(app, IMarker.TEXT).length);
    }

    @Test
    public void openingTheProjectsReportReloadsTheView() throws Exception {
        Tree tree = showApp();
        IProject app = Fixtures.project("app");
        // A report-shaped file outside Coverage_Report; opening it must not reload the view.
        IFile elsewhere = Fixtures.write(app, "src/report.txt", report(app, "TOTAL:1:1:0:0.00%"));
        tree.removeAll();
        IDE.openEditor(Fixtures.page(), elsewhere);
        // waitFor returning false means the tree stayed empty for the whole wait.
        assertFalse(Fixtures.waitFor(() -> tree.getItemCount() > 0));
        IDE.openEditor(Fixtures.page(), app.getFile("Coverage_Report/report.txt"));
        assertTrue(Fixtures.waitFor(() -> tree.getItemCount() > 0));
        // The reload reads Coverage_Report/report.txt written by showApp, not the one-row report
        // above.
        assertArrayEquals(new String[] { "app", "14", "6", "57.14" }, row(tree.getItem(0)));
    }

    @Test
    public void reportLinesSplitFromTheRightPerFile() throws Exception {
        IProject app = Fixtures.project("app");
        // a::b:c keeps its colons because the last four fields (3, 1, 7, 66.67%) are taken from
        // the right; the util.c block has one more row after its TOTAL.
        IFile report = Fixtures.write(app, "r.txt", report(app, "a::b:c:3:1:7:66.67%", "TOTAL:3:1:0:66.67%")
                + "File '" + app.getLocation() + "/src/util.c':\nu:2:2:1:0.00%\nTOTAL:2:2:0:0.00%\nmissing:9:9:9:0.00%\n");
        CovLaunchTab view = (CovLaunchTab) Fixtures.page().showView(CovLaunchTab.ID);
        ProjectInfo info = view.processLines(report.getLocation().toOSString(), app);
        // Totals add the two TOTAL rows: 3 + 2 lines and 1 + 2 misses. The missing row after
        // util.c's TOTAL adds nothing and gets no row.
        assertEquals(5, info.getLineCount());
        assertEquals(3, info.getMissCount());
        List<FileInfo> rows = info.getRootInfo();
        // Each file row comes directly before its function rows.
        assertEquals(Arrays.asList("src/main.c", "a::b:c", "src/util.c", "u"),
                rows.stream().map(FileInfo::getfunctionName).toList());
        assertTrue(rows.get(0).getIfParent() && !rows.get(1).getIfParent());
        assertEquals(7, rows.get(1).getLineStart());
        // The file row takes its percent from that file's TOTAL row.
        assertEquals(66.67f, rows.get(0).getPercent(), 0);
    }

    @Test
    public void annotatesEachReportedLineOfTheMatchingSource() throws Exception {
        IProject app = Fixtures.project("app");
        IFile file = Fixtures.write(app, "src/main.c", SOURCE);
        Fixtures.write(app, "Coverage_Report/src/main.c.txt", LINE_REPORT);
        // gone.c has no source in the project, so its line report adds no markers.
        Fixtures.write(app, "Coverage_Report/src/gone.c.txt", LINE_REPORT);
        // populate takes the project's filesystem path, not an IProject.
        new AnnotateSource().populate(app.getLocation().toOSString());
        List<Integer> covered = new ArrayList<>(), notCovered = new ArrayList<>();
        for (IMarker m : markers(file, "codecoverage.CoverageAnnotation")) {
            covered.add(m.getAttribute(IMarker.LINE_NUMBER, 0));
            assertTrue(m.isSubtypeOf(IMarker.TEXT));
        }
        for (IMarker m : markers(file, "codecoverage.NoCoverageAnnotation")) {
            notCovered.add(m.getAttribute(IMarker.LINE_NUMBER, 0));
        }
        Collections.sort(covered);
        Collections.sort(notCovered);
        assertEquals(Arrays.asList(5, 6), covered);
        assertEquals(Arrays.asList(2, 3), notCovered);
        assertEquals(4, markers(app, IMarker.TEXT).length);
    }
}
