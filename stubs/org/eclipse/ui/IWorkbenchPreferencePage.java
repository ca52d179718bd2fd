/*
 * Stand-in for the Eclipse workbench's org.eclipse.ui.IWorkbenchPreferencePage: a JFace
 * preference page that the workbench initializes before showing it.
 */
package org.eclipse.ui;

import org.eclipse.jface.preference.IPreferencePage;

public interface IWorkbenchPreferencePage extends IPreferencePage {

	void init(IWorkbench workbench);
}
