package org.obrinix.utils;

/**
 * Suffixes of the step names that the JBI preprocessor generates.
 */
public class ObrinixUtilsConstants {

	public static final String JBI_TRANSFORMER_SUFFIX = "Transformer";
	public static final String JBI_SERVICE_RESOLVER_SUFFIX = "ServiceResolver";
	public static final String JBI_SYNC_SUFFIX = "Sync";
}
