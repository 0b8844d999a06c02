/*
 * Sends each extraction result to three indexes: the TLA detail index and the "termpattern" and
 * "typepattern" pattern indexes. Each of the three is built with this object as its storage
 * manager. open, close, delete, indexOneDoc and the path-based merge act on all three. serialize
 * and the byte-array merge act on a single index, so one index can be turned into bytes and merged
 * into another writer. Four frequency writers, for document and occurrence counts of lead term and
 * type patterns, are also created; they have their own open and close pair, separate from open and
 * close.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.XtrResult;

import java.io.IOException;

import org.apache.lucene.store.Directory;

public class TLAWriterLucene extends StorageManagerLucene implements TLAWriter {
	
	TLADetailWriterLucene tlaIndex = new TLADetailWriterLucene(this);
	TLAIndexWriterLucene termPatternIndex = new TLAIndexWriterLucene(this, "termpattern");
	TLAIndexWriterLucene typePatternIndex = new TLAIndexWriterLucene(this, "typepattern");
	private TLAFreqWriter leadTermPatternNbDocWriter = new TLAFreqWriter(this, StorageManagerLucene.LEADTERMPATTERN_NBDOC_INDEX.DIR_NAME);
	private TLAFreqWriter typePatternNbDocWriter = new TLAFreqWriter(this, StorageManagerLucene.TYPEPATTERN_NBDOC_INDEX.DIR_NAME);
	private TLAFreqWriter leadTermPatternNbOccWriter = new TLAFreqWriter(this, StorageManagerLucene.LEADTERMPATTERN_NBOCC_INDEX.DIR_NAME);
	private TLAFreqWriter typePatternNbOccWriter = new TLAFreqWriter(this, StorageManagerLucene.TYPEPATTERN_NBOCC_INDEX.DIR_NAME);
	
	@Override
	public void open() throws IOException {
		tlaIndex.open();
		termPatternIndex.open();
		typePatternIndex.open();
	}

	/**
	 * The frequency writers are not opened by open(), so they have to go through this method and
	 * closeFreqWriters.
	 */
	private void openFreqWriters() throws StorageException {
		leadTermPatternNbDocWriter.open();
		typePatternNbDocWriter.open();
		leadTermPatternNbOccWriter.open();
		typePatternNbOccWriter.open();
	}
	
	@Override
	public void close() throws IOException {
		tlaIndex.close();
		termPatternIndex.close();
		typePatternIndex.close();
	}
	
	@Override
	public void delete() throws IOException {
		tlaIndex.delete();
		termPatternIndex.delete();
		typePatternIndex.delete();
	}

	private void closeFreqWriters() throws StorageException {
		leadTermPatternNbDocWriter.close();
		typePatternNbDocWriter.close();
		leadTermPatternNbOccWriter.close();
		typePatternNbOccWriter.close();
	}
	
	public Directory getTlaIndexDirectory() {
		return tlaIndex.getDirectory();
	}

	public void setTlaIndexDirectory(Directory directory) {
		tlaIndex.setDirectory(directory);
	}

	public Directory getTermPatternIndexDirectory() {
		return termPatternIndex.getDirectory();
	}

	public void setTermPatternIndexDirectory(Directory directory) {
		termPatternIndex.setDirectory(directory);
	}

	public void setTypePatternIndexDirectory(Directory directory) {
		typePatternIndex.setDirectory(directory);
	}
	
	public Directory getTypePatternIndexDirectory() {
		return typePatternIndex.getDirectory();
	}

	/**
	 * Not supported; always throws a RuntimeException.
	 * @param xtrResult
	 * @param docId
	 * @param docContent
	 * @throws IOException 
	 */
	@Override
	public void indexOneDoc(XtrResult xtrResult, String docId, String docContent) throws IOException {
		throw new RuntimeException();
	}
	
	@Override
	public void indexOneDoc(XtrResult xtrResult, Long docId, String userdocId, String docContent) throws IOException {
		// The writes happen in order: detail index, then term pattern, then type pattern. An
		// IOException stops the later writes, so a failure can leave the three indexes holding
		// different document sets.
		tlaIndex.indexOneDoc(xtrResult, docId, userdocId, docContent);
		termPatternIndex.indexOneDoc(xtrResult, docId, userdocId, docContent);
		typePatternIndex.indexOneDoc(xtrResult, docId, userdocId, docContent);
	}

	public byte[] serializeTermPatternIndex() throws StorageException {
		return termPatternIndex.serialize();
	}

	public void mergeTermPatternIndex(byte[] bytes) throws StorageException {
		termPatternIndex.merge(bytes);
	}
	
	public byte[] serializeTypePatternIndex() throws StorageException {
		return typePatternIndex.serialize();
	}

	public void mergeTypePatternIndex(byte[] bytes) throws StorageException {
		typePatternIndex.merge(bytes);
	}

	public byte[] serializeTlaDetailIndex() throws StorageException {
		return tlaIndex.serialize();
	}

	public void mergeTlaDetailIndex(byte[] bytes) throws StorageException {
		tlaIndex.merge(bytes);
	}

	/**
	 * The path-based merge runs term pattern, then type pattern, then detail, which is a different
	 * order from indexOneDoc.
	 */
	public void merge(String repositoryPath) throws StorageException {
		termPatternIndex.merge(repositoryPath);
		typePatternIndex.merge(repositoryPath);
		tlaIndex.merge(repositoryPath);
	}

	@Override
	public long getTotalElemIndexed() {
		// Only the term pattern and type pattern counts are summed; elements written to the detail
		// index are not included.
		return termPatternIndex.getTotalElemIndexed() +	typePatternIndex.getTotalElemIndexed();
	}

}
