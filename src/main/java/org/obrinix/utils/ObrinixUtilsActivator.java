package org.obrinix.utils;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle. Its preference store is the one the
 * preference pages edit and the preprocessors and the workflow database read.
 */
public class ObrinixUtilsActivator extends AbstractUIPlugin {

	// The shared instance
	private static ObrinixUtilsActivator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance, or null before the host starts the plug-in.
	 */
	public static ObrinixUtilsActivator getDefault() {
		return plugin;
	}
}
