/*
 * Describes a wildcard term as the text s plus two marker strings, aStar and wStar. A marker that
 * starts with "START" adds an asterisk before the text, and one that ends with "END" adds one
 * after it. The same fields can be shown in readable form or written out as an sd element.
 */
package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.SPSSMLUtils;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLWildCardDescriptorBean extends AbstractSPSSMLDescriptorBean {
	
	private String s = null;
	
	private String aStar = null;
	
	private String wStar = null;

	public String getS() {
		return s;
	}

	public void setS(String s) {
		this.s = s;
	}

	public String getAStar() {
		return aStar;
	}

	public void setAStar(String star) {
		aStar = star;
	}

	public String getWStar() {
		return wStar;
	}

	public void setWStar(String star) {
		wStar = star;
	}

	public String toUserForm() {
		StringBuilder sb = new StringBuilder();
		toUserForm(sb);
		return sb.toString();
	}

	/**
	 * The wStar asterisks sit outermost and are set apart by a space, while the aStar asterisks
	 * touch the text. For example, s "run" with wStar starting "START" and aStar ending "END"
	 * gives "* run*".
	 */
	public void toUserForm(StringBuilder sb) {
		if (wStar != null) {
			if (wStar.startsWith("START")) {
				sb.append("* ");
			}
		}
		if (aStar != null) {
			if (aStar.startsWith("START")) {
				sb.append("*");
			}
		}
		sb.append(s);
		if (aStar != null) {
			if (aStar.endsWith("END")) {
				sb.append("*");
			}
		}
		if (wStar != null) {
			if (wStar.endsWith("END")) {
				sb.append(" *");
			}
		}
	}
	
	/**
	 * Attributes that are null are left out; only s is HTML-encoded, and the two markers are
	 * written as they are.
	 */
	@Override
	public void write(StringBuffer sb) {

		sb.append("<sd");

		if (getS() != null) {
			sb.append(" s=\"" + SPSSMLUtils.encodeHTMLCharacters(getS()) + "\"");
		}
		if (getAStar() != null) {
			sb.append(" aStar=\"" + getAStar() + "\"");
		}
		if (getWStar() != null) {
			sb.append(" wStar=\"" + getWStar() + "\"");
		}

		sb.append("/>\n");

	}
	
}
