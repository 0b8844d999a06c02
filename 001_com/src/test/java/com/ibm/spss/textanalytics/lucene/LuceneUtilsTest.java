/*
 * Tests LuceneUtils query builders and TAQueryParser against small indexes built in memory with
 * KeywordAnalyzer, so each field value is one untokenized term. Each test writes its documents and
 * closes the writer through try-with-resources, which makes them visible. It then opens a
 * DirectoryReader and counts hits per query.
 */
package com.ibm.spss.textanalytics.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.TAQueryParser;

import java.util.List;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.junit.jupiter.api.Test;

class LuceneUtilsTest {

	@Test
	void queriesMatchWholeFieldValues() throws Exception {
		ByteBuffersDirectory dir = new ByteBuffersDirectory();
		try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new KeywordAnalyzer()))) {
			// The first document holds the values "salt & pepper" and "food", the second "pepper"
			// and "spice*". The star is a literal character of the value.
			for (String[] values : new String[][] { { "salt & pepper", "food" }, { "pepper", "spice*" } }) {
				Document doc = new Document();
				for (String value : values) {
					doc.add(new StringField("f", value, Field.Store.NO));
				}
				writer.addDocument(doc);
			}
		}
		try (DirectoryReader reader = DirectoryReader.open(dir)) {
			IndexSearcher searcher = new IndexSearcher(reader);
			// The ampersand is backslash-escaped in the inputs. The OR form matches a document
			// holding either whole value, so both documents count. The AND form needs both values
			// in one document, which neither has.
			String or = LuceneUtils.makeStringExpression(List.of("salt \\& pepper", "pepper"), true);
			String and = LuceneUtils.makeStringExpression(List.of("salt \\& pepper", "pepper"), false);
			assertEquals(2, searcher.count(LuceneUtils.convertToBoolQuery("f", or)));
			assertEquals(0, searcher.count(LuceneUtils.convertToBoolQuery("f", and)));
			// <AND> joins two values directly, and only the first document has both.
			assertEquals(1, searcher.count(LuceneUtils.convertToBoolQuery("f", "salt \\& pepper<AND>food")));
			assertEquals(1, searcher.count(LuceneUtils.makeAnchoredQuery("pepper", Anchor.EXACT, "f")));
			assertEquals(1, searcher.count(LuceneUtils.makeAnchoredQuery("salt", Anchor.STARTWITH, "f")));
			// ENDWITH "pepper" matches both "salt & pepper" and "pepper", while STARTWITH "salt"
			// matches only the first document.
			assertEquals(2, searcher.count(LuceneUtils.makeAnchoredQuery("pepper", Anchor.ENDWITH, "f")));
			// The spaces around the ampersand are part of the searched text.
			assertEquals(1, searcher.count(LuceneUtils.makeAnchoredQuery(" & ", Anchor.CONTAINS, "f")));
			// The star is taken literally under CONTAINS, so only "spice*" matches. As a wildcard
			// it would also have matched the two pepper values.
			assertEquals(1, searcher.count(LuceneUtils.makeAnchoredQuery("e*", Anchor.CONTAINS, "f")));
		}
	}

	@Test
	void taQueryParserKeepsAnOperatorChangeInsideParenthesesAndMatchesLiterally() throws Exception {
		ByteBuffersDirectory dir = new ByteBuffersDirectory();
		try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new KeywordAnalyzer()))) {
			for (String[] values : new String[][] { { "car", "engine" }, { "truck", "wheel" }, { "a.b/c", "x" } }) {
				Document doc = new Document();
				doc.add(new StringField("term1", values[0], Field.Store.NO));
				doc.add(new StringField("term2", values[1], Field.Store.NO));
				writer.addDocument(doc);
			}
		}
		try (DirectoryReader reader = DirectoryReader.open(dir)) {
			IndexSearcher searcher = new IndexSearcher(reader);
			TAQueryParser parser = new TAQueryParser();
			// Two hits: the first document through term1:car inside the group and the second
			// through term1:truck. The switch from OR to AND inside the parentheses must not carry
			// over to the outer OR.
			assertEquals(2, searcher.count(parser.parse("(term1:car OR term1:bus AND term2:engine) OR term1:truck")));
			// The dot and slash are matched literally: a.b/c hits, while axb/c, which a wildcard
			// dot would also accept, does not.
			assertEquals(1, searcher.count(parser.parse("term1:a.b/c")));
			assertEquals(0, searcher.count(parser.parse("term1:axb/c")));
		}
	}
}
