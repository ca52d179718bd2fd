/*
 * Tests the workflow database settings, with the Workflow preferences pointed at an in-memory
 * HSQLDB before each test. One test deploys and reads back a process definition through
 * WorkflowExample and the default jbpm.cfg.xml. Another checks that
 * ObrinixConfigurableDBServiceFactory builds its Hibernate Configuration from the preferences once
 * and keeps it. A third names another Hibernate resource in a jBPM configuration parsed from a
 * string.
 */
package org.obrinix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.jface.preference.IPreferenceStore;
import org.hibernate.cfg.Configuration;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.persistence.db.DbPersistenceServiceFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obrinix.utils.examples.WorkflowExample;
import org.obrinix.utils.preference.ObrinixPreferenceConstants;

/** The workflow database, set through the Workflow preferences to an in-memory HSQLDB. */
class ObrinixConfigurableDBServiceFactoryTest extends PluginTestBase {

	IPreferenceStore store;

	@BeforeEach
	void setAnInMemoryDatabase() {
		// This is the store that ObrinixUtils.getPreference reads, so values set here reach the
		// factory.
		store = ObrinixUtilsActivator.getDefault().getPreferenceStore();
		store.setValue(ObrinixPreferenceConstants.P_WF_DB_URL, "jdbc:hsqldb:mem:jbpm");
		store.setValue(ObrinixPreferenceConstants.P_WF_DB_DRIVER, "org.hsqldb.jdbcDriver");
		store.setValue(ObrinixPreferenceConstants.P_WF_DB_USER, "sa");
		store.setValue(ObrinixPreferenceConstants.P_WF_DB_PASSWORD, "");
		store.setValue(ObrinixPreferenceConstants.P_WF_DB_HIB_DIALECT, "org.hibernate.dialect.HSQLDialect");
	}

	@Test
	void aProcessDefinitionIsDeployedAndReadBackThroughJbpmCfgXml() {
		ProcessDefinition definition = WorkflowExample.deployAndReadBack(JbpmConfiguration.getInstance());

		assertEquals("approval", definition.getName());
		// The expected values come from the approval definition in WorkflowExample: version 1 and
		// its three nodes (start, review, end).
		assertEquals(1, definition.getVersion());
		assertEquals(3, definition.getNodes().size());
	}

	@Test
	void theConfigurationIsBuiltOnceAndKept() {
		ObrinixConfigurableDBServiceFactory factory = new ObrinixConfigurableDBServiceFactory();
		Configuration configuration = factory.getConfiguration();
		// The URL is changed after the first getConfiguration call. The assertions expect the same
		// object back and the old URL, so later preference changes do not reach a factory that has
		// already built its configuration.
		store.setValue(ObrinixPreferenceConstants.P_WF_DB_URL, "jdbc:hsqldb:mem:other");

		assertSame(configuration, factory.getConfiguration());
		assertEquals("jdbc:hsqldb:mem:jbpm", configuration.getProperty("hibernate.connection.url"));
		assertEquals("sa", configuration.getProperty("hibernate.connection.username"));
		assertEquals("org.hibernate.dialect.HSQLDialect", configuration.getProperty("hibernate.dialect"));
	}

	@Test
	void aHibernateCfgXmlNamedInTheJbpmConfigurationTakesPrecedence() {
		// The factory is registered as the persistence service, and resource.hibernate.cfg.xml
		// points at a different Hibernate file.
		JbpmConfiguration jbpmConfiguration = JbpmConfiguration.parseXmlString("<jbpm-configuration><jbpm-context>"
				+ "<service name='persistence' factory='org.obrinix.utils.ObrinixConfigurableDBServiceFactory' />"
				+ "</jbpm-context><string name='resource.hibernate.cfg.xml' value='other.hibernate.cfg.xml' />"
				+ "</jbpm-configuration>");
		JbpmContext context = jbpmConfiguration.createJbpmContext();
		try {
			Configuration configuration = ((DbPersistenceServiceFactory) context.getServiceFactory("persistence")).getConfiguration();
			// The batch size is expected from the named file, while the connection URL is still
			// expected to be the one set in the preferences.
			assertEquals("7", configuration.getProperty("hibernate.jdbc.batch_size"));
			assertEquals("jdbc:hsqldb:mem:jbpm", configuration.getProperty("hibernate.connection.url"));
		} finally {
			context.close();
		}
	}
}
