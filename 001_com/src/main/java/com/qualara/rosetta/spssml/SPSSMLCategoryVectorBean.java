/*
 * Holds a list of category beans and an integer value, and serializes itself as a single
 * self-closing catv element that carries only the value.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLCategoryVectorBean {
	protected List<SPSSMLCategoryBean> categorys = new ArrayList<SPSSMLCategoryBean>();
	protected int value = 0;

	public void addCategory(final SPSSMLCategoryBean category) {
		categorys.add(category);
	}

	public List<SPSSMLCategoryBean> getcategorys() {
		return categorys;
	}

	/**
	 * Replaces the list reference itself, so later addCategory calls append to the caller's list.
	 */
	public void setcategorys(List<SPSSMLCategoryBean> cats) {
		categorys = cats;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Only the value is written, so for example setValue(4) yields catv value="4" and the category
	 * list adds nothing to the output.
	 */
	public void write(final StringBuffer buf) {
		buf.append("<catv value=\"" + getValue() + "\"/>\n");
	}
}
