/*
 * Checks the Code Coverage preference page against the plugin's preference store. Both keys must
 * have values, the checkboxes must start from the stored values, OK must write them back, and
 * Restore Defaults must clear both. checkbox() finds each box by its label.
 */
package org.ixvanix.profiler.preference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.ixvanix.nativecommon.Activator;
import org.junit.Test;

/** The Code Coverage preference page, in its own package to reach Restore Defaults. */
public class CoveragePreferencePageTest {
    /**
     * Searches depth-first through nested composites and returns the first Button with exactly
     * this label, or null when none matches.
     */
    static Button checkbox(Composite parent, String text) {
        for (Control c : parent.getChildren()) {
            Button found = c instanceof Button && ((Button) c).getText().equals(text) ? (Button) c
                    : c instanceof Composite ? checkbox((Composite) c, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void preferencePageShowsStoresAndResetsBothChoices() throws Exception {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        assertTrue(store.contains(CoveragePreferencePage.ANNOTATE_ONCLICK) && store.contains(CoveragePreferencePage.HTML_ONCLICK));
        // HTML starts on so the page is seen reading the store, not just showing defaults.
        store.setValue(CoveragePreferencePage.HTML_ONCLICK, true);
        Shell shell = new Shell();
        try {
            CoveragePreferencePage page = new CoveragePreferencePage();
            page.createControl(shell);
            Button annotate = checkbox(shell, "Enable annotation when source files are opened");
            Button html = checkbox(shell, "Enable HTML Report generation when code coverage is run");
            assertFalse(annotate.getSelection());
            assertTrue(html.getSelection());
            annotate.setSelection(true);
            page.performOk();
            assertTrue(CoveragePreferencePage.isCoverageEnabledOnClick());
            // Defaults uncheck both boxes, and the second OK stores those false values.
            page.performDefaults();
            assertFalse(annotate.getSelection() || html.getSelection());
            page.performOk();
            assertFalse(CoveragePreferencePage.isCoverageEnabledOnClick() || CoveragePreferencePage.isHtmlEnabledOnClick());
        } finally {
            // Disposed in finally so a failed assertion doesn't leave the shell open.
            shell.dispose();
        }
    }

}
