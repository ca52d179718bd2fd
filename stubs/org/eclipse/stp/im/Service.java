/*
 * Stand-in for the Eclipse STP intermediate model (org.eclipse.stp.im), an EMF model that no
 * package registry serves: a small working replacement with only the members that the plug-in,
 * its examples and its tests call.
 */
package org.eclipse.stp.im;

/** The service that a step stands for. */
public class Service {

	private String serviceName;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
