/*
 * Builds the "term2components" Lucene index that the reader queries, either on disk under the
 * storage path or in memory. open() configures per-field analysis and must precede write(). Each
 * write() call then adds one document per term form, and close() commits it. Component tokens are
 * supplied by a shared ListAnalyzer whose values are set before each document is added.
 */
package com.ibm.spss.textanalytics.grouping.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.grouping.TermComponentWriter;
import com.ibm.spss.textanalytics.lucene.ListAnalyzer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

public class TermComponentWriterLucene extends StorageManagerLucene implements TermComponentWriter {
	
	private ListAnalyzer analyzer;
	private IndexWriter writer = null;

	public TermComponentWriterLucene(String storagePath) throws StorageException {
		File file = new File(storagePath);
		// Creates the storage directory tree up front so that FSDirectory.open has a parent to
		// use.
		file.mkdirs();	
		setStoragePath(storagePath);
	}
	
	@Override
	public void open() throws StorageException {
		try {

			Directory dir = null;
			Directory directory;
			if (isStorageInMemoryMode()) {
				directory = new RAMDirectory();
			} else {
				Path dirPath = Paths.get(getStoragePath(), "term2components");
				directory =	FSDirectory.open(dirPath);
			}
			analyzer = new ListAnalyzer();
			Map<String,Analyzer> analyzerPerField = new HashMap<String,Analyzer>();
			analyzerPerField.put("termform", new KeywordAnalyzer());
			analyzerPerField.put("components", analyzer);
			// "termform" is indexed as a single untouched token, "components" gets its tokens from
			// the ListAnalyzer, and any other field falls back to the keyword analyzer.
			PerFieldAnalyzerWrapper aWrapper = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);
			IndexWriterConfig iwc = new IndexWriterConfig(aWrapper);
			// CREATE mode replaces any existing index at this location instead of appending to it.
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			iwc.setMergePolicy(new LogByteSizeMergePolicy());

			writer = new IndexWriter(directory, iwc);
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}

	@Override
	public void close() throws StorageException {
		if (writer != null) 
			try {
				writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
	}

	@Override
	public void write(String termForm, List<String> normalizedComponents) throws StorageException {		
		Document doc = new Document();
		
		// Must be set on the shared analyzer before addDocument, because that is when the
		// "components" field is analyzed.
		analyzer.setValues(normalizedComponents);
		
		// StringField indexes the whole form as one exact term and stores it, so the reader can
		// match it by postings and read it back through document.get.
		doc.add(new StringField("termform", termForm, Field.Store.YES));
	
		FieldType fieldType = new FieldType(TextField.TYPE_STORED);
		fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS);
		fieldType.setStored(true);
		fieldType.setTokenized(true);
		// The reader depends on these term vectors to list a document's components and to count
		// them for exact-set matching.
		fieldType.setStoreTermVectors(true);
		doc.add(new Field("components", "", fieldType));		// contents added by analyzer
		
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}
	}
}
