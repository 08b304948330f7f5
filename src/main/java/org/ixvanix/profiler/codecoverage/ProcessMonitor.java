package org.ixvanix.profiler.codecoverage;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.ixvanix.common.connection.ConnectionPlugin;
import org.ixvanix.sdblib.exception.SdbCommandRejectedException;
import org.ixvanix.sdblib.exception.TimeoutException;

public class ProcessMonitor implements Runnable {
	/**
	 * Volatile so that terminate() called from another thread stops the run loop.
	 */
	private volatile boolean running = true;

	private IProgressMonitor monitor = null;
	private String execName = null;

	ProcessMonitor(IProgressMonitor monitor, String execName) {
		this.monitor = monitor;
		this.execName = execName;
	}

	public void terminate() {
		this.running = false;
	}

	private boolean reportGenerated() {
		// Check whether the report is generated or not
		String[] reportListing = CoverageUtil
				.runCommandReturningResult("ls -l /tmp/reportASAN.txt"); //$NON-NLS-1$
		if (reportListing == null || reportListing.length == 0) {
			return false;
		} else if (reportListing[0].contains("No such file or directory")) { //$NON-NLS-1$
			return false;
		}
		return true;
	}

	private void terminateApp(String excName) {
		// Find the PID
		String cmd = null;
		String version = "2.4.0"; //$NON-NLS-1$
        try {
            version = ConnectionPlugin.getDefault().getCurrentDevice().getPlatformInfo().getPlatformVersion();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (SdbCommandRejectedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String[] versionParts = version.split("\\."); //$NON-NLS-1$
        // Platform major version 3 or later runs ps and kill directly, while older versions wrap
        // them in su -c. If the device query throws, the "2.4.0" fallback selects the su path.
        if (Integer.parseInt(versionParts[0]) >= 3) {
			// The leading "/" and trailing space make the name match only as the end of a path, so
			// "/bin/foo " matches foo but not foobar. Written as "[/]", it does not match the grep
			// command line itself, whose PID may sort before the app's.
			cmd = "ps -ef | grep -e \"[/]" + excName + " \"";
		} else {
			cmd = "su -c \"ps -ef | grep -e \"[/]" + excName
					+ " \"\"";
		}
		String[] runAppPs = CoverageUtil.runCommandReturningResult(cmd);
		// No line means the app has already exited, so there is nothing to kill.
		if (runAppPs == null || runAppPs.length == 0) {
			return;
		}
		// Split on spaces; the second column is the PID
		String pid = runAppPs[0].split(" +")[1]; //$NON-NLS-1$
		// Terminate
		if (Integer.parseInt(versionParts[0]) >= 3) {
			cmd = "kill " + pid; //$NON-NLS-1$
		} else {
			cmd = "su -c \"kill " + pid
					+ "\""; 
		}
		CoverageUtil.runCommandReturningResult(cmd);
	}

	@Override
	public void run() {
		while (running) {
			// This keeps repeating every 500 ms until terminate() is called.
			if (monitor.isCanceled() || reportGenerated()) {
				terminateApp(execName);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
