// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers.
package com.ibm.avatar.api;

public class ExternalTypeInfoFactory {

	public static ExternalTypeInfo createInstance() {
		return new ExternalTypeInfo();
	}
}
