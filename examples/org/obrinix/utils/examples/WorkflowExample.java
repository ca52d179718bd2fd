package org.obrinix.utils.examples;

import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.obrinix.utils.ObrinixUtilsActivator;

/**
 * jBPM's part: with the workflow database set on the Workflow preference page, builds jBPM from
 * jbpm.cfg.xml, creates the schema, deploys a small process definition and reads it back in a
 * new context.
 */
public class WorkflowExample {

	private static final String APPROVAL = "<process-definition name='approval'>"
			+ "<start-state name='start'><transition to='review' /></start-state>"
			+ "<task-node name='review'><task name='review document' />"
			+ "<transition name='approved' to='end' /></task-node>"
			+ "<end-state name='end' />"
			+ "</process-definition>";

	public static void main(String[] args) throws Exception {
		new ObrinixUtilsActivator().start(null);
		ProcessDefinition definition = deployAndReadBack(JbpmConfiguration.getInstance());
		System.out.println("Process definition " + definition.getName() + ", version " + definition.getVersion());
		for (Object node : definition.getNodes())
			System.out.println("  node " + ((Node) node).getName());
	}

	public static ProcessDefinition deployAndReadBack(JbpmConfiguration jbpmConfiguration) {
		jbpmConfiguration.createSchema();
		JbpmContext context = jbpmConfiguration.createJbpmContext();
		try {
			context.deployProcessDefinition(ProcessDefinition.parseXmlString(APPROVAL));
		} finally {
			context.close();
		}
		context = jbpmConfiguration.createJbpmContext();
		try {
			ProcessDefinition definition = context.getGraphSession().findLatestProcessDefinition("approval");
			definition.getNodes().size(); // loads the nodes while the session is open
			return definition;
		} finally {
			context.close();
		}
	}
}
