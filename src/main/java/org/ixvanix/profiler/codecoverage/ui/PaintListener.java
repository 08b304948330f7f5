package org.ixvanix.profiler.codecoverage.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Draws the coverage bar of each row in the "Coverage" column (3), as wide as the percent shown in
 * column 4 of that row. Rows without a percent get no bar.
 */
public class PaintListener implements Listener {
	private static final int COVERAGE_COLUMN = 3;

	private final Tree tree;

	public PaintListener(Tree tree) {
		this.tree = tree;
	}

	@Override
	public void handleEvent(Event event) {
		if (event.index != COVERAGE_COLUMN) {
			return;
		}
		TreeItem item = (TreeItem) event.item;
		String percentText = item.getText(CovLaunchTab.PERCENT_COLUMN);
		if (percentText.isEmpty()) {
			return;
		}
		int width = tree.getColumn(COVERAGE_COLUMN).getWidth() - 4;
		int barWidth = (int) (width * Float.parseFloat(percentText) / 100);
		event.gc.setBackground(tree.getDisplay().getSystemColor(SWT.COLOR_RED));
		event.gc.fillRectangle(event.x + 2, event.y + 2, width, event.height - 4);
		event.gc.setBackground(tree.getDisplay().getSystemColor(SWT.COLOR_GREEN));
		event.gc.fillRectangle(event.x + 2, event.y + 2, barWidth, event.height - 4);
	}
}
