package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionaries;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.linkbuilder.api.LinkBuilderAPI;

/**
 * Holds references to program objects that are used in multiple places in a request.
 *
 */
public class LinkBuildContext {
	
	private String repository = null;
	private Dictionary dictionary = null;
	private Dictionaries dictionaries = new Dictionaries();
	private LinkReader termLinkReader = null;
	private LinkWriter termLinkWriter = null;
	private LinkReader tlLinkReader = null;
	private LinkWriter tlLinkWriter = null;
	private ExtractionReader extractionReader = null;
	private String unknownTypeName = "Unknown";
	private Language language = Language.en;
	private LinkBuilderAPI.LinkParams params = null;
	
	public LinkBuildContext(String repository, Language language) {

		this.repository = repository;
		this.language = language;
		
		params = new LinkBuilderAPI.LinkParams();
		params.setLanguage(language);
	}

	/**
	 * The term-topic link reader
	 */
	public LinkReader getTermLinkReader() {		
		return termLinkReader;
	}

	/**
	 * Set the term-topic link reader
	 */
	public void setTermLinkReader(LinkReader termLinkReader) {
		this.termLinkReader = termLinkReader;
	}

	/**
	 * Get the term-topic link writer, setting it up first if necessary
	 */
	public LinkWriter getTermLinkWriter() throws StorageException {
		if (this.termLinkWriter == null) {
			this.termLinkWriter = new LinkWriterLucene(repository, "link");
		}
		return this.termLinkWriter;
	}

	/**
	 * Set the term-topic link writer
	 */
	public void setTermLinkWriter(LinkWriter termLinkWriter) {
		this.termLinkWriter = termLinkWriter;
	}

	/**
	 * Get the topic-topic link writer, setting it up first if necessary
	 */
	public LinkWriter getTLLinkWriter() throws StorageException {
		if (this.tlLinkWriter == null){
			this.tlLinkWriter = new LinkWriterLucene(repository, "tl_tl_link");
		}
		return tlLinkWriter;
	}

	/**
	 * Set the topic-topic link reader
	 */
	public void setTlLinkReader(LinkReader tlLinkReader) {
		this.tlLinkReader = tlLinkReader;
	}
	
	/**
	 * Retrieve the dictionary in the correct language.  
	 * If one was not set via setDictionary it will be retrieved from the dictionaries. 
	 * Any previously retrieved dictionary is remembered.
	 */
	public Dictionary getDictionary() throws LinkBuilderException {
		
		if (dictionary == null) {
			try {
				dictionary = dictionaries.get(language);
			} catch (GrouperException e) {
				throw new LinkBuilderException(e);
			}
		}
		
		return dictionary;
	}
	
	/**
	 * The parameters used by LinkBuilder.
	 */
	public LinkBuilderAPI.LinkParams getParams() {
		return params;
	}

	/**
	 * Set the LinkParams object used by LinkBuilder
	 */
	public void setParams(LinkBuilderAPI.LinkParams params) {
		this.params = params;
	}

	/**
	 * The language of this context
	 */
	public Language getLanguage() {
		return language;
	}

	/**
	 * Set the language of this context
	 */
	public void setLanguage(Language language) {
		this.language = language;
	}

	/**
	 * The dictionary in the correct language as set by the user.
	 * May be null.
	 */
	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	public void setExtractionReader(ExtractionReader extractionReader) {
		this.extractionReader = extractionReader;
	}
	
	public ExtractionReader getExtractionReader() throws StorageException {
		if (extractionReader == null) {
			extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
		}
		return extractionReader;
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public String getUnknownTypeName() {
		return unknownTypeName;
	}

	public void setUnknownTypeName(String unknownTypeName) {
		this.unknownTypeName = unknownTypeName;
	}
	
	/**
	 * Opens the topic-topic link reader, printing any storage error.
	 */
	public void openTLLinkReader() {
		try {
			tlLinkReader.open();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	public void closeTLLinkReader() {
		try {
			tlLinkReader.close();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the term-topic link reader, printing any storage error.
	 */
	public void openTermLinkReader() {
		try {
			this.termLinkReader.open();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	public void closeTermLinkReader() {
		try {
			this.termLinkReader.close();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
}
