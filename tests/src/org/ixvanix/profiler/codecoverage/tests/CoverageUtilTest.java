/*
 * Checks the CoverageUtil helpers that the launch jobs rest on, as pure input and output: version
 * ordering, the coverage meter class for a percentage, pulling one row out of an HTML coverage
 * table, expanding ${NAME} variables against a project, and copying gcda and gcno files into a
 * For_Coverage folder. Only the variable test touches the workspace, and the copy test works in
 * its own temporary folder.
 */
package org.ixvanix.profiler.codecoverage.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.ixvanix.profiler.codecoverage.CoverageUtil;
import org.junit.After;
import org.junit.Test;

/** The rules the launch jobs rest on. */
public class CoverageUtilTest {
    @After
    public void tearDown() throws Exception {
        // Removes every workspace project and clears device.version, so the project made for the
        // variable test does not carry over into a later test.
        Fixtures.deleteAll();
    }

    @Test
    public void versionIsLowerOnlyWhenTargetIsHigher() {
        // The true cases differ in the first, second and third component. An equal version or a
        // higher one must both give false, so the comparison is strictly lower-than.
        assertTrue(CoverageUtil.IsLowerThan("2.4", "3.0"));
        assertTrue(CoverageUtil.IsLowerThan("3.0", "3.1"));
        assertTrue(CoverageUtil.IsLowerThan("3.0.1", "3.0.2"));
        assertFalse(CoverageUtil.IsLowerThan("3.0", "3.0"));
        assertFalse(CoverageUtil.IsLowerThan("4.0", "3.0"));
        assertFalse(CoverageUtil.IsLowerThan("3.0.2", "3.0.1"));
    }

    @Test
    public void coverageClassesAndHtmlRows() {
        // Taken together, these cases put the bounds at 75 and 90: 74.9 is low, 75 up to 89.99 is
        // medium, and 90 is high. The trailing percent sign is optional, since "75" has none.
        assertEquals("coverage-low", CoverageUtil.getCoverageMeter("74.9%"));
        assertEquals("coverage-medium", CoverageUtil.getCoverageMeter("75"));
        assertEquals("coverage-medium", CoverageUtil.getCoverageMeter("89.99%"));
        assertEquals("coverage-high", CoverageUtil.getCoverageMeter("90%"));
        String html = "<tr><th scope=\"row\">Lines:</th>\n  <td>5</td>\n  <td>6</td>\n"
                + "  <td class=\"coverage-medium\">83.3%</td></tr>";
        // The label is matched without regard to case ("lines" finds the "Lines:" header), and the
        // three cell texts come back in table order.
        assertArrayEquals(new String[] { "5", "6", "83.3%" }, CoverageUtil.extractCoverageRow(html, "lines"));
        // A label with no row in the HTML gives three "0" strings rather than null or an
        // exception.
        assertArrayEquals(new String[] { "0", "0", "0" }, CoverageUtil.extractCoverageRow(html, "Branches"));
    }

    @Test
    public void expandsTheProjectsBuildVariables() throws Exception {
        IProject p = Fixtures.project("p");
        Fixtures.setting(p, "env/SBI_COMPILER_PATH", "/opt/llvm/bin");
        // The value comes from the project's env settings node, which Fixtures.setting writes to.
        assertEquals("/opt/llvm/bin/llvm-profdata", CoverageUtil.expandEnvVariables("${SBI_COMPILER_PATH}/llvm-profdata", p));
        // A name not among the project's settings falls back to the process environment.
        assertEquals(System.getenv("PATH"), CoverageUtil.expandEnvVariables("${PATH}", p));
        // A name found in neither place comes back rewritten as $(NAME), not left as ${NAME} and
        // not emptied.
        assertEquals("$(NO_SUCH_VARIABLE)", CoverageUtil.expandEnvVariables("${NO_SUCH_VARIABLE}", p));
    }

    @Test
    public void copiesTheGcdaAndGcnoOfEachSourceOrObject() throws Exception {
        File dir = Files.createTempDirectory("gcda").toFile();
        for (String name : new String[] { "src/main.c", "src/.hidden.c", "obj/main.gcda", "obj/main.gcno",
                "obj/other.gcda", "obj/.hidden.gcda", "ref/foo.o", "obj/.foo.gcda", "obj/.foo.gcno" }) {
            // The parent folders must exist before createNewFile, which does not create them.
            new File(dir, name).getParentFile().mkdirs();
            new File(dir, name).createNewFile();
        }
        // Only main's pair is expected in obj/For_Coverage: other.gcda has no matching source, and
        // .hidden.gcda is not copied even though src holds .hidden.c.
        CoverageUtil.copyGcdaGcnoFiles(dir + "/src", dir + "/obj", false);
        String[] copied = new File(dir, "obj/For_Coverage").list();
        // File.list gives no fixed order, so the result is sorted before the compare.
        Arrays.sort(copied);
        assertArrayEquals(new String[] { "main.gcda", "main.gcno" }, copied);

        // With the flag true, the object ref/foo.o selects obj/.foo.gcda and obj/.foo.gcno, and
        // they land in ref/For_Coverage. main's files are not taken because ref has no main
        // object.
        CoverageUtil.copyGcdaGcnoFiles(dir + "/obj", dir + "/ref", true);
        copied = new File(dir, "ref/For_Coverage").list();
        Arrays.sort(copied);
        assertArrayEquals(new String[] { ".foo.gcda", ".foo.gcno" }, copied);
    }
}
