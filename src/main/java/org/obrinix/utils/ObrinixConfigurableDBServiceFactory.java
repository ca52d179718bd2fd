/*
 * Supplies the Hibernate configuration used for jBPM persistence, building it on first request and
 * caching it in obrinixJBPMcfg. It loads the XML resource named by jBPM's
 * "resource.hibernate.cfg.xml" setting, or the default file when that setting is absent, then
 * replaces the JDBC driver, URL, user, password and dialect with values from the plugin
 * preferences, so those preferences take precedence over the file.
 */
package org.obrinix.utils;

import org.eclipse.core.runtime.Preferences;
import org.hibernate.cfg.Configuration;
import org.jbpm.JbpmConfiguration;
import org.jbpm.persistence.db.DbPersistenceServiceFactory;
import org.obrinix.utils.preference.ObrinixPreferenceConstants;

/**
 * Extend the basic DBServiceFactory to allow us to use different 
 * database schemas
 */


public class ObrinixConfigurableDBServiceFactory extends DbPersistenceServiceFactory {

  /**
   * Null until the first getConfiguration call; every later call returns this same instance.
   */
  protected Configuration obrinixJBPMcfg = null;

  /*
   *  overridden in order to leverage configuration variables from the
   *  OBRINIX plugin, instead of fixing the JBPM DB variables for all workflows
   */
  public synchronized Configuration getConfiguration() {
    // The method is synchronized, so concurrent first calls cannot build two configurations.
    if (obrinixJBPMcfg == null) {
	  String hibernateCfgXmlResource=null;
	  
	  if (JbpmConfiguration.Configs.hasObject("resource.hibernate.cfg.xml")) {
		  hibernateCfgXmlResource=JbpmConfiguration.Configs.getString("resource.hibernate.cfg.xml");
	  }
		  
      obrinixJBPMcfg = new Configuration();

      if (hibernateCfgXmlResource!=null) {
    	  obrinixJBPMcfg.configure(hibernateCfgXmlResource);
      }
      else {
    	  obrinixJBPMcfg.configure(); // load configuration from /hibernate.cfg.xml
      	}

      // These overrides run after configure, so they win over any connection settings in the XML
      // file.
      Preferences prefs = ObrinixUtilsActivator.getDefault().getPluginPreferences();
      
      String dbUrl= prefs.getString(ObrinixPreferenceConstants.P_WF_DB_URL);
      String dbDriver = prefs.getString(ObrinixPreferenceConstants.P_WF_DB_DRIVER);
      String dbUser = prefs.getString(ObrinixPreferenceConstants.P_WF_DB_USER);
      String dbPassword = prefs.getString(ObrinixPreferenceConstants.P_WF_DB_PASSWORD);
      String dbDialect = prefs.getString(ObrinixPreferenceConstants.P_WF_DB_HIB_DIALECT);
      
	  
    obrinixJBPMcfg.setProperty("hibernate.connection.driver_class",dbDriver);
    obrinixJBPMcfg.setProperty("hibernate.connection.url", dbUrl);
    obrinixJBPMcfg.setProperty("hibernate.connection.username", dbUser);
    obrinixJBPMcfg.setProperty("hibernate.connection.password", dbPassword);
    obrinixJBPMcfg.setProperty("hibernate.dialect",dbDialect);
    
    return obrinixJBPMcfg;

    }

    return obrinixJBPMcfg;
  }



  
}
