/*
 * Builds a Lucene index under the "bestcooc" subdirectory of the storage path, with one document
 * per lead term holding that term and its list of best co-occurrences. open must be called before
 * indexOneDoc, and close ends the session. A single ListAnalyzer, created in open, supplies the
 * "coocs" field for each document through values set just before that document is added.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.lucene.ListAnalyzer;

import java.io.IOException;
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

public class BestCoocWriterLucene extends StorageManagerLucene  {

	/**
	 * Created by open and shared by every later indexOneDoc and close call; it stays null until
	 * open runs.
	 */
	private IndexWriter writer = null;
	/**
	 * One instance is shared by all documents, so each indexOneDoc call replaces the values the
	 * previous call set.
	 */
	private ListAnalyzer listAnalyser = null;	

	/**
	 * Constructor
	 * @param storagePath Main storage path
	 */
	public BestCoocWriterLucene(String storagePath) throws StorageException {
		setStoragePath(storagePath);
	}
	
	/**
	 * Open writer
	 * @throws IOException
	 */
	public void open( ) throws IOException {
		
		// OpenMode.CREATE below replaces any index already in this directory, so each open starts
		// with an empty index.
		Directory dir = FSDirectory.open(Paths.get(getStoragePath(), "bestcooc"));

		listAnalyser = new ListAnalyzer();		
		Map<String, Analyzer> analyzerPerField = new HashMap<>();
		analyzerPerField.put("coocs", listAnalyser);
		// Only "coocs" uses the list analyzer; every other field falls back to KeywordAnalyzer.
		PerFieldAnalyzerWrapper aWrapper =
		    new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);
		
		IndexWriterConfig iwc = new IndexWriterConfig(aWrapper);
        iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        iwc.setMergePolicy(new LogByteSizeMergePolicy());
        writer = new IndexWriter(dir, iwc);
	}

	/**
	 * Close writer
	 * @throws IOException
	 */
	public void close() throws IOException {
		writer.close();
	}
	
	/**
	 * Index a document for a term
	 * @param leadTermForm
	 * @param bestCoocs
	 */
	public void indexOneDoc (String leadTermForm, List<String> bestCoocs) {
		// doc
		Document doc = new Document();
		
		// analyser to process the list of bestCooc
		listAnalyser.setValues(bestCoocs);
		
		doc.add(new StringField("term", leadTermForm, Field.Store.YES));

		// Tokenized coocs field
		FieldType fieldType = new FieldType(TextField.TYPE_STORED);
		fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS);
		// Term vectors with document frequencies are kept, but the field itself is not stored.
		fieldType.setStored(false); // we can not store the tokenized list of bestCoocs...
		fieldType.setTokenized(true);
		fieldType.setStoreTermVectors(true);
		// The field text is empty, so what gets indexed for "coocs" depends on the list just given
		// to the shared ListAnalyzer.
		doc.add(new Field("coocs", "", fieldType));
		
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			// A failed add is only printed, and the caller is not told.
			e.printStackTrace();
		}
	}
}
