package com.ibm.spss.textanalytics.extractor.nttdata;

import java.util.EventObject;

/**
 * Communicates a dictionary or model compiling and compile completion to a listener
 * 
 * 
 */

public class JpCompileChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/*
	 * Event type
	 */
	static public enum CompileEvent {
		/**
		 * Started Compiling (includes both user dictionaries and model)
		 */
		COMPILE_STARTED,    
		/**
		 * Cancel Pending - Cancel request is pending the termination of the thread
		 */
		COMPILE_CANCEL_PENDING,
		/**
		 * Canceled - Compiling of dictionaries and model terminated by cancel request
		 */
		COMPILE_CANCEL_COMPLETED,
		
		/**
		 * Complete - Compiling of dictionaries and model completed
		 */
		COMPILE_COMPLETED,

		/**
		 * Failed - Compiling of dictionaries and model failed
		 */
		COMPILE_FAILED,
		
		/**
		 * One dictionary completed compiling
		 */
		COMPILE_ONEDIC_COMPLETED,
		
		/**
		 * Inner error occured when genarating special input for compiler
		 */
		COMPILE_INPUTGENERATOR_ERROR_OCCURED
	}
	
	private final CompileEvent fType;
	
	Exception fException = null;
	
	/**
	 * Constructor
	 * 
	 * @param source object that initiated compilation
	 * @param type event type
	 */
	public JpCompileChangeEvent(Object source, CompileEvent type){
		super(source);
		fType = type;
		fException = null;
	}
	
	/**
	 * Constructor
	 * 
	 * @param source object that initiated compilation
	 * @param type event type
	 * @param e exception (if any)
	 */
	public JpCompileChangeEvent(Object source, CompileEvent type, Exception e){
		super(source);
		fType = type;
		fException = e;
	}

	
	/**
	 * @return event type
	 */
	public CompileEvent getEventType() {
		return fType;
	}

	/**
	 * @return exception (if any) that occurred during compile
	 */
	public Exception getException() {
		return fException;
	}

	@Override
	public String toString() {
		return "JpCompileChangeEvent [fType=" + fType + ", fException=" + fException + "]";
	}
}
