/*
 * Builds lead-term versions of existing TLA indexes. Each term in a pattern is mapped to its lead
 * term, then rewritten by synonym rules, and its slot type is replaced by the lead term's type
 * when one is known. There are two builders, and both send every term through
 * computeLeadForTlaConcept. The first reads term vectors of the "termpattern" index and writes a
 * "leadtermpattern" index. The second reads stored documents from the "tla" directory and writes a
 * "tlalead" detail index. The instance methods open the components on a storage path, call the
 * static builder, then close everything; the static builders expect components that are already
 * open.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.XtrResultStorageUpdater;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.synorules.SynoRuleResult;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class TLAUpdaterLucene extends StorageManagerLucene {
	
	private static final Logger log = LogManager.getLogger(TLAUpdaterLucene.class.getName());
	
	public void createLeadTermPatternIndex(String indexPath, SynoRulesManager synoRulesManager) throws StorageException {
		try {
			// A separate storage manager is pointed at indexPath, so every reader and writer below
			// works under that path and not under this object's own storage path.
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(indexPath);
			LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(storageEnv);
			leadTermMappingReader.open();
			
			TLAIndexReaderLucene termPatternIndexReader = new TLAIndexReaderLucene(storageEnv, "termpattern");
			termPatternIndexReader.open();
			
			TLAIndexWriterLucene leadtermPatternIndexWriter = new TLAIndexWriterLucene(storageEnv, "leadtermpattern");
			leadtermPatternIndexWriter.open();

			// The pattern index is read and the lead pattern index written inside the same storage
			// path; the three components are then closed in reverse order of opening.
			createLeadTermPatternIndex(termPatternIndexReader, leadtermPatternIndexWriter, leadTermMappingReader, synoRulesManager);

			leadtermPatternIndexWriter.close();
			termPatternIndexReader.close();
			leadTermMappingReader.close();
		} catch (IOException e) {
			// Any IOException from opening, building or closing is rethrown as a StorageException
			// carrying only a text message.
			throw new StorageException("error ...");
		}
	}
	
	/**
	 * Builds the lead term pattern index from the term pattern index, replacing each term by its lead term.
	 * @param termPatternIndexReader
	 * @param leadtermPatternIndexWriter
	 * @param leadTermMappingReader
	 * @param synoRulesManager
	 * @throws StorageException
	 */
	public static void createLeadTermPatternIndex(TLAIndexReaderLucene termPatternIndexReader, TLAIndexWriterLucene leadtermPatternIndexWriter, LeadTermMappingReaderLucene leadTermMappingReader,
			SynoRulesManager synoRulesManager) throws StorageException {
		try {
			DirectoryReader reader = termPatternIndexReader.getIndexReader();
			
			List<LeafReaderContext> leaves = reader.leaves();
			// An index with no segments yields no output documents at all.
			if ((leaves == null) || (leaves.isEmpty())) {
				return;
			}
			LeafReaderContext readerContext = leaves.get(0);
			LeafReader leafReader = readerContext.reader();
			leafReader.getLiveDocs();

			long maxNbTerms = 0;
			// Documents are addressed by index from 0 to maxDoc-1 across the whole reader, with
			// every stored document read in turn.
			int maxDoc = reader.maxDoc();
			
			// loop on all the docs (one doc = one document)
			for (int iDoc = 0; iDoc < maxDoc; iDoc++) {
				if ((iDoc % 1000) == 0)
					log.info("Update LeadTermPattern document #" + iDoc + "/" + maxDoc);
	
				Document doc = reader.document(iDoc);

				// docid and userdocid must exist as stored fields, and docid must parse as a long;
				// content is optional and stays null when absent.
				Long docId = Long.valueOf(doc.getField("docid").stringValue());
				String userDocId = doc.getField("userdocid").stringValue();
				
				String docContent = null;
				IndexableField contentField = doc.getField("content");
				if (contentField != null) {
					docContent = contentField.stringValue();
				}

				Terms terms = reader.getTermVector(iDoc, "content");
				// One TLARecord is collected per hit of every term in this document's "content"
				// term vector.
				List<TLARecord> tlaRecords = new ArrayList<TLARecord>();
				int nbhits = 0;
								
				if (terms != null) { // no term vector for this document
					
					TermsEnum termsEnum = terms.iterator();
					BytesRef term = null;
					while( (term = termsEnum.next()) != null ) {
	
						String form = termsEnum.term().utf8ToString();
						// Offsets and payloads are requested because each hit's record needs its
						// character span and its pattern metadata.
						PostingsEnum currDocsAndPositions = termsEnum.postings(null, PostingsEnum.OFFSETS|PostingsEnum.PAYLOADS);
						// loop on all the hits in the current doc
						// if there is no hits then we have to skip the loop
						if ( (currDocsAndPositions.nextDoc() != PostingsEnum.NO_MORE_DOCS) ) {
							// freq() is the number of hits of this term in this document; the loop
							// stops early if a position is reported as -1.
							for (int iPos = 0; iPos < currDocsAndPositions.freq(); iPos++) {
								
								// get position of current hit
								if ( (currDocsAndPositions.nextPosition() == -1) ) {
									break;
								}
								
								// get payload of current hit
								// payload = patternSet name + " : " + pattern name + " : " + output Rank + " : " + type
								String patternSetName = null;
								String namePattern = null;
								String outputRank = null;
								String type = "Null";
								if (currDocsAndPositions.getPayload() != null) {
									String payload = currDocsAndPositions.getPayload().utf8ToString();
									// Missing payload parts keep their defaults; for example, "S :
									// P" gives patternSetName S and namePattern P, while
									// outputRank stays null and type stays the literal "Null".
									String[] payloadParts = payload.split(" : ");
									if (payloadParts.length > 0)
										patternSetName = payloadParts[0];
									if (payloadParts.length > 1)
										namePattern = payloadParts[1];
									if (payloadParts.length > 2)
										outputRank = payloadParts[2];
									if (payloadParts.length > 3)
										type = payloadParts[3];
								}
								
								// get offsets of current hit
								int offsetBegin = currDocsAndPositions.startOffset();
								int offsetEnd = currDocsAndPositions.endOffset();
								
								// The indexed term form is itself a term pattern; a single term
								// gets a single-slot record and several terms get a multi-slot
								// record.
								List<String> lterms = TLAInfo.getTermsFromTermPattern(form);
								List<String> ltypes = TLAInfo.getTypesFromTypePattern(type);
								TLARecord record = null;
								if (lterms.size() == 1) {
									record = new TLARecordSingleSlot(patternSetName, namePattern, null, offsetBegin, offsetEnd, outputRank);
								} else {
									record = new TLARecordMultiSlots(patternSetName, namePattern, null, offsetBegin, offsetEnd, outputRank);
								}
								int ielem = 0;
								for (String elem:lterms) {
									
									String lead = computeLeadForTlaConcept(elem, leadTermMappingReader, synoRulesManager);
									
									// The type list is read in step with the term list, so the
									// type pattern must give at least as many types as there are
									// terms.
									String stype = ltypes.get(ielem);
									String sleadtype = leadTermMappingReader.getLeadTermType(lead);
									// The lead term's own type replaces the pattern type unless it
									// is null or "Unknown".
									if ( (sleadtype != null) && (!sleadtype.equals("Unknown")) )
										stype = sleadtype;

									record.addSlot(lead, stype, -1, -1);
									
									ielem++;
								}
								tlaRecords.add(record);
								nbhits++;
							}
						}
					}
				}

				// maxNbTerms only tracks the largest hit count seen so far, for debug logging.
				if (maxNbTerms < nbhits) {
					maxNbTerms = nbhits;
					log.debug("LeadTermPattern document #" + iDoc + " has " + maxNbTerms + " hits");
				}

				// TermsEnum walks terms in sorted term order, not text order, so records are
				// re-sorted by offset before they are written.
				Collections.sort(tlaRecords, TLARecord.BY_ASCENDING_OFFSETS);
				
				// Create a XtrResult from the tlaRecords list and index it in the lead term pattern index
				XtrResultStorageUpdater result = new XtrResultStorageUpdater();
				result.setTLARecord(tlaRecords);
				
				// A document is written even when it has no hits, carrying an empty record list,
				// so the output keeps one document per source document.
				leadtermPatternIndexWriter.indexOneDoc(result, docId, userDocId, docContent);
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	private static String computeLeadForTlaConcept(String concept, LeadTermMappingReaderLucene leadTermMappingReader, SynoRulesManager synoRulesManager) throws StorageException {
		// The concept is split on the literal "<*>" and each trimmed, non-empty part is mapped to
		// its lead term. The leads are joined with single spaces; for example, "a <*> b" becomes
		// lead(a) + " " + lead(b).
		String[] subexpr = concept.split("<\\*>");
		String slead = "";
		for (String expr:subexpr) {
			if (!expr.trim().isEmpty()) {
				if (!slead.isEmpty())
					slead += " ";
				slead += leadTermMappingReader.getLeadTerm(expr.trim());
			}
		}
		
		// Apply synonym rules
		SynoRuleResult result = synoRulesManager.applySynoRules(slead, "");
		if ( (result != null) && (result.nbRulesApplied > 0) ) {
			slead = result.form;
		}
		
	    return slead;
	}

	public void createLeadTermTLAIndex(String indexPath, SynoRulesManager synoRulesManager) throws StorageException {
		try {
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(indexPath);
			LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(storageEnv);
			leadTermMappingReader.open();
			
			// The "tla" detail index is opened directly with Lucene from the storage path, while
			// the output goes to a "tlalead" writer in the same storage.
			Path path = Paths.get(storageEnv.getStoragePath(), "tla");
			Directory directory = FSDirectory.open(path);
		    DirectoryReader reader = DirectoryReader.open(directory);
		    
		    TLADetailWriterLucene tlaWriter = new TLADetailWriterLucene(storageEnv, "tlalead");
		    tlaWriter.open();
		    
		    createLeadTermTLAIndex(reader, tlaWriter, leadTermMappingReader, synoRulesManager);
		    
		    tlaWriter.close();
		    reader.close();
		    leadTermMappingReader.close();
		    directory.close();
		    
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * @param reader
	 * @param tlaWriter
	 * @param leadTermMappingReader
	 * @param synoRulesManager
	 * @throws StorageException
	 */
	public static void createLeadTermTLAIndex(DirectoryReader reader, TLADetailWriterLucene tlaWriter, LeadTermMappingReaderLucene leadTermMappingReader, SynoRulesManager synoRulesManager) throws StorageException {
		try {
			
		    // Each stored document here is one TLA with docid, tlaid, typePattern and termPattern
		    // fields, all of which must be present.
		    for (int i = 0; i < reader.maxDoc(); i++) {
			      Document doc = reader.document(i);
			      String docId = doc.getField("docid").stringValue();
			      String tlaId = doc.getField("tlaid").stringValue();
			      String typePattern = doc.getField("typePattern").stringValue();
			      String termPattern = doc.getField("termPattern").stringValue();

			      List<TLARecord> tlaRecords = new ArrayList<TLARecord>();
				  List<String> lterms = TLAInfo.getTermsFromTermPattern(termPattern);
				  List<String> ltypes = TLAInfo.getTypesFromTypePattern(typePattern);
				  TLARecord record = null;
				  if (lterms.size() == 1) {
					  // Detail records have no pattern set, span or rank, so they get "", -1
					  // offsets and rank "-1". The tlaid takes the place of the pattern name.
					  record = new TLARecordSingleSlot("", tlaId, null, -1, -1, "-1");
				  } else {
					  record = new TLARecordMultiSlots("", tlaId, null, -1, -1, "-1");
				  }
				  int ielem = 0;
				  for (String elem:lterms) {
					  
					  String lead = computeLeadForTlaConcept(elem, leadTermMappingReader, synoRulesManager);
					  
					  String stype = ltypes.get(ielem);
					  String sleadtype = leadTermMappingReader.getLeadTermType(lead);
					  if ( (sleadtype != null) && (!sleadtype.equals("Unknown")) )
						  stype = sleadtype;

					  record.addSlot(lead, stype, -1, -1);
						
					  ielem++;
				  }
				  tlaRecords.add(record);
				  
				    // Create a XtrResult from the tlaRecords list and index it with the given TLA writer
					XtrResultStorageUpdater result = new XtrResultStorageUpdater();
					result.setTLARecord(tlaRecords);
				  
				  // Each output document holds exactly one record. A missing userdocid gives null
				  // through Document.get, and no content is stored.
				  tlaWriter.indexOneDoc(result, Long.valueOf(docId), doc.get("userdocid"), null);
			    }
				
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

}
