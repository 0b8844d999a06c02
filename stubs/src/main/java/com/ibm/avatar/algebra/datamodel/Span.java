// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// a stretch of a document text, from begin (inclusive) to end (exclusive).
package com.ibm.avatar.algebra.datamodel;

public class Span {

	private final Text doc;
	private final int begin;
	private final int end;

	public Span(Text doc, int begin, int end) {
		this.doc = doc;
		this.begin = begin;
		this.end = end;
	}

	public int getBegin() {
		return begin;
	}

	public int getEnd() {
		return end;
	}

	public String getText() {
		return doc.getText().substring(begin, end);
	}
}
