/*
 * Adds to the occurrence-pointer base a single reference to a concept bean, read and set through
 * plain accessors.
 */
package com.qualara.rosetta.spssml;

@Copyright(value="\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLCBean extends AbstractSPSSMLOcurrencePointerBean {




	/**
	 * Stays null until setCt is called, and nothing here checks it.
	 */
	SPSSMLConceptBean ct = null;

	public SPSSMLConceptBean getCt() {
		return ct;
	}

	public void setCt(SPSSMLConceptBean ct) {
		this.ct = ct;
	}



}
