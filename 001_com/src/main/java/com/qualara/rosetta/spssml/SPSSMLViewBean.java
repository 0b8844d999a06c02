/*
 * Keeps a named, ordered list of parameter beans and writes them out as a view element. Parameters
 * are looked up by name with a linear scan, and serialization hands each parameter its own write
 * call in list order.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLViewBean {
	
	protected List<SPSSMLParamBean> params = new ArrayList<SPSSMLParamBean>();
	protected String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addParam(SPSSMLParamBean pb) {
		params.add(pb);
	}

	public List<SPSSMLParamBean> getParams() {
		return params;
	}

	public void setParams(List<SPSSMLParamBean> params) {
		this.params = params;
	}

	/**
	 * Returns the first parameter whose name equals the argument, or null if the list is null or
	 * nothing matches.
	 */
	public SPSSMLParamBean getParam(String name) {

		SPSSMLParamBean res = null;
		
		boolean done = false;

		if (params != null) {

			Iterator<SPSSMLParamBean> iter = params.iterator();
			
			while (iter.hasNext() && !done) {
				
				res = iter.next();
				
				if (res.getName().equals(name)) {
					done = true;
				}
				
			}
			
		}
		
		// After a failed scan, res still holds the last element visited, so it must be cleared
		// here.
		if (!done) {
			res = null;
		}

		return res;
		
	}

	/**
	 * The view's own name is not written; only the parameters appear inside the element.
	 */
	public void write(StringBuffer sb) {

		sb.append("<view>\n");
		
		Iterator<SPSSMLParamBean> iter = this.getParams().iterator();
		
		while (iter.hasNext()) {
			iter.next().write(sb);
		}
		
		sb.append("</view>\n");
		
	}
	
}
