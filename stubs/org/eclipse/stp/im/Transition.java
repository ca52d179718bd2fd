/*
 * Stand-in for the Eclipse STP intermediate model (org.eclipse.stp.im), an EMF model that no
 * package registry serves: a small working replacement with only the members that the plug-in,
 * its examples and its tests call.
 */
package org.eclipse.stp.im;

/**
 * A transition between two steps. Its ends are two-way: setting an end moves the transition
 * between the steps' source or target transition lists.
 */
public class Transition extends ConfigurableElement {

	private Step source;
	private Step target;

	public Step getSource() {
		return source;
	}

	public void setSource(Step newSource) {
		if (newSource == source)
			return;
		Step oldSource = source;
		source = newSource;
		if (oldSource != null)
			oldSource.getSourceTransitions().remove(this);
		if (newSource != null && !newSource.getSourceTransitions().contains(this))
			newSource.getSourceTransitions().add(this);
	}

	public Step getTarget() {
		return target;
	}

	public void setTarget(Step newTarget) {
		if (newTarget == target)
			return;
		Step oldTarget = target;
		target = newTarget;
		if (oldTarget != null)
			oldTarget.getTargetTransitions().remove(this);
		if (newTarget != null && !newTarget.getTargetTransitions().contains(this))
			newTarget.getTargetTransitions().add(this);
	}
}
