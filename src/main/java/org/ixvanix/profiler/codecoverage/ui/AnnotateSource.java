/*
 * Turns coverage report files into per-line Covered and Not Covered markers on the workspace
 * source files they describe. populate looks in the given path's Coverage_Report folder, walk
 * gathers every regular file below it, and annotateUsingFile handles each report, running
 * concurrently across reports. Report line N marks source line N, after that file's old markers of
 * both types are removed.
 */
package org.ixvanix.profiler.codecoverage.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class AnnotateSource {

	public void annotateUsingFile(final File report) throws CoreException {
		if (!report.exists()) {
			return;
		}

		// The pattern's '.' is a regex wildcard, so the first "Coverage_Report" and the one
		// character after it are removed, and the next line drops the last extension:
		// .../p/Coverage_Report/src/main.c.gcov becomes .../p/src/main.c.
		String filePath = report.getAbsolutePath().replaceFirst("Coverage_Report.", "");
		filePath = filePath.substring(0, filePath.lastIndexOf('.'));

		final File sourceFile = new File(filePath);
		if (!sourceFile.exists()) {
			return;
		}

		final IWorkspace workspace = ResourcesPlugin.getWorkspace();

		final IPath location = Path.fromOSString(sourceFile.getAbsolutePath());
		final IFile iFile = workspace.getRoot().getFileForLocation(location);

		if (!iFile.exists()) {
			return;
		}
		
		// Clearing both marker types first keeps repeated runs from stacking markers on the same
		// lines.
		iFile.deleteMarkers("codecoverage.NoCoverageAnnotation", true, IResource.DEPTH_INFINITE);
		iFile.deleteMarkers("codecoverage.CoverageAnnotation", true, IResource.DEPTH_INFINITE);
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(report));
			String line = null;
			int linecount = 0;

			while ((line = reader.readLine()) != null) {
				if (line.isEmpty()) {
					break;
				}
				line = line.replaceAll("\\s+", "");
				// Every line before the first truly empty one is counted, including lines that get
				// no marker, so the count stays equal to the report line number used as the source
				// line.
				linecount++;
				// Whitespace is already gone, so a leading 0 means not covered and any other
				// leading digit means covered; a line that is blank after stripping or starts with
				// a non-digit gets no marker.
				if (line.startsWith("0")) { // Not Covered
					final IMarker marker = iFile.createMarker("codecoverage.NoCoverageAnnotation");
					marker.setAttribute(IMarker.MESSAGE, "Not Covered");
					marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
					marker.setAttribute(IMarker.LINE_NUMBER, linecount);
				} else if (!line.isEmpty() && Character.isDigit(line.charAt(0))) { // Covered
					final IMarker marker = iFile.createMarker("codecoverage.CoverageAnnotation");
					marker.setAttribute(IMarker.MESSAGE, "Covered");
					marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
					marker.setAttribute(IMarker.LINE_NUMBER, linecount);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public ArrayList<File> walk(final String path) throws CoreException {
		final File root = new File(path);
		final File[] list = root.listFiles();
		final ArrayList<File> output = new ArrayList<>();

		// listFiles returns null when the path is not a readable directory, which yields an empty
		// list.
		if (list == null) {
			return output;
		}

		for (File f : list) {
			if (f.isDirectory()) {
				output.addAll(walk(f.getAbsolutePath()));
			} else {
				output.add(f);
			}
		}
		return output;
	}

	public void populate(final String path) {
		final String coverageDir = path + File.separator + "Coverage_Report";

		try {

			final ArrayList<File> reports = walk(coverageDir);
			// A CoreException from one report is printed and the other reports still run.
			reports.parallelStream().forEach(file -> {
				try {
					annotateUsingFile(file);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			});

		} catch (CoreException e) {
			e.printStackTrace();
		}

	}

}
