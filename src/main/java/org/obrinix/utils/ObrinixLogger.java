/*
 * Static wrappers that send the plug-in's messages to one java.util.logging logger; error writes
 * at the SEVERE level.
 */
package org.obrinix.utils;

import java.util.logging.Logger;

/**
 * The plug-in's log, on java.util.logging.
 */
public class ObrinixLogger {

	private static final Logger logger = Logger.getLogger("org.obrinix.utils");

	public static void info(String message) {
		logger.info(message);
	}

	public static void warning(String message) {
		logger.warning(message);
	}

	public static void error(String message) {
		logger.severe(message);
	}
}
