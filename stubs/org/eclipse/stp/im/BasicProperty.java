/*
 * Stand-in for the Eclipse STP intermediate model (org.eclipse.stp.im), an EMF model that no
 * package registry serves: a small working replacement with only the members that the plug-in,
 * its examples and its tests call.
 */
package org.eclipse.stp.im;

/** A property whose value is a string. */
public class BasicProperty implements Property {

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
