package org.obrinix.utils.preference;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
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

public class ObrinixServiceRegistryPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

		

	/**
	 * Page for choosing the service registry type. The choice is stored under P_SERVICE_REGISTRY.
	 */
	public ObrinixServiceRegistryPreferencePage() {
		super(org.eclipse.jface.preference.FieldEditorPreferencePage.GRID);
		setPreferenceStore(ObrinixUtilsActivator.getDefault().getPreferenceStore());
		setDescription("Obrinix Service Registry");
	}

		
	public void createFieldEditors() {
		GridLayout layoutPreference = new GridLayout();
		layoutPreference.numColumns = 1;
		Composite aComposite = new Composite(getFieldEditorParent(), SWT.NONE);
		aComposite.setLayout(layoutPreference) ;			
		Group serviceRegistryGroup = new Group(aComposite, SWT.SHADOW_ETCHED_IN);
		serviceRegistryGroup.setText("Service Registry");
		serviceRegistryGroup.setSize(350,50 );
		
	       // Each row is {label, stored value}. Both entries use the same constant, so the store
	       // holds "uddi" or "ebXML" exactly as written here, and readers must compare against
	       // these constants.
	       String [][] serviceRegistryList = 
	           new String[][] { 
	           {ObrinixPreferenceConstants.P_UDDI, ObrinixPreferenceConstants.P_UDDI} , 
	           {ObrinixPreferenceConstants.P_EBXML, ObrinixPreferenceConstants.P_EBXML}     
	        }; 			
		addField(new ComboFieldEditor(ObrinixPreferenceConstants.P_SERVICE_REGISTRY, 
                "Service Registry", serviceRegistryList, serviceRegistryGroup));
					
	}

	
	
	public void init(IWorkbench workbench) {
	}
	
	@Override
	protected void contributeButtons(Composite parent) {
		// Only delegates, so the standard Restore Defaults and Apply buttons stay.
		super.contributeButtons(parent);
 
	}
	

	
}
