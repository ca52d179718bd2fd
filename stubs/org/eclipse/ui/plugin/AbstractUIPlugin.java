/*
 * Stand-in for the Eclipse workbench's org.eclipse.ui.plugin.AbstractUIPlugin, whose real
 * implementation needs a running OSGi framework. The preference store is a real JFace
 * PreferenceStore kept where Eclipse keeps an instance-scope node:
 * <osgi.instance.area>/.metadata/.plugins/org.eclipse.core.runtime/.settings/<id>.prefs, where
 * <id> is the package of the plug-in's activator and osgi.instance.area defaults to the user's
 * home. On first use it runs the preference initializers that plugin.xml declares, as Eclipse does.
 */
package org.eclipse.ui.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractUIPlugin {

	private PreferenceStore preferenceStore;

	public void start(BundleContext context) throws Exception {
	}

	public void stop(BundleContext context) throws Exception {
	}

	public IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			File file = new File(System.getProperty("osgi.instance.area", System.getProperty("user.home")),
					".metadata/.plugins/org.eclipse.core.runtime/.settings/" + getClass().getPackageName() + ".prefs");
			file.getParentFile().mkdirs();
			preferenceStore = new PreferenceStore(file.getPath());
			try {
				if (file.exists())
					preferenceStore.load();
				runPreferenceInitializers();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot set up the preferences in " + file, e);
			}
		}
		return preferenceStore;
	}

	/**
	 * In Eclipse this and the preference store are two views of one preference node: getString
	 * reads the store.
	 */
	public Preferences getPluginPreferences() {
		return new Preferences() {
			@Override
			public String getString(String name) {
				return getPreferenceStore().getString(name);
			}
		};
	}

	private void runPreferenceInitializers() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/plugin.xml")) {
			if (in == null)
				throw new IOException("plugin.xml is not on the classpath");
			NodeList extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("extension");
			for (int i = 0; i < extensions.getLength(); i++) {
				Element extension = (Element) extensions.item(i);
				if (!extension.getAttribute("point").equals("org.eclipse.core.runtime.preferences"))
					continue;
				NodeList initializers = extension.getElementsByTagName("initializer");
				for (int j = 0; j < initializers.getLength(); j++) {
					String className = ((Element) initializers.item(j)).getAttribute("class");
					((AbstractPreferenceInitializer) Class.forName(className).getDeclaredConstructor().newInstance())
							.initializeDefaultPreferences();
				}
			}
		}
	}
}
