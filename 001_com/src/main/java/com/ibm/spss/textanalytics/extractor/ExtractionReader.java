/*
 * Declares the read side of stored extraction results: lead terms and the follow terms grouped
 * under them, types, their document and occurrence counts, synonym rules, and matches against
 * descriptor expressions. open, isOpen and close frame the reader's lifetime, and most queries
 * signal storage failures with StorageException. Terms are addressed by string identifiers or
 * forms and documents by an int offset or a long uri.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.tla.TLAReader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * General extractor result retrieval methods
 *
 */
public interface ExtractionReader {
	
	public void open() throws StorageException;

	public boolean isOpen();
	
	public void close() throws StorageException;
	
	public TLAReader getTLAReader();	
	
	public String getLeadTermType(String leadTerm) throws StorageException;
	/**
	 * The list overload looks up several lead terms in one call, while the single-string form
	 * handles one.
	 */
	public List<String> getLeadTermType(List<String> leadTerms) throws StorageException;
	
	public Iterator<TermInfo> getLeadTermInfos() throws StorageException;	
	
	public Iterator<TermInfo> getLeadTermInfos(int offset, int limit) throws StorageException;
	
	/**
	 * These overloads differ only in an int versus long first argument, so an int literal selects
	 * the offset form and a long selects the uri form.
	 */
	public Iterator<TermInfo> getLeadTermInfosByDoc(int offset, boolean bSort) throws StorageException;
	
	public Iterator<TermInfo> getLeadTermInfosByDoc(long uri, boolean bSort) throws StorageException;
	
	public Iterator<TermInfo> getFollowTermInfos() throws StorageException;
		
	public TermInfo getLeadTermInfo(String termId) throws StorageException;	
	public TermInfo getFollowTermInfo(String termId) throws StorageException;

	public HashMap<String,String> getFollowsToLeadMap(int numFollow) throws StorageException;
	
	/**
	 * Both this and getLeadTermsMatching return nested types of LeadTermMappingReaderLucene, tying
	 * implementations to that class.
	 */
	public List<LeadTermMappingReaderLucene.SynoRuleMap> getSynoTerms() throws StorageException;
	
	public String getTermType(String form) throws StorageException;	
	public boolean isLeadTerm(String leadTermId) throws StorageException;	
	public boolean isType(String typeCode) throws StorageException;
	
	
	public String getLeadTerm(String termId) throws StorageException;	
	public int getLeadTermNbDoc(String leadTermId) throws StorageException;	
	public long getLeadTermNbOcc(String leadTermId) throws StorageException;	
	
	public List<String> getFollowTerms(String leadTermId) throws StorageException;	
	public int getFollowTermNbDoc(String followTermId) throws StorageException;
	
	public int getLeadtermNbDocs(String leadTermId) throws StorageException;
	public int getLeadTermOwnNbOcc(String leadTermId) throws StorageException;
	public int getLeadTermGroupNbOcc(String leadTermId) throws StorageException;
	public long getTermNbOcc(String termId) throws StorageException; //for all term types
		
	public int getTypeNbDoc(String typeCode) throws StorageException;
	public long getTypeNbOcc(String typeCode) throws StorageException;
	
	public List<String> getTypes() throws StorageException;
	
	public Iterator<String> getLeadTermsByType(String typeCode, int numTerms) throws StorageException;
	

    public int getTermCumulNbDoc(String termId) throws StorageException;
    public int getTermNbDoc(); //number of documents in which term occurs

	public long getNbTerms() throws StorageException;	
	public long getNbTypes() throws StorageException;
	public long getNbLeadTerms() throws StorageException;	
	public long getNbFollowTerms() throws StorageException;  
	/**
	 * This no-argument form sits beside the per-term getLeadTermNbDoc(String); Java picks between
	 * them by whether an argument is given.
	 */
	public int getLeadTermNbDoc();
	
	 public int getNbLeadFollowGroups();
		
	/**
	 * Lets the storage location be changed after the reader is constructed, and may fail with
	 * StorageException.
	 */
	public void setStoragePath(String storagePath) throws StorageException;
	
	public List<LeadTermMappingReaderLucene.TermTypePair> getLeadTermsMatching(DescriptorExpr descExpr, String typeCode) throws StorageException;
	
}
