/*
 * Stand-in for a connected device (not rebuilt): this machine plays the device. Shell commands run
 * here with "sh -c", with the folder named by the system property device.bin (the device's own
 * programs, such as launch_app and pkgcmd) first on the PATH; files are "pulled" by copying them.
 * The platform version is the system property device.version.
 */
package org.ixvanix.sdblib;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.ixvanix.nativecommon.launch.LaunchUtils;
import org.ixvanix.sdblib.receiver.MultiLineReceiver;
import org.ixvanix.sdblib.service.SyncService;

public class LocalDevice implements IDevice {
    private Process start(String command) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true);
        String bin = System.getProperty("device.bin");
        if (bin != null) {
            pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        }
        return pb.start();
    }

    /** The flag is not used: every command runs as this machine's user. */
    @Override
    public Process executeShellCommand(String command, boolean root) throws IOException {
        return start(command);
    }

    @Override
    public void executeShellCommand(String command) throws IOException {
        executeShellCommand(command, new MultiLineReceiver() {
            @Override
            public void processNewLines(String[] lines) {
            }
        });
    }

    @Override
    public void executeShellCommand(String command, MultiLineReceiver receiver) throws IOException {
        Process process = start(command);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String[] lines = reader.lines().toArray(String[]::new);
            if (lines.length > 0) {
                receiver.processNewLines(lines);
            }
        }
        receiver.close();
    }

    @Override
    public SyncService getSyncService() {
        return new SyncService();
    }

    @Override
    public File getFileEntry(String remotePath) {
        return new File(remotePath);
    }

    @Override
    public PlatformInfo getPlatformInfo() {
        return () -> System.getProperty("device.version");
    }

    @Override
    public Arch getArch() {
        return LaunchUtils.isX86(System.getProperty("os.arch")) ? Arch.X86 : Arch.ARM;
    }

    @Override
    public String toString() {
        return "localhost";
    }
}
