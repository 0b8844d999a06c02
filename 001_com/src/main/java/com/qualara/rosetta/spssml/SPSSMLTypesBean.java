package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
public class SPSSMLTypesBean {
	protected int userDefined;
	protected String role = "";
	protected String status = "";
	protected List<SPSSMLTypeBean> types = new ArrayList<SPSSMLTypeBean>();
	protected List<SPSSMLRelTypeBean> relTypes = new ArrayList<SPSSMLRelTypeBean>();
	protected List<SPSSMLLinkTypeBean> linkTypes = new ArrayList<SPSSMLLinkTypeBean>();

	@Override
	public String toString() {
		return "";
	}

	/**
	 * Add a type
	 * @param b the new type
	 */
	public void addType(SPSSMLTypeBean b) {
		types.add(b);
	}

	/**
	 * Add a relationship type
	 * @param b the relationship type
	 */
	public void addRelType(SPSSMLRelTypeBean b) {
		relTypes.add(b);
	}

	/**
	 * Add a link type
	 * @param b the link type
	 */
	public void addLinkType(SPSSMLLinkTypeBean b) {
		linkTypes.add(b);
	}

	/**
	 * Get the status
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Set the status
	 * @param status the new status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Get the role
	 * @return the role
	 */
	public String getRole() {
		return role;
	}

	/**
	 * Set the role
	 * @param role the new role
	 */
	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * Get the user defined
	 * @return user defined
	 */
	public int getUserDefined() {
		return userDefined;
	}

	/**
	 * Set the user defined
	 * @param userDefined the new user defined
	 */
	public void setUserDefined(int userDefined) {
		this.userDefined = userDefined;
	}

	/**
	 * Get the link types
	 * @return the link types
	 */
	public List<SPSSMLLinkTypeBean> getLinkTypes() {
		return linkTypes;
	}

	/**
	 * Set the linkTypes
	 * @param linkTypes the new link types
	 */
	public void setLinkTypes(List<SPSSMLLinkTypeBean> linkTypes) {
		this.linkTypes = linkTypes;
	}

	/**
	 * Get the relationship types
	 * @return the relationship types
	 */
	public List<SPSSMLRelTypeBean> getRelTypes() {
		return relTypes;
	}

	/**
	 * Set the relationship types
	 * @param relTypes the relationship types
	 */
	public void setRelTypes(List<SPSSMLRelTypeBean> relTypes) {
		this.relTypes = relTypes;
	}

	/**
	 * Get the types
	 * @return the types
	 */
	public List<SPSSMLTypeBean> getTypes() {
		return types;
	}

	/**
	 * Set the types
	 * @param types the new types
	 */
	public void setTypes(List<SPSSMLTypeBean> types) {
		this.types = types;
	}

	/**
	 * Write types
	 * @return the written types
	 */
	public String write() {
		StringBuffer buff = new StringBuffer();
		write(buff);
		return buff.toString();
	}

	/**
	 * Write this SPSSMLTypesBean
	 * @param buf StringBuffer to write to 
	 */
	public void write(StringBuffer buf) {
		buf.append("<types userDefined=\"" + getUserDefined() + "\"");
		if (getRole() != null && getRole().length() > 0) {
			buf.append(" role=\"" + getRole() + "\"");
		}
		buf.append(">\n");
		for (Iterator<SPSSMLTypeBean> iter = getTypes().iterator(); iter.hasNext();) {
			SPSSMLTypeBean typeBean = iter.next();
			typeBean.write(buf);
		}
		buf.append("</types>\n");
	}
}
