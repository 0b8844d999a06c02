/*
 * Models a tree of definition groups, where each group has attributes, a list of type references,
 * child groups and definitions. write walks the tree depth first, appending an opening defGroup
 * tag, every child group's full output, then each definition's output, then the closing tag, all
 * into one shared StringBuffer. The lookup methods search only the direct children of this group.
 */
package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.SPSSMLUtils;

import java.util.ArrayList;
import java.util.List;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLDefGroupBean {
	/**
	 * String fields start empty, not null; write reads the lengths of name, lang and status
	 * directly, so setting any of them to null makes write throw a NullPointerException.
	 */
	protected String name = "";
	protected String role = "";
	protected String typesOp = "";
	protected String lang = "";
	protected String status = "";
	protected List<SPSSMLTypeBean> types = new ArrayList<SPSSMLTypeBean>();
	protected List<SPSSMLDefGroupBean> defGroups = new ArrayList<SPSSMLDefGroupBean>();
	protected List<SPSSMLDefBean> defs = new ArrayList<SPSSMLDefBean>();

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void addDef(final SPSSMLDefBean def) {
		defs.add(def);
	}

	public void addType(final SPSSMLTypeBean type) {
		types.add(type);
	}

	public void addDefGroup(final SPSSMLDefGroupBean defGroup) {
		defGroups.add(defGroup);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getTypesOp() {
		return typesOp;
	}

	public void setTypesOp(String typesOp) {
		this.typesOp = typesOp;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public List<SPSSMLDefGroupBean> getDefGroups() {
		return defGroups;
	}

	/**
	 * A null role or name acts as a wildcard; with both null every direct child group is returned
	 * in a new list. Matching uses exact equals, so case matters.
	 */
	public List<SPSSMLDefGroupBean> getDefGroups(final String role,
			final String name) {
		final List<SPSSMLDefGroupBean> result = new ArrayList<SPSSMLDefGroupBean>();

		for (final SPSSMLDefGroupBean defGroup : defGroups) {
			if (role != null && !defGroup.getRole().equals(role)) {
				continue;
			}
			if (name != null && !defGroup.getName().equals(name)) {
				continue;
			}
			result.add(defGroup);
		}

		return result;
	}

	public void setDefGroups(List<SPSSMLDefGroupBean> defGroups) {
		this.defGroups = defGroups;
	}

	public List<SPSSMLTypeBean> getTypes() {
		return types;
	}

	public void setTypes(List<SPSSMLTypeBean> types) {
		this.types = types;
	}

	public List<SPSSMLDefBean> getDefs() {
		return defs;
	}

	/**
	 * Returns the first definition whose name equals the argument, or null if none match or the
	 * list is empty; a null name returns the first definition.
	 */
	public SPSSMLDefBean getDefByName(final String name) {
		for (final SPSSMLDefBean def : defs) {
			if (name != null && !def.getName().equals(name)) {
				continue;
			}
			return def;
		}
		return null;
	}

	public void setDefs(List<SPSSMLDefBean> defs) {
		this.defs = defs;
	}

	public String write() {
		final StringBuffer sb = new StringBuffer();
		write(sb);
		return sb.toString();
	}

	public void write(final StringBuffer buf) {
		buf.append("<defGroup");
		if (name.length() > 0) {
			buf.append(" name=\"" + SPSSMLUtils.encodeHTMLCharacters(getName())
					+ "\"");
		}
		// role is always written, even when empty, unlike the other attributes.
		buf.append(" role=\"" + getRole() + "\"");

		final List<SPSSMLTypeBean> types = getTypes();
		if (types.size() > 0) {
			buf.append(" types=\"");
			// Type ids are space-separated: types with ids 2 and 5 give types="2 5".
			for (int j = 0; j < types.size(); j++) {
				final SPSSMLTypeBean type = types.get(j);
				if (j > 0) {
					buf.append(" ");
				}
				buf.append(type.getId());
			}
			buf.append("\"");
		}
		if (getLang().length() > 0) {
			buf.append(" lang=\"" + getLang() + "\"");
		}

		if (getStatus().length() > 0) {
			buf.append(" status=\"" + getStatus() + "\"");
		}

		buf.append(">\n");

		// Child groups are written before definitions, whatever order they were added in.
		for (final SPSSMLDefGroupBean defGroup : getDefGroups()) {
			defGroup.write(buf);
		}

		for (final SPSSMLDefBean defBean : getDefs()) {
			defBean.write(buf);
		}
		buf.append("</defGroup>\n");
	}

}
