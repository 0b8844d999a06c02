/*
 * Stores, in a Lucene index under the storage path, one record per document-to-category or
 * document-to-descriptor match, holding the document id, either the category id and path or the
 * descriptor, and the term and TL strings that matched. open or openForAppend must run first,
 * because it builds the IndexWriter that writeCat, writeDesc, commit and deleteAll all use, and
 * close releases it. Each write joins a match set into one stored string. It also hands the same
 * set to that field's ListAnalyzer through setValues, so the analyzer for matchTerms or matchTLs
 * holds the current record's values when addDocument runs.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.lucene.ListAnalyzer;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class DocumentMatchWriterLucene extends StorageManagerLucene implements
		DocumentMatchWriter {

	private final static Logger log = LogManager
			.getLogger(DocumentMatchWriterLucene.class.getName());

	/**
	 * Separator passed to StringUtil.joinWithEscape when a match set is flattened into one stored
	 * string.
	 */
	public static final char LIST_SEPARATOR_CHAR = ',';

	/**
	 * One analyzer per list field, created in open and registered in the per-field wrapper; write
	 * replaces their values before every addDocument, so both carry state tied to this writer.
	 */
	private ListAnalyzer tlMatchesAnalyser, termMatchesAnalyser;

	/**
	 * Null until open succeeds; commit and deleteAll dereference it, so they need open first.
	 */
	private IndexWriter writer = null;
	/**
	 * Subdirectory of the storage path that holds the index; the one-argument constructor keeps
	 * this default.
	 */
	private String dirname = "docMatch";
	private DescriptorParser descriptorParser = new DescriptorParser();

	/**
	 * Shared by the two match-list fields: indexed with documents and frequencies, tokenized,
	 * stored, and with term vectors kept so each record's terms can be read back.
	 */
	private static FieldType termVectorFieldType = new FieldType();

	static {
		termVectorFieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS);
		termVectorFieldType.setStored(true);
		termVectorFieldType.setTokenized(true);
		termVectorFieldType.setStoreTermVectors(true);
	}

	public DocumentMatchWriterLucene(String storagePath) throws StorageException {
		this.setStoragePath(storagePath);
	}

	public DocumentMatchWriterLucene(String storagePath, String dirname) throws StorageException {
		this.setStoragePath(storagePath);
		this.dirname = dirname;
	}

	public void open(IndexWriterConfig.OpenMode openMode) throws StorageException {
		try {
			Path dirPath = Paths.get(getStoragePath(), dirname);
			Directory dir = FSDirectory.open(dirPath);
			tlMatchesAnalyser = new ListAnalyzer();
			termMatchesAnalyser = new ListAnalyzer();
			Map<String, Analyzer> analyzerPerField = new HashMap<>();
			analyzerPerField.put("docid", new KeywordAnalyzer());
			analyzerPerField.put("catId", new KeywordAnalyzer());
			analyzerPerField.put("catPath", new KeywordAnalyzer());
			analyzerPerField.put("desc", new KeywordAnalyzer());
			analyzerPerField.put("matchTerms", termMatchesAnalyser);
			analyzerPerField.put("matchTLs", tlMatchesAnalyser);
			// Fields with no entry in the map, such as descIsRule, fall back to the default
			// KeywordAnalyzer, which keeps each whole value as one token.
			PerFieldAnalyzerWrapper aWrapper = new PerFieldAnalyzerWrapper(
					new KeywordAnalyzer(), analyzerPerField);
			IndexWriterConfig iwc = new IndexWriterConfig(aWrapper);
			// CREATE, the default of open(), replaces any index already in the directory; APPEND,
			// used by openForAppend, adds to an existing index and fails if there is none.
			iwc.setOpenMode(openMode);
			iwc.setMergePolicy(new LogByteSizeMergePolicy());
			writer = new IndexWriter(dir, iwc);
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}

	public void open() throws StorageException {
		open(IndexWriterConfig.OpenMode.CREATE);
	}

	public void commit() throws StorageException {
		try {
			writer.commit();
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}
	public void openForAppend() throws StorageException {
		open(IndexWriterConfig.OpenMode.APPEND);
	}

	public void close() throws StorageException {
		// Does nothing when open was never called.
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
		}
	}

	/**
	 * Removes every record and commits at once, so the empty index is visible without a separate
	 * commit call.
	 */
	public void deleteAll() throws StorageException {
		try {
			writer.deleteAll();
			writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public void writeCat(String catId, String catPath, String docId,
			Set<String> matchedTermStrings, Set<String> matchedTLStrings) throws StorageException {
		write(true, catId, catPath, docId, matchedTermStrings, matchedTLStrings);
	}

	public void writeDesc(String desc, String docId,
			Set<String> matchedTermStrings, Set<String> matchedTLStrings) throws StorageException {
		write(false, desc, null, docId, matchedTermStrings, matchedTLStrings);
	}

	/**
	 * isCat selects the identifying fields: catId and catPath for writeCat, or desc plus a
	 * descIsRule flag for writeDesc, which passes catPath as null.
	 */
	private void write(boolean isCat, String catOrDesc, String catPath,
			String docId, Set<String> matchedTermStrings, Set<String> matchedTLStrings) throws StorageException {
		Document doc = new Document();
		doc.add(new StringField("docid", docId, Field.Store.YES));
		if (isCat) {
			doc.add(new StringField("catId", catOrDesc, Field.Store.YES));
			doc.add(new StringField("catPath", catPath, Field.Store.YES));
		} else {
			doc.add(new StringField("desc", catOrDesc, Field.Store.YES));
			try {
				// check to see if desc is a rule.
				DescriptorExpr descriptorExpr = descriptorParser.parse(catOrDesc);
				String isCategoryRule = descriptorExpr.isCategoryRule() ? "true" : "false";
				doc.add(new StringField("descIsRule", isCategoryRule, Field.Store.YES));
			} catch (DescriptorParseException e) {
				log.error("Unable to parse descriptor/rule: " + catOrDesc);
				throw new StorageException(e);
			}
		}
		// A null set is treated as empty, so the field is still added and setValues never receives
		// null.
		if (matchedTermStrings == null)
			matchedTermStrings = Collections.emptySet();
		String matchedTermStringsList = StringUtil.joinWithEscape(
				matchedTermStrings, LIST_SEPARATOR_CHAR);
		// Set before addDocument so the analyzer holds this record's terms when the field is
		// indexed.
		termMatchesAnalyser.setValues(matchedTermStrings);
		doc.add(new Field("matchTerms", matchedTermStringsList,
				termVectorFieldType));

		if (matchedTLStrings == null)
			matchedTLStrings = Collections.emptySet();
		String matchedTLStringsList = StringUtil.joinWithEscape(
				matchedTLStrings, LIST_SEPARATOR_CHAR);
		tlMatchesAnalyser.setValues(matchedTLStrings);
		doc.add(new Field("matchTLs", matchedTLStringsList,
				termVectorFieldType));
		
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}
	}
}
