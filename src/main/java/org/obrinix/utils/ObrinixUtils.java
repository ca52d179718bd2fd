package org.obrinix.utils;

import org.eclipse.stp.im.Process;
import org.eclipse.stp.im.Property;
import org.eclipse.stp.im.Step;
import org.obrinix.utils.preference.ObrinixPreferenceConstants;

/**
 * Helpers shared by the preprocessors: runtime selection, step naming and the plug-in's
 * preferences.
 */
public class ObrinixUtils {

	/**
	 * True when the process's im.pool.runtimeID property equals the given runtime id.
	 */
	public static boolean isProcessDeployableForRuntime(Process process, String runtimeId) {
		Property runtimeIdProperty = process.getProperties().get("im.pool.runtimeID");
		return runtimeIdProperty != null && runtimeIdProperty.getValue().equals(runtimeId);
	}

	public static String getStepLocalNamePart(Process process, Step step) {
		return step.getName();
	}

	/**
	 * The step's URI: the base name space preference, the process name, ":" and the step's local
	 * name part.
	 */
	public static String getStepNameInProcess(Process process, Step step) {
		return getPreference(ObrinixPreferenceConstants.P_OBRINIX_BASE_NAME_SPACE) + process.getName() + ":"
				+ getStepLocalNamePart(process, step);
	}

	public static boolean isEndStep(Step step) {
		return step.getProperties().get("im.isStepEndEvent") != null;
	}

	/**
	 * The plug-in's preference, as the preference pages store it; "" when it has no value.
	 */
	public static String getPreference(String key) {
		return ObrinixUtilsActivator.getDefault().getPreferenceStore().getString(key);
	}
}
