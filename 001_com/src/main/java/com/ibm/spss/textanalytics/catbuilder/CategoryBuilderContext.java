package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionaries;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperEnvirProvider;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.TermComponentReader;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CategoryBuilderContext  {	
	/** logger instance */
	private static final Logger logger = LogManager.getLogger( CategoryBuilderContext.class.getName() );
			
	/** Where logger related info is stored */
	public static final String LOGGER_PROPERTIES_FILE = "./log4j.properties";

	
	private Antilinks antilinks;
	
	private Dictionary dictionary = null;
	
	private String storageDir = null;
	private String semanticNetFile = null;
	private Dictionaries dictionaries = new Dictionaries();
	private ExtractionReader extractionReader;
	private LinkReader linkReader = null;
	private LinkWriter	linkWriter = null;

	private TermComponentReader termComponentReader;
	private CategoryBuilderParams params = new CategoryBuilderParams();	
	private TermGraph termGraph = new TermGraph(this );
	private Categories categories = new Categories();	

	/** Current language */
	private Language language;	
	
	private Type unknownType = termGraph.getTypes().create("Unknown");
	private Type topicType = null;

	private SPSSMLRawBean spssmlBean = null;
	
	/**
	 * Constructor without extraction reader, parameters nor term component reader
	 *  
	 * @param language
	 */
	public CategoryBuilderContext(Language language) {
		
		this.language = language;
		antilinks = new Antilinks();

		this.extractionReader = null;
		this.params = null;
		this.termComponentReader = null;
		init();		
	}
	
	
	/**
	 * This constructor gets only called internally
	 *  
	 * @param language
	 * @param extractionReader
	 * @param termComponentReader 
	 * @param params
	 */
	private CategoryBuilderContext(Language language, ExtractionReader extractionReader, TermComponentReader termComponentReader, CategoryBuilderParams params) {

		this.language = language;
		antilinks = new Antilinks();
		
		this.extractionReader = extractionReader;
		this.params = params;
		this.termComponentReader = termComponentReader;

		init();
	}	
	

	/**
	 * Constructor
	 * @param language
	 * @param storageDir 
	 * @throws StorageException
	 */
	public CategoryBuilderContext(Language language, String storageDir) throws StorageException {
		this.language = language;

		antilinks = new Antilinks();
		
		this.storageDir = storageDir;
		this.extractionReader = new ExtractionReaderLucene();
		this.extractionReader.setStoragePath(this.storageDir);
		init();
	}	

	/**
	 * To be used to create a context with an existing storage
	 *  profile while taking all default parameter without changing anything
	 *  
	 * @param storageDir
	 * @throws StorageException 
	 * @throws CategoryBuilderException 
	 */
	public CategoryBuilderContext(String storageDir) throws StorageException, CategoryBuilderException {
		antilinks = new Antilinks();
		
		this.storageDir = storageDir;
		this.extractionReader = new ExtractionReaderLucene();
		this.extractionReader.setStoragePath(this.storageDir);
		init();

	}
	
	
	/**
	 * Constructor using default parameters
	 * @param language
	 * @param extractionReader
	 * @param termComponentReader
	 */
	public CategoryBuilderContext(Language language, ExtractionReader extractionReader, TermComponentReader termComponentReader) {
		this.language = language;
		antilinks = new Antilinks();
		
		this.extractionReader = extractionReader;
		this.params = new CategoryBuilderParams();
		this.termComponentReader = termComponentReader;

		init();
	}
	

	
	/**
	 * Constructor with parameters read from a file
	 * @param language
	 * @param extractionReader
	 * @param termComponentReader
	 * @param paramsFile
	 * @throws CategoryBuilderException
	 */
	public CategoryBuilderContext(Language language, ExtractionReader extractionReader, TermComponentReader termComponentReader, String paramsFile) 
																				throws CategoryBuilderException {

		this( language, extractionReader, termComponentReader, new CategoryBuilderParams( paramsFile ) );
	}

	
	/**
	 * @param language
	 * @param extractionReader
	 * @param paramsFile
     * @throws CategoryBuilderException
	 */
	public CategoryBuilderContext(Language language, ExtractionReader extractionReader, String paramsFile) throws CategoryBuilderException {
		
		this( language, extractionReader, (TermComponentReader)null, new CategoryBuilderParams( paramsFile ) );
	}
	
	
	/**
	 * @param extractionReader
	 * @param spssmlParameters
     * @throws CategoryBuilderException
	 */
	public CategoryBuilderContext(ExtractionReader extractionReader, InputStream spssmlParameters) throws CategoryBuilderException {
		
		this( null, extractionReader, (TermComponentReader)null, new CategoryBuilderParams( spssmlParameters ) );
	}
	
	/**
	 * Constructor that also loads categories from an SPSSML file
	 * @param language
	 * @param extractionReader
	 * @param termComponentReader
	 * @param paramsFilePath 
	 * @param taxSpssmlFilePath 
	 * @throws CategoryBuilderException
	 * @throws StorageException
	 */
	public CategoryBuilderContext( Language language, ExtractionReader extractionReader, TermComponentReader termComponentReader, 
												String paramsFilePath, String taxSpssmlFilePath) 
																		throws CategoryBuilderException, StorageException {

		this( language, extractionReader, termComponentReader, new CategoryBuilderParams( paramsFilePath ) );
		loadCategoriesFromSpssml( taxSpssmlFilePath );
	}
	

	public Categories getCategories() {
		return categories;
	}
	
	/**
	 * Takes the language from the parameters if none was given, then creates the root category
	 */
	private void init() {
		if (language == null) {
			this.language = params.category.getLanguage();
		}
		categories.createRoot();	
	}
	
	
	/**
	 * @param paramsFilePath
     * @throws CategoryBuilderException
	 */
	public void setParamsFile(String paramsFilePath) throws CategoryBuilderException {
		this.params = new CategoryBuilderParams(paramsFilePath);
	}	
	
	public String getSemanticNetFile() {
		return semanticNetFile;
	}

	/**
	 * @param semanticNetFile
	 */	
	public void setSemanticNetFile(String semanticNetFile) {
		this.semanticNetFile = semanticNetFile;
	}
	
	public String getStorageDir() {
		return storageDir;
	}
	
	/**
	 * @param name
	 */
	public void setStorageDir(String name) {
		this.storageDir = name;
	}

	/**
	 * @return {@link LinkReader}
	 * @throws StorageException 
	 */
	public LinkReader getLinkReader() throws StorageException {
		if( linkReader == null ) {
			linkReader = new LinkReaderLucene( getStorageDir(), "link");
		}		
		return linkReader;
	}

	/**
	 * @return {@link LinkWriter}
	 * @throws StorageException 
	 */
	public LinkWriter getLinkWriter() throws StorageException {
		if( linkWriter == null ) {
			linkWriter = new LinkWriterLucene( getStorageDir(), "link");
		}
		return linkWriter;
	}
	
	/**
	 * @param linkWriter
	 */	
	public void setLinkWriter(LinkWriter linkWriter) {
		this.linkWriter = linkWriter;
	}
	
	/**
	 * @param linkReader
	 */
	public void setLinkReader(LinkReader linkReader) {
		this.linkReader = linkReader;
	}
	
	
	class DictionaryEnvir extends GrouperEnvirProvider {
		public DictionaryEnvir(){
			super();
		}

		@Override
		public InputStream getGlobalWordList() throws GrouperException {
			return null;
		}
	}
	

	public Dictionary getDictionary() throws GrouperException {
		if( dictionary == null ) {			
			dictionary = dictionaries.get(this.language);			
		}
		return dictionary;
	}

	/**
	 * @param taxSpssmlFilePath
     * @throws StorageException
	 */
	public void loadCategoriesFromSpssml( String taxSpssmlFilePath ) throws StorageException {
		SPSSMLRawBean spssml = loadFromSpssml( taxSpssmlFilePath );
		categories.loadFromSpssml(spssml, this);		
	}

	
	/**
	 * @return {@link SPSSMLRawBean}
	 */
	public SPSSMLRawBean getSpssmlBean() {
		if( spssmlBean == null ) {
			createSpssmlBean();
		}
		return spssmlBean;
	}
	
	private void createSpssmlBean() {
		spssmlBean = new SPSSMLRawBean();
		SPSSMLTextModelBean textModelBean = new SPSSMLTextModelBean();
		spssmlBean.addTextModel(textModelBean);		
	}
	
	public String writeToSpssmlString() {
		StringBuffer buf = new	StringBuffer();
		if( spssmlBean == null ) {
			createSpssmlBean();
		}
		spssmlBean.write(buf);
		return buf.toString();
	}
	
	public String writeCategoriesToSpssmlString(boolean bSetTimes, boolean bSetDisplayLabel) {
		SPSSMLLexGroupBean categoriesLexGroup = writeCategoriesToSpssml(bSetTimes, bSetDisplayLabel);
		StringBuffer buf = new	StringBuffer();
		categoriesLexGroup.write(buf);
		return buf.toString();

	}
	
	public SPSSMLLexGroupBean writeCategoriesToSpssml(boolean bSetTimes, boolean bSetDisplayLabel ) {
		return categories.toSpssml(bSetTimes, bSetDisplayLabel);
	}	

	/**
	 * Read a UTF-8 SPSSML file into a {@link SPSSMLRawBean}
	 * @param spssmlFilePath
	 */	
	private SPSSMLRawBean loadFromSpssml(String spssmlFilePath) throws StorageException {

		SPSSMLRawBean spssml = new SPSSMLRawBean();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(spssmlFilePath), "UTF-8"));
			SPSSMLXercesReader spssmlxercesreader = new SPSSMLXercesReader(SPSSMLXercesReader.DescriptorRefMode.NAME);
			spssmlxercesreader.readSPSSML(reader, spssml);
			
		} catch (UnsupportedEncodingException e) {
			throw new StorageException(e);
		} catch (FileNotFoundException e) {
			throw new StorageException(e);
		} catch (SPSSMLHelperException e) {
			throw new StorageException(e);
		}
		
		return spssml;
	}

	public Type getUnknownType() {
		return unknownType;
	}
	
	public Language getLanguage() {
		return language;
	}
	
	public Antilinks getAntilinks() {
		return antilinks;
	}
	
	/**
	 * @param antilinks
	 */
	public void setAntilinks(Antilinks antilinks) {
		this.antilinks = antilinks;
	}
	
	public CategoryBuilderParams getParams(){
		return params;
	}

	public CategoryBuilderParams.CategoryParams getCategoryParams(){
		return params.category;
	}
	
	
	/**
	 * @param paramsInputStream
     * @throws CategoryBuilderException
	 */
	public void setParams(InputStream paramsInputStream) throws CategoryBuilderException {
		params = new CategoryBuilderParams(paramsInputStream);
	}
	
	/**
	 * @param params
	 */
	public void setParams(CategoryBuilderParams params) {
		this.params = params;
	}
	
	public TermGraph getTermGraph() {
		return termGraph;
	}

	
	public TermGraph getOntology() {
		return termGraph;
	}
	
	/**
	 * @param ontology
	 */
	public void setTermGraph(TermGraph ontology) {
		this.termGraph = ontology;
	}
	
	public ExtractionReader getExtractionReader() {
		return extractionReader;
	}
	
	public Types getTypes() {
		return termGraph.getTypes();
	}
	
	public Types getInputTypes() {
		return params.inputTypes;
	}
	
	/**
	 * Lazily creates the topic type named in the category parameters
	 */
	public Type getTopicType() {
		if( topicType == null ) {
			String topicTypeName = params.category.getTLTopicTypeName();
			topicType = termGraph.getTypes().getOrCreate( topicTypeName );
		}
		return topicType;
	}
	
	/**
	 * @param topicType
	 */
	public void setTopicType(Type topicType) {
		this.topicType = topicType;
	}
	
	
	public TermComponentReader getTermComponentReader() {
	
		return this.termComponentReader;
	}	
	
	/** 
	 * Returns the type of the lead term, looking it up and caching it on the term if unset
	 * @param term
	 * @return
	 * @throws StorageException
	 */
	public Type getAndSetTermType(LeadTerm term) throws StorageException {
		
		Type type = term.getType();
		
		if( type != null ) {
			return type;
		}
		 
		type = this.getAndSetTermType(term.getForm());

		term.setType(type);
		return type;
	}
	

	/** 
	 * Returns the type of the lead term form, creating it if unknown
	 * @param leadTermForm
	 * @return
	 * @throws StorageException
	 */
	public Type getAndSetTermType(String leadTermForm) throws StorageException {
		Type type = null;
		String typeName = extractionReader.getLeadTermType(leadTermForm);
		if( typeName != null && ! typeName.isEmpty() ) {
			type = termGraph.getTypes().get(typeName);
			if( type == null ) {
				type = termGraph.getTypes().create( typeName );
				// allowed iff type-name is in params file
				boolean allowed = getCategoryParams().getAllowedTypeNames().contains( typeName );
				type.setAllowed( allowed );
			}
		}
		else {
			logger.warn("MISSING TYPE for term:" + leadTermForm);
			type = this.getUnknownType();
		}

		return type;
	}	
}
