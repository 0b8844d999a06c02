/*
 * Writes a Lucene index into an in-memory RAMDirectorySerializable, turns that directory into
 * bytes and rebuilds a second directory from them. The test then checks that a term query on the
 * rebuilt index counts the same documents and that serializing the rebuilt directory again gives
 * as many bytes.
 */
package com.ibm.spss.textanalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.junit.jupiter.api.Test;

class RAMDirectorySerializableTest {

	@Test
	void indexWrittenInMemorySurvivesSerialization() throws Exception {
		RAMDirectorySerializable dir = new RAMDirectorySerializable();
		try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new KeywordAnalyzer()))) {
			for (int i = 0; i < 3000; i++) { // files of several buffers
				Document doc = new Document();
				doc.add(new StringField("term", "t" + i % 7, Field.Store.YES));
				writer.addDocument(doc);
			}
		}
		byte[] bytes = dir.toBytes();
		RAMDirectorySerializable restored = new RAMDirectorySerializable(bytes);
		try (DirectoryReader reader = DirectoryReader.open(restored)) {
			// The writer is closed before toBytes, so the bytes hold a committed index. Term t3
			// goes to every i with i % 7 == 3: i = 3, 10, …, 2997 gives (2997 - 3) / 7 + 1 = 429
			// documents.
			assertEquals(429, new IndexSearcher(reader).count(new TermQuery(new Term("term", "t3"))));
		}
		assertEquals(bytes.length, restored.toBytes().length);
	}
}
