/*
 * Preference page with two checkboxes that turn on source annotation when files are opened and
 * HTML report generation when coverage runs. Both values live in the plugin's preference store
 * under fixed keys. Other code reads them through the static accessors. The checkboxes are loaded
 * from the store when the page is built, and values are written back only on Apply or OK.
 * initializeDefaultValues registers false as the default for both keys.
 */
package org.ixvanix.profiler.preference;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.ixvanix.nativecommon.Activator;

public class CoveragePreferencePage extends PreferencePage implements
    IWorkbenchPreferencePage {
  
  /**
   * Read once when the class loads, so the plugin activator must already be running before this
   * class is first used.
   */
  private static final IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();


  /**
   * These key strings identify saved values, so renaming one makes earlier saved settings
   * unreachable.
   */
  public static final String ANNOTATE_ONCLICK = "org.ixvanix.coverage.preferences.annotate.onclick";
  public static final String HTML_ONCLICK = "org.ixvanix.coverage.preferences.html.onclick";

  private Button fShowAnnotation;
  private Button fShowHtml;

  @Override
  public void init(IWorkbench workbench) {
 /* do nothing */
  }

  @Override
  protected Control createContents(Composite parent) {

    Composite panel = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    // Seven dialog units of vertical margin, converted to pixels for the current font.
    layout.marginHeight = convertVerticalDLUsToPixels(7);
    layout.marginWidth = 0;
    layout.numColumns = 1;
    panel.setLayout(layout);

    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    Group group = new Group(panel, SWT.NONE);
    group.setLayout(new GridLayout());
    group.setLayoutData(data);
    group.setText("Code Coverage Preferences");

    fShowAnnotation = new Button(group, SWT.CHECK);
    fShowAnnotation
        .setText("Enable annotation when source files are opened");
    // Each checkbox starts from the stored value, not the default, so reopening the page shows
    // what was last applied.
    fShowAnnotation.setSelection(isCoverageEnabledOnClick());

    fShowHtml = new Button(group, SWT.CHECK);
    fShowHtml
        .setText("Enable HTML Report generation when code coverage is run");
    fShowHtml.setSelection(isHtmlEnabledOnClick());
    return panel;
  }


  public static boolean isCoverageEnabledOnClick() {
    // Returns the registered default (false) when the user has never saved a value.
    return prefStore.getBoolean(ANNOTATE_ONCLICK);
  }

  public static boolean isHtmlEnabledOnClick() {
    return prefStore.getBoolean(HTML_ONCLICK);
  }

  @Override
  protected void performDefaults() {
    /* Useful in resetting the values to the default values */
    fShowAnnotation.setSelection(false);
    // Only the checkboxes are reset here; the store keeps its old values until Apply or OK writes
    // them.
    fShowHtml.setSelection(false);

    super.performDefaults();
  }

  @Override
  protected void performApply() {
    // The store is written only here; cancelling the dialog leaves saved settings unchanged.
    prefStore.setValue(ANNOTATE_ONCLICK, fShowAnnotation.getSelection());
    prefStore.setValue(HTML_ONCLICK, fShowHtml.getSelection());
  }

  @Override
  public boolean performOk() {
    // Saves the checkbox states before the superclass finishes closing the page.
    performApply();
    return super.performOk();
  }

  public static void initializeDefaultValues(IPreferenceStore store) {
    // all false by default
    store.setDefault(ANNOTATE_ONCLICK, false);
    // Registering the defaults makes getBoolean fall back to false for keys that have never been
    // set.
    store.setDefault(HTML_ONCLICK, false);
  }

}
