// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// external dictionaries and tables, each named "<module>.<name>" and given by a file URI.
package com.ibm.avatar.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExternalTypeInfo {

	final Map<String, String> dictionaries = new LinkedHashMap<>();
	final Map<String, String> tables = new LinkedHashMap<>();

	ExternalTypeInfo() {
	}

	public void addDictionary(String name, String uri) {
		dictionaries.put(name, uri);
	}

	public void addTable(String name, String uri) {
		tables.put(name, uri);
	}
}
