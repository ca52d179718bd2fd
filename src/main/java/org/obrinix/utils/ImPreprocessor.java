/*
 * Contract for a pass that rewrites an STP intermediate model.
 */
package org.obrinix.utils;

import org.eclipse.stp.im.StpIntermediateModel;

public interface ImPreprocessor {
	
	void process(StpIntermediateModel im);

}
