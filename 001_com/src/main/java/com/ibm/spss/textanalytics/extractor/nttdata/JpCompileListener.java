package com.ibm.spss.textanalytics.extractor.nttdata;

import java.util.EventListener;

/**
 * Communicates the compile event, and it's progress, to parties interested
 * in this information. Implementation of this interface is left to the
 * entity interested in receiving the progress information.
 * 
 * 
 */
public interface JpCompileListener extends EventListener {
	/**
	 * A compile event is sent to the caller - synchronously on the compile thread
	 * It is called by the compile utility IMMEDIATELY when it is told to do its job 
	 * It is also called to inform that either the compile has completed, or the 
	 * compile has been cancelled
	 * @param event  a compile event
	 */
	public void compileEventNotification(JpCompileChangeEvent event);
	
	/**
	 * called periodically by the compile utility to inform that anything is happening
	 * @param progressEvent progress event
	 */
	public void compileProgressEventNotification(JpCompileProgressEvent progressEvent);
}
