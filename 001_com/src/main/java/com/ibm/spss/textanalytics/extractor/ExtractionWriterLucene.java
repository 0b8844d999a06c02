/*
 * Writes extraction results into two Lucene indexes under this storage manager, one for extracted
 * terms and one for types, sending each document to either or both according to two flags. It also
 * exposes each index's Directory for replacement, serializes each index to bytes, and merges other
 * indexes in from bytes, a Directory or a repository path. Callers open it before indexing and
 * close it afterwards.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.XtrResult;

import java.io.IOException;

import org.apache.lucene.store.Directory;

public class ExtractionWriterLucene extends StorageManagerLucene implements ExtractionWriter {
	ExtractionIndexWriterLucene extractedtermIndex = new ExtractionIndexWriterLucene(this, "extractedterm");
	ExtractionIndexWriterLucene typeIndex = new ExtractionIndexWriterLucene(this, "type");
	private ExtractionFreqWriter leadTermNbDocWriter = new ExtractionFreqWriter(this, LEADTERM_NBDOC_INDEX.DIR_NAME);
	private ExtractionFreqWriter typeNbDocWriter = new ExtractionFreqWriter(this, TYPE_NBDOC_INDEX.DIR_NAME);
	private ExtractionFreqWriter leadTermNbOccWriter = new ExtractionFreqWriter(this, LEADTERM_NBOCC_INDEX.DIR_NAME);
	private ExtractionFreqWriter typeNbOccWriter = new ExtractionFreqWriter(this, TYPE_NBOCC_INDEX.DIR_NAME);

	/**
	 * Both flags default to true, so a fresh writer fills both indexes.
	 */
	private boolean bDoIndexType = true;
	private boolean bDoIndexTerm = true;

	/**
	 * Opens only the term and type indexes; the four frequency writers are opened separately by
	 * the private helper.
	 */
	public void open() throws IOException
	{
		extractedtermIndex.open();
		typeIndex.open();
	}

	public void close() throws IOException
	{
		extractedtermIndex.close();
		typeIndex.close();
	}
	
	/**
	 * Deletes the term index before the type index, so if the first delete throws, the type index
	 * is left in place.
	 */
	public void delete() throws IOException{
		extractedtermIndex.delete();
		typeIndex.delete();

	}

	private void openFreqWriters() throws StorageException
	{
		leadTermNbDocWriter.open();
		typeNbDocWriter.open();
		leadTermNbOccWriter.open();
		typeNbOccWriter.open();
	}

	private void closeFreqWriters() throws StorageException
	{
		leadTermNbDocWriter.close();
		typeNbDocWriter.close();
		leadTermNbOccWriter.close();
		typeNbOccWriter.close();
	}

	public Directory getTermDirectory()
	{
		return extractedtermIndex.getDirectory();
	}

	public Directory getTypeDirectory()
	{
		return typeIndex.getDirectory();

	}

	/**
	 * Swaps the Directory of the term index only; the type index keeps its own.
	 */
	public void setTermDirectory(Directory directory)
	{
		extractedtermIndex.setDirectory(directory);
	}

	public void setTypeDirectory(Directory directory)
	{
		typeIndex.setDirectory(directory);
	}

	public void setDoIndexType(boolean bDoIndexType)
	{
		this.bDoIndexType = bDoIndexType;
	}

	public void setDoIndexTerm(boolean bDoIndexTerm)
	{
		this.bDoIndexTerm = bDoIndexTerm;
	}

	public void indexOneDoc(XtrResult xtrResult, String taDocId, String docContent) throws IOException {
		throw new RuntimeException(); // This method should not be called.
	}
	
	/**
	 * Each flag guards its own index, so with both flags false the call writes nothing.
	 */
	public void indexOneDoc(XtrResult xtrResult, Long docId, String userdocId, String docContent) throws IOException
	{
		if (bDoIndexTerm) {
			// Indexes the result's detagged text in place of the docContent argument.
			extractedtermIndex.indexOneDoc(xtrResult, docId, userdocId, xtrResult.getDetaggedText());
		}
		if (bDoIndexType) {
			typeIndex.indexOneDoc(xtrResult, docId, userdocId, xtrResult.getDetaggedText());
		}
	}

	public byte[] serializeTermIndex() throws StorageException
	{
		return extractedtermIndex.serialize();
	}

	public byte[] serializeTypeIndex() throws StorageException
	{
		return typeIndex.serialize();
	}

	public void mergeTermIndex(byte[] bytes) throws StorageException
	{
		extractedtermIndex.merge(bytes);
	}

	public void mergeTypeIndex(byte[] bytes) throws StorageException
	{
		typeIndex.merge(bytes);
	}

	public void mergeTermIndex(Directory directory) throws StorageException
	{
		extractedtermIndex.merge(directory);
	}

	public void mergeTypeIndex(Directory directory) throws StorageException
	{
		typeIndex.merge(directory);
	}

	/**
	 * Merges the repository at the given path into the term index first, then into the type index.
	 */
	public void merge(String repositoryPath) throws StorageException
	{
		extractedtermIndex.merge(repositoryPath);
		typeIndex.merge(repositoryPath);
	}

	public long getTotalElemIndexed()
	{
		// Sums the counts of both indexes regardless of the two flags.
		return extractedtermIndex.getTotalElemIndexed() + typeIndex.getTotalElemIndexed();
	}

}
