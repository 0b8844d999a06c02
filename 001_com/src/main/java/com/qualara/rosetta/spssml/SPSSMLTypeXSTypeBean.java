package com.qualara.rosetta.spssml;

/**
 * Common part of the type-like elements (type, rel, link type, pos type): a name, a code and the server ids.
 */
public class SPSSMLTypeXSTypeBean {
	protected String name = "";
	protected String code = "";
	protected String serverId = "";
	protected String serverIdref = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public void setServerIdref(String serverIdref) {
		this.serverIdref = serverIdref;
	}
}
