/*
 * Drives coverage launches end to end with this machine as the device. Some tests call
 * LaunchShortcut and LaunchDelegate directly, and others go through saved launch configurations.
 * Results are read from the launch manager, the flags.txt the build writes, the calls log of the
 * device scripts, the list of closed dialogs, and ViewTest's report tree. The tests share the
 * launch manager, the device system properties, DEVICE_DATA and the ProfileLaunchPlugin profiling
 * flag, so tearDown resets all of them before Fixtures.deleteAll. Waits pump the UI thread, and
 * any launch that blocks runs on its own thread.
 */
package org.ixvanix.profiler.codecoverage.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.linuxtools.profiling.launch.ProfileLaunchPlugin;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ide.IDE;
import org.ixvanix.common.connection.ConnectionPlugin;
import org.ixvanix.common.gom.launch.GomLaunchData;
import org.ixvanix.nativecommon.ProjectUtil;
import org.ixvanix.nativecommon.build.CommonConfigurationManager;
import org.ixvanix.profiler.codecoverage.CoverageUtil;
import org.ixvanix.profiler.codecoverage.LaunchDelegate;
import org.ixvanix.profiler.codecoverage.LaunchShortcut;
import org.junit.After;
import org.junit.Test;

/** The coverage launch jobs, on this machine as the device. */
public class LaunchTest {
    /**
     * As a compiler path this selects LLVM. The tests accept it with API versions 4.0 and 9.5 and
     * expect it to be refused with 10.0.
     */
    static final String LLVM = "/usr/lib/llvm-14/bin";
    static final ILaunchManager MANAGER = DebugPlugin.getDefault().getLaunchManager();

    /** A gcc toolchain folder as the SDK lays it out: <triplet>-gcc-<version>/bin with <triplet>-gcov, in a path with a space. */
    static String gcc() throws Exception {
        // The folder name contains a space, so any path handling of the compiler folder is
        // exercised with one. The gcov link carries the triplet prefix that the SDK layout uses.
        // The tests accept this toolchain with 10.0 and expect it to be refused with 9.0.
        File bin = new File(System.getProperty("sdk.path"), "tool chains/x86_64-linux-gnu-gcc-12/bin");
        bin.mkdirs();
        if (!new File(bin, "x86_64-linux-gnu-gcov").exists()) {
            Files.createSymbolicLink(new File(bin, "x86_64-linux-gnu-gcov").toPath(), Paths.get("/usr/bin/gcov"));
        }
        return bin.getPath();
    }

    static ILaunchConfiguration config(IProject p) throws CoreException {
        // A null container makes a local configuration. Each call saves a new one, and it points
        // at the project only through PROJECT_ATTR.
        ILaunchConfigurationWorkingCopy wc = MANAGER.getLaunchConfigurationType("%coverageProfileConfigTypeID")
                .newInstance(null, p.getName());
        wc.setAttribute(ProjectUtil.PROJECT_ATTR, p.getName());
        return wc.doSave();
    }

    static List<ILaunch> launchesOf(IProject p) {
        // Some launches have no configuration, hence the null check. Names are matched by prefix,
        // so a project's launches are found even under a longer configuration name.
        return Arrays.stream(MANAGER.getLaunches()).filter(l -> l.getLaunchConfiguration() != null
                && l.getLaunchConfiguration().getName().startsWith(p.getName())).toList();
    }

    /** Runs the app as launch_app would and terminates it, leaving its coverage data on the device. */
    static void runOnDevice(IProject p) throws Exception {
        // The app is built first. The device command then uses exec, and launch_app execs the app
        // as well, so the returned Process is the app itself.
        new LaunchDelegate().buildForLaunch(config(p), "profile", null);
        Process app = ConnectionPlugin.getDefault().getCurrentDevice()
                .executeShellCommand("exec launch_app " + Fixtures.APP_ID + " __AUL_SDK__ Coverage", false);
        // The 500 ms gives the app time to reach pause().
        Thread.sleep(500);
        // Process.destroy sends SIGTERM on Unix, and the app's handler then exits normally and
        // writes its coverage data. waitFor makes sure that data is on disk before the caller
        // reads it.
        app.destroy();
        app.waitFor();
    }

    @After
    public void tearDown() throws Exception {
        // Configurations and launches are cleared before the projects go. stopProfiling resets a
        // flag that a failed test may leave on, which would otherwise make the next launch be
        // refused as already running.
        for (ILaunchConfiguration c : MANAGER.getLaunchConfigurations()) {
            c.delete();
        }
        MANAGER.removeLaunches(MANAGER.getLaunches());
        ProfileLaunchPlugin.stopProfiling();
        Fixtures.deleteAll();
    }

    @Test
    public void shortcutRefusesWithoutDeviceThenMakesOneConfigurationAndLaunchesIt() throws Exception {
        IProject p = Fixtures.app("app", "4.0", "/usr/bin", "true");
        List<String> dialogs = Fixtures.closeDialogs();
        LaunchShortcut shortcut = new LaunchShortcut();
        // device.version is still unset here, so the bridge lists no device and the shortcut
        // refuses without saving a configuration.
        shortcut.launch(new StructuredSelection(p), "profile");
        assertEquals(Arrays.asList("Cannot run Code Coverage: No device is connected"), dialogs);
        assertEquals(0, MANAGER.getLaunchConfigurations().length);

        Fixtures.device(p);
        // A launch from an editor on src/main.c and one from the project selection resolve to the
        // same project. That is why one configuration serves both and two launches follow.
        shortcut.launch(IDE.openEditor(Fixtures.page(), p.getFile("src/main.c")), "profile");
        shortcut.launch(new StructuredSelection(p), "profile");
        // The launches finish asynchronously, so the wait pumps the UI. The count of 3 is the
        // earlier refusal plus one dialog per launch, whose text is not checked.
        assertTrue(Fixtures.waitFor(() -> dialogs.size() == 3 && launchesOf(p).size() == 2));
        ILaunchConfiguration[] configs = MANAGER.getLaunchConfigurations();
        assertEquals(1, configs.length);
        assertEquals("%coverageProfileConfigTypeID", configs[0].getType().getIdentifier());
        assertTrue(configs[0].getAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", false));
        assertEquals(2, launchesOf(p).size());
        assertEquals("profile", launchesOf(p).get(0).getLaunchMode());
    }

    @Test
    public void smartLaunchMakesTheConfigurationAndLaunchesIt() throws Exception {
        IProject p = Fixtures.app("app", "4.0", "/usr/bin", "true");
        Fixtures.device(p);
        List<String> dialogs = Fixtures.closeDialogs();
        new LaunchShortcut().smartLaunch(new GomLaunchData(p, "profile"));
        // smartLaunch saves a configuration and launches it, with one dialog along the way.
        assertTrue(Fixtures.waitFor(() -> dialogs.size() == 1 && launchesOf(p).size() == 1));
        assertEquals(p.getName(), MANAGER.getLaunchConfigurations()[0].getAttribute(ProjectUtil.PROJECT_ATTR, ""));
        assertEquals("profile", launchesOf(p).get(0).getLaunchMode());
    }

    @Test
    public void buildsWithTheToolchainsCoverageFlags() throws Exception {
        IProject llvm = Fixtures.app("app", "9.5", LLVM, "true");
        Fixtures.device(llvm);
        // Under the launch delegate contract, false tells the framework not to build. Since
        // flags.txt still appears, the delegate ran the build itself.
        assertFalse(new LaunchDelegate().buildForLaunch(config(llvm), "profile", null));
        assertEquals("-fprofile-instr-generate -fcoverage-mapping\n", flags(llvm));
        // The coverage flags are present only during the build, and the options are empty again
        // afterwards.
        assertEquals("", CommonConfigurationManager.getMiscToolOptions());

        IProject gcc = Fixtures.app("gcc", "10.0", gcc(), "true");
        // The device property is still set from the first project, so this build is not refused
        // for lack of a device.
        new LaunchDelegate().buildForLaunch(config(gcc), "profile", null);
        assertEquals("-fprofile-arcs -ftest-coverage --coverage\n", flags(gcc));
    }

    static String flags(IProject p) throws Exception {
        // The file ends in a newline because the flags rule writes it with echo.
        return new String(Files.readAllBytes(Paths.get(p.getLocation() + "/Debug/flags.txt")));
    }

    @Test
    public void refusesOtherToolchainPairings() throws Exception {
        List<String> dialogs = Fixtures.closeDialogs();
        for (IProject p : new IProject[] { Fixtures.app("gcc9", "9.0", gcc(), "true"),
                Fixtures.app("llvm10", "10.0", LLVM, "true") }) {
            assertFalse(new LaunchDelegate().buildForLaunch(config(p), "profile", null));
            // No flags.txt means the pairing check refuses before any build runs.
            assertFalse(p.getFile("Debug/flags.txt").exists());
        }
        assertEquals(Arrays.asList("Cannot run Code Coverage: check compiler type and tizen version",
                "Cannot run Code Coverage: check compiler type and tizen version"), dialogs);
    }

    /** Runs a coverage launch of the project as the IDE does, cancelling it once the app runs. */
    static void runUntilCancelled(IProject p) throws Exception {
        Fixtures.device(p);
        ILaunchConfiguration config = config(p);
        NullProgressMonitor monitor = new NullProgressMonitor();
        // config.launch blocks until the coverage run ends, which here happens only on cancel. It
        // therefore runs on another thread while this thread pumps the UI. A CoreException is only
        // printed; the checks below test its effects.
        Thread run = new Thread(() -> {
            try {
                config.launch("profile", monitor, true);
            } catch (CoreException e) {
                e.printStackTrace();
            }
        });
        run.start();
        assertTrue(Fixtures.waitFor(() -> {
            try {
                return Fixtures.calls().contains("launch_app");
            } catch (Exception e) {
                return false;
            }
        }));
        // The profiling flag stays on for the length of the run, which is what makes a second
        // launch be refused.
        assertTrue(ProfileLaunchPlugin.isProfiling());
        monitor.setCanceled(true);
        assertTrue(Fixtures.waitFor(() -> !run.isAlive()));

        // The app is started with its id and the two SDK arguments, and pkgcmd -un with the same
        // id follows once it ends.
        assertEquals("launch_app org.example.app __AUL_SDK__ Coverage\npkgcmd -un org.example.app\n", Fixtures.calls());
        // The chosen device's id is saved into the configuration. "localhost" is what
        // LocalDevice.toString gives.
        assertEquals("localhost", config.getAttribute("org.ixvanix.common.launch.device.id", ""));
        assertFalse(ProfileLaunchPlugin.isProfiling());
        assertEquals(0, launchesOf(p).size());
    }

    @Test
    public void coverageRunBuildsRunsUntilCancelledAndShowsTheReport() throws Exception {
        IProject p = Fixtures.app("app", "4.0", LLVM, "clang");
        runUntilCancelled(p);
        // A non-empty profdata file shows the device's profraw was merged into the project.
        assertTrue(new File(p.getLocation() + "/Debug/coverage.profdata").length() > 0);
        Tree tree = ViewTest.tree();
        assertTrue(Fixtures.waitFor(() -> tree.getItemCount() == 3));
        // These figures match the TOTAL line that the report rule in the build file writes.
        assertArrayEquals(new String[] { "app", "6", "1", "83.33" }, ViewTest.row(tree.getItem(0)));
    }

    @Test
    public void gccCoverageRunEndsInTheGccReports() throws Exception {
        IProject p = Fixtures.app("app", "10.0", gcc(), "gcc");
        runUntilCancelled(p);
        assertTrue(p.getLocation().append("Coverage_Report/index.html").toFile().exists());
    }

    @Test
    public void coverageRunEndsWhenTheAppHasAlreadyExited() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        try {
            // A compiler that writes nothing leaves no app, so it is gone once launch_app starts it.
            runUntilCancelled(Fixtures.app("app", "4.0", LLVM, "true"));
        } finally {
            // The handler is reset in finally so it does not leak into later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertEquals(Arrays.asList(), errors);
    }

    @Test
    public void coverageRunRefusesWhileRunningWithoutDeviceAndOnRelease() throws Exception {
        IProject p = Fixtures.app("app", "4.0", LLVM, "true");
        Fixtures.device(p);
        List<String> dialogs = Fixtures.closeDialogs();
        LaunchDelegate delegate = new LaunchDelegate();
        delegate.buildForLaunch(config(p), "profile", null);
        // Profiling is already on here, so the launch is refused and leaves the flag set.
        ProfileLaunchPlugin.startProfiling();
        delegate.launch(config(p), "profile", null, null);
        assertTrue(ProfileLaunchPlugin.isProfiling());
        ProfileLaunchPlugin.stopProfiling();
        // With no device listed, the launch is refused.
        System.clearProperty("device.version");
        delegate.launch(config(p), "profile", null, null);
        System.setProperty("device.version", "4.0");
        // Setting the configuration key at the settings root makes the project a Release build,
        // which is refused as well.
        Fixtures.setting(p, "configuration", "Release");
        delegate.launch(config(p), "profile", null, null);
        assertEquals(Arrays.asList(
                "Cannot run Code Coverage: Another instance of Code Coverage is running. Please rerun after terminating the application.",
                "Cannot run Code Coverage: No device is connected",
                "Cannot run Code Coverage: Set Active Build Configuration to Debug"), dialogs);
        // An empty log shows that none of the three refusals reached launch_app.
        assertEquals("", Fixtures.calls());
    }

    @Test
    public void llvmReportsMergeTheDeviceDataForEveryProject() throws Exception {
        IProject p = Fixtures.app("app", "4.0", LLVM, "clang");
        IProject lib = Fixtures.app("lib", "4.0", LLVM, "clang");
        IProjectDescription description = p.getDescription();
        // A referenced project is given its own report from the same device data.
        description.setReferencedProjects(new IProject[] { lib });
        p.setDescription(description, null);
        Fixtures.device(p);
        runOnDevice(p);
        CoverageUtil.generateCoverageReports(ConnectionPlugin.getDefault().getCurrentDevice(), p);
        // The merge also reaches the referenced project's Debug folder.
        assertTrue(new File(lib.getLocation() + "/Debug/coverage.profdata").length() > 0);
        Tree tree = ViewTest.tree();
        // Four rows appear: app, lib and two more. The total in the last row is 12, which is the
        // sum of each project's 6.
        assertTrue(Fixtures.waitFor(() -> tree.getItemCount() == 4));
        assertEquals("app", tree.getItem(0).getText(0));
        assertArrayEquals(new String[] { "lib", "6", "1", "83.33" }, ViewTest.row(tree.getItem(1)));
        assertEquals("12", tree.getItem(3).getText(1));

        // Wiping DEVICE_DATA leaves only the last run's profdata in the projects, and the report
        // must fail rather than reuse it.
        Fixtures.device(p);
        CoreException e = assertThrows("no profile data on the device, only the last run's here", CoreException.class,
                () -> CoverageUtil.generateCoverageReports(ConnectionPlugin.getDefault().getCurrentDevice(), p));
        assertTrue(e.getMessage().startsWith("Coverage Data not generated."));
    }

    @Test
    public void gccReportsAddUpTheProjectsCoverage() throws Exception {
        IProject p = Fixtures.app("app", "10.0", gcc(), "gcc");
        Fixtures.device(p);
        runOnDevice(p);
        CoverageUtil.generateCoverageReportsGCC(ConnectionPlugin.getDefault().getCurrentDevice(), p);
        // The gcda pulled from the device is copied into Debug/src/For_Coverage.
        assertTrue(p.getLocation().append("Debug/src/For_Coverage/main.gcda").toFile().exists());
        String index = new String(Files.readAllBytes(p.getLocation().append("Coverage_Report/index.html").toFile().toPath()));
        String html = new String(Files.readAllBytes(p.getLocation().append("Coverage_Report/coverage.html").toFile().toPath()));
        String[] project = CoverageUtil.extractCoverageRow(html, "Lines");
        String[] app = CoverageUtil.extractCoverageRow(index, "Lines");
        // The first two Lines cells of the project summary must equal the app's own index, and the
        // second must be above 0.
        assertEquals(Arrays.asList(project[0], project[1]), Arrays.asList(app[0], app[1]));
        assertTrue(Integer.parseInt(app[1]) > 0);
        // The class attribute is checked in its exact form, with spaces around the equals sign.
        assertTrue(index, index.contains("<td class = \"coverage-"));

        // As in the LLVM test, wiping the device data must make the gcc report fail rather than
        // reuse the files left from the last run.
        Fixtures.device(p);
        CoreException e = assertThrows("no gcda data on the device, only the last run's here", CoreException.class,
                () -> CoverageUtil.generateCoverageReportsGCC(ConnectionPlugin.getDefault().getCurrentDevice(), p));
        assertTrue(e.getMessage().startsWith("gcda Data not generated."));
    }
}
