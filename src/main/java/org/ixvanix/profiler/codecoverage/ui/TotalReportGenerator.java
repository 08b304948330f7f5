/*
 * Lays out a fixed-width table with String.format and writes it as UTF-8 under launchProject,
 * replacing any earlier total_report.txt. The table has a header line, one line per entry of
 * projectInfos in list order, and the Total line built from the passed-in values.
 */
package org.ixvanix.profiler.codecoverage.ui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.core.resources.IProject;

/**
 * Writes Coverage_Report/total_report.txt of the launched project: one line per project with its
 * lines, miss and percent, then the total.
 */
public class TotalReportGenerator {
	private static TotalReportGenerator singleton = new TotalReportGenerator();

	public static TotalReportGenerator getInstance() {
		return singleton;
	}

	public void generateTotalReport(IProject launchProject, ArrayList<ProjectInfo> projectInfos, int totalLines,
			int totalMiss, Float totalPercent) throws IOException {
		// The name is left-aligned in 40 columns and each number right-aligned in 10, with %n as
		// the platform line break. A percent of 80.5 prints as five spaces then 80.5%, and a name
		// longer than 40 characters is not cut, so it pushes that row's columns right.
		String format = "%-40s %10s %10s %10s%n";
		StringBuilder report = new StringBuilder(String.format(format, "Project", "Lines", "Miss", "Cover"));
		for (ProjectInfo info : projectInfos) {
			report.append(String.format(format, info.getProjName(), info.getLineCount(), info.getMissCount(),
					info.getPercent() + "%"));
		}
		report.append(String.format(format, "Total", totalLines, totalMiss, totalPercent + "%"));
		File file = new File(launchProject.getLocation().toFile(), "Coverage_Report" + File.separator
				+ "total_report.txt");
		Files.write(file.toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
	}
}
