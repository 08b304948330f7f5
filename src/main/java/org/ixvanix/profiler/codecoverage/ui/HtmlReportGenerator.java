/*
 * The page is built in one StringBuilder, a fixed head with inline CSS and the table header, then
 * one row per entry through appendRow, and is written as UTF-8 in one call. Rows follow the order
 * of projectInfos and of each project's entry list as stored, with nothing sorted or summed here,
 * since the caller passes the totals in.
 */
package org.ixvanix.profiler.codecoverage.ui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.ixvanix.profiler.codecoverage.CoverageUtil;

/**
 * Writes Coverage_Report/report.html of the launched project (the first of the projects) with the
 * rows of the Coverage view: each project, its files and their functions, then the total. Each
 * percent is classed coverage-low, coverage-medium or coverage-high.
 */
public class HtmlReportGenerator {
	private static HtmlReportGenerator singleton = new HtmlReportGenerator();

	public static HtmlReportGenerator getInstance() {
		return singleton;
	}

	/**
	 * The ampersand is replaced before the less-than sign so that the &lt; added for the second is
	 * not escaped again. The percent becomes text through Float.toString for the meter lookup and
	 * is printed the same way, so 75.5 gives a cell reading 75.5%.
	 */
	private static void appendRow(StringBuilder html, String kind, String name, int lines, int miss, float percent) {
		html.append("<tr class=\"").append(kind).append("\"><td>").append(name.replace("&", "&amp;")
				.replace("<", "&lt;")).append("</td><td>").append(lines).append("</td><td>").append(miss)
				.append("</td><td class=\"").append(CoverageUtil.getCoverageMeter(Float.toString(percent)))
				.append("\">").append(percent).append("%</td></tr>\n");
	}

	public void generateHtmlReport(ArrayList<IProject> projects, ArrayList<ProjectInfo> projectInfos,
			int totalLines, int totalMiss, Float totalPercent) throws IOException {
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\"/>\n")
				.append("<title>Code Coverage Report</title>\n<style>.file td:first-child{padding-left:2em}")
				.append(".function td:first-child{padding-left:4em}.coverage-low{background:#f99}")
				.append(".coverage-medium{background:#ff9}.coverage-high{background:#9f9}</style>\n")
				.append("</head>\n<body>\n<table>\n<tr><th>Name</th><th>Lines</th><th>Miss</th><th>%</th></tr>\n");
		for (ProjectInfo info : projectInfos) {
			appendRow(html, "project", info.getProjName(), info.getLineCount(), info.getMissCount(),
					info.getPercent());
			for (FileInfo fileInfo : info.getRootInfo()) {
				// getIfParent tells a file entry from a function entry, and that choice picks the
				// CSS class that indents the name by 2em or 4em.
				appendRow(html, fileInfo.getIfParent() ? "file" : "function", fileInfo.getfunctionName(),
						fileInfo.getLineCount(), fileInfo.getMissCount(), fileInfo.getPercent());
			}
		}
		appendRow(html, "total", "Total", totalLines, totalMiss, totalPercent);
		html.append("</table>\n</body>\n</html>\n");
		// Files.write creates or truncates report.html but not the Coverage_Report folder, so that
		// folder must already exist under the first project, and an empty projects list makes
		// get(0) throw.
		File file = new File(projects.get(0).getLocation().toFile(), "Coverage_Report" + File.separator
				+ "report.html");
		Files.write(file.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
	}
}
