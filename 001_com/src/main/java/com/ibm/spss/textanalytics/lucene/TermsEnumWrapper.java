/*
 * Adapts a Lucene TermsEnum to a String Iterator by reading one term ahead: the constructor
 * fetches the first term, hasNext checks the held term, and next decodes it before advancing.
 */
package com.ibm.spss.textanalytics.lucene;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

/**
 * The terms of a TermsEnum, in its order, as strings.
 */
public class TermsEnumWrapper implements Iterator<String> {

	private final TermsEnum termsEnum;
	private BytesRef next;

	public TermsEnumWrapper(TermsEnum termsEnum) {
		this.termsEnum = termsEnum;
		advance();
	}

	private void advance() {
		try {
			next = termsEnum.next();
		} catch (IOException e) {
			// Iterator methods cannot throw checked exceptions, so read failures surface as
			// UncheckedIOException from the constructor, hasNext never, or next.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public String next() {
		if (next == null) {
			throw new NoSuchElementException();
		}
		String term = next.utf8ToString();
		advance();
		return term;
	}
}
