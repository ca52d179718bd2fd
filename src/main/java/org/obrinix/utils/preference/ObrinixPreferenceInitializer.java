/*
 * Registers default values for many Obrinix preference keys in the plug-in's preference store. A
 * default is what the store returns for a key the user has not set, and what a field editor puts
 * back on Restore Defaults; setDefault never overwrites a value the user saved. Boolean defaults
 * are written as the text "true" or "false", which the pages' BooleanFieldEditors read back as
 * checked or unchecked.
 */
package org.obrinix.utils.preference;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.obrinix.utils.ObrinixUtilsActivator;

/**
 * Initializer class used to set default values
 */

public class ObrinixPreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	public void initializeDefaultPreferences() {
		// This is the same store each preference page sets in its constructor, so these defaults
		// are what those pages show for an unset key.
		IPreferenceStore store = ObrinixUtilsActivator.getDefault().getPreferenceStore();
		
		// Obrinix
		store.setDefault(ObrinixPreferenceConstants.P_OBRINIX_BASE_NAME_SPACE, "urn:eng:obrinix:processes:");
		store.setDefault(ObrinixPreferenceConstants.P_OBRINIX_SERVICE_MANAGER_HOST, "localhost");	
        // Both Graphviz defaults are Windows-style paths; on other platforms they need changing on
        // the Obrinix page.
        store.setDefault(ObrinixPreferenceConstants.P_GRAPH_VIZ_DOT_EXE, "C:/Programmi/ATT/Graphviz/bin/dot");
        store.setDefault(ObrinixPreferenceConstants.P_GRAPH_VIZ_TEMP_FOLDER, "C:/tmp");
        // Default URL for the GetResources service field on the main Obrinix page, on the local
        // host at port 9092.
        store.setDefault(ObrinixPreferenceConstants.P_SMX_GET_RESOURCES, "http://localhost:9092/getResources/");
        
		// Obrinix DB
        store.setDefault(ObrinixPreferenceConstants.P_OBRINIX_DB_URL, "jdbc:mysql://localhost:3306/obrinix");
        // The driver and dialect must match the database named in the URL; the defaults all target
        // MySQL, so switching to another database means changing all three.
        store.setDefault(ObrinixPreferenceConstants.P_OBRINIX_DB_DRIVER, "com.mysql.jdbc.Driver");
        store.setDefault(ObrinixPreferenceConstants.P_OBRINIX_DB_HIB_DIALECT, "org.hibernate.dialect.MySQLInnoDBDialect");
        store.setDefault(ObrinixPreferenceConstants.P_OBRINIX_DB_USER, "obrinix");
        store.setDefault(ObrinixPreferenceConstants.P_OBRINIX_DB_PASSWORD, "obrinix");
        // Stored under the key text "P_OBRINIX_SHOW_SQL"; "true" shows the Show sql box checked on
        // the DB page.
        store.setDefault(ObrinixPreferenceConstants.P_OBRINIX_DB_SHOW_SQL, "true");
		// Service Registry
        store.setDefault(ObrinixPreferenceConstants.P_SERVICE_REGISTRY_INQUIRY_URL, "http://localhost:8080/juddi/inquiry"); 
        // Inquiry and publish are separate URLs on the same local server, differing only in the
        // last path segment.
        store.setDefault(ObrinixPreferenceConstants.P_SERVICE_REGISTRY_PUBLISH_URL, "http://localhost:8080/juddi/publish"); 
        store.setDefault(ObrinixPreferenceConstants.P_SERVICE_REGISTRY_USER, "eng"); 
        store.setDefault(ObrinixPreferenceConstants.P_SERVICE_REGISTRY_PASSWORD, "eng"); 
        store.setDefault(ObrinixPreferenceConstants.P_SERVICE_REGISTRY_DEFAULT_ORG, "ExampleOrg");

		// Workflow Engine
        store.setDefault(ObrinixPreferenceConstants.P_WF_PROCESS_STATUS_VARIABLE_NAME , "InstanceStatus"); 
        store.setDefault(ObrinixPreferenceConstants.P_WF_CREATE_VARIABLE_FOR_TASK_STATUS , "false"); 
        store.setDefault(ObrinixPreferenceConstants.P_WF_VARIABLE_FOR_TASK_STATUS_PREFIX , "TaskInstanceStatus_"); 
        store.setDefault(ObrinixPreferenceConstants.P_WF_BIND_VARIABLE_FOR_CONDITION , "$ProcessInstanceVariableStatus"); 
        
        store.setDefault(ObrinixPreferenceConstants.P_WF_CREATE_VARIABLE_FOR_SUBPROCESS_STATUS, "false");   
        store.setDefault(ObrinixPreferenceConstants.P_WF_VARIABLE_FOR_SUBPROCESS_PREFIX  	 , "SubprocessStatus_");
        store.setDefault(ObrinixPreferenceConstants.P_WF_NAME_SUFFIX_FOR_DECISION_NODE 	 , "_Decision");   
        store.setDefault(ObrinixPreferenceConstants.P_WF_NAME_SUFFIX_FOR_FORK_NODE   	 , "_Fork");   
        
        // The workflow database has its own keys, separate from the Obrinix DB entries above,
        // although both use the same MySQL driver and dialect by default.
        store.setDefault(ObrinixPreferenceConstants.P_WF_DB_URL, "jdbc:mysql://localhost:3306/jbpm");
        store.setDefault(ObrinixPreferenceConstants.P_WF_DB_DRIVER, "com.mysql.jdbc.Driver");
        store.setDefault(ObrinixPreferenceConstants.P_WF_DB_HIB_DIALECT, "org.hibernate.dialect.MySQLInnoDBDialect");
        store.setDefault(ObrinixPreferenceConstants.P_WF_DB_USER, "jbpm");
        store.setDefault(ObrinixPreferenceConstants.P_WF_DB_PASSWORD, "jbpm");
        
	}

}
