package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CoocModel;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.PseudoTermHandling;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.SimilarLinkReaderLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.clusterbuilder.CoocSimilarityBuilder;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.grouping.Dictionaries;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.indexing.spsstoaqlconverter.SPSSIndexingToAQLConverter;
import com.ibm.spss.textanalytics.linkbuilder.CoocBuilder_MR;
import com.ibm.spss.textanalytics.linkbuilder.InclusionGraphBuilder_MR;
import com.ibm.spss.textanalytics.linkbuilder.LinkBuildContext;
import com.ibm.spss.textanalytics.linkbuilder.LinkBuilderException;
import com.ibm.spss.textanalytics.linkbuilder.SemanticsGraphBuilder;
import com.ibm.spss.textanalytics.linkbuilder.TextLinkBuilder_MR_V2;
import com.ibm.spss.textanalytics.parameters.ParameterException;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * CategoryBuildContext a class returning several useful objects
 * for category building: reader for term links, term dictionary
 * and descriptor parser. This class can be useful
 * as an utility class to access category building objects.
 */
public class CategoryBuildContext {
	
	private boolean isTLAContext = false;
	private String repository = null;
	private DescriptorParser descriptorParser = new DescriptorParser();
	private SPSSTextExtractor spssTextExtractor = null;
	
	private Dictionary dictionary = null;
	private Dictionaries dictionaries = new Dictionaries();
	
	private LinkReader termLinkReader = null;
	private SimilarLinkReaderLucene similarTermLinkReader = null;
	private LinkWriter termLinkWriter = null;
	private LinkReader tlLinkReader = null;
	private EnumSet<LinkType> allowedSpeLinkTypes = null;
	private ExtractionReaderLucene extractionReader = null;
	private TLAReaderLucene tlaReader = null;
	private CategoryParams params = null;
	private SPSSMLTextServiceBean extractorTextServiceBean = null;
	private Language language = Language.en;
	private String unknownTypeName = "Unknown";
	private UserDescriptorManager userDescriptorManager = null;
	private SPSSMLRawBean spssmlBean = null;
	
	private Types inputTypes = new Types();

	public PseudoTermHandling pseudoTermHandling = PseudoTermHandling.NONE;
	private Map<String, Set<String>> type2pseudoTerms = new HashMap<String, Set<String>>(); 
	
	private SPSSMLDefGroupBean defGroupBean = null;

	private int[] similaritySupportDeciles;


	
	/**
	 * Constructor
	 * @throws StorageException
	 */
	public CategoryBuildContext() throws StorageException {
		this.params = new CategoryParams();
	}
	
	/**
	 * Constructor
	 * @param repository the repository path.
	 * @throws StorageException
	 */
	public CategoryBuildContext(String repository) throws StorageException {
		this.extractionReader = new ExtractionReaderLucene();
		this.extractionReader.setStoragePath(repository);
		this.tlaReader = new TLAReaderLucene();
		this.tlaReader.setStoragePath(repository);
		this.termLinkReader = new LinkReaderLucene(repository, "link");
		this.similarTermLinkReader = new SimilarLinkReaderLucene(repository);
		this.tlLinkReader = new LinkReaderLucene(repository, "tl_tl_link");
		this.repository = repository;
		this.params = new CategoryParams();
		// Computed from default params here; setParams recomputes it whenever new params are
		// given.
		this.allowedSpeLinkTypes = getAllowedSpeLinkTypes(params);

	}
	
	/**
	 * Constructor
	 * @param repository the repository path.
	 * @param language the language
	 * @throws StorageException
	 */
	public CategoryBuildContext(String repository, Language language) throws StorageException {
		// The params language is set too, so a later getDictionary and getUserDescriptorManager
		// see the same language.
		this(repository);
		this.language = language;
		this.params.setLanguage(language);

	}
	
	/**
	 * Constructor
	 * @param repository
	 * @param params
	 * @throws StorageException
	 */
	public CategoryBuildContext(String repository, CategoryParams params) throws StorageException {
		// setParams loads the dictionary and adds anti-links, so a failure there makes
		// construction fail, reported as StorageException.
		this(repository);
		try {
			setParams(params);
		} catch (CategoryBuilderException e) {
			throw new StorageException(e);
		}
	}
	/**
	 * Returns true if this context is a TLA context
	 * @return true or false boolean value
	 */
	public boolean isTLAContext() {
		return isTLAContext;
	}

	/**
	 * Set the TLA context
	 * @param isTLAContext
	 */
	public void setTLAContext(boolean isTLAContext) {
		this.isTLAContext = isTLAContext;
	}
	
	/**
	 * Adds a pseudo term to a specified type
	 * @param pseudoterm the pseudo term string 
	 * @param type the type name
	 */
	public void addPseudoTermToType(String pseudoterm, String type){
		Set<String> pseudoterms = type2pseudoTerms.get(type);
		if (pseudoterms == null) {
			pseudoterms = new HashSet<String>();
			type2pseudoTerms.put(type, pseudoterms);
		}
		pseudoterms.add(pseudoterm);
	}
	
	/**
	 * Returns a list of pseudo term for specified type name
	 * @param type the type name
	 * @return the set of pseudo terms, or null if the type has none
	 */
	public Set<String> getPseudoTerms(String type){
		// Returns the stored set itself, or null when the type has no pseudo terms.
		return type2pseudoTerms.get(type);
	}	
	
	/**
	 * Returns the pseudo term types
	 * @return the set of pseudo term type names
	 */
	public Set<String> getPseudoTermTypes(){
		// Returns the map's live key view, so later additions show through it.
		return type2pseudoTerms.keySet();
	}	
	
	/**
	 * Returns the pseudo terms
	 * @return the set of pseudo terms of all types
	 */
	public Set<String> getPseudoTerms(){
		// Builds a new union of all types' pseudo terms; changing it does not affect the context.
		Set<String> pseudoTerms = new HashSet<String>();
		for (String type : type2pseudoTerms.keySet()) {
			pseudoTerms.addAll(type2pseudoTerms.get(type));
		}
		return pseudoTerms;
	}	
	
	/**
	 * Get the Context SPSSML bean
	 * @return the SPSSML bean
	 */
	public SPSSMLRawBean getSpssmlBean() {
		// The bean is built once. The text service is attached only if a SPSSML load has set it
		// before this point, and a later load does not add it.
		if (spssmlBean == null) {
			this.createSpssmlBean();
		}
		return spssmlBean;
	}
	
	/**
	 * Create the spssmlBean and add text model and text service 
	 */
	private void createSpssmlBean() {
		spssmlBean = new SPSSMLRawBean();
		SPSSMLTextModelBean textModelBean = new SPSSMLTextModelBean();
		spssmlBean.addTextModel(textModelBean);	
		if (extractorTextServiceBean != null) {
			spssmlBean.addTextService(extractorTextServiceBean);
		}
	}
		
	/**
	 * Returns the context as SPSSML string
	 * @return the SPSSML string
	 */
	public String writeToSpssmlString() {
		// Builds the bean on demand, as getSpssmlBean does, so an unloaded context still writes a
		// text model.
		StringBuffer buf = new StringBuffer();
		if (spssmlBean == null) {
			this.createSpssmlBean();
		}
		spssmlBean.write(buf);
		return buf.toString();		
	}

	public Types getInputTypes() {
		return inputTypes;
	}

	/**
	 * Returns the term link reader.
	 * @return the term link reader
	 */
	public LinkReader getTermLinkReader() {
		return termLinkReader;
	}
	
	/**
	 * Sets the termLinkReader.
	 * @param termLinkReader the term link reader instance
	 */
	public void setTermLinkReader(LinkReader termLinkReader) {
		this.termLinkReader = termLinkReader;
	}
	
	/**
	 * Returns the tla reader.
	 * @return the tla reader
	 */
	public TLAReaderLucene getTLAReader() {
		return this.tlaReader;
	}

	/**
	 * Get the concept centroid for similar links
	 * @param minSimilarity the minimum support to select the terms
	 * @return a list of centroid strings
	 */
	public List<String> getTopConceptsForSimilars(int minSimilarity) throws StorageException {
		SimilarLinkReaderLucene linkReader = similarTermLinkReader;
		// The similar link reader exists only when the context was built with a repository; it is
		// opened on first use and left open.
		if (!linkReader.isOpen()) {
			linkReader.open();
		}
		return linkReader.getSimilarTermCentroids(minSimilarity);
	}

	/**
	 * Get the similar term links
	 * @param term the term centroid to search for
	 * @param minLinkValue the minimum similarity factor
	 * @param maxLength the maximum size of the result
	 * @param minSupport the minimum support to select the terms
	 * @return a list of strings
	 */
	public List<String> getSimilarTerms(String term, int minLinkValue, int maxLength, int minSupport) throws StorageException {
		SimilarLinkReaderLucene linkReader = similarTermLinkReader;
		if (!linkReader.isOpen()) {
			linkReader.open();
		}
		List<String> simTerms = new ArrayList<String>();
		List<LinkInfo> simLinks = linkReader.getSimilarTermLinks(term, minLinkValue, minSupport);
		// Keeps the first maxLength links in the order the reader returns them; maxLength of zero
		// or less gives an empty list.
		for (int i=0; i < maxLength && i < simLinks.size() ; i++) {
			LinkInfo simLink = simLinks.get(i);
			// A link may hold the searched term at either end, so the opposite end is taken.
			String simTerm = simLink.getSourceTerm().equals(term) ? simLink.getTargetTerm() : simLink.getSourceTerm();
			simTerms.add(simTerm);
		}
		return simTerms;
		
	}
	
	/**
	 * Get the minimum similarity support corresponding to the decile parameter.
	 * @param decile the decile, from 1 to 10
	 * @return the minimum support, or -1 if the decile is out of range or no deciles are available
	 */
	public int getMinSimilaritySupportForDecile(int decile) throws StorageException {
		// Only deciles 1 to 10 are accepted, and decile d reads index d-1. For example, decile 3
		// reads element 2 and decile 10 reads element 9, so the array from the reader must hold at
		// least ten entries.
		if (decile > 10 || decile < 1) return -1;
		// The deciles are fetched once and cached. If the reader returns null, nothing is cached
		// and the next call asks the reader again.
		if (similaritySupportDeciles == null) {
			SimilarLinkReaderLucene linkReader = this.similarTermLinkReader;
			if (!linkReader.isOpen()) {
				linkReader.open();
			}
			similaritySupportDeciles = linkReader.getSimilaritySupportDeciles();
		}
		if (similaritySupportDeciles != null) {
			return similaritySupportDeciles[decile-1];
		} else {
			return -1;
		}
	}
	
	/**
	 * Get the User Descriptor Manager, creating it if necessary
	 * @return the user descriptor manager
	 */
	public UserDescriptorManager getUserDescriptorManager() throws StorageException {
		// Built with the params current at the first call, and init runs only when starting from
		// unused descriptors. A later setParams does not rebuild it.
		if (this.userDescriptorManager == null) {
			this.userDescriptorManager = new UserDescriptorManager(this.repository, this.params);
			if (this.params.startFromUnused()) {
				this.userDescriptorManager.init();
			}
		}
		return this.userDescriptorManager;
	}
	
	/**
	 * Sets the userDescriptorManager.
	 * @param userDescriptorManager the user descriptor manager instance
	 */
	public void setUserDescriptorManager(UserDescriptorManager userDescriptorManager) {
		this.userDescriptorManager = userDescriptorManager;
	}



	/**
	 * Returns the term link writer.
	 * @return the term link writer
	 */
	public LinkWriter getTermLinkWriter() throws StorageException {
		// Created on first use over the "link" store of the current repository.
		if (this.termLinkWriter == null ) {
			this.termLinkWriter  = new LinkWriterLucene(repository, "link");
		}
		return this.termLinkWriter;
	}
	
	/**
	 * Sets the termLinkWriter.
	 * @param termLinkWriter the term link writer instance
	 */
	public void setTermLinkWriter(LinkWriter termLinkWriter) {
		this.termLinkWriter = termLinkWriter;
	}
	
	
	/**
	 * Returns the TL link reader.
	 * @return the TL link reader
	 */
	public LinkReader getTLLinkReader() {
		return tlLinkReader;
	}
	
	/**
	 * Sets the tlLinkReader.
	 * @param tlLinkReader the TLLinkReader instance
	 */
	public void setTlLinkReader(LinkReader tlLinkReader) {
		this.tlLinkReader = tlLinkReader;
	}
	
	/**
	 * Returns the category builder parameters.
	 * @return the category builder parameters
	 */
	public CategoryParams getParams() {
		return params;
	}
	

	/**
	 * Returns a reference on dictionary.
	 * @return a reference on dictionary
	 * @throws CategoryBuilderException
	 */
	public Dictionary getDictionary() throws CategoryBuilderException {
		if (this.dictionary == null) {
			try {
				dictionary =  dictionaries.get(this.language);
			} catch (GrouperException e) {
				throw new CategoryBuilderException(e);
			}
		}
		return dictionary;
	}
	
	/**
	 * Check if 2 terms are anti-linked.
	 * @param term1 term 1
	 * @param term2 term 2
	 * @return true if the 2 terms are anti-linked, false otherwise
	 */
	public boolean areAntilinked(String term1, String term2) {
		// Goes through loadedDictionary so this method needs no checked exception; a dictionary
		// load failure surfaces as IllegalStateException.
		return loadedDictionary().areAntiLinked(term1, term2);
	}
	
	private Dictionary loadedDictionary() {
		try {
			return getDictionary();
		} catch (CategoryBuilderException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Return a set of anti-linked terms for the input term t.
	 * @param t term
	 * @return a set of anti-linked terms for the input term t
	 */
	public Set<String> getAntilinks(String t) {
		return loadedDictionary().getAntilinks(t);		
	}
	
	/**
	 * Gets the type of the input lead term.
	 * @param leadTerm lead term
	 * @return the type of the input lead term
	 * @throws StorageException
	 */
	public String getLeadTermType(String leadTerm) throws StorageException {
		this.ensureExtractionReaderIsOpen();
		return this.extractionReader.getLeadTermMappingReader().getLeadTermType(leadTerm);
	}
	
	/**
	 * Gets the type of the input lead or concept or pattern term.
	 * @param term lead or concept or pattern term.
	 * @return the type of the input lead or concept or pattern term.
	 * @throws StorageException
	 */
	public String getLeadTermOrPseudoTermType(String term) throws StorageException {
		this.ensureExtractionReaderIsOpen();
		return this.extractionReader.getLeadTermReader().getLeadTermType(term);
	}
	
	/**
	 * Gets the lead term number of occurences
	 * @param leadTerm the lead term
	 * @return the number of occurrences of the lead term
	 */
	public long getLeadTermNbOcc(String leadTerm) throws StorageException {
		this.ensureExtractionReaderIsOpen();
		return this.extractionReader.getLeadTermNbOcc(leadTerm);
	}
	
	/**
	 * Returns the number of lead terms
	 * @return the number of lead terms
	 * @throws StorageException
	 */
	public long getNbLeadTerms() throws StorageException {
		this.ensureExtractionReaderIsOpen();
		return this.extractionReader.getFollowTermReader().getNbLiveDocs();
	}
	
	/**
	 * Check if the input lead term is a lead term.
	 * @param leadTerm lead term
	 * @return true if th input lead term is a lead term, false otherwise
	 * @throws StorageException
	 */
	public boolean isLeadTerm(String leadTerm) throws StorageException {
		this.ensureExtractionReaderIsOpen();
		return this.extractionReader.isLeadTerm(leadTerm);
	}
	
	/**
	 * Return true if the input value is type
	 * @param typeName the input value
	 * @return true if the input value is a type, false otherwise
	 * @throws StorageException
	 */
	public boolean isType(String typeName) throws StorageException {
		this.ensureExtractionReaderIsOpen();
		return this.extractionReader.isType(typeName);
	}
	
	
	/**
	 * Returns the type of the input term.
	 * @param term term
	 * @return the type of the input term
	 * @throws StorageException
	 */
	public String getTermType(String term) throws StorageException {
		this.ensureExtractionReaderIsOpen();
		return this.extractionReader.getTermType(term);
	}
	
	/**
	 * Returns the follow terms for a lead term.
	 * @param leadTerm the lead term
	 * @return a list of follow terms
	 * @throws StorageException
	 */	
	public List<String> getFollowTerms(String leadTerm) throws StorageException {
		this.ensureExtractionReaderIsOpen();
		return this.extractionReader.getFollowTerms(leadTerm);
	}
	
	/**
	 * Returns the lead terms that correspond to a given type
	 * @param typeName the type name
	 * @param minNbOcc the minimum number of occurrences
	 * @return an iterator over the lead terms of the type
	 * @throws StorageException
	 */
	public Iterator<String> getLeadTermsByType(String typeName, int minNbOcc) throws StorageException {
		this.ensureExtractionReaderIsOpen();
		return extractionReader.getLeadTermsByType(typeName, minNbOcc);
	}
	
	/**
	 * Returns a list of terms that are generalized by the input term.
	 * @param term the input term
	 * @return a list of terms that are generalized by the input term
	 * @throws StorageException
	 */
	public Set<String> getGeneralizedTerms(CategoryParams params, String term) throws StorageException {
		LinkReader linkReader = termLinkReader;
		if (!linkReader.isOpen()) {
			linkReader.open();
		}
		return linkReader.getGeneralizedTerms(term);
	}
	

	
	/**
	 * Returns the specialized terms.
	 * @param params the category parameters
	 * @param term the term to start the search
	 * @return a set of string corresponding to specialized terms
	 * @throws StorageException
	 */
	public Set<String> getSpeTerms(CategoryParams params, String term) throws StorageException {
		// The reader follows the params argument, but the link types come from
		// allowedSpeLinkTypes, which reflects the params last given to the constructor or
		// setParams. Type names only restrict the pattern reader; the term reader gets null.
		LinkReader linkReader = params.usePatterns() ? tlLinkReader : termLinkReader;

		Set<String> allowedTypeNames = 	params.usePatterns() ? params.getAllowedTypeNames() : null;
					
		if (!linkReader.isOpen()) {
			linkReader.open();
		}
		return linkReader.getSpeTerms(allowedSpeLinkTypes, allowedTypeNames, term);
	}
	
	/**
	 * Returns the specialized terms recursively.
	 * The maxDepth value set the maximum recursion depth. 
	 * 
	 * @param params the category builder parameters
	 * @param term the term to start from
	 * @param maxDepth the maximum recursion depth
	 * @return a set of string corresponding to specialized terms
	 * @throws StorageException
	 */
	public Set<String> getSpeTermsR(CategoryParams params, String term, int maxDepth) throws StorageException {
		// Unlike getSpeTerms, no allowed type names are passed here, so the pattern reader is not
		// restricted by type.
		LinkReader linkReader = params.usePatterns() ? tlLinkReader : termLinkReader;
		if (!linkReader.isOpen()) {
			linkReader.open();
		}
		return linkReader.getSpeTermsR(allowedSpeLinkTypes, maxDepth, term);
	}
	
	
	/**
	 * Returns the term equivalence.
	 * @param params the category parameters
	 * @param term the term that is the center of the equivalence query
	 * @return a set of term equivalence
	 * @throws StorageException
	 */
	public Set<String> getEquTerms(CategoryParams params, String term) throws StorageException {
		LinkReader linkReader =  params.usePatterns() ? tlLinkReader : termLinkReader;

		if (!linkReader.isOpen()) {
			linkReader.open();
		}
		return linkReader.getEquTerms(term);
	}
	
	/**
	 * Maps the algorithm flags to the link types the specialization queries follow. Inclusion
	 * alone gives SPE_ONLY, whatever usePatterns says. Inclusion with semantics gives
	 * SPE_OR_SPE_SEM, or SPE_AND_OR_SPE_SEM with patterns. Semantics alone gives SPE_SEM_ONLY.
	 * Neither gives an empty set, so no specialization links are followed.
	 */
	private EnumSet<LinkType> getAllowedSpeLinkTypes(CategoryParams params) {
		EnumSet<LinkType> allowedSpeLinkTypes = LinkReader.SPE_ONLY;
		
		if (params.inclusionAlgorithm()) {
			if (params.semanticsAlgorithm()) {
				if (params.usePatterns()) {
					allowedSpeLinkTypes = LinkReader.SPE_AND_OR_SPE_SEM;
				} else {
					allowedSpeLinkTypes = LinkReader.SPE_OR_SPE_SEM;
				}
			}
		} else {
			if (params.semanticsAlgorithm()) {
				allowedSpeLinkTypes = LinkReader.SPE_SEM_ONLY;
			} else {
				return EnumSet.noneOf(LinkType.class);
			}
		}
		return allowedSpeLinkTypes;
	}
		
	
	/**
	 * Returns a set of links that are not equivalence links.
	 * @param params the category builder parameters
	 * @param term the term to start from
	 * @return a set of links that are not equivalence links
	 * @throws StorageException
	 */
	public Set<LinkInfo> getSpeLinks(CategoryParams params, String term) throws StorageException {
		LinkReader linkReader = params.usePatterns() ? tlLinkReader : termLinkReader;
		if (!linkReader.isOpen()) {
			linkReader.open();
		}
		return linkReader.getLinkSet(allowedSpeLinkTypes, term);
	}

	
	/**
	 * Returns the term equivalence.
	 * @param term the term that is the center of the equivalence query
	 * @return a set of term equivalence
	 * @throws StorageException
	 */
	public Set<String> getEquTerms(String term) throws StorageException {
		LinkReader linkReader = params.usePatterns() ? tlLinkReader : termLinkReader;
		if (!linkReader.isOpen()) {
			linkReader.open();
		}
		return linkReader.getEquTerms(term);
	}
	
	/**
	 * Returns the terms which are equivalent of input term.
	 * @param term the term that is the center of the equivalence query
	 * @return a set of term equivalence
	 * @throws StorageException
	 */
	public Set<String> getEquOfTerms(String term) throws StorageException {
		LinkReader linkReader = params.usePatterns() ? tlLinkReader : termLinkReader;
		if (!linkReader.isOpen()) {
			linkReader.open();
		}
		return linkReader.getEquOfTerms(term);
	}

	/**
	 * Returns a list of equivalent TL's as OR expressions
	 * @param tl a TL
	 * @return a list of equivalent TL's as OR expressions
	 */
	public List<String> getEquivalenceClassAsORExpr(String tl) throws StorageException {
		List<String> wrappedTLs = new ArrayList<String>();
		String unwrappedTL = DescriptorExpr.removeSquareBrackets(tl);
		// When starting from unused descriptors, user descriptors are left out, both the input TL
		// and its equivalents. The input TL is checked as given, and the equivalents only after
		// wrapping, so both checks use the bracketed form.
		boolean canAddEqu = !params.startFromUnused() || !getUserDescriptorManager().isUserDescriptor(tl);
		if (canAddEqu) {
			wrappedTLs.add(tl);
		}
		// Equivalents are looked up by the unwrapped TL, through the reader chosen by this
		// context's params. The input TL, if kept, always comes first in the result.
		Set<String> equTLs = getEquTerms(unwrappedTL);
		if (!equTLs.isEmpty()) {
			for (String equTL : equTLs) {
				String wrappedEquTL = DescriptorExpr.wrapWithSquareBrackets(equTL);
				canAddEqu = !params.startFromUnused() || !getUserDescriptorManager().isUserDescriptor(wrappedEquTL);
				if (canAddEqu) {
					wrappedTLs.add(wrappedEquTL);
				}
			}
			
		}
		return wrappedTLs; 
	}
	
	/**
	 * Returns the language
	 * @return the language
	 */
	public Language getLanguage() {
		return language;
	}
	
	/**
	 * Sets the language.
	 * @param language the language
	 */
	public void setLanguage(Language language) {
		this.language = language;
	}
	
	
	/**
	 * Sets the dictionary.
	 * @param dictionary the dictionary
	 */
	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	/**
	 * Sets the extractionReader
	 * @param extractionReader the extraction reader instance
	 */
	public void setExtractionReader(ExtractionReaderLucene extractionReader) {
		this.extractionReader = extractionReader;
	}

	/**
	 * Returns the descriptor parser
	 * @return the descriptor parser
	 */
	public DescriptorParser getDescriptorParser() {
		return descriptorParser;
	}

	/**
	 * Sets the descriptor parser 
	 * @param descriptorParser the descriptor parser instance
	 */
	public void setDescriptorParser(DescriptorParser descriptorParser) {
		this.descriptorParser = descriptorParser;
	}
	
	/**
	 * Sets the parameters.
	 * @param params the category parameters
	 */
	public void setParams(CategoryParams params)  throws CategoryBuilderException {
		this.params = params;
		// The language follows the new params, but getDictionary only loads when the dictionary is
		// null. A dictionary already loaded for an earlier language is kept.
		this.language = params.getLanguage();
		this.allowedSpeLinkTypes = getAllowedSpeLinkTypes(params);
		addAntilinksFromParamsToDictionary();
	}
	
	/**
	 * Builds the link stores that the build reads, as the params ask: inclusion (HAS_SPE) and semantic
	 * (HAS_SPE_SEM, HAS_EQU) links to "link", pattern links to "tl_tl_link", similarity (HAS_SIMILAR) links, from the
	 * best co-occurrences of "sorted_cooc_link" ("bestcooc"), to "similar_link".
	 */
	public void buildLinks() throws CategoryBuilderException {
		try {
			// pattern params hold type patterns, which only the text link builder reads
			LinkBuildContext linkContext = new LinkBuildContext(repository, language);
			// A second context receives the pattern settings, so the inclusion and semantics
			// builders read linkContext without them.
			LinkBuildContext tlContext = new LinkBuildContext(repository, language);
			tlContext.getParams().setTopicTypeName(params.getTopicTypeName());
			// Each allowed type goes to one context only: the pattern context when patterns are
			// used, otherwise the term link context.
			for (String typeName : params.getAllowedTypeNames()) {
				(params.usePatterns() ? tlContext : linkContext).getParams().addAllowedTypeName(typeName);
			}
			if (params.inclusionAlgorithm()) {
				// Inclusion runs before semantics. The semantics builder is told whether inclusion
				// ran, and both work on linkContext.
				new InclusionGraphBuilder_MR(linkContext).testMapReduceWithExtraction(repository, "link");
				linkContext.getExtractionReader().close();
			}
			if (params.semanticsAlgorithm()) {
				new SemanticsGraphBuilder(linkContext, params.inclusionAlgorithm()).loadAndRun(language);
			}
			if (params.usePatterns()) {
				TextLinkBuilder_MR_V2 tlBuilder = new TextLinkBuilder_MR_V2(tlContext);
				LinkWriter tlLinkWriter = tlContext.getTLLinkWriter();
				// The pattern writer is opened before the records are written and closed after.
				// Input records are built, then shuffled and reduced, then written, in that order.
				tlLinkWriter.open();
				tlBuilder.writeOutputRecords(tlLinkWriter, tlBuilder.shuffleAndReduce(tlBuilder.buildInputRecords()));
				tlLinkWriter.close();
			}
			if (params.similarityAlgorithm()) {
				String coocStore = StorageManagerLucene.SORTED_COOC_LINK_INDEX.DIR_NAME;
				// The sorted co-occurrence index is built only when it does not exist; an existing
				// one is reused as is.
				if (!StorageManagerLucene.indexExists(repository, coocStore))
					new CoocBuilder_MR(repository).map();
				CategoryBuilderContext coocContext = new CategoryBuilderContext(language, repository);
				ExtractionReader coocReader = coocContext.getExtractionReader();
				LinkWriterLucene similarLinkWriter = new LinkWriterLucene(repository, StorageManagerLucene.SIMILAR_LINK_INDEX.DIR_NAME);
				similarLinkWriter.open();
				// Each similar link is stored with the lead term type of both ends, read through
				// the co-occurrence context's extraction reader.
				for (LinkInfo link : new CoocSimilarityBuilder(new CoocModel(coocContext, coocStore)).build().getSimilarTerms())
					similarLinkWriter.write(link.getSourceTerm(), coocReader.getLeadTermType(link.getSourceTerm()), link.getLinkType(),
							link.getiValue(), link.getNbLinks(), link.getTargetTerm(), coocReader.getLeadTermType(link.getTargetTerm()));
				similarLinkWriter.close();
				coocReader.close();
			}
		} catch (StorageException | LinkBuilderException | IOException e) {
			throw new CategoryBuilderException(e);
		}
	}

	/**
	 * Add anti-links to dictionary from params.
	 * @throws CategoryBuilderException 
	 */
	private void addAntilinksFromParamsToDictionary() throws CategoryBuilderException {
		// Loads the dictionary before anti-links are added, since addAntiLink below goes through
		// the dictionary field. This throws if the dictionary for the language cannot be loaded,
		// even when there are no anti-link pairs.
		this.getDictionary();
		if (this.params == null) return;
		List<String> antilinkPairs = params.getAntilinkPairs();
		if (antilinkPairs == null) return;
		// The list alternates source and target terms, and i advances twice per pass. For example,
		// [a, b, c, d, e] adds a-b and c-d; the unpaired trailing e is ignored.
		for (int i = 0 ; i<antilinkPairs.size() ; i++) {
			String srcTerm = antilinkPairs.get(i);
			i++;
			if (i < antilinkPairs.size()) {
				String trgTerm = antilinkPairs.get(i);
				dictionary.addAntiLink(srcTerm, trgTerm);
			}
		}
	}	

	/**
	 * Returns the extraction reader
	 * @return the extraction reader
	 */
	public ExtractionReader getExtractionReader() {
		return extractionReader;		
	}
	
	/**
	 * Makes sure the extraction reader is open and ready to be used
	 * @throws StorageException
	 */
	private void ensureExtractionReaderIsOpen() throws StorageException {
		// Requires an extraction reader, from a repository constructor or setExtractionReader. The
		// no-argument constructor leaves it null.
		if (!extractionReader.isOpen()) {
			extractionReader.open();
		}
	}

	/**
	 * Returns the repository path.
	 * @return the repository path
	 */
	public String getRepository() {
		return repository;
	}
	
	/**
	 * Sets the repository path.
	 * @param repository the repository path
	 */
	public void setRepository(String repository) {
		this.repository = repository;
	}

	/**
	 * Returns the specific type name for terms not having a type.
	 * @return  the specific type name for terms not having a type
	 */
	public String getUnknownTypeName() {
		return unknownTypeName;
	}

	/**
	 * Sets the specific type name for terms not having a type.
	 * @param unknownTypeName the specific type name for terms not having a type
	 */
	public void setUnknownTypeName(String unknownTypeName) {
		this.unknownTypeName = unknownTypeName;
	}

	/**
	 * Open the TLLinkReader
	 */

	public void openTLLinkReader() {
		try {
			tlLinkReader.open();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Close the TLLinkReader
	 */
	public void closeTLLinkReader() {
		try {
			tlLinkReader.close();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the TermLinkReader
	 */
	public void openTermLinkReader() {
		try {
			termLinkReader.open();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Close the TermLinkReader
	 */
	public void closeTermLinkReader() {
		try {
			termLinkReader.close();
		} catch (StorageException e) {
		}
	}
	
	
	/**
	 * Close the opened objects
	 */
	public void close() {
		try {
			if (termLinkReader != null){
				termLinkReader.close();
			}
			if (similarTermLinkReader != null) {
				similarTermLinkReader.close();
			}
			if (termLinkWriter != null) {
				termLinkWriter.close();

			}
			if (tlLinkReader != null) {
				tlLinkReader.close();
			}
				
		} catch (StorageException e) {}
	}
	
	
	/**
	 * Initializes an SPSSTextExtractor indexer
	 */
	private SPSSTextExtractor  initialiseIndexer() throws CategoryBuilderException {
			
		// The indexer is created only when both the indexing path and the extraction path are
		// non-empty. Otherwise this returns null, and getIndexer does too.
		if (this.spssTextExtractor == null) {
			String textAnalyticsIdxPath = getParams().getTextAnalyticsIdxPath();
			String textAnalyticsXtrPath = getParams().getTextAnalyticsXtrPath();
			
			if (textAnalyticsIdxPath != null && ! textAnalyticsIdxPath.isEmpty() ) {

				if (textAnalyticsXtrPath != null && ! textAnalyticsXtrPath.isEmpty() ) {
					String lang = this.getLanguage().toString();
					String[] langs = {lang};
					try {
						//lire le fichier de repository generé par le pre proc et faire un fichier dico pour xtract
						StorageManagerLucene storageManager = new StorageManagerLucene();
						storageManager.setStoragePath(this.repository);
						LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(storageManager);
						leadTermMappingReader.open();
						HashMap<String,ArrayList<String>> mapTypeToConcepts = leadTermMappingReader.getLeadFollowsNbOccsThreshold(1); //TODO define the discrimination threshold
						SPSSIndexingToAQLConverter converter = new SPSSIndexingToAQLConverter(true);
						// External dictionaries go to <idx>/textAnalytics/externalDicts, and the
						// follow-to-lead and lead-to-type tables go to
						// <idx>/textAnalytics/externalTables. All three are built from the
						// repository's lead term mappings.
						converter.createExternalDicts(mapTypeToConcepts, lang, textAnalyticsIdxPath + File.separator + "textAnalytics" + File.separator + "externalDicts", "");
				
						HashMap<String,String> mapFollowToLead = leadTermMappingReader.getFollowsToLeadMap(1); //TODO discrimination threshold for follows
						converter.createFollowToLeadTable(mapFollowToLead, lang, textAnalyticsIdxPath + File.separator + "textAnalytics" + File.separator + "externalTables");
						HashMap<String,String> mapLeadToType = leadTermMappingReader.getLeadToTypeMap(1);
						converter.createLeadToTypeTable(mapLeadToType, lang, textAnalyticsIdxPath + File.separator + "textAnalytics" + File.separator + "externalTables");
						leadTermMappingReader.close();

						this.spssTextExtractor = new SPSSTextExtractor();
						this.spssTextExtractor.setRootDir(textAnalyticsIdxPath);
						this.spssTextExtractor.setExtractionWorkingDir(textAnalyticsXtrPath);
						this.spssTextExtractor.setIndexingMode(true);
						this.spssTextExtractor.setModuleLangs(langs);
						this.spssTextExtractor.setCompil(SPSSTextExtractor.CompilationMode.none);
						// Patterns switch the extractor to "tla" mode, otherwise "concept".
						if (this.getParams().usePatterns()) {
							this.spssTextExtractor.setExtractMode("tla");
						} else {
							this.spssTextExtractor.setExtractMode("concept");
						}
						this.spssTextExtractor.init();
					} catch (StorageException e) {
						throw new CategoryBuilderException(e);
					} catch (ExtractorException e) {
						throw new CategoryBuilderException(e);
					} catch (IOException e) {
						throw new CategoryBuilderException(e);
					}
				}
			}
		}
		return this.spssTextExtractor;
	}

	/**
	 * Gets an SPSSTextExtractor for indexing and initialises it if necessary
	 * @return the SPSSTextExtractor indexer
	 * @throws CategoryBuilderException
	 */
	public SPSSTextExtractor getIndexer() throws CategoryBuilderException {
		// May still return null when initialiseIndexer finds a path missing.
		if (this.spssTextExtractor == null) {
			initialiseIndexer();
		}
		return this.spssTextExtractor;
	}
	
	/**
	 * Load the category context from a SPSSML inputstream and sets the params from the SPSSML document
	 * @param inputStream the SPSSML stream
	 * @throws ParameterException 
	 */
	public void loadFromSPSSML(InputStream inputStream)  throws ParameterException {
		
		SAXParserFactory spf = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", ClassLoader.getSystemClassLoader());
		spf.setNamespaceAware(true);
		
		// The handler writes parsed settings straight into inputTypes and this context's params
		// object.
		CategoryBuildParamsHandler handler = new CategoryBuildParamsHandler(inputTypes, this.params);
		
	    try {
     	    // A character stream is given to the parser, so the input is always decoded as UTF-8,
     	    // whatever encoding the XML declaration names.
     	    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
     	    
    	    SAXParser saxParser = spf.newSAXParser();
    	    saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    	    saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    	    XMLReader xmlReader = saxParser.getXMLReader();
    	    xmlReader.setContentHandler(handler);
    	    xmlReader.parse(new InputSource(reader));
    	    // The text service bean is taken only after a complete parse; any failure leaves the
    	    // previous one in place.
    	    this.extractorTextServiceBean = handler.extractorServiceBean;
        } 	catch (Exception e) {
        	throw new ParameterException(e);
        }
    }
	
	/**
	 * Load the category context from a SPSSML file and sets the params from the SPSSML document
	 * @param filePath the SPSSML file path
	 * @throws ParameterException 
	 */
	public void loadFromSPSSML(String filePath)  throws ParameterException {
		try {
			// Any failure, including a missing file, is reported as ParameterException.
			loadFromSPSSML(new FileInputStream(filePath));
		} catch (Exception e) {
			throw new ParameterException(e);
		}
	}

}
