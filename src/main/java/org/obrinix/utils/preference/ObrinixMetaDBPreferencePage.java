package org.obrinix.utils.preference;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.obrinix.utils.ObrinixUtilsActivator;

/**
 * This class represents a preference page that is contributed to the Preferences dialog. By sub-classing 
 * <samp>FieldEditorPreferencePage</samp>, we can use the field support built into JFace that allows us to create a 
 * page that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store that belongs to the main 
 * plug-in class. That way, preferences can be accessed directly via the preference store.
 */

public class ObrinixMetaDBPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

		

	/**
	 * Page for the Obrinix metadata database connection. Edits go straight into the plug-in's
	 * shared preference store, where other code reads them by key.
	 */
	public ObrinixMetaDBPreferencePage() {
		super(org.eclipse.jface.preference.FieldEditorPreferencePage.GRID);
		// The store must be set before the page builds its editors, because each editor loads,
		// saves and restores defaults through it.
		setPreferenceStore(ObrinixUtilsActivator.getDefault().getPreferenceStore());
		setDescription("Obrinix Meta DataBase");
	}

		
	public void createFieldEditors() {
		GridLayout layoutPreference = new GridLayout();
		layoutPreference.numColumns = 1;
		Composite aComposite = new Composite(getFieldEditorParent(), SWT.NONE);
		aComposite.setLayout(layoutPreference) ;			
		Group metaDBGroup = new Group(aComposite, SWT.SHADOW_ETCHED_IN);
		metaDBGroup.setText("");
		metaDBGroup.setSize(350,300 );

		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_OBRINIX_DB_URL, "Obrinix DB URL", metaDBGroup));									
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_OBRINIX_DB_DRIVER, "Obrinix DB DRIVER", metaDBGroup));
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_OBRINIX_DB_USER, "Obrinix DB USER", metaDBGroup));									
		StringFieldEditor obrinixDbPassword = new StringFieldEditor(ObrinixPreferenceConstants.P_OBRINIX_DB_PASSWORD, "Obrinix DB PASSWORD", metaDBGroup);
		obrinixDbPassword.getTextControl(metaDBGroup).setEchoChar('*');
		addField(obrinixDbPassword);
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_OBRINIX_DB_HIB_DIALECT, "Obrinix DB DIALECT", metaDBGroup));
		// The default is the string "true", which the store's boolean lookup reads as checked.
		addField(new BooleanFieldEditor(ObrinixPreferenceConstants.P_OBRINIX_DB_SHOW_SQL ,"Show sql", metaDBGroup) );
					
	}

	
	
	public void init(IWorkbench workbench) {
	}
	
	@Override
	protected void contributeButtons(Composite parent) {
		// Only delegates, so the standard Restore Defaults and Apply buttons stay.
		super.contributeButtons(parent);
 
	}
	

	
}
