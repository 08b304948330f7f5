/*
 * Sets up what the coverage tests share: a C app project with a ninja build file, project-scope
 * settings, and this machine standing in as the device. The device is arranged through the
 * device.version and device.bin system properties, plus launch_app and pkgcmd scripts that append
 * each call to DEVICE_BIN/calls. The UI side works through closeDialogs, which arms a repeating
 * SWT timer that records and closes message dialogs into one static list, and waitFor, which pumps
 * the event loop. Both use Display.getCurrent, so they must run on the UI thread. deleteAll undoes
 * device.version and the projects, but it leaves device.bin and the scripts in place.
 */
package org.ixvanix.profiler.codecoverage.tests;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.Preferences;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/** Workspace projects and files for the tests, and a wait that keeps the UI thread running. */
final class Fixtures {
    /** Where the device keeps its coverage data for platform 3.0 and above. */
    static final String DEVICE_DATA = "/opt/usr/home/owner/share/tmp/sdk_tools";
    /**
     * The app id goes into the manifest's package and appid attributes. Tests also expect it as
     * launch_app's first argument and in the pkgcmd call.
     */
    static final String APP_ID = "org.example.app";
    /**
     * This folder sits under the shared temp directory, so it outlives each test. For that reason
     * device() deletes the old calls log.
     */
    static final Path DEVICE_BIN = Paths.get(System.getProperty("java.io.tmpdir"), "device-bin");

    /**
     * When given any argument, the program waits in pause() until SIGTERM. The handler then leaves
     * through exit(), which runs the exit handlers where the gcov and LLVM profile runtimes write
     * their data; a default SIGTERM death would write none. With no argument, it returns twice(0),
     * which is 0.
     */
    static final String MAIN_C = "#include <signal.h>\n#include <stdlib.h>\n#include <unistd.h>\n"
            + "static void stop(int sig) { exit(0); }\n"
            + "int twice(int x) { return 2 * x; }\n"
            + "int main(int argc, char **argv) {\n"
            + "    signal(SIGTERM, stop);\n"
            + "    if (argc > 1) pause();\n"
            + "    return twice(0);\n"
            + "}\n";

    /**
     * A C app as a user sets it up: manifest, source, build file and toolchain. The build file
     * compiles with the coverage flags, and cov_report_only writes a report once merged LLVM data
     * is there.
     */
    static IProject app(String name, String apiVersion, String compilerPath, String cc) throws Exception {
        // An existing project of this name is reused and reopened, and the files below overwrite
        // its contents.
        IProject p = project(name);
        write(p, "manifest.xml", "<manifest api-version=\"" + apiVersion + "\" package=\"" + APP_ID
                + "\" appid=\"" + APP_ID + "\" exec=\"hello\"/>");
        write(p, "src/main.c", MAIN_C);
        // In ninja, $$ yields a literal $, so the shell sees $MISC_TOOL_OPTIONS from the
        // environment and $(realpath ...) as command substitution, while $in and $out are ninja's
        // own. The paths are relative to Debug. The flags rule records the options the build got
        // in flags.txt. The report rule writes fixed figures to Coverage_Report/report.txt only
        // when coverage.profdata is non-empty (test -s). Because cov_report_only and clean_cov are
        // not default targets, they build only when named.
        write(p, "Debug/build.ninja", "rule cc\n  command = " + cc + " $$MISC_TOOL_OPTIONS -c $$(realpath $in) -o $out\n"
                + "rule link\n  command = " + cc + " $$MISC_TOOL_OPTIONS $in -o $out\n"
                + "rule report\n  command = test -s coverage.profdata && printf \"File '%s/src/main.c':\\n"
                + "twice:1:0:5:100.00%%\\nmain:5:1:6:80.00%%\\nTOTAL:6:1:0:83.33%%\\n\" \"$$(realpath ..)\""
                + " > ../Coverage_Report/report.txt\n"
                + "rule clean\n  command = rm -f coverage.profdata\n"
                + "rule flags\n  command = echo \"$$MISC_TOOL_OPTIONS\" > $out\n"
                + "build src/main.o: cc ../src/main.c\nbuild hello: link src/main.o\nbuild flags.txt: flags\n"
                + "build cov_report_only: report\nbuild clean_cov: clean\ndefault hello flags.txt\n");
        // This compiler folder is what the tests use to pick the toolchain: the LLVM bin folder or
        // the gcc bin folder from LaunchTest.gcc.
        setting(p, "env/SBI_COMPILER_PATH", compilerPath);
        return p;
    }

    static void setting(IProject p, String key, String value) throws Exception {
        // Example: for "env/SBI_COMPILER_PATH" the last slash is at 3, giving node "env" and key
        // "SBI_COMPILER_PATH". For "configuration", lastIndexOf gives -1. Math.max then turns the
        // node path into "", which is the node itself, and substring(0) keeps the whole key.
        Preferences settings = new ProjectScope(p).getNode("stubs");
        int slash = key.lastIndexOf('/');
        settings.node(key.substring(0, Math.max(slash, 0))).put(key.substring(slash + 1), value);
        // Flushing writes the value to the project's settings store.
        settings.flush();
    }

    /** This machine as the connected device, the SDK's tools, and the device's launch_app and pkgcmd, which log their calls. */
    static void device(IProject app) throws Exception {
        // With device.version set, the bridge stub lists LocalDevice, and 4.0 is also the platform
        // version it reports. device.bin puts the scripts ahead of the rest of PATH for every
        // shell command.
        System.setProperty("device.version", "4.0");
        System.setProperty("device.bin", DEVICE_BIN.toString());
        // The sdk.path property must be set for the test run. ninja and gcovr are linked from the
        // system into the SDK layout.
        Path tools = Paths.get(System.getProperty("sdk.path"), "tools");
        Files.createDirectories(tools.resolve("gcovr"));
        // NOFOLLOW_LINKS counts even a dangling link as present, so createSymbolicLink does not
        // fail on a second call. Only ninja is checked because the two links are made together.
        if (!Files.exists(tools.resolve("ninja"), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(tools.resolve("ninja"), Paths.get("/usr/bin/ninja"));
            Files.createSymbolicLink(tools.resolve("gcovr/gcovr"), Paths.get("/usr/bin/gcovr"));
        }
        Files.createDirectories(DEVICE_BIN);
        Files.deleteIfExists(DEVICE_BIN.resolve("calls"));
        // The script logs its arguments and makes DEVICE_DATA/tmp/<app id>, with $1 as the app id.
        // It points LLVM profile output to DEVICE_DATA/default.profraw. It sets GCOV_PREFIX to
        // that tmp folder with a strip count of 99, which is larger than any path depth, so gcda
        // files land there without folders. Finally it execs the built app with all the arguments,
        // so argc is above 1 and the app pauses.
        Files.writeString(DEVICE_BIN.resolve("launch_app"), "#!/bin/sh\necho launch_app \"$@\" >> " + DEVICE_BIN
                + "/calls\nmkdir -p " + DEVICE_DATA + "/tmp/$1\nLLVM_PROFILE_FILE=" + DEVICE_DATA + "/default.profraw GCOV_PREFIX="
                + DEVICE_DATA + "/tmp/$1 GCOV_PREFIX_STRIP=99 exec " + app.getLocation() + "/Debug/hello \"$@\"\n");
        Files.writeString(DEVICE_BIN.resolve("pkgcmd"), "#!/bin/sh\necho pkgcmd \"$@\" >> " + DEVICE_BIN + "/calls\n");
        // The scripts are found by name through PATH, so they must be executable.
        DEVICE_BIN.resolve("launch_app").toFile().setExecutable(true);
        DEVICE_BIN.resolve("pkgcmd").toFile().setExecutable(true);
        // Wiping the old device data means a report run after this point finds only what a new run
        // writes.
        FileUtils.deleteDirectory(new File(DEVICE_DATA));
    }

    static String calls() throws Exception {
        Path calls = DEVICE_BIN.resolve("calls");
        // An empty string means no device program has been called since device().
        return Files.exists(calls) ? Files.readString(calls) : "";
    }

    private static final List<String> DIALOGS = new ArrayList<>();
    /**
     * Every 50 ms this scans all shells, keeping those whose data is a JFace MessageDialog. It
     * records "title: text" and closes each one, then reschedules itself, so it keeps running
     * after the test that armed it.
     */
    private static final Runnable DIALOG_CLOSER = new Runnable() {
        @Override
        public void run() {
            for (Shell shell : Display.getCurrent().getShells()) {
                if (shell.getData() instanceof MessageDialog) {
                    DIALOGS.add(shell.getText() + ": " + labels(shell));
                    shell.close();
                }
            }
            Display.getCurrent().timerExec(50, this);
        }
    };

    /** Closes each message dialog that opens from now on; the list gets its title and text. */
    static List<String> closeDialogs() {
        // The same list object is returned, so a test can watch it grow while waitFor pumps the
        // events that fire the timer.
        DIALOGS.clear();
        Display.getCurrent().timerExec(50, DIALOG_CLOSER);
        return DIALOGS;
    }

    private static String labels(Composite composite) {
        String text = "";
        for (Control c : composite.getChildren()) {
            // Label texts are joined depth-first with no separator. Nested composites recurse, and
            // any other control adds nothing.
            text += c instanceof Label ? ((Label) c).getText() : c instanceof Composite ? labels((Composite) c) : "";
        }
        return text;
    }
    static IWorkbenchPage page() {
        // This needs an active workbench window, so the tests run inside a workbench.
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
        // The inner loop climbs to the topmost missing folder, so each pass creates one level from
        // the top down. Example: for "Debug/src/x.c" with neither folder present, the first pass
        // creates Debug and the second creates src. The loop stops once the parent exists or is
        // the project itself.
        for (IResource r = f.getParent(); r instanceof IFolder && !r.exists(); r = f.getParent()) {
            IFolder folder = (IFolder) r;
            while (!folder.getParent().exists()) {
                folder = (IFolder) folder.getParent();
            }
            folder.create(true, true, null);
        }
        ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        // Existing files are overwritten without keeping local history.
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
        // When readAndDispatch finds no event it returns false, and the loop sleeps 10 ms rather
        // than spinning. Async UI work and the dialog closer only progress while this loop runs.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        // The condition is checked again so the result reflects its state at the moment of return,
        // including after a timeout.
        return condition.getAsBoolean();
    }

    static void deleteAll() throws Exception {
        // Clearing this leaves the bridge stub with no device, which is the starting state the
        // no-device checks in LaunchTest rely on.
        System.clearProperty("device.version");
        // Editors are closed without saving, and the projects are then deleted along with their
        // files on disk.
        page().closeAllEditors(false);
        for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            p.delete(true, true, null);
        }
    }
}
