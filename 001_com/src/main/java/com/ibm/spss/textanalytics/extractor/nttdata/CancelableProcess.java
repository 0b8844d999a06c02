package com.ibm.spss.textanalytics.extractor.nttdata;

/**
 * 
 * A cancelable process
 * 
 */
public interface CancelableProcess {
	/**
	 * Called to cancel the process
	 * @return true - if cancel successful
	 */
	public boolean cancel();
}
