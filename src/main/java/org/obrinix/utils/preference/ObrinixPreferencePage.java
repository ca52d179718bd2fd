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
 * This class represents a preference page that is contributed to the Preferences dialog. By subclassing 
 * <samp>FieldEditorPreferencePage</samp>, we can use the field support built into JFace that allows us to create a 
 * page that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store that belongs to the main 
 * plug-in class. That way, preferences can be accessed directly via the preference store.
 */

public class ObrinixPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

		
	/**
	 * Main Obrinix page: namespace prefix, service manager host, Graphviz paths, the GetResources
	 * service URL and step-name fixing. All of these live in the plug-in's shared store.
	 */
	public ObrinixPreferencePage() {
		super(org.eclipse.jface.preference.FieldEditorPreferencePage.GRID);
		setPreferenceStore(ObrinixUtilsActivator.getDefault().getPreferenceStore());
		setDescription("Obrinix");
	}

		
	public void createFieldEditors() {
		GridLayout layoutPreference = new GridLayout();
		layoutPreference.numColumns = 1;
		// Editors sit in titled groups inside one single-column grid composite, so the groups
		// stack vertically.
		Composite aComposite = new Composite(getFieldEditorParent(), SWT.NONE);
		aComposite.setLayout(layoutPreference) ;			
		Group serviceManagerGroup = new Group(aComposite, SWT.SHADOW_ETCHED_IN);
		serviceManagerGroup.setText("Service Manager");
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_OBRINIX_BASE_NAME_SPACE, "Obrinix Base Name Space Prefix", serviceManagerGroup));
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_OBRINIX_SERVICE_MANAGER_HOST, "Obrinix Service Manager Host", serviceManagerGroup));
		Group graphVizGroup = new Group(aComposite, SWT.SHADOW_ETCHED_IN);
		graphVizGroup.setText("Graph Viz");
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_GRAPH_VIZ_DOT_EXE, "Graphviz dot program Location", graphVizGroup));
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_GRAPH_VIZ_TEMP_FOLDER, "Graphviz temp folder", graphVizGroup));
		
		Group otherGroup = new Group(aComposite, SWT.SHADOW_ETCHED_IN);
		otherGroup.setText("GetResources Service");
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_SMX_GET_RESOURCES, "SMX GetResources Service ", otherGroup));
		Group codeGenGroup = new Group(aComposite, SWT.SHADOW_ETCHED_IN);
		codeGenGroup.setText(" Code Generation ");
		// The initializer sets no default for this key, so the box starts unchecked until the user
		// changes it.
		addField(new BooleanFieldEditor(ObrinixPreferenceConstants.P_FIX_STEP_NAME, "Automatically Fix Step Name", codeGenGroup));
		

	}

	
	
	public void init(IWorkbench workbench) {
	}
	
	@Override
	protected void contributeButtons(Composite parent) {
		// Only delegates, so the standard Restore Defaults and Apply buttons stay.
		super.contributeButtons(parent);
 
	}
	

	
}
