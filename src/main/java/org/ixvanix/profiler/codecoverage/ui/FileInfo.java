package org.ixvanix.profiler.codecoverage.ui;

/**
 * One tree row: either a file entry (IsParent true) or a function entry that belongs to the
 * nearest file entry before it in the list.
 */
public class FileInfo {
	private String functionName; // name of function
	private int lineCount; // No of lines in that function
	private int missCount; // No of lines not code covered in that function
	private int lineStart; // the position of the function in file
	private float percent;
	boolean IsParent;

	/**
	 * schCount is not stored. percentCover uses a 0–100 scale.
	 */
	FileInfo(String fnName, int schCount, int liCount, int misCount, int fnLnStart, float percentCover, boolean ifParent) {
		this.functionName = fnName;
		this.lineCount = liCount;
		this.missCount = misCount;
		this.lineStart = fnLnStart;
		this.percent = percentCover;
		this.IsParent = ifParent;
	}

	public String getfunctionName() {
		return functionName;
	}

	public int getLineStart() {
		return lineStart;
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

	public boolean getIfParent() {
		return IsParent;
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
