/*
 * Builds a project with coverage instrumentation, then runs it on a connected device until the
 * user cancels, and afterwards generates coverage reports. buildForLaunch reads the project's API
 * version and compiler path and picks instrumentation flags to match. It stores the project and
 * apiversion in fields that launch reads later, so buildForLaunch must run first. Once launch is
 * past its checks, it removes old profile data from the device, deploys the app, runs it through
 * launchApplicationWithCoverage and, in its finally block, produces reports and releases the
 * global profiling flag.
 */
package org.ixvanix.profiler.codecoverage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.window.Window;
import org.eclipse.linuxtools.profiling.launch.ProfileLaunchPlugin;
import org.eclipse.linuxtools.profiling.launch.ProfileLaunchShortcut;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.ixvanix.common.connection.ConnectionPlugin;
import org.ixvanix.common.ui.view.console.ConsoleManager;
import org.ixvanix.common.util.SWTUtil;
import org.ixvanix.nativecommon.IXMLStore;
import org.ixvanix.nativecommon.ProjectUtil;
import org.ixvanix.nativecommon.build.CommonConfigurationManager;
import org.ixvanix.nativecommon.launch.LaunchUtils;
import org.ixvanix.nativecommon.launch.TizenLaunchCommand;
import org.ixvanix.nativecommon.launch.TizenLaunchDelegate;
import org.ixvanix.nativecommon.launch.TizenLaunchMessages;
import org.ixvanix.nativecommon.launch.ui.TizenLaunchDeviceSelectionDialog;
import org.ixvanix.sdblib.Arch;
import org.ixvanix.sdblib.IDevice;
import org.ixvanix.sdblib.SmartDevelopmentBridge;
import org.ixvanix.sdblib.util.DeviceUtil;

public class LaunchDelegate extends TizenLaunchDelegate {
    /**
     * The launcher line is LAUNCHPAD_LAUNCHER + appId + LAUNCHPAD_SYNCMODE; for appId "a.b" this
     * gives "launch_app a.b  __AUL_SDK__ Coverage ", with two spaces after the id.
     */
    protected static final String LAUNCHPAD_LAUNCHER = "launch_app "; //$NON-NLS-1$
    protected static final String LAUNCHPAD_SYNCMODE = " __AUL_SDK__ Coverage "; //$NON-NLS-1$

	private static final String RemoveOldCoverage = "su -c \"rm -f /tmp/default.profraw\"";
	private static final String RemoveOldCoverage30 = "rm -f /opt/usr/home/owner/share/tmp/sdk_tools/default.profraw";
	
	protected IProject project;
	private String SBI_COMPILER_PATH;
	private int apiversion;

	@Override
	public boolean buildForLaunch(ILaunchConfiguration configuration,
			String mode, IProgressMonitor monitor) throws CoreException {

		project = ProjectUtil.getProject(configuration);
		
		IXMLStore store = ProjectUtil.getXmlStore(project);
		store.setProject(project);
		store.loadXml();
		
		// For example, "10.0" parses to 10.0 and the cast gives 10, while "9.5" gives 9; a
		// non-numeric string makes parseDouble throw NumberFormatException.
		apiversion = (int) Double.parseDouble(store.getApiVersion());
		
		SBI_COMPILER_PATH = CoverageUtil.expandEnvVariables("${SBI_COMPILER_PATH}", project);

		// Only two pairings build: API 9 or lower with an llvm compiler path gets clang coverage
		// flags, and API 10 or higher with gcc gets gcov flags. For example, API 10 with an llvm
		// path reaches the error branch and no build runs.
		if (apiversion <= 9 && SBI_COMPILER_PATH.contains("llvm")) {
			CommonConfigurationManager
					.setMiscToolOptions("-fprofile-instr-generate -fcoverage-mapping");
		}

		else if (apiversion >= 10 && SBI_COMPILER_PATH.contains("gcc")) {

			CommonConfigurationManager
					.setMiscToolOptions("-fprofile-arcs -ftest-coverage --coverage");
		}
		else {
			ProfileLaunchShortcut.showErrorDialog("Cannot run Code Coverage",
					"check compiler type and tizen version", null);
			return false;
		}
		
		try {
			return super.buildForLaunch(configuration, mode, monitor);
		} finally {
			// Clears the extra flags, also when the build throws, so later ordinary builds are not
			// instrumented.
			CommonConfigurationManager.setMiscToolOptions("");
		}
	}

	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		
		SBI_COMPILER_PATH = CoverageUtil.expandEnvVariables("${SBI_COMPILER_PATH}", project);

		// Repeats the compiler pairing test with a freshly expanded path; an unsupported pairing
		// returns here without showing a dialog.
		if ((apiversion <= 9 && !SBI_COMPILER_PATH.contains("llvm")
				|| (apiversion >= 10 && !SBI_COMPILER_PATH.contains("gcc")))) {
			return;
		}

		// Each of these checks ends the monitor and shows its own dialog before returning; all of
		// them come before startProfiling, so they leave no profiling state behind.
		if(ProfileLaunchPlugin.isProfiling())
		{
			monitor.done();
			ProfileLaunchShortcut.showErrorDialog("Cannot run Code Coverage",
					"Another instance of Code Coverage is running. Please rerun after terminating the application.", null);
			return;
		}
		if (ProfileLaunchPlugin.checkTarget() == 0) {
			monitor.done();
			ProfileLaunchShortcut.showErrorDialog("Cannot run Code Coverage",
					"No device is connected", null);
			return ;
		}
		// Only a default build configuration named exactly "Release" is rejected.
		if ("Release".equals(ManagedBuildManager.getBuildInfo(project)
				.getDefaultConfiguration().getName())) {
			monitor.done();
			ProfileLaunchShortcut.showErrorDialog("Cannot run Code Coverage",
					"Set Active Build Configuration to Debug", null);
			return;
		}

		IDevice device = ConnectionPlugin.getDefault().getCurrentDevice();
		try {
			// A null version stops the launch without a message; versions below "3.0" get both
			// su-based removals of old profile data.
			String version = CoverageUtil.FindVersion(device);
			if (version == null)
			{
				return;
			}
			if (!CoverageUtil.IsLowerThan(version, "3.0")) {
				device.executeShellCommand(RemoveOldCoverage30, false);
			}
			else {
				device.executeShellCommand(RemoveOldCoverage, false);
				device.executeShellCommand("su -c \"rm -f /home/developer/default.profraw\"", false);
			}
		} catch (IOException e1) {
			// An I/O failure while deleting old data is only printed, and the launch continues.
			e1.printStackTrace();
		}

		try {
			ProfileLaunchPlugin.startProfiling(); // globally regulate only one profiling at a time
			project = ProjectUtil.getProject(configuration);
			if (ProjectUtil.getTizenProjectType(project) != null) {
				if (ProjectUtil.getTizenProjectType(project).isNativeProject()) {
					if (ProjectUtil.getTizenProjectType(project).isImeProject()) {
						newCoreException("Profiling of IME application is not supported.", null); //$NON-NLS-1$
					}
					// The 30 units are split into 9 for reachability, 11 for build checks, 9 for
					// deployment and 1 for worked(1).
					monitor.beginTask(TizenLaunchMessages.LAUNCH_APPLICATION, 30);
					activateProgressView();
					LaunchUtils.verifyExecutableProject(ProjectUtil.getProject(configuration));
					verifyCProjectConfigurationSettings(configuration);
					verifyDeviceReachability(configuration, new SubProgressMonitor(monitor, 9));
					verifyBuildConfiguration(configuration, mode, new SubProgressMonitor(monitor, 11));
					setConsole(configuration);
					// Needs the currentDevice chosen by verifyDeviceReachability and the console
					// set by setConsole, so those calls must come before it.
					tizenCommand = new TizenLaunchCommand(currentDevice, launchConsole);
					launchConsole.show();
					if (mode.equals("profile"))
					{
						deployApplication(configuration, new SubProgressMonitor(monitor, 9));
						monitor.worked(1);
						String projectPath = project.getLocation().toOSString();
						String buildConfig = ManagedBuildManager.getBuildInfo(project)
								.getConfigurationName();

						// For a project at /work/app with build configuration Debug, this gives
						// /work/app/Debug/, which is passed to cleanCov before the app starts.
						String CovDirPath = projectPath + File.separator
								+ buildConfig + File.separator;

						CoverageUtil.cleanCov(new File(CovDirPath), project);
						launchApplicationWithCoverage(launch, configuration, monitor);
					}
					else
						newCoreException("The profiling failed because the application was terminated abnormally", null);
				} else if (ProjectUtil.getTizenProjectType(project).isWebProject()) {
				} else {
				}
			}
		} finally {
			// A compiler path containing "gcc" selects the GCC report generator; any other path
			// uses the default one. This also runs when the launch body threw.
			if (SBI_COMPILER_PATH.contains("gcc"))
				CoverageUtil.generateCoverageReportsGCC(device, project);
			else
				CoverageUtil.generateCoverageReports(device, project);
			launch.terminate();
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
			monitor.done();
			ProfileLaunchPlugin.stopProfiling();
		}
	}

	/**
	 * Architectures that LaunchUtils.isX86 accepts map to X86, and every other value maps to ARM.
	 */
	protected Arch getBuildConfigurationArchitecture(IProject project, String buildConfigName)
			throws CoreException {
		IConfiguration config = getBuildConfiguration(buildConfigName, project);
		String arch = ProjectUtil.getProjectManifest(project).getArchitecture(config);
		if (LaunchUtils.isX86(arch)) {
			return Arch.X86;
		}
		return Arch.ARM;
	}

	protected Arch getBuildConfigurationArchitecture(ILaunchConfiguration configuration)
			throws CoreException {
		String buildConfigName = getBuildConfigName(configuration);
		IProject project = ProjectUtil.getProject(configuration);
		return getBuildConfigurationArchitecture(project, buildConfigName);
	}

	/**
	 * Keeps only connected devices whose architecture equals that of the build configuration.
	 */
	private IDevice[] getDeployableDevices(ILaunchConfiguration configuration)
			throws CoreException {
		SmartDevelopmentBridge bridge = SmartDevelopmentBridge.getBridge();
		IDevice[] devices = bridge.getDevices();
		List<IDevice> deviceList = new ArrayList<IDevice>();

		Arch buildConfigArchitecture = getBuildConfigurationArchitecture(configuration);

		for (IDevice device : devices) {
			if (device.getArch() == buildConfigArchitecture) {
				deviceList.add(device);
			}
		}

		return deviceList.toArray(new IDevice[deviceList.size()]);
	}

	private void verifyDeviceReachability(ILaunchConfiguration configuration,
			SubProgressMonitor subMonitor) throws CoreException {
		try {
			subMonitor.beginTask(TizenLaunchMessages.PREPARE_TO_LAUNCH, 1);
			subMonitor.subTask(TizenLaunchMessages.PREPARE_TO_LAUNCH);
			ILaunchConfigurationWorkingCopy workingCopy = configuration.getWorkingCopy();
			final IDevice[] devices = getDeployableDevices(configuration);
			
			// A device stored in the launch configuration is used first. Otherwise, no matching
			// device leaves null, one match is taken directly, and several open a selection dialog
			// on the UI thread, where cancel gives null.
			currentDevice = LaunchUtils.getDeviceFromLaunchConfiguration(configuration, devices);
			if (currentDevice == null) {
				if (devices.length == 0) {
					currentDevice = null;
				} else if (devices.length == 1) {
					currentDevice = devices[0];
				} else {
					SWTUtil.syncExec(new Runnable() {
						@Override
						public void run() {
							Shell shell = PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell();
							TizenLaunchDeviceSelectionDialog dialog = new TizenLaunchDeviceSelectionDialog(
									shell, devices);
							currentDevice = (dialog.open() == Window.OK) ? dialog.getSelectedDevice()
									: null;
						}
					});
				}

				// Saves the chosen device id in the configuration, so the next launch finds it
				// through getDeviceFromLaunchConfiguration without asking.
				if (currentDevice != null) {
					workingCopy.setAttribute("org.ixvanix.common.launch.device.id", 
							LaunchUtils.getDeviceId(currentDevice));
					workingCopy.doSave();
				}
			}

			// A missing device and an offline device both lead to newCoreException with NO_TARGET;
			// subMonitor.done runs in either case.
			if (currentDevice == null) {
				LaunchUtils.newCoreException(TizenLaunchMessages.NO_TARGET, null);
			}

			if (!DeviceUtil.isOnline(currentDevice)) {
				LaunchUtils.newCoreException(TizenLaunchMessages.NO_TARGET, null);
			}
		} finally {
			subMonitor.done();
		}
	}

	/**
	 * Builds the launcher line from the project's app id and checks for cancellation between
	 * steps. Each failure becomes a dialog or a newCoreException call, and then the method
	 * returns. Its finally block ends the monitor and clears the profiling flag; launch's own
	 * finally block clears that flag again later.
	 */
	protected void launchApplicationWithCoverage(ILaunch launch,
			ILaunchConfiguration configuration, IProgressMonitor monitor) 
					throws CoreException {
		String appline = null;
		String appId = null; 
		String pkgId = null; 
		String executablePath = null;
		try {
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}

			if (monitor.isCanceled())
				throw new OperationCanceledException();

			monitor.worked(3);

			if (monitor.isCanceled())
				throw new OperationCanceledException();

			monitor.worked(1);
			
			appId = ProjectUtil.getAppId(project);
			pkgId = ProjectUtil.getXmlStore(project).getPkgId();
			executablePath = ProjectUtil.getExecutableName(configuration);
			
			if (appId == null) 
				newCoreException("The profiling failed because the application was terminated abnormally", 
						null);   
			
			appline = LAUNCHPAD_LAUNCHER + appId + LAUNCHPAD_SYNCMODE;
			
			boolean isConsole = configuration.getAttribute("org.eclipse.cdt.launch.use_terminal", 
			        true);
			
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}

			runApplication(configuration, launch, appline, executablePath, monitor, launchConsole, 
			        pkgId);
			monitor.worked(2);
		}
		catch(CoverageCanceledException e)
		{
			e.printStackTrace();
			return;
		} 
		catch (OperationCanceledException oce) {
			Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							IWorkbenchWindow window = PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow();
							MessageBox box = new MessageBox(window.getShell(),
									SWT.ICON_WARNING | SWT.OK);

							box.setMessage("Operation canceled by user.");
							box.open();
						}
					});
			return;
		} catch (CoreException e) {
			newCoreException("The profiling failed because the application was terminated abnormally", e.getCause());
			return;
		} catch(Exception ee) {
			newCoreException("The profiling failed because the application was terminated abnormally", ee);
			return;
		}
		finally
		{
			monitor.done();
			ProfileLaunchPlugin.stopProfiling();
		}
	}

    /**
     * Starts the launcher line on the device and, after the monitor thread is stopped, uninstalls
     * the package with pkgcmd -un and the package id.
     */
    private void runApplication(ILaunchConfiguration configuration, ILaunch launch, String appline,
            String executablePath, IProgressMonitor monitor, ConsoleManager console, String pkgId) 
                    throws CoverageCanceledException, CoreException {
            Process rtProc = CommandManager.runApplication(appline);

            if (rtProc == null)
                    newCoreException("The profiling failed because the application was terminated abnormally", 
                            null);
            
            // While waiting for the user to cancel the launch, a monitor thread terminates the app
            // on cancel. It notices the cancel within one poll and is stopped 300 ms later, during
            // its 500 ms pause, so it kills once; then the package is uninstalled.
            ProcessMonitor processMonitor = new ProcessMonitor(monitor, executablePath);
            new Thread(processMonitor).start();
            // The loop has no exit other than a cancel on the progress monitor, and it checks
            // again at once without sleeping.
            while (true) {
                    if (monitor.isCanceled()) {
                            break;
                    }
            }
            try {
                    Thread.sleep(300);
            } catch (InterruptedException e) {
                    e.printStackTrace();
            }
            processMonitor.terminate();
            CoverageUtil.runCommandReturningResult("pkgcmd -un " + pkgId);
    }
    
    /**
     * Declared by runApplication; launchApplicationWithCoverage catches it and returns quietly.
     */
    static class CoverageCanceledException extends Exception {
            private static final long serialVersionUID = 1L;
            
            public CoverageCanceledException () {             
            }
    }
}
