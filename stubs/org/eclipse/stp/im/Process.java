/*
 * Stand-in for the Eclipse STP intermediate model (org.eclipse.stp.im), an EMF model that no
 * package registry serves: a small working replacement with only the members that the plug-in,
 * its examples and its tests call.
 */
package org.eclipse.stp.im;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class Process extends ConfigurableElement {

	private String name;
	private final EList<Step> steps = new BasicEList<Step>();
	private final EList<Transition> transitions = new BasicEList<Transition>();
	private final EList<Variable> processVariables = new BasicEList<Variable>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EList<Step> getSteps() {
		return steps;
	}

	public EList<Transition> getTransitions() {
		return transitions;
	}

	public EList<Variable> getProcessVariables() {
		return processVariables;
	}
}
