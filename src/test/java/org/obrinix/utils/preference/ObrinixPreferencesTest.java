/*
 * Checks the plug-in's preferences end to end. Defaults come from the initializers that plugin.xml
 * declares, and the example's preference manager builds the dialog. Edits typed into its widgets
 * reach the store when OK is pressed. Each test gets a new instance area and activator from the
 * base class. Widgets are found by walking the shell's control tree for the text they show.
 */
package org.obrinix.utils.preference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obrinix.utils.ObrinixUtilsActivator;
import org.obrinix.utils.PluginTestBase;
import org.obrinix.utils.examples.PreferencesExample;

/** The preference pages and defaults, through the activator and the dialog as the example starts them. */
class ObrinixPreferencesTest extends PluginTestBase {

	private static final String WORKFLOW_PAGE = "org.obrinix.utils.preference.ObrinixWorkflowPreferencePage";

	@BeforeEach
	void createDisplay() {
		// The dialogs need a Display, and this creates the default one on the test thread if none
		// exists.
		Display.getDefault();
	}

	@Test
	void initializerDefaultsAreReadByTheStoreAndThePluginPreferences() {
		ObrinixUtilsActivator plugin = ObrinixUtilsActivator.getDefault();
		assertEquals("jdbc:mysql://localhost:3306/jbpm", plugin.getPreferenceStore().getString(ObrinixPreferenceConstants.P_WF_DB_URL));
		assertEquals("obrinix", plugin.getPreferenceStore().getString(ObrinixPreferenceConstants.P_OBRINIX_DB_USER));
		assertTrue(plugin.getPreferenceStore().getBoolean(ObrinixPreferenceConstants.P_OBRINIX_DB_SHOW_SQL));
		// getPluginPreferences reads through to the same store, so this also checks that both
		// views agree.
		assertEquals("_Decision", plugin.getPluginPreferences().getString(ObrinixPreferenceConstants.P_WF_NAME_SUFFIX_FOR_DECISION_NODE));
	}

	@Test
	void anEditedFieldIsStoredByOkAndReadInTheNextRun() throws Exception {
		OpenDialog dialog = new OpenDialog();
		IPreferenceNode[] rootNodes = dialog.getPreferenceManager().getRootSubNodes();
		assertEquals(1, rootNodes.length);
		// The example's manager is expected to hold one root node with three pages beneath it.
		assertEquals(3, rootNodes[0].getSubNodes().length);

		// The field is found by the initializer's default value, so this depends on that default.
		textShowing(dialog.getShell(), "jdbc:mysql://localhost:3306/jbpm").setText("jdbc:hsqldb:mem:edited");
		dialog.ok();

		// A new activator has no store yet, so its first read loads the file in the same instance
		// area, and the edited value can come only from what OK wrote there.
		new ObrinixUtilsActivator().start(null);
		assertEquals("jdbc:hsqldb:mem:edited", ObrinixUtilsActivator.getDefault().getPluginPreferences().getString(ObrinixPreferenceConstants.P_WF_DB_URL));
	}

	@Test
	void restoreDefaultsBringsBackTheInitializerValue() throws Exception {
		ObrinixUtilsActivator.getDefault().getPreferenceStore().setValue(ObrinixPreferenceConstants.P_WF_DB_USER, "someone");
		OpenDialog dialog = new OpenDialog();
		assertNotNull(textShowing(dialog.getShell(), "someone"));

		// Sending a Selection event runs the button's listeners as a click would.
		button(dialog.getShell(), "Restore &Defaults").notifyListeners(SWT.Selection, null);
		dialog.ok();

		// The initializer's default for this key, replacing the value set above.
		assertEquals("jbpm", ObrinixUtilsActivator.getDefault().getPreferenceStore().getString(ObrinixPreferenceConstants.P_WF_DB_USER));
	}

	@Test
	void theWorkflowDatabasePasswordIsMaskedOnScreen() throws Exception {
		ObrinixUtilsActivator.getDefault().getPreferenceStore().setValue(ObrinixPreferenceConstants.P_WF_DB_PASSWORD, "secret");
		OpenDialog dialog = new OpenDialog();

		// The echo char is drawn in place of each typed character, so the stored value is hidden.
		assertEquals('*', textShowing(dialog.getShell(), "secret").getEchoChar());
		// Closed without OK, so nothing on the page is saved.
		dialog.close();
	}

	/** The example's dialog, opened on the Workflow page without blocking. */
	private static class OpenDialog extends PreferenceDialog {

		OpenDialog() throws Exception {
			super(null, PreferencesExample.createPreferenceManager());
			// The selected node is read when the dialog opens, so it must be set first to show the
			// Workflow page.
			setSelectedNode(WORKFLOW_PAGE);
			// Without blocking, open returns at once and leaves the shell and its controls built
			// for inspection.
			setBlockOnOpen(false);
			open();
		}

		void ok() {
			// okPressed is protected, and this wrapper lets tests press OK.
			okPressed();
		}
	}

	private static Text textShowing(Control control, String text) {
		return find(control, Text.class, text);
	}

	private static Button button(Control control, String text) {
		return find(control, Button.class, text);
	}

	private static <T extends Control> T find(Control control, Class<T> type, String text) {
		// Depth-first search returning the first match, or null. The cast runs only after
		// isInstance passes, which holds for the two types passed here, Text and Button.
		if (type.isInstance(control) && text.equals(control instanceof Text ? ((Text) control).getText() : ((Button) control).getText()))
			return type.cast(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
