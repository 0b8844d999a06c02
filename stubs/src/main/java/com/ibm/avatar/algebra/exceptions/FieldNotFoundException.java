// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// thrown when a view has no column of the asked name.
package com.ibm.avatar.algebra.exceptions;

public class FieldNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FieldNotFoundException(String message) {
		super(message);
	}
}
