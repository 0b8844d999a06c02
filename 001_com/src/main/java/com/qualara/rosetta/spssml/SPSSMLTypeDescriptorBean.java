/*
 * Holds a type reference in y and renders it either as the type name in angle brackets or as a
 * self-closing yd XML element, whose optional attributes come from inherited descriptor state.
 */
package com.qualara.rosetta.spssml;

@Copyright("\r\n" + 
		"\r\n" + 
		"Licensed Materials - Property of Example Corp\r\n" + 
		"\r\n" + 
		"Example Products: Text Analytics\r\n" + 
		"\r\n" + 
		"(C) Copyright Example Corp. 2003, 2011\r\n" + 
		"\r\n" + 
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" + 
		"Schedule Contract with Example Corp.\r\n" + 
		"\r\n")
public class SPSSMLTypeDescriptorBean extends AbstractSPSSMLDescriptorBean {

	public final static String ID_PREFIX = "y";

	public SPSSMLTypeBean y = null;

	public SPSSMLTypeBean getY() {
		return y;
	}

	public void setY(SPSSMLTypeBean y) {
		this.y = y;
	}
	
	/**
	 * Appends the type name in angle brackets, so "T" gives <T>; y must be set, unlike in write.
	 */
	public void toUserForm(StringBuilder sb)
	{
	    SPSSMLTypeBean typeBean = this.getY();
	    String typeName = typeBean.getName();
	    sb.append('<' + typeName + '>');
	}
	
	/**
	 * Returns the same text that the builder overload appends.
	 */
	public String toUserForm()
	{
	  SPSSMLTypeBean typeBean = this.getY();
	  String typeName = typeBean.getName();
	  return '<' + typeName + '>';
	}

	@Override
	public void write(StringBuffer buf) {
		buf.append("<yd");

		if (getY() != null) {
			buf.append(" y=\"" + getY().getName() + "\"");
		}

		if (getBoolStat() != null && getBoolStat().length() > 0) {
			buf.append(" boolStat=\"" + getBoolStat() + "\"");
		}

		if (getUnique() > 0) {
			buf.append(" unique=\"" + getUnique() + "\"");
		}

		if (getLocked() > 0) {
			buf.append(" locked=\"" + getLocked() + "\"");
		}

		if (getOcc() > 0) {
			buf.append(" occ=\"" + getOcc() + "\"");
		}

		if (getW() > 0) {
			buf.append(" w=\"" + getW() + "\"");
		}

		buf.append("/>\n");
	}
}
