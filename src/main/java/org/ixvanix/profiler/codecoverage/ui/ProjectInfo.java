package org.ixvanix.profiler.codecoverage.ui;

import java.util.ArrayList;

/**
 * One project row of the Coverage view and its entries: a flat list in which each file entry is
 * followed by the function entries of that file.
 */
public class ProjectInfo {
	private String projName;
	private int lineCount; // No of lines in the project
	private int missCount; // No of lines not code covered in the project
	private float percent;
	private final ArrayList<FileInfo> rootInfo = new ArrayList<>();

	/**
	 * schCount is not stored, as in FileInfo. percentCover uses a 0–100 scale.
	 */
	ProjectInfo(int schCount, int liCount, int misCount, float percentCover, String name) {
		this.lineCount = liCount;
		this.missCount = misCount;
		this.percent = percentCover;
		this.projName = name;
	}

	public void addFileInfo(FileInfo fileInfo) {
		rootInfo.add(fileInfo);
	}

	public ArrayList<FileInfo> getRootInfo() {
		return rootInfo;
	}

	public String getProjName() {
		return projName;
	}

	public int getLineCount() {
		return lineCount;
	}

	public int getMissCount() {
		return missCount;
	}

	public float getPercent() {
		return percent;
	}

	public void setProjName(String name) {
		this.projName = name;
	}

	public void setLineCount(int totLineCount) {
		this.lineCount = totLineCount;
	}

	public void setMissCount(int totLineMiss) {
		this.missCount = totLineMiss;
	}

	public void setPercent(float totPercentage) {
		this.percent = totPercentage;
	}
}
