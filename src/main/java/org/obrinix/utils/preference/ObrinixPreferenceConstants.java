/*
 * Holds the string keys under which the Obrinix preference pages and ObrinixPreferenceInitializer
 * read and write values in the plug-in's shared preference store. Each page passes a key to a
 * field editor, the initializer sets that key's default, and any other code looks the value up by
 * the same text, so all three must agree on it.
 */
package org.obrinix.utils.preference;

/**
 * Constant definitions for plug-in preferences
 */

public class ObrinixPreferenceConstants {

	
	/**
	 * Each value below is the key written to the preference store, not a default; defaults live in
	 * ObrinixPreferenceInitializer. Changing a value leaves entries saved under the old key unread.
	 * This key's text is "localhost", the same as its default value.
	 */
	public static final String P_OBRINIX_SERVICE_MANAGER_HOST = "localhost";
	public static final String P_OBRINIX_BASE_NAME_SPACE		 = "P_OBRINIX_BASE_NAME_SPACE"; 
	public static final String P_OBRINIX_DB_URL				 = "P_OBRINIX_DB_URL";
	public static final String P_OBRINIX_DB_DRIVER			 = "P_OBRINIX_DB_DRIVER";
	public static final String P_OBRINIX_DB_USER				 = "P_OBRINIX_DB_USER";
	public static final String P_OBRINIX_DB_PASSWORD			 = "P_OBRINIX_DB_PASSWORD";
	public static final String P_OBRINIX_DB_HIB_DIALECT		 = "P_OBRINIX_DB_HIB_DIALECT";
	/**
	 * The stored key text is "P_OBRINIX_SHOW_SQL", without the DB part of the constant's name, so
	 * any lookup by literal string must use that text.
	 */
	public static final String P_OBRINIX_DB_SHOW_SQL			 = "P_OBRINIX_SHOW_SQL";
    public static final String P_SERVICE_REGISTRY			 = "P_SERVICE_REGISTRY";
    /**
     * P_UDDI and P_EBXML are values rather than keys: the service registry page offers each as
     * both label and stored value, so P_SERVICE_REGISTRY ends up holding "uddi" or "ebXML".
     */
    public static final String P_UDDI						 = "uddi";
    public static final String P_EBXML						 = "ebXML";

    /**
     * These five registry keys get defaults from the initializer but are not edited by the service
     * registry page, which only offers the registry type.
     */
    public static final String P_SERVICE_REGISTRY_INQUIRY_URL= "P_SERVICE_REGISTRY_INQUIRY_URL";
    public static final String P_SERVICE_REGISTRY_PUBLISH_URL= "P_SERVICE_REGISTRY_PUBLISH_URL";
    public static final String P_SERVICE_REGISTRY_USER		 = "P_SERVICE_REGISTRY_USER";
    public static final String P_SERVICE_REGISTRY_PASSWORD	 = "P_SERVICE_REGISTRY_PASSWORD";
    public static final String P_SERVICE_REGISTRY_DEFAULT_ORG= "P_SERVICE_REGISTRY_DEFAULT_ORG";
    
	public static final String P_GRAPH_VIZ_DOT_EXE 			= "P_GRAPH_VIZ_DOT_EXE";
	public static final String P_GRAPH_VIZ_TEMP_FOLDER		= "P_GRAPH_VIZ_TEMP_FOLDER";
	public static final String P_SMX_GET_RESOURCES			= "P_SMX_GET_RESOURCES";
	
	public static final String P_WF_CREATE_VARIABLE_FOR_PROCESS_STATUS = "P_WF_CREATE_VARIABLE_FOR_PROCESS_STATUS"; 
	public static final String P_WF_PROCESS_STATUS_VARIABLE_NAME 	   = "P_WF_PROCESS_STATUS_VARIABLE_NAME"; 
	public static final String P_WF_CREATE_VARIABLE_FOR_TASK_STATUS    = "P_WF_CREATE_VARIABLE_FOR_TASK_STATUS"; 
	public static final String P_WF_VARIABLE_FOR_TASK_STATUS_PREFIX    = "P_WF_VARIABLE_FOR_TASK_STATUS_PREFIX";
	public static final String P_WF_BIND_VARIABLE_FOR_CONDITION	   	   = "P_WF_BIND_VARIABLE_FOR_CONDITION"; 	
	/**
	 * The workflow database keys are separate from the Obrinix DB keys above and are edited on the
	 * workflow page.
	 */
	public static final String P_WF_DB_URL 			= "P_WF_DB_URL";
	public static final String P_WF_DB_DRIVER 		= "P_WF_DB_DRIVER";
	public static final String P_WF_DB_USER 		= "P_WF_DB_USER";
	public static final String P_WF_DB_PASSWORD	 	= "P_WF_DB_PASSWORD";
	public static final String P_WF_DB_HIB_DIALECT	= "P_WF_DB_HIB_DIALECT";

	public static final String P_WF_CREATE_VARIABLE_FOR_SUBPROCESS_STATUS = "P_WF_CREATE_VARIABLE_FOR_SUBPROCESS_STATUS"; 
	public static final String P_WF_VARIABLE_FOR_SUBPROCESS_PREFIX 		  = "P_WF_VARIABLE_FOR_SUBPROCESS_PREFIX";
	public static final String P_WF_NAME_SUFFIX_FOR_DECISION_NODE	   	  = "P_WF_NAME_SUFFIX_FOR_DECISION_NODE"; 
	public static final String P_WF_NAME_SUFFIX_FOR_FORK_NODE	   	  	  = "P_WF_NAME_SUFFIX_FOR_FORK_NODE"; 
	public static final String P_FIX_STEP_NAME	   	  	  				  = "P_FIX_STEP_NAME"; 

}
