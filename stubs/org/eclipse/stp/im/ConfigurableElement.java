/*
 * Stand-in for the Eclipse STP intermediate model (org.eclipse.stp.im), an EMF model that no
 * package registry serves: a small working replacement with only the members that the plug-in,
 * its examples and its tests call.
 */
package org.eclipse.stp.im;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;

/** An element that carries properties, keyed by their key. */
public abstract class ConfigurableElement {

	private final EMap<String, Property> properties = new BasicEMap<String, Property>();

	public EMap<String, Property> getProperties() {
		return properties;
	}
}
