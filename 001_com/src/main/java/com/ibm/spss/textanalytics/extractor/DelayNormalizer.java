/*
 * Adds nothing to NumberBasedNormalizer; its constructor only forwards its three arguments to the
 * superclass.
 */
package com.ibm.spss.textanalytics.extractor;

import com.qualara.rosetta.spssml.SPSSMLRawBean;

public class DelayNormalizer extends NumberBasedNormalizer {
	
	public DelayNormalizer(String name, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
		super(name,normalizers,bean);
	}
	
}
