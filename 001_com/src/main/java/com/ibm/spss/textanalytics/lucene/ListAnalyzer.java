package com.ibm.spss.textanalytics.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Analyzer that ignores the field text and emits the values last given to setValues, each as one untokenized term at
 * its own position. Values are emitted last first: the readers (ClusterReaderLucene) rebuild the lists by descending
 * position. Fields analyzed with different ListAnalyzers of the same document stay aligned by position.
 */
public class ListAnalyzer extends Analyzer {

	private List<String> values = Collections.emptyList();

	public void setValues(Collection<String> values) {
		this.values = values == null ? Collections.<String>emptyList() : new ArrayList<String>(values);
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		return new TokenStreamComponents(new Tokenizer() {
			private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
			private ListIterator<String> it;

			@Override
			public void reset() throws IOException {
				super.reset();
				it = values.listIterator(values.size());
			}

			@Override
			public boolean incrementToken() {
				if (!it.hasPrevious()) {
					return false;
				}
				clearAttributes();
				termAtt.append(it.previous());
				return true;
			}
		});
	}
}
