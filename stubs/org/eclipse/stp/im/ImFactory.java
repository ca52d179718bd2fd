/*
 * Stand-in for the Eclipse STP intermediate model (org.eclipse.stp.im), an EMF model that no
 * package registry serves: a small working replacement with only the members that the plug-in,
 * its examples and its tests call.
 */
package org.eclipse.stp.im;

/** Creates the model's elements. */
public class ImFactory {

	public static final ImFactory eINSTANCE = new ImFactory();

	public StpIntermediateModel createStpIntermediateModel() {
		return new StpIntermediateModel();
	}

	public ProcessCollection createProcessCollection() {
		return new ProcessCollection();
	}

	public ServiceCollection createServiceCollection() {
		return new ServiceCollection();
	}

	public Process createProcess() {
		return new Process();
	}

	public Step createStep() {
		return new Step();
	}

	public Transition createTransition() {
		return new Transition();
	}

	public ServiceBinding createServiceBinding() {
		return new ServiceBinding();
	}

	public Service createService() {
		return new Service();
	}

	public BasicProperty createBasicProperty() {
		return new BasicProperty();
	}

	public Variable createVariable() {
		return new Variable();
	}
}
