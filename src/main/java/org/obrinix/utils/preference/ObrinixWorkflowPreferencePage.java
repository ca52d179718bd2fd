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

public class ObrinixWorkflowPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

		

	/**
	 * Page for the workflow engine: its own database connection, automatic status-variable
	 * creation, and the node-name suffixes used in code generation.
	 */
	public ObrinixWorkflowPreferencePage() {
		super(org.eclipse.jface.preference.FieldEditorPreferencePage.GRID);
		setPreferenceStore(ObrinixUtilsActivator.getDefault().getPreferenceStore());
		setDescription("Obrinix Workflow");
	}

		
	public void createFieldEditors() {
		GridLayout layoutPreference = new GridLayout();
		layoutPreference.numColumns = 1;
		Composite aComposite = new Composite(getFieldEditorParent(), SWT.NONE);
		aComposite.setLayout(layoutPreference) ;			
		// These keys are separate from the Obrinix DB page. They default to a jbpm schema and user,
		// so changing one page never affects the other connection.
		Group wfDbGroup = new Group(aComposite, SWT.SHADOW_ETCHED_IN);
		wfDbGroup.setText("Obrinix Workflow Database Preference Page");
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_WF_DB_URL, "Workflow DB Url", wfDbGroup));									
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_WF_DB_DRIVER, "Workflow DB Driver", wfDbGroup));
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_WF_DB_USER, "Workflow DB User", wfDbGroup));									
		StringFieldEditor wfDbPassword = new StringFieldEditor(ObrinixPreferenceConstants.P_WF_DB_PASSWORD, "Workflow DB Password", wfDbGroup);
		wfDbPassword.getTextControl(wfDbGroup).setEchoChar('*');
		addField(wfDbPassword);
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_WF_DB_HIB_DIALECT, "Workflow DB Dialect", wfDbGroup));
	
		Group wfGroup = new Group(aComposite, SWT.SHADOW_ETCHED_IN);
		wfGroup.setText(" Automatic Variable Creation Section ");
		// Each toggle is followed by the name or prefix it governs. The text field stays editable
		// whatever the toggle says. This toggle has no default in the initializer, so it starts
		// unchecked.
		addField(new BooleanFieldEditor(ObrinixPreferenceConstants.P_WF_CREATE_VARIABLE_FOR_PROCESS_STATUS,"Automatic Creation of Process Status Variable Name ", wfGroup));
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_WF_PROCESS_STATUS_VARIABLE_NAME, "Process Status Variable Name ", wfGroup));
		// The initializer defaults this toggle and the subprocess toggle to "false".
		addField(new BooleanFieldEditor(ObrinixPreferenceConstants.P_WF_CREATE_VARIABLE_FOR_TASK_STATUS, "Automatic Creation of Status Variable for Task  ", wfGroup));
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_WF_VARIABLE_FOR_TASK_STATUS_PREFIX, "Task Status Variable Prefix ", wfGroup));
        addField(new BooleanFieldEditor(ObrinixPreferenceConstants.P_WF_CREATE_VARIABLE_FOR_SUBPROCESS_STATUS, "Automatic Creation of Status Variable for SubProcess  ", wfGroup));
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_WF_VARIABLE_FOR_SUBPROCESS_PREFIX, "SubProcess Status Variable Prefix ", wfGroup));
        // The default value begins with "$", and that character is part of the stored text.
        addField(new StringFieldEditor(ObrinixPreferenceConstants.P_WF_BIND_VARIABLE_FOR_CONDITION, "Name of the Variable In Condition ( If not specified ) ", wfGroup));

		Group wfCodeGenGroup = new Group(aComposite, SWT.SHADOW_ETCHED_IN);
		wfCodeGenGroup.setText(" Code Generation Section ");
		// The defaults are "_Decision" and "_Fork". An empty field stores an empty suffix.
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_WF_NAME_SUFFIX_FOR_DECISION_NODE, "Suffix For Decision Node ", wfCodeGenGroup));
		addField(new StringFieldEditor(ObrinixPreferenceConstants.P_WF_NAME_SUFFIX_FOR_FORK_NODE, "Suffix For Fork Node ", wfCodeGenGroup));


	}

	
	
	public void init(IWorkbench workbench) {
	}
	
	@Override
	protected void contributeButtons(Composite parent) {
		// Only delegates, so the standard Restore Defaults and Apply buttons stay.
		super.contributeButtons(parent);
 
	}
	

	
}
