/*
 * Gives each test a fresh plug-in: the instance-area property is pointed at a new temporary
 * directory and a new activator is started, so preferences saved by one test are never seen by the
 * next. The static helpers find a step by name, test for a direct transition and read a string
 * property.
 */
package org.obrinix.utils;

import java.nio.file.Path;

import org.eclipse.stp.im.ConfigurableElement;
import org.eclipse.stp.im.Process;
import org.eclipse.stp.im.Property;
import org.eclipse.stp.im.Step;
import org.eclipse.stp.im.Transition;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plug-in as the host does, its preferences kept in a new instance area; model look-ups. */
public abstract class PluginTestBase {

	@TempDir
	protected Path instanceArea;

	@BeforeEach
	void startPlugin() throws Exception {
		// This must be set before the store is first opened, or the preference file lands under
		// the user's home.
		System.setProperty("osgi.instance.area", instanceArea.toString());
		new ObrinixUtilsActivator().start(null);
	}

	protected static Step step(Process process, String name) {
		for (Step step : process.getSteps())
			if (step.getName().equals(name))
				return step;
		return null;
	}

	protected static boolean linked(Step source, Step target) {
		for (Transition transition : source.getSourceTransitions())
			if (transition.getTarget() == target)
				return true;
		return false;
	}

	protected static String value(ConfigurableElement element, String key) {
		Property property = element.getProperties().get(key);
		// Returns null when the key is absent.
		return property == null ? null : (String) property.getValue();
	}
}
