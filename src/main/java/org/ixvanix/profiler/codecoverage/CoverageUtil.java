/*
 * Produces code-coverage reports for a launched project and every open project it references,
 * through one of two toolchain routes. On the LLVM route, generateCoverageReports pulls
 * default.profraw from the device and merges it with llvm-profdata. It then runs the SDK's ninja
 * cov_report_only target in each project's build folder and passes report.txt to a view. On the
 * GCC route, generateCoverageReportsGCC pulls .gcda files, copies .gcda/.gcno pairs into
 * For_Coverage folders and runs gcovr for each project. It then merges their summaries into one
 * index.html and opens it. Both routes first empty the report folders through ClearReport, and
 * most tool or I/O failures are printed rather than thrown.
 */
package org.ixvanix.profiler.codecoverage;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.ixvanix.common.connection.ConnectionPlugin;
import org.ixvanix.common.core.application.InstallPathConfig;
import org.ixvanix.nativecommon.IXMLStore;
import org.ixvanix.nativecommon.ProjectUtil;
import org.ixvanix.profiler.codecoverage.ui.AnnotateSource;
import org.ixvanix.profiler.codecoverage.ui.ViewInitializer;
import org.ixvanix.sdblib.IDevice;
import org.ixvanix.sdblib.exception.SdbCommandRejectedException;
import org.ixvanix.sdblib.exception.ShellCommandUnresponsiveException;
import org.ixvanix.sdblib.exception.TimeoutException;

public class CoverageUtil {
	/**
	 * Read only by expandEnvVariables: while it is false, expanded values on Windows get forward
	 * slashes.
	 */
	private static boolean isPrePostbuildStep = false;
	/**
	 * Resolved once when the class loads, and ends in a separator so tool names can be appended
	 * directly.
	 */
	private static String SDK_TOOLS_FILEPATH = InstallPathConfig.getSDKPath() + File.separator + "tools"
			+ File.separator;

	/**
	 * Decided once at class load from the os.name system property.
	 */
	private static boolean isOSWindows = System.getProperty("os.name").startsWith("Windows");

	/**
	 * Runs a shell command on the device currently selected in ConnectionPlugin and returns the
	 * lines the receiver collected. The output is read before the finally block closes the
	 * receiver.
	 */
	public static String[] runCommandReturningResult(String command) {
		IDevice dev = ConnectionPlugin.getDefault().getCurrentDevice();
		CommonReceiver outputReceiver = new CommonReceiver();
		try {
			dev.executeShellCommand(command, outputReceiver);
			return outputReceiver.getOutput();
		} catch (TimeoutException e) {

			e.printStackTrace();
		} catch (SdbCommandRejectedException e) {

			e.printStackTrace();
		} catch (ShellCommandUnresponsiveException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			try {
				outputReceiver.close();
			} catch (IOException e1) {

				e1.printStackTrace();
			}
		}
		// Reached only after one of the caught exceptions, so callers must handle null, as
		// FetchGcdaFiles does.
		return null;
	}

	/**
	 * Expands environment variables.
	 * 
	 * @param expr
	 *            with environment variables to expand.
	 * @return expanded expression
	 */
	public static String expandEnvVariables(String expr, IProject project) {
		// turn ${...} into $(...)
		expr = expr.replaceAll("\\{", "\\(");
		// Every brace in the string is swapped, not only those around variables; for example
		// "${PATH}" becomes "$(PATH)" before lookup.
		expr = expr.replaceAll("\\}", "\\)");
		// Variables come from the project's default managed-build configuration, so the project
		// must carry managed build info.
		IConfiguration cfg = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		// expand eclipse internal variables $(...)
		if (expr.indexOf("$(") >= 0) {
			ICConfigurationDescription confDes = ManagedBuildManager.getDescriptionForConfiguration(cfg);
			IEnvironmentVariable[] variables = CCorePlugin.getDefault().getBuildEnvironmentManager()
					.getVariables(confDes, true);
			// Each build-environment variable replaces its own $(NAME) form; a name with no
			// matching variable stays in the text as $(NAME).
			for (IEnvironmentVariable var : variables)
				expr = expr.replace(String.format("$(%s)", var.getName()), var.getValue());
		}

		// For example "C:\sdk\bin" comes back as "C:/sdk/bin" on Windows, and unchanged on other
		// systems.
		if (isOSWindows && !isPrePostbuildStep) {
			return expr.replace("\\", "/");
		} else {
			return expr;
		}
	}

	/**
	 * Runs the SDK's ninja with the cov_report_only target inside srcDir and appends all output to
	 * .covLog there. It waits for the process but does not check its exit code.
	 */
	private static void GenerateCovReport(File srcDir, IProject project) {
		String coverageCommand = SDK_TOOLS_FILEPATH + "ninja";
		String path = CoverageUtil.expandEnvVariables("${PATH}", project);
		ProcessBuilder pb = new ProcessBuilder(coverageCommand, "cov_report_only");
		Map<String, String> env = pb.environment();
		// The project's build PATH is put before the inherited one, so its tools are found first.
		env.put("PATH", path + File.pathSeparator + env.get("PATH"));
		pb.directory(srcDir);

		File log = new File(srcDir + File.separator + ".covLog");
		pb.redirectErrorStream(true);
		pb.redirectOutput(Redirect.appendTo(log));

		try {
			Process p = pb.start();
			p.waitFor();

			p.destroy();

		} catch (IOException e) {

			e.printStackTrace();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Runs gcovr to match sources under launchProject/src against coverage data in the
	 * Debug/src/For_Coverage folder of project. It writes an HTML detail report to that project's
	 * Coverage_Report/coverage.html, which generateAppLevelCoverageReport later reads.
	 */
	private static void GenerateCovReportGcovr(File srcDir, IProject project, IProject launchProject) {

		String path = project.getLocation().toOSString();
		String launchProjectPath = launchProject.getLocation().toOSString();
		String launchProjectScrPath = launchProjectPath + File.separator + "src";
		String pathofObjectFiles = path + File.separator + "Debug" + File.separator + "src" + File.separator
				+ "For_Coverage";
		String pathofReportFiles = path + File.separator + "Coverage_Report" + File.separator + "coverage.html";

		// Resolves to the gcovr program inside the SDK's tools/gcovr folder.
		String executable = SDK_TOOLS_FILEPATH + "gcovr" + File.separator;

		String[] commandArray;
		String sbiCompilerPath = CoverageUtil.expandEnvVariables("${SBI_COMPILER_PATH}", project);
		File compilerDir = new File(sbiCompilerPath);
		// The gcov name is derived from the compiler folder's parent. For example, a parent named
		// "x86-gcc-9.2" gives the prefix "x86" and the program "x86-gcov" inside the compiler
		// folder.
		String toolchainDirName = compilerDir.getParentFile().getName();
		int index = toolchainDirName.lastIndexOf("-gcc-");
		if (index == -1) {
			// This unchecked exception is not caught here, so it ends the calling report run,
			// including a parallel per-project lambda.
			throw new RuntimeException("Toolchain directory not found in: " + toolchainDirName);
		}
		String toolchainName = toolchainDirName.substring(0, index);
		String executableName = toolchainName + "-gcov";
		String gcovPath = sbiCompilerPath + File.separator + executableName;
		// Each path is one argument, so paths that hold spaces reach gcovr whole. gcovr splits the
		// gcov command as a shell would, so that path stays quoted.
		if (File.separator.equals("\\")) {
			commandArray = new String[] { executable + "gcovr", "-r", "\"" + launchProjectScrPath + "\"",
					"--gcov-executable", "\"" + gcovPath + "\"", "--object-directory",
					"\"" + pathofObjectFiles + "\"", "--html-details", "-o", "\"" + pathofReportFiles + "\"" };
		} else {// for linux
			commandArray = new String[] { executable + "gcovr", "-r", launchProjectScrPath, "--gcov-executable",
					"\"" + gcovPath + "\"", "--object-directory", pathofObjectFiles,
					"--html-details", "-o", pathofReportFiles };
		}
		BufferedReader reader = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(commandArray);
			pb.redirectErrorStream(true);

			Process process = pb.start();

			// Merged output is drained to the end before waitFor, so gcovr cannot block on a full
			// pipe.
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
			int exitCode = process.waitFor();
			// A nonzero exit is only printed, and the method returns normally either way.
			if (exitCode != 0)
				System.out.println("error : " + exitCode);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens Coverage_Report/index.html of the project. It tries Desktop BROWSE, then Desktop OPEN,
	 * then a command chosen by OS name, and does nothing if the file is missing.
	 */
	private static void LaunchCovReportOnBrowser(IProject project) {
		String projectpath = project.getLocation().toOSString();
		String covReportPath = projectpath + File.separator + "Coverage_Report" + File.separator + "index.html";
		File reportFile = new File(covReportPath);
		if (!reportFile.exists()) {
			System.out.println("Coverage report file not found: " + covReportPath);
			return;
		}
		try {

			if (Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.BROWSE)) {
					desktop.browse(reportFile.toURI());
					return;
				} else if (desktop.isSupported(Desktop.Action.OPEN)) {
					desktop.open(reportFile);
					return;
				}
			}
			// For example "Linux" lowercases to "linux" and matches "nux", so xdg-open is used.
			String os = System.getProperty("os.name").toLowerCase();
			String[] cmd;

			if (os.contains("win")) {
				cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", reportFile.getAbsolutePath() };
			} else if (os.contains("mac")) {
				cmd = new String[] { "open", reportFile.getAbsolutePath() };
			} else if (os.contains("nix") || os.contains("nux")) {
				cmd = new String[] { "xdg-open", reportFile.getAbsolutePath() };
			} else {
				// Only IOException is caught below, so this exception reaches the caller.
				throw new UnsupportedOperationException("Unsupported OS: " + os);
			}

			ProcessBuilder pb = new ProcessBuilder(cmd);
			// The opener process is started and not waited on.
			pb.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends file names straight to srcDir, so srcDir must end in a separator, as the path from
	 * generateCoverageReports does. Returns false if there is no profraw, if the compiler path
	 * names gcc, or if the merge fails.
	 */
	private static boolean GenerateCovData(String srcDir, IProject project) {
		File profFile = new File(srcDir + "default.profraw");
		if (!profFile.exists())
			return false;

		File profDataFile = new File(srcDir + "coverage.profdata");
		if (profDataFile.exists()) {
			// The old profdata is removed first, so a failed merge cannot leave a stale file for
			// GenerateCovReport to use.
			profDataFile.delete();
		}
		String sbiCompilerPath = CoverageUtil.expandEnvVariables("${SBI_COMPILER_PATH}", project);
		// Any compiler path containing "gcc" ends here with false, which makes
		// generateCoverageReports throw its error.
		if (sbiCompilerPath.contains("gcc")) {
			return false;
		}
		String coverageCommand = sbiCompilerPath + File.separator + "llvm-profdata";
		ProcessBuilder pb = new ProcessBuilder(coverageCommand, "merge", "-o", srcDir + "coverage.profdata",
				srcDir + "default.profraw");
		File log = new File(srcDir + File.separator + ".covLog");
		pb.redirectErrorStream(true);
		pb.redirectOutput(Redirect.appendTo(log));

		// Only a merge that ran and exited with 0 counts as generated.
		boolean merged = false;
		try {
			Process p = pb.start();
			merged = p.waitFor() == 0;

			p.destroy();

		} catch (IOException e) {

			e.printStackTrace();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

		return merged;

	}

	/**
	 * An absent or unreadable directory makes listFiles return null, which counts the same as
	 * finding no .gcda files.
	 */
	private static boolean CheckGcdaFetched(String srcDir) {
		File dir = new File(srcDir);
		File[] files = dir.listFiles((directory, name) -> name.endsWith(".gcda"));
		if (files == null || files.length == 0) {
			return false;
		}
		return true;

	}

	/**
	 * Returns the device's platform version, or null after any of the caught exceptions; both
	 * fetch methods stop when it is null.
	 */
	public static String FindVersion(IDevice dev) {
		String version = null;
		try {
			version = dev.getPlatformInfo().getPlatformVersion();
		} catch (TimeoutException e) {

			e.printStackTrace();
		} catch (SdbCommandRejectedException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Compares major and minor numbers, and patch numbers only when both strings have three parts.
	 * For example ("2.4", "3.0") gives true and ("3.0", "3.0") gives false. Each string needs at
	 * least two numeric parts; otherwise parsing or indexing throws.
	 */
	public static boolean IsLowerThan(String currentversion, String targetversion) {
		String[] current = currentversion.split("\\.");
		String[] target = targetversion.split("\\.");

		boolean greater = false;

		if (Integer.parseInt(target[0]) > Integer.parseInt(current[0])) {
			greater = true;
		} else if (Integer.parseInt(target[0]) == Integer.parseInt(current[0])) {
			if (Integer.parseInt(target[1]) > Integer.parseInt(current[1])) {
				greater = true;
			}
		}
		// For example "3.0.1" against "3.0.2" gives true, while "3.0" against "3.0.1" gives false
		// because the part counts differ.
		if (current.length == 3 && target.length == 3 && Integer.parseInt(target[0]) == Integer.parseInt(current[0]) && Integer.parseInt(target[1]) == Integer.parseInt(current[1])) {
			if (Integer.parseInt(target[2]) > Integer.parseInt(current[2])) {
				greater = true;
			}
		}

		return greater;
	}

	/**
	 * Pulls default.profraw into directory. Does nothing when the device is null or its version is
	 * unknown.
	 */
	private static void GenerateCoverageInfo(IDevice dev, String directory) {
		if (dev == null) {
			return;
		}
		String version = FindVersion(dev);
		boolean pullFailed = false;
		if (version == null) {
			return;
		}
		String copyFile;
		// Version "3.0" itself takes this branch, since IsLowerThan("3.0", "3.0") is false.
		if (!IsLowerThan(version, "3.0")) {
			CommandManager.runCommand("root on");
			String coverageFile = "/opt/usr/home/owner/share/tmp/sdk_tools/default.profraw";
			if (!CommandManager.pull(coverageFile, directory)) {
				pullFailed = true;
			}
		} else {	
			CommandManager.runCommand("root on");
			String coverageFile = "/tmp/default.profraw";			
			// On older platforms the profile is first copied with su into /home/developer. The
			// method then waits 500 ms and pulls the copy from there.
			copyFile = "su -c \"cp " + coverageFile + " /home/developer\"";
			
			try {
				dev.executeShellCommand(copyFile, false);
				Thread.sleep(500);
			} catch (IOException e) {
				e.printStackTrace();				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			coverageFile = "/home/developer/default.profraw";
			if (!CommandManager.pull(coverageFile, directory)) {
				pullFailed = true;
			}

		}
		// A failed pull removes the profile of an earlier run, so it is not reported again.
		if (pullFailed) {
			new File(directory, "default.profraw").delete();
		}
	}

	/**
	 * Finds and pulls each .gcda file under the app's temp folder on the device. This happens only
	 * on platform 3.0 or newer; below that nothing is pulled or deleted.
	 */
	private static void FetchGcdaFiles(IDevice dev, String directory, String launchAppID) {
		if (dev == null) {
			return;
		}
		String version = FindVersion(dev);
		boolean pullFailed = false;
		if (version == null) {
			return;
		}
		String coverageFilePath = "/opt/usr/home/owner/share/tmp/sdk_tools/tmp/";
		if (!IsLowerThan(version, "3.0")) {
			CommandManager.runCommand("root on");
			String coverageFile = coverageFilePath + launchAppID;
			String findCommand = "find " + coverageFile + " -name '*.gcda'";
			// A null result from the shell pulls nothing and leaves pullFailed false.
			String[] gcdaFiles = CoverageUtil.runCommandReturningResult(findCommand);
			if (gcdaFiles != null) {
				for (String file : gcdaFiles) {
					if (!CommandManager.pull(file, directory)) {
						pullFailed = true;
					}
				}
			}
		}
		// A failed pull removes the .gcda files of an earlier run, so they are not reported again.
		File[] staleFiles = new File(directory).listFiles((dir, name) -> name.endsWith(".gcda"));
		// The listing is taken after the pulls, so one failed pull deletes every .gcda in the
		// folder, including the ones just pulled. CheckGcdaFetched then finds none.
		if (pullFailed && staleFiles != null) {
			for (File gcda : staleFiles) {
				gcda.delete();
			}
		}
	}

	
    /**
     * Copies the launch project's merged coverage.profdata into another project's build folder so
     * ninja there can report from it. A failed copy is only printed.
     */
    public static void CopyCoverageInfo(String srcDir, String destDir) {
        File srcCovFile = new File(srcDir + File.separator + "coverage.profdata");
        File destCovFile = new File(destDir + File.separator + "coverage.profdata");
        try {
            FileUtils.copyFile(srcCovFile, destCovFile);
        } catch (IOException e) {

            e.printStackTrace();
        }
    }


    /**
     * Fills targetDir/For_Coverage with .gcda/.gcno pairs in one of two modes. In the first mode
     * (isReferenced false), names come from visible files in sourceDir, and the data is read from
     * targetDir. In the second mode, names come from the .o files in targetDir, and the data is
     * read from sourceDir.
     */
    public static void copyGcdaGcnoFiles(String sourceDir, String targetDir, boolean isReferenced) {
        File sourceDirectory = new File(sourceDir);
        File coverageDirectory = new File(targetDir, "For_Coverage");
        if (!coverageDirectory.exists())
            coverageDirectory.mkdirs();
        File[] objectFiles;
        if (isReferenced)
            objectFiles = new File(targetDir).listFiles(file -> file.getName()
                    .endsWith(".o"));
        else {
            // Files whose names start with a dot are skipped; only regular files are listed.
            objectFiles = sourceDirectory.listFiles(file -> file.isFile() && !file.getName()
                    .startsWith("."));
            // From here on, lookups read from targetDir, while the names came from the source
            // files.
            sourceDirectory = new File(targetDir);
        }
        // listFiles gives null when the listed folder is missing or unreadable.
        if (objectFiles == null) {
            System.err.println("Error: No valid files found in source directory: " + (isReferenced
                    ? coverageDirectory : sourceDirectory));
            return;
        }
        for (File objectFile : objectFiles) {
            String baseName = objectFile.getName();
            if (isReferenced) {
                // For example "util.o" becomes ".util", so ".util.gcda" and ".util.gcno" are
                // copied from the launch project's object folder.
                baseName = baseName.replace(".o", "");
                baseName = "."+baseName;
            } else {
                int dotIndex = baseName.lastIndexOf('.');
                // For example "main.cpp" gives "main", so main.gcda and main.gcno are looked up; a
                // name without a dot is used whole.
                if (dotIndex != -1) {
                    baseName = baseName.substring(0, dotIndex);
                }
            }
            String gcdaFileName = baseName + ".gcda";
            String gcnoFileName = baseName + ".gcno";
            File gcdaSource = new File(sourceDirectory, gcdaFileName);
            File gcdaTarget = new File(coverageDirectory, gcdaFileName);
            copyFileIfExists(gcdaSource, gcdaTarget);
            File gcnoSource = new File(sourceDirectory, gcnoFileName);
            File gcnoTarget = new File(coverageDirectory, gcnoFileName);
            copyFileIfExists(gcnoSource, gcnoTarget);
        }
    }

    /**
     * A source with no coverage data is skipped without a message, so its file just has no pair in
     * For_Coverage.
     */
    private static void copyFileIfExists(File source, File target) {
        if (source.exists()) {
            try {
                FileUtils.copyFile(source, target);
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }
    /**
     * Reads each named project's gcovr coverage.html and extracts its Lines, Functions and
     * Branches rows. It sums the exec and total counts, then writes one page with the totals and a
     * row linking to each project's report.
     */
    public static void generateAppLevelCoverageReport(String[] projNames, String outputHtmlPath)
            throws IOException {
        StringBuilder html = new StringBuilder();
        StringBuilder summaryTable = new StringBuilder();
        StringBuilder fileListTable = new StringBuilder();
        int totalLineExec = 0, totalLineCount = 0;
        int totalFnExec = 0, totalFnCount = 0;
        int totalBrExec = 0, totalBrCount = 0;
        summaryTable.append("<table class=\"coverage\">\n")
                .append("<tr>\n")
                .append("<th></th><th scope=\"col\">Exec</th>")
                .append("<th scope=\"col\">Total</th>")
                .append("<th scope=\"col\">Coverage</th>\n")
                .append("</tr>\n");
        fileListTable.append("<table class=\"file-list\">\n")
                .append("<col/>\n")
                .append("<colgroup span=\"3\"/>\n")
                .append("<colgroup span=\"2\"/>\n")
                .append("<colgroup span=\"2\"/>\n")
                .append("<tr>\n")
                .append("<th scope=\"col\">Project Name</th>\n")
                .append("<th scope=\"colgroup\" colspan=\"3\">Lines</th>\n")
                .append("<th scope=\"colgroup\" colspan=\"2\">Functions</th>\n")
                .append("<th scope=\"colgroup\" colspan=\"2\">Branches</th>\n")
                .append("</tr>\n");
        for (int i = 0; i < projNames.length; i++) {
            String projName = projNames[i];
            // Each project's report is read from the project's own location, wherever the project
            // lies. A missing coverage.html throws IOException out of this method.
            String coverageHtmlPath = ResourcesPlugin.getWorkspace().getRoot().getProject(projName).getLocation()
                    .toOSString() + File.separator + "Coverage_Report" + File.separator + "coverage.html";
            String content = new String(Files.readAllBytes(Paths.get(coverageHtmlPath)), "UTF-8");
            String[] linesData = extractCoverageRow(content, "Lines");
            String[] fnData = extractCoverageRow(content, "Functions");
            String[] brData = extractCoverageRow(content, "Branches");
            // The default row from extractCoverageRow holds "0", so a report without a matching
            // row adds nothing to the sums.
            totalLineExec += Integer.parseInt(linesData[0]);
            totalLineCount += Integer.parseInt(linesData[1]);
            totalFnExec += Integer.parseInt(fnData[0]);
            totalFnCount += Integer.parseInt(fnData[1]);
            totalBrExec += Integer.parseInt(brData[0]);
            totalBrCount += Integer.parseInt(brData[1]);
            // Links use the absolute report path with backslashes turned into forward slashes.
            fileListTable.append("<tr>\n")
                    .append("<th scope=\"row\"><a href=\"")
                    .append(coverageHtmlPath.replace("\\", "/")).append("\">")
                    .append(projName).append("</a></th>\n")
                    .append("<td><meter class=\"").append(getCoverageMeter(linesData[2])).append("\" min=\"0\" max=\"100\" value=\"")
                    .append(linesData[2].replace("%", "") + "\" title=\"" + linesData[2]).append("\"></meter></td>\n")
                    .append("<td class=\"CoverValue line-coverage " + getCoverageMeter(linesData[2])).append("\">")
                    .append(linesData[2]).append("</td>\n")
                    .append("<td class=\"CoverValue line-coverage " + getCoverageMeter(linesData[2])).append("\">")
                    .append(linesData[0] + " / " + linesData[1]).append("</td>\n")
                    .append("<td class=\"CoverValue function-coverage " + getCoverageMeter(fnData[2])).append("\">")
                    .append(fnData[2]).append("</td>\n")
                    .append("<td class=\"CoverValue function-coverage " + getCoverageMeter(fnData[2])).append("\">")
                    .append(fnData[0] + " / " + fnData[1]).append("</td>\n")
                    .append("<td class=\"CoverValue branch-coverage " + getCoverageMeter(brData[2])).append("\">")
                    .append(brData[2]).append("</td>\n")
                    .append("<td class=\"CoverValue branch-coverage " + getCoverageMeter(brData[2])).append("\">")
                    .append(brData[0] + " / " + brData[1]).append("</td>\n")
                    .append("</tr>\n");
        }
        // Percentages are rounded to whole numbers before they are classed. For example 899 of
        // 1000 lines prints "90%" and is classed coverage-high, and 150 of 200 prints "75%" and is
        // classed coverage-medium.
        // A total of zero gives 0%, as a project row without data does.
        String[] totalLineData = {
                String.valueOf(totalLineExec), String.valueOf(totalLineCount),
                String.format("%.0f%%", totalLineCount == 0 ? 0 : (double) totalLineExec / totalLineCount * 100)};
        String[] totalFnData = {
                String.valueOf(totalFnExec), String.valueOf(totalFnCount),
                String.format("%.0f%%", totalFnCount == 0 ? 0 : (double) totalFnExec / totalFnCount * 100)};
        String[] totalBrData = {
                String.valueOf(totalBrExec), String.valueOf(totalBrCount),
                String.format("%.0f%%", totalBrCount == 0 ? 0 : (double) totalBrExec / totalBrCount * 100)};
        // Total rows use the same class thresholds as project rows, applied to the rounded
        // percentages.
        summaryTable.append("<tr>\n")
                .append("<th scope=\"row\">Lines:</th>\n")
                .append("<td>").append(totalLineData[0]).append("</td>")
                .append("<td>").append(totalLineData[1]).append("</td>")
                .append("<td class = \"").append(getCoverageMeter(totalLineData[2])).append("\">")
                .append(totalLineData[2]).append("</td>\n")
                .append("</tr>\n")
                .append("<tr>\n")
                .append("<th scope=\"row\">Functions:</th>\n")
                .append("<td>").append(totalFnData[0]).append("</td>")
                .append("<td>").append(totalFnData[1]).append("</td>")
                .append("<td class = \"").append(getCoverageMeter(totalFnData[2])).append("\">")
                .append(totalFnData[2]).append("</td>\n")
                .append("</tr>\n")
                .append("<tr>\n")
                .append("<th scope=\"row\">Branches:</th>\n")
                .append("<td>").append(totalBrData[0]).append("</td>")
                .append("<td>").append(totalBrData[1]).append("</td>")
                .append("<td class = \"").append(getCoverageMeter(totalBrData[2])).append("\">")
                .append(totalBrData[2]).append("</td>\n")
                .append("</tr>\n");
        summaryTable.append("</table>\n");
        fileListTable.append("</table>\n");
        html.append("<!DOCTYPE html>\n")
                .append("<html class=\"theme-green\">\n")
                .append("<head>\n")
                .append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n")
                .append("<title>GCC Code Coverage Report</title>\n")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\n")
                .append("<link rel=\"stylesheet\" href=\"coverage.css\"/>\n")
                .append("</head>\n")
                .append("<body>\n")
                .append("<header>\n")
                .append("<h1>App Level Code Coverage Report</h1>\n")
                .append("<hr/>\n")
                .append("</header>\n")
                .append("<div>\n")
                .append("<table class=\"legend\">\n")
                .append("<tr>\n")
                .append("<th scope=\"row\">Coverage:</th>\n")
                .append("<td class=\"legend\">\n")
                .append("<span class=\"coverage-low\">low: &ge; 0%</span>\n")
                .append("<span class=\"coverage-medium\">medium: &ge; 75.0%</span>\n")
                .append("<span class=\"coverage-high\">high: &ge; 90.0%</span>\n")
                .append("</td>\n")
                .append("</tr>\n")
                .append("</table>\n")
                .append("</div>\n")
                .append("<div>\n")
                .append(summaryTable)
                .append("</div>\n")
                .append("<hr/>\n")
                .append("<main>\n")
                .append(fileListTable)
                .append("</main>\n")
                .append("</body>\n")
                .append("</html>");
        Files.write(Paths.get(outputHtmlPath), html.toString().getBytes("UTF-8"));
    }
    /**
     * Matches a gcovr summary row: a th holding the row name and a colon, then two numeric cells,
     * then a percentage cell with any attributes, separated by whitespace. For example, cells 120,
     * 160 and "75.0%" give {"120", "160", "75.0%"}. rowName goes into the regex unescaped, so
     * callers pass plain words.
     */
    public static String[] extractCoverageRow(String html, String rowName) {
        Pattern pattern = Pattern.compile(
                "<th\\s+scope=\"row\">" + rowName + ":</th>\\s*" +
                        "<td>(\\d+)</td>\\s*" +
                        "<td>(\\d+)</td>\\s*" +
                        "<td[^>]*>([\\d.]+%)</td>",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            // Only the first match in the page is used.
            return new String[]{matcher.group(1), matcher.group(2), matcher.group(3)};
        } else {
            // Return a default row if no data is found
            return new String[]{"0", "0", "0"};
        }
    }
    /**
     * A value below 75 is low, 75 up to below 90 is medium, and the rest is high; for example
     * "89.9%" is medium and "90%" is high. Text that is not numeric throws NumberFormatException.
     */
    public static String getCoverageMeter(String value) {
        double val = Double.parseDouble(value.replace("%", ""));
        if (val < 75) {
            return "coverage-low";
        } else if (val >= 75 && val < 90) {
            return "coverage-medium";
        } else {
            return "coverage-high";
        }
    }
	/**
	 * Only the given project's location is passed to AnnotateSource.populate.
	 */
	public static void annotateAllProjects(IProject project, IDevice dev) {

		String projectPath = project.getLocation().toOSString();
		new AnnotateSource().populate(projectPath);
	}

	/**
	 * Collects referenced projects depth-first, across every level of reference, keeping only
	 * those that exist and are open. The contains check stops cycles. The starting project is not
	 * added unless some reference leads back to it.
	 */
	public static void getAllReferencedProjects(Set<IProject> allProjects, IProject currentProject)
			throws CoreException {
		IProject[] referencedProjects = currentProject.getReferencedProjects();
		for (int i = 0; i < referencedProjects.length; i++) {
			if (!(allProjects.contains(referencedProjects[i])) && referencedProjects[i].exists()
					&& referencedProjects[i].isOpen()) {
				allProjects.add(referencedProjects[i]);
				getAllReferencedProjects(allProjects, referencedProjects[i]);

			}

		}
	}

	/**
	 * Deletes and recreates Coverage_Report and Debug/src/For_Coverage, so each run starts from
	 * empty folders. mkdirs also runs when a folder did not exist before.
	 */
	public static void ClearReport(IProject project) {
		List<String> paths = new ArrayList<>(Arrays.asList("Coverage_Report",
				"Debug" + File.separator + "src" + File.separator + "For_Coverage"));

		paths.forEach(path -> {
			String absolutePath = project.getLocation().toOSString() + File.separator + path;
			File directory = new File(absolutePath);
			try {
				if (directory.exists()) {
					FileUtils.deleteDirectory(directory);

				}
				directory.mkdirs();
			} catch (IOException e) {

				e.printStackTrace();
			}

		});

	}

	public static void ClearReports(ArrayList<IProject> refrProjects) {
		// Projects are cleared in parallel; each call touches only its own project's folders.
		refrProjects.parallelStream().forEach(project -> {
			ClearReport(project);
		});
	}

	/**
	 * LLVM route. The profile lands in the launch project's active configuration folder, and a
	 * failed merge throws CoreException before any report is made.
	 */
	public static void generateCoverageReports(IDevice dev, IProject launchProject) throws CoreException {
		Set<IProject> refProjects = new HashSet<IProject>();
		getAllReferencedProjects(refProjects, launchProject);
		ArrayList<IProject> projectList = new ArrayList<IProject>(refProjects);
		// Folders are cleared before fetching, so reports from an earlier run cannot mix with this
		// one.
		ClearReport(launchProject);
		ClearReports(projectList);
		String path = launchProject.getLocation().toOSString();
		String configName = ManagedBuildManager.getBuildInfo(launchProject).getConfigurationName();
		String srcPath = path + File.separator + configName + File.separator;
		File completesrcPath = new File(srcPath);
		// Fetches default.profraw from the device.
		GenerateCoverageInfo(dev, srcPath);
		// Generates coverage data
		if (!GenerateCovData(srcPath, launchProject)) {
			throw new CoreException(new Status(Status.ERROR, "org.ixvanix.profiler.codecoverage",
					"Coverage Data not generated. Check the toolchain selected or if coverage is enabled."));
		}
		GenerateCovReport(completesrcPath, launchProject);
		// Each referenced project gets the launch project's profdata and runs ninja in its own
		// folder, in parallel, with the launch project's PATH.
		projectList.parallelStream().forEach(project -> {
			String projsrcPath = project.getLocation().toOSString() + File.separator + configName + File.separator;
			File completeprojsrcPath = new File(projsrcPath);
			CopyCoverageInfo(srcPath, projsrcPath);
			GenerateCovReport(completeprojsrcPath, launchProject);
		});
		new ViewInitializer(launchProject).init(
				path + File.separator + "Coverage_Report" + File.separator + "report.txt",
				projectList);
	}
    /**
     * GCC route: the launch project's report is built first, then one report for each referenced
     * project, then the merged index.html, which is then opened.
     */
    public static void generateCoverageReportsGCC(IDevice dev, IProject launchProject) throws CoreException {
        Set<IProject> refProjects = new HashSet<IProject>();
        getAllReferencedProjects(refProjects, launchProject);
        ArrayList<IProject> projectList = new ArrayList<IProject>(refProjects);
        // A synchronized list, because the parallel lambda below adds to it. The launch project's
        // name comes first; the others follow in no fixed order.
        List<String> projList = Collections.synchronizedList(new ArrayList<>());
        ClearReport(launchProject);
        ClearReports(projectList);
        IXMLStore xmlstore = ProjectUtil.getXmlStore(launchProject);
        xmlstore.setProject(launchProject);
        // The XML store is loaded before the launch app id is read from it.
        xmlstore.loadXml();
        String launchApp = ProjectUtil.getTizenProjectType(launchProject).getAppIdForLaunch(xmlstore.getXMLDataId());
        String path = launchProject.getLocation().toOSString();
        String configName = ManagedBuildManager.getBuildInfo(launchProject).getConfigurationName();
        String objSrcPath = path + File.separator + configName + File.separator + "src" + File.separator;
        String srcPath = path + File.separator + "src";
        File completeobjSrcPath = new File(objSrcPath);
        projList.add(launchProject.getName());
        // Order matters: .gcda files are fetched into the object folder, pairs are copied into
        // For_Coverage, and only then is the object folder checked for .gcda files.
        FetchGcdaFiles(dev, objSrcPath, launchApp);
        copyGcdaGcnoFiles(srcPath, objSrcPath, false);
        if (!CheckGcdaFetched(objSrcPath)) {
            throw new CoreException(
                    new Status(Status.ERROR, "org.ixvanix.profiler.codecoverage",
                            "gcda Data not generated. Check the toolchain selected or if coverage is enabled."));
        }

        GenerateCovReportGcovr(completeobjSrcPath, launchProject, launchProject);
        projectList.parallelStream().forEach(project -> {
            String projsrcPath = project.getLocation().toOSString() + File.separator + configName + File.separator +
                    "src" + File.separator;
            File completeprojsrcPath = new File(projsrcPath);
            projList.add(project.getName());


            // Referenced projects take their .gcda/.gcno files from the launch project's object
            // folder, matched by their own .o names.
            copyGcdaGcnoFiles(objSrcPath, projsrcPath, true);

            GenerateCovReportGcovr(completeprojsrcPath, project, launchProject);
        });
        String[] projnames = projList.toArray(new String[0]);
        String outputhtmlpath = new StringBuilder().append(path)
                .append(File.separator)
                .append("Coverage_Report")
                .append(File.separator)
                .append("index.html")
                .toString();
        try {

            // A missing project report ends the merge with an IOException that is only printed.
            // The browser step then finds no index.html and prints a message.
            generateAppLevelCoverageReport(projnames, outputhtmlpath);
        } catch (IOException e) {

            e.printStackTrace();
        }
        LaunchCovReportOnBrowser(launchProject);
    }


	/**
	 * Same ninja setup and .covLog output as GenerateCovReport, but runs the clean_cov target.
	 */
	public static void cleanCov(File srcDir, IProject project) {
		String coverageCommand = SDK_TOOLS_FILEPATH + "ninja";
		ProcessBuilder pb = new ProcessBuilder(coverageCommand, "clean_cov");
		String path = CoverageUtil.expandEnvVariables("${PATH}", project);
		Map<String, String> env = pb.environment();
		env.put("PATH", path + File.pathSeparator + env.get("PATH"));
		pb.directory(srcDir);

		File log = new File(srcDir + File.separator + ".covLog");
		pb.redirectErrorStream(true);
		pb.redirectOutput(Redirect.appendTo(log));

		try {
			Process p = pb.start();
			p.waitFor();

			p.destroy();

		} catch (IOException e) {

			e.printStackTrace();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

	}

	/**
	 * True only when the project's nature ids include the test nature id checked below. A
	 * description that cannot be read gives false.
	 */
	public static boolean isUnitTestProject(IProject launchProject) {
		String[] ids = null;
		try {
			ids = launchProject.getDescription().getNatureIds();
		} catch (CoreException e) {

			return false;
		}
		if (ids != null) {
			for (String id : ids) {
				if ("org.ixvanix.tizentest.nature".equals(id)) {

					return true;

				}
			}

			return false;
		} else {

			return false;
		}
	}

}
