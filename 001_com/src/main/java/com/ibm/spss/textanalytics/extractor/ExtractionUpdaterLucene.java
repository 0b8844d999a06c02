/*
 * Rebuilds the lead-term and type indexes from an extracted-term Lucene index stored at one path.
 * For each document the static builder reads the content term vector, maps every term form to its
 * lead term and type, makes one record per occurrence with its character offsets, sorts the
 * records into text order and passes them to each writer. The instance method opens all readers
 * and writers, runs the builder, then closes them.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.XtrResultStorageUpdater;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public class ExtractionUpdaterLucene extends StorageManagerLucene {

	private static final Logger log = LogManager.getLogger(ExtractionUpdaterLucene.class.getName());

	/**
	 * All four stores share one StorageManagerLucene rooted at indexPath, and an IOException from
	 * any step is rethrown as a StorageException.
	 */
	public void createLeadTermIndex(String indexPath) throws StorageException
	{
		try
		{
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(indexPath);
			LeadTermMappingReaderLucene  leadTermMappingReader = new LeadTermMappingReaderLucene(storageEnv);
			leadTermMappingReader.open();
			
			ExtractionIndexReaderLucene extractionReader=new ExtractionIndexReaderLucene(storageEnv, "extractedterm");
			extractionReader.open();
			
			ExtractionIndexWriterLucene leadTermIndex=new ExtractionIndexWriterLucene(storageEnv, "leadterm");
			ExtractionIndexWriterLucene typeIndexWriter=new ExtractionIndexWriterLucene(storageEnv, "type");
			leadTermIndex.open();
			typeIndexWriter.open();
			
			createLeadTermAndTypeIndex(extractionReader, leadTermIndex, typeIndexWriter, leadTermMappingReader);
			
			extractionReader.close();
			leadTermIndex.close();
			typeIndexWriter.close();
			leadTermMappingReader.close();
		}
		catch(IOException e)
		{
			throw new StorageException("error ...");
		}
	}

	/**
	 * typeIndexWriter may be null, in which case only the lead-term index is written.
	 */
	public static void createLeadTermAndTypeIndex(ExtractionIndexReaderLucene extractionReader, ExtractionIndexWriterLucene leadtermIndexWriter,
												ExtractionIndexWriterLucene typeIndexWriter, LeadTermMappingReaderLucene leadTermMappingReader) throws IOException, StorageException
	
	{
			IndexReader reader=extractionReader.getIndexReader();
			reader.leaves().get(0).reader();
			
			// Reused for every document and cleared at the end of each pass through the loop.
			List<XtrRecordApi> xtrRecords=new ArrayList<XtrRecordApi>();
			XtrResultStorageUpdater results = new XtrResultStorageUpdater();
			long maxNbTerms = 0;
			int nbhits = 0;
					
			int maxDoc = reader.maxDoc();
			long cumulSort = 0;
			long cumulGetLead = 0;
			for(int iDoc = 0; iDoc < maxDoc; iDoc++){
				if (iDoc % 1000 == 0) {
					log.info("Update LeadTermIndex document #"  + iDoc + "/" + maxDoc);
				}
				Document doc = reader.document(iDoc);
				// Each document must store docid, userdocid and content fields, and docid must
				// parse as a long.
				Long docId = Long.valueOf(doc.getField("docid").stringValue());
				String userdocId=doc.getField("userdocid").stringValue();
				String docContent=doc.getField("content").stringValue();
				
				Terms terms = reader.getTermVector(iDoc, "content");
				// A document with no content term vector is still indexed, with an empty record
				// list.
				if (terms != null){
					TermsEnum termsEnum = null;
					termsEnum = terms.iterator();
					nbhits = 0;
					BytesRef term;
					while ((term = termsEnum.next()) != null) { // explore the terms for this field
						String form = termsEnum.term().utf8ToString();
						Date date = new Date();

						LeadTermMappingReaderLucene.TermTypePair pair = leadTermMappingReader.getLeadTermTypePair(form);
						String lead = pair.getTerm();
						String type = pair.getType();

						cumulGetLead += TimeUtil.getElapsedDuration(date);

						// A term vector covers one document, so a single nextDoc positions the
						// enum on it, and freq is then how often this form occurs.
						PostingsEnum currDocsAndPositions = termsEnum.postings(null, PostingsEnum.ALL);
						if(currDocsAndPositions.nextDoc()!=PostingsEnum.NO_MORE_DOCS)
						{
							int iPos=0;
							// Example: a form at character ranges 0 to 4 and 20 to 24 gives two
							// records with offsets 0/4 and 20/24 and adds 2 to nbhits.
							while(iPos<currDocsAndPositions.freq())
							{
								int pos = currDocsAndPositions.nextPosition();
								if(pos == -1 )
									break;
								String offsetBegin=Integer.toString(currDocsAndPositions.startOffset());
								String offsetEnd=Integer.toString(currDocsAndPositions.endOffset());
								
								XtrRecordLight record = new XtrRecordLight();
								record.init(form, offsetBegin, offsetEnd, type, lead);
								xtrRecords.add(record);
								iPos++;
								nbhits++;
							}
						}
					}
				}
				// Keeps the largest per-document hit count seen so far, logging only when a new
				// maximum appears.
				if (maxNbTerms < nbhits) {
					maxNbTerms = nbhits;
					log.debug("LeadTermIndex document #" + iDoc + " has " + maxNbTerms + " hits");
				}
				Date date = new Date();
				// The vector yields terms in sorted term order, so this sort interleaves records
				// of different forms into text order.
				Collections.sort(xtrRecords, XtrRecord.BY_ASCENDING_OFFSETS);
				cumulSort += TimeUtil.getElapsedDuration(date);

				//Index document in leadterm and type indexes
				results.setXtrRecord(xtrRecords);
				leadtermIndexWriter.indexOneDoc(results, docId, userdocId, docContent);
				if (typeIndexWriter != null)
				{
					typeIndexWriter.indexOneDoc(results, docId, userdocId, docContent);
				}
				// Emptied only after both writers have run, so the next document starts with no
				// records.
				xtrRecords.clear();
			}
			log.info("createLeadTermIndex: total to do lookup in leadterm mapping is " + TimeUtil.getElapsedTime(cumulGetLead));
	}



}
