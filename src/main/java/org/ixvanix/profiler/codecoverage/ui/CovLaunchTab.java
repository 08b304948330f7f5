/*
 * Shows line coverage per project, per file and per function in a tree inside a workbench view,
 * and triggers the total and optional HTML reports. createPartControl builds a one-tab folder
 * whose page is a seven-column tree, and generateTree must run after it, since it sizes those
 * columns and fills the rows. For each project that has Coverage_Report/report.txt, processLines
 * parses that text into a ProjectInfo of file entries, each followed by its function entries.
 * generateTree turns that flat list into file and function rows, sums lines and misses across
 * projects and appends a Total row.
 */
package org.ixvanix.profiler.codecoverage.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;
import org.ixvanix.profiler.codecoverage.CoverageUtil;
import org.ixvanix.profiler.preference.CoveragePreferencePage;
import org.ixvanix.sdblib.util.IOUtil;

public class CovLaunchTab extends ViewPart
{
	public final static String ID = 
			"codecoverage.ui.CovLaunchTab"; //$NON-NLS-1$

	/**
	 * Static, so every instance of this view shares the folder last passed to setTab.
	 */
	private static TabFolder tabs;
	private Tree tree;
	TreeColumn firstColumn;
	TreeColumn secondColumn;
	TreeColumn thirdColumn;
	TreeColumn fourthColumn;
	TreeColumn fifthColumn;
	TreeColumn emptyColumn;
	TreeColumn invisibleColumn;

	//values used to set column index on tree 
	static final int NAME_COLUMN = 0;
	/**
	 * The same indices also select report fields in processLines: 0 name, 1 lines, 2 miss, 3 start
	 * line (PERCENT_COLUMN - 1), 4 percent.
	 */
	private static final int LINES_COLUMN = 1;
	private static final int MISS_COLUMN = 2;
	static final int PERCENT_COLUMN = 4;
	/**
	 * Index 6 is the zero-width seventh column; columns 3 and 5 never receive text from
	 * generateTree.
	 */
	static final int LINE_START_COLUMN = 6;

	Point TabSize;

	public TabFolder getTab() {
		return tabs;
	}

	public void setTab(TabFolder tab) {
		CovLaunchTab.tabs = tab;
	}

	private void setTree(Tree tree) {
		this.tree = tree;
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	@Override
	public void createPartControl(Composite parent) {

		final TabFolder tab = new TabFolder(parent, SWT.BORDER);
		setTab(tab);
		TabItem CodeCoverageitem = new TabItem(tab, SWT.NONE);
		CodeCoverageitem.setText("code coverage");

		tree = new Tree(CovLaunchTab.tabs, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

		firstColumn = new TreeColumn(tree, SWT.LEFT);
		firstColumn.setText("Name");

		secondColumn = new TreeColumn(tree, SWT.CENTER);
		secondColumn.setText("Lines");

		thirdColumn = new TreeColumn(tree, SWT.CENTER);
		thirdColumn.setText("Miss");

		fourthColumn = new TreeColumn(tree, SWT.CENTER);
		fourthColumn.setText("Coverage");

		fifthColumn = new TreeColumn(tree, SWT.CENTER);
		fifthColumn.setText("%");

		emptyColumn = new TreeColumn(tree, SWT.NONE);

		// column to store line info to set selction
		
		invisibleColumn = new TreeColumn(tree, SWT.NONE);
		
		this.setTree(tree);
		// The tree is the tab's page, so it gets the page's area and its mouse input.
		CodeCoverageitem.setControl(tree);

		tab.setLayout(new FillLayout());
	}

	@Override
	public void setFocus(){
		
	}
	
	/**
	 * For each block opened by a line starting with "File ", this adds a parent entry named by the
	 * path relative to the project, then one non-parent entry per function row, and fills the
	 * parent's counts from the block's TOTAL row. Only TOTAL rows add into the project's line and
	 * miss counts. An IOException is printed and whatever was parsed so far is returned.
	 */
	public ProjectInfo processLines(final String reportPath,final IProject project)
	{
		BufferedReader reportTxt = null;
		String str = null;
		ProjectInfo pInfo = new ProjectInfo(0, 0, 0, 0, null);
		String separator="----";
		try{
			String absPath = null;
			reportTxt = new BufferedReader(new FileReader(reportPath));
			String proPath = project.getLocation().toString().replace('\\', '/');
			int ln = 0;
			int lineStart = 0;
			float percent;
			int missln = 0;
			str = reportTxt.readLine();
			String[] quotedParts = null;
			final String[] column = new String[5];
			while (str != null) {				
				if (!str.startsWith("File ")) {
					str = reportTxt.readLine();
					continue;
				}

				// the file path is quoted on the "File" line
				quotedParts = str.replace('\\', '/').split("\\'");
				// Splitting on the single quote puts the text between the first pair of quotes at
				// index 1.
				absPath = quotedParts[1].trim();
				// Drops the project path and the '/' after it, so /ws/proj/src/a.c under /ws/proj
				// gives src/a.c; the file is expected to lie under the project.
				String name = absPath.substring(proPath.length() + 1);
				FileInfo fileInfo = new FileInfo(name, 0, 0, 0, 0, 0, true);

				pInfo.addFileInfo(fileInfo);

				str = reportTxt.readLine();
				while (str != null) {

					// skip header and separator lines
					if (str.startsWith("Name") || str.startsWith(separator)) {
						str = reportTxt.readLine();
						continue;
					}

					// A blank line closes the block even when no TOTAL row came first.
					if (str.isEmpty()) {
						break;
					}
					
					// split from the right so the name column may contain ':'
					String[] reversedFields = new StringBuffer(str).reverse().toString().split(":", 5);
					for (int i = 0; i < 5; i++)
						column[4 - i] = new StringBuffer(reversedFields[i]).reverse().toString();

					ln = Integer.parseInt(column[LINES_COLUMN].trim());
					missln = Integer.parseInt(column[MISS_COLUMN].trim());
					percent = Float.parseFloat(column[PERCENT_COLUMN].split("%")[0].trim());

					// The TOTAL row holds the file's own counts, which go onto the parent entry
					// created for this block and into the project sums.
					if (column[NAME_COLUMN].trim().equals("TOTAL")) {
						fileInfo.setLineCount(ln);
						fileInfo.setMissCount(missln);
						fileInfo.setPercent(percent);
						pInfo.setLineCount(ln + pInfo.getLineCount());
						pInfo.setMissCount(missln + pInfo.getMissCount());
						break;
					} else {
						lineStart = Integer.parseInt(column[PERCENT_COLUMN - 1].trim());
						pInfo.addFileInfo(new FileInfo(column[NAME_COLUMN].trim(), 0, ln, missln,
								lineStart, percent, false));
					}
					str = reportTxt.readLine();
				}
				// Moves past the TOTAL or blank line that ended the block before looking for the
				// next File line.
				str = reportTxt.readLine();
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();			
		}
		finally{
			IOUtil.tryClose(reportTxt);
		}		
		return pInfo;
	}

	/**
	 * The double-click and paint listeners are removed here and added back at the end, so each is
	 * registered only once.
	 */
	public void generateTree(final TabFolder tab,final IProject project, ArrayList<IProject> selectedProjects) throws CoreException, IOException {
		
		ArrayList<IProject> projectList;
		ArrayList<ProjectInfo> proInfoList = new ArrayList<>();
		// Formatted with '.' in every locale, since the text is parsed back with Float.valueOf.
		DecimalFormat formatNo = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		// Clears the rows and listeners from an earlier call; every PaintItem listener is dropped
		// because a new PaintListener is added near the end.
		tree.removeAll();
		tree.setHeaderVisible(true);
		tree.removeListener(SWT.MouseDoubleClick, TreeViewerDoubleClickListener.getInstance());
		for (Listener paintListener : tree.getListeners(SWT.PaintItem)) {
			tree.removeListener(SWT.PaintItem, paintListener);
		}
		TabSize = tab.getSize();
		int width;
		width = TabSize.x;

		// The six visible widths add up to the whole tab width, so 800 px gives 320, 80, 80, 200,
		// 80 and 40.
		firstColumn.setWidth((int) (width * 0.4));
		secondColumn.setWidth((int) (width * 0.1));
		thirdColumn.setWidth((int) (width * 0.1));
		fourthColumn.setWidth((int) (width * 0.25));
		fifthColumn.setWidth((int) (width * 0.1));
		emptyColumn.setWidth((int) (width * 0.05));
		invisibleColumn.setWidth(0);

		int totalLines = 0;
		int totalCoverageMiss = 0;

		float totalPercentage = 0;
		// With no selection, the projects come from a HashSet filled by CoverageUtil, so their
		// order after the first is not fixed.
		if(selectedProjects == null){
			HashSet<IProject> referencedProjects = new HashSet<>();
			CoverageUtil.getAllReferencedProjects(referencedProjects, project);
			projectList = new ArrayList<>(referencedProjects);
		}
		else{
			projectList = selectedProjects;
		}
		// The given project goes first and reaches the total report as projectList.get(0); when
		// selectedProjects is passed, this inserts into the caller's own list.
		projectList.add(0,project);
		for (IProject proLnk : projectList) {

			String reportPath = proLnk.getLocation().toOSString() + File.separator + "Coverage_Report" + File.separator
					+ "report.txt";
			if (new File(reportPath).exists()) {
				ProjectInfo proinfo= processLines(reportPath,proLnk);
				proinfo.setProjName(proLnk.getName());
				proInfoList.add(proinfo);
				ArrayList<FileInfo> rootList = proinfo.getRootInfo();
				int rootListSize = rootList.size();

				// The project row is created before the zero-line check, so a project with no
				// lines still shows its name but no counts or children, and its ProjectInfo stays
				// in proInfoList.
				TreeItem proItem = new TreeItem(tree, SWT.NONE);
				proItem.setText(NAME_COLUMN, proLnk.getName());
				float totPercentage = 0;
				int totLineCount = proinfo.getLineCount();
				int totLineMiss = proinfo.getMissCount();

				// just skip if we don't have a single line on this project
				if (totLineCount == 0)
					continue;

				// For 200 lines with 30 missed, 170*100/200 = 85.0; formatting to two decimals and
				// parsing back rounds the value that is stored and shown.
				totPercentage = ((float) ((totLineCount - totLineMiss) * 100) / totLineCount);
				Float finalPercentValue = Float.valueOf(formatNo.format(totPercentage));

				totalLines = totalLines + totLineCount;
				totalCoverageMiss = totalCoverageMiss + totLineMiss;

				proItem.setText(LINES_COLUMN, Integer.toString(totLineCount));
				proItem.setText(MISS_COLUMN, Integer.toString(totLineMiss));
				proItem.setText(PERCENT_COLUMN, Float.toString(finalPercentValue));
				proinfo.setPercent(finalPercentValue);
				// Each parent entry becomes a file row, and the non-parent entries that follow it
				// up to the next parent become its function rows; non-parent entries before the
				// first parent are skipped.
				for (int rootIndex = 0; rootIndex < rootListSize; rootIndex++) {
					FileInfo fileInfo = rootList.get(rootIndex);
					if (fileInfo.getIfParent()) {
						TreeItem fileItem = new TreeItem(proItem, SWT.NONE);
						fileItem.setText(NAME_COLUMN, fileInfo.getfunctionName());
						fileItem.setText(LINES_COLUMN, Integer.toString(fileInfo.getLineCount()));
						fileItem.setText(MISS_COLUMN, Integer.toString(fileInfo.getMissCount()));
						fileItem.setText(PERCENT_COLUMN, Float.toString(fileInfo.getPercent()));
						fileItem.setText(LINE_START_COLUMN, Integer.toString(fileInfo.getLineStart()));
						rootIndex++;
						if (rootIndex < rootListSize) {
							FileInfo leafNode = rootList.get(rootIndex);
							while ((!(leafNode.getIfParent())) && (rootIndex < rootListSize)) {
								TreeItem leafItem = new TreeItem(fileItem, SWT.NONE);
								leafItem.setText(NAME_COLUMN, leafNode.getfunctionName());
								leafItem.setText(LINES_COLUMN, Integer.toString(leafNode.getLineCount()));
								leafItem.setText(MISS_COLUMN, Integer.toString(leafNode.getMissCount()));
								leafItem.setText(PERCENT_COLUMN, Float.toString(leafNode.getPercent()));
								leafItem.setText(LINE_START_COLUMN, Integer.toString(leafNode.getLineStart()));

								// This should be added to File Node TreeItem
								rootIndex++;
								if (rootIndex < rootListSize)
									leafNode = rootList.get(rootIndex);
								else
									break;
							}
							// Steps back onto the entry that stopped the inner loop so the for
							// loop's increment lands on it. For [P1, f1, f2, P2], P1 takes f1 and
							// f2, stops at index 3, drops back to 2, and the next pass handles P2.
							rootIndex--;
						}
						fileItem.setExpanded(true);
					}
				}

				// Only the row of the project this view was opened for is left expanded.
				proItem.setExpanded(false);
				if (proItem.getText(NAME_COLUMN).equals(project.getName())) {
					proItem.setExpanded(true);
				}

			}
		}
		tree.addListener(SWT.PaintItem, new PaintListener(tree));
		tab.layout(true);
		// Weighted by lines, not by averaging project percents. For example, 200/30 missed and
		// 100/10 missed give (300-40)*100/300 = 86.67.
		// No line in any project gives 0.
		totalPercentage = totalLines == 0 ? 0
				: ((float) ((totalLines - totalCoverageMiss) * 100) / totalLines);
		Float totalPercentageRounded = Float.valueOf(formatNo.format(totalPercentage));

		TreeItem space = new TreeItem(tree, SWT.NONE);
		TreeItem total = new TreeItem(tree, SWT.NONE);
		total.setText(NAME_COLUMN, "Total");
		total.setText(LINES_COLUMN, Integer.toString(totalLines));
		total.setText(MISS_COLUMN, Integer.toString(totalCoverageMiss));
		total.setText(PERCENT_COLUMN, Float.toString(totalPercentageRounded));

		// proInfoList holds only projects that had a report.txt, while projectList holds all of
		// them.
		TotalReportGenerator.getInstance().generateTotalReport(projectList.get(0), proInfoList,
				totalLines, totalCoverageMiss, totalPercentageRounded);

		// create HTML reports
		if (CoveragePreferencePage.isHtmlEnabledOnClick()) {
			HtmlReportGenerator.getInstance().generateHtmlReport(projectList, proInfoList,
					totalLines, totalCoverageMiss, totalPercentageRounded);
		}

		TreeViewerDoubleClickListener listener = TreeViewerDoubleClickListener.getInstance();
		listener.setProject(project);
		tree.addListener(SWT.MouseDoubleClick, listener);
	}
}
