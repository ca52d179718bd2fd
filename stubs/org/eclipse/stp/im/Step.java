/*
 * Stand-in for the Eclipse STP intermediate model (org.eclipse.stp.im), an EMF model that no
 * package registry serves: a small working replacement with only the members that the plug-in,
 * its examples and its tests call.
 */
package org.eclipse.stp.im;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class Step extends ConfigurableElement {

	private String name;
	private Service serviceModel;
	private final EList<ServiceBinding> stepbindings = new BasicEList<ServiceBinding>();
	private final EList<Transition> sourceTransitions = new TransitionEnds(true);
	private final EList<Transition> targetTransitions = new TransitionEnds(false);

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Service getServiceModel() {
		return serviceModel;
	}

	public void setServiceModel(Service serviceModel) {
		this.serviceModel = serviceModel;
	}

	public EList<ServiceBinding> getStepbindings() {
		return stepbindings;
	}

	/** The transitions leaving this step; each one's source is this step. */
	public EList<Transition> getSourceTransitions() {
		return sourceTransitions;
	}

	/** The transitions entering this step; each one's target is this step. */
	public EList<Transition> getTargetTransitions() {
		return targetTransitions;
	}

	/**
	 * One end of this step's transitions: adding a transition sets that end to this step,
	 * removing it clears that end.
	 */
	private class TransitionEnds extends BasicEList<Transition> {

		private final boolean sourceEnd;

		TransitionEnds(boolean sourceEnd) {
			this.sourceEnd = sourceEnd;
		}

		@Override
		protected void didAdd(int index, Transition transition) {
			if (sourceEnd)
				transition.setSource(Step.this);
			else
				transition.setTarget(Step.this);
		}

		@Override
		protected void didRemove(int index, Transition transition) {
			if (sourceEnd && transition.getSource() == Step.this)
				transition.setSource(null);
			else if (!sourceEnd && transition.getTarget() == Step.this)
				transition.setTarget(null);
		}
	}
}
