package org.obrinix.utils.examples;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.obrinix.utils.ObrinixUtilsActivator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The workbench's part: starts the plug-in as the host does and opens the preference pages that
 * plugin.xml declares in a JFace preference dialog, until the dialog is closed.
 */
public class PreferencesExample {

	public static void main(String[] args) throws Exception {
		new ObrinixUtilsActivator().start(null);
		Display display = Display.getDefault();
		new PreferenceDialog(null, createPreferenceManager()).open();
		display.dispose();
	}

	/**
	 * One node for each page under org.eclipse.ui.preferencePages, under the node of its
	 * category, if it names one. The pages are created and initialized as the workbench does.
	 */
	public static PreferenceManager createPreferenceManager() throws Exception {
		PreferenceManager manager = new PreferenceManager();
		Map<String, PreferenceNode> nodes = new HashMap<String, PreferenceNode>();
		NodeList pages;
		try (InputStream in = PreferencesExample.class.getResourceAsStream("/plugin.xml")) {
			pages = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("page");
		}
		for (int i = 0; i < pages.getLength(); i++) {
			Element page = (Element) pages.item(i);
			IWorkbenchPreferencePage preferencePage = (IWorkbenchPreferencePage) Class
					.forName(page.getAttribute("class")).getDeclaredConstructor().newInstance();
			preferencePage.init(null);
			preferencePage.setTitle(page.getAttribute("name"));
			nodes.put(page.getAttribute("id"), new PreferenceNode(page.getAttribute("id"), preferencePage));
		}
		for (int i = 0; i < pages.getLength(); i++) {
			Element page = (Element) pages.item(i);
			PreferenceNode node = nodes.get(page.getAttribute("id"));
			if (page.getAttribute("category").isEmpty())
				manager.addToRoot(node);
			else
				nodes.get(page.getAttribute("category")).add(node);
		}
		return manager;
	}
}
