/*
 * Stand-in for the Eclipse STP intermediate model (org.eclipse.stp.im), an EMF model that no
 * package registry serves: a small working replacement with only the members that the plug-in,
 * its examples and its tests call.
 */
package org.eclipse.stp.im;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/** The root of the model: its processes, its services and the service bindings steps use. */
public class StpIntermediateModel {

	private ProcessCollection processCollection;
	private ServiceCollection serviceCollection;
	private final EList<ServiceBinding> servicebindings = new BasicEList<ServiceBinding>();

	public ProcessCollection getProcessCollection() {
		return processCollection;
	}

	public void setProcessCollection(ProcessCollection processCollection) {
		this.processCollection = processCollection;
	}

	public ServiceCollection getServiceCollection() {
		return serviceCollection;
	}

	public void setServiceCollection(ServiceCollection serviceCollection) {
		this.serviceCollection = serviceCollection;
	}

	public EList<ServiceBinding> getServicebindings() {
		return servicebindings;
	}
}
