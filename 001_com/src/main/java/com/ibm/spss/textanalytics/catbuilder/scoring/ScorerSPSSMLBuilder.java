/*
 * Builds one SPSSML XML document from a repository's category taxonomy, and can also save it to
 * disk. Its sources are optional linguistic-resource SPSSML, extracted lead and follow terms,
 * synonym rules, pseudo-terms and document flags. exportCategoriesToSPSSML drives the work. It
 * parses the resources into type beans and forced lead/follow maps, then picks a term and type
 * reference scheme from the SPSSML version. It renders one page of top-level categories into a
 * taxonomy buffer and, when asked, a term model into a text-model buffer. It then joins types,
 * resources, text model, flags and taxonomy in that order. One TermAndTypeReferences object hands
 * out ids while categories and terms are written, so the taxonomy is rendered first, and
 * term-model steps can rewrite taxonomy tags already written.
 */
package com.ibm.spss.textanalytics.catbuilder.scoring;

import static com.ibm.spss.textanalytics.utils.XMLUtils.changeEmptyTagXML;
import static com.ibm.spss.textanalytics.utils.XMLUtils.emptyTagXML;
import static com.ibm.spss.textanalytics.utils.XMLUtils.endTagXML;
import static com.ibm.spss.textanalytics.utils.XMLUtils.startDocumentXML;
import static com.ibm.spss.textanalytics.utils.XMLUtils.startTagXML;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.PseudoTermHandling;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.SynoRuleHandling;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.TermModel;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.catbuilder.mr.Category_MR;
import com.ibm.spss.textanalytics.catbuilder.scoring.CategoryTermModelBuilder.CategoryTermModel;
import com.ibm.spss.textanalytics.category.DescriptorExpr.TermAndTypeReferences;
import com.ibm.spss.textanalytics.category.DescriptorExpr.TermAndTypeReferencesWithIds;
import com.ibm.spss.textanalytics.docflag.DocFlagReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene.SynoRuleMap;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.spsstoaqlconverter.UserTermsManager;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;
import com.qualara.rosetta.spssml.SPSSMLXercesReader.DescriptorRefMode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Regenerates SPSSML from a category taxonomy.
 */
public class ScorerSPSSMLBuilder {
	
	/**
	 * Prefix and suffix given to File.createTempFile when saveSPSSMLtoDisk writes the export to
	 * the save directory.
	 */
	public static final String SAVED_SPSSML_FILE_PREFIX = "spssml";
	public static final String SAVED_SPSSML_FILE_SUFFIX = ".xml";
	
	/**
	 * Has the same value as the literal role written for pseudo-term lexGroups when pseudo-terms
	 * are exported as their own group.
	 */
	public static final String PSEUDO_TERM_LEAD_LEXGROUP_NAME = "TLA_PSEUDO_TERMS"; 
	/**
	 * Role of the lexGroup that exportSynoRules writes first for a type, listing the synonym rule
	 * lead terms.
	 */
	public static final String SYNO_RULE_LEAD_LEXGROUP_NAME   = "SYNO_RULE_TERMS"; 
	/**
	 * Role of the second lexGroup from exportSynoRules, where each follow term points back to its
	 * rule's lead.
	 */
	public static final String SYNO_RULE_FOLLOW_LEXGROUP_NAME = "SYNO_RULE_FOLLOW_TERMS";;
	
	/**
	 * Lead-term count at or below which the corpus counts as small. Under TermModel.AUTO, 60000
	 * lead terms with no TLAs gives the minimal model, while 40000 terms, or any count with TLAs,
	 * keeps the maximal one.
	 */
	public static final int MIN_EXTRACTION_SIZE_FOR_MINIMAL_MODEL = 50000;
	
	/**
	 * Shared static query settings for the category page. It asks for descriptors, subcategories
	 * and their counts, but no subcategory ids, sorted by nbDescriptorsR in descending order.
	 */
	public static final GetCategoriesConfig SPSSML_CATEGORIES_CONFIG = new GetCategoriesConfig();
	
	static {
		SPSSML_CATEGORIES_CONFIG.setShowNbDescriptors(true);
		SPSSML_CATEGORIES_CONFIG.setShowNbSubcats(true);
		SPSSML_CATEGORIES_CONFIG.setShowNbSubcatsR(true);
		SPSSML_CATEGORIES_CONFIG.setSortField(SortFieldParamValue.nbDescriptorsR);
		SPSSML_CATEGORIES_CONFIG.setSortOrder(SortOrderParamValue.descending);
		SPSSML_CATEGORIES_CONFIG.setShowDescriptors(true);
		SPSSML_CATEGORIES_CONFIG.setShowSubcats(true);
		SPSSML_CATEGORIES_CONFIG.setShowSubcatIds(false);		
	}
	
	/**
	 * Logger
	 */
	private static final Logger logger = LogManager.getLogger(ScorerSPSSMLBuilder.class.getName());        
   
    /**
     * Export the category taxonomy from the specified repository in SPSSML format.
     * @param repository Repository location with the category taxonomy.
     * @param config Configuration for export.
     * @param linguisticResourcesSPSSML Optional parameter specifying a valid SPSSML stream with linguistic resources 
	 * to be incorporated to the SPSSML export.
     * @param _pageNum Number of the page to export. Indexing start at 1.
     * @param _perPage Number of categories per exported page.
     * @return Category descriptions in SPSSML format, or the name of the saved file when the export was saved on disk.
     */
    public String exportCategoriesToSPSSML(String repository, ExportCategoriesConfig config, String linguisticResourcesSPSSML, int _pageNum, int _perPage) throws CategoryAPIException {
       
    	// Any exception raised during the export, checked or not, reaches the catch at the end and
    	// is wrapped in a CategoryAPIException.
    	try {
    		CategoryBuildContext context = new CategoryBuildContext(repository);
    		context.pseudoTermHandling = config.getPseudoTermHandling();
    		 	
    		// Load TLAs
    		CategoryBuilderAPI_Lucene api2 = new CategoryBuilderAPI_Lucene();
    		CategoryTermModel categoryTermModel = null;
    		StringBuilder typesSb = new StringBuilder();
    		// The context starts as non-TLA and becomes TLA only if the reader lists at least one
    		// TLA. A StorageException while listing is swallowed and leaves the flag false.
    		boolean isTLAContext = false;
			context.setTLAContext(isTLAContext);
    		TLAReaderLucene tlaReader = context.getTLAReader();
    		if(tlaReader!=null) {
        		// Opened here and closed only after the document flags are exported, near the end
        		// of the method.
        		tlaReader.open();
        		try {        			
        			Iterator<TLAInfo> tlaInfoIter = tlaReader.getTlas();	    			
        			if(tlaInfoIter!=null) {
            			if(tlaInfoIter.hasNext()) {
            				isTLAContext = true;
            				context.setTLAContext(isTLAContext);
            			}
    				}	    			
    			}
    			catch(StorageException excp){}
    		}
    		    		
    		StringBuilder linguisticResourcesSb = new StringBuilder();
    		StringBuilder textModelSb = new StringBuilder();
    		// Filled by loadLinguisticResourcesSPSSML with the resource text services, minus the
    		// roles it excludes, and later copied into the final document.
    		StringBuffer linguisticResourcesSPSSMLwithoutHeader = new StringBuffer();
    		List<SPSSMLTypesBean> typesBeans = null;
    		
    		// Type name to forced lead term to forced follow terms, filled from the resources and
    		// read by both the model builder and the term export below.
    		Map<String, Map<String, List<String>>> typeTerms = new HashMap<String, Map<String,List<String>>>(); 
    		Set<String> unindexableTerms = new HashSet<String>();
    		Set<String> lExcludedTerms = null;
    		// Resources, excluded terms and resource types are read only for the first page. Later
    		// pages carry no resource lexGroups and no resource-declared types.
    		if(linguisticResourcesSPSSML!=null && !linguisticResourcesSPSSML.isEmpty() && _pageNum==1) {
    			lExcludedTerms = loadExcludedTerms(repository);
    			typesBeans = loadLinguisticResourcesSPSSML(linguisticResourcesSPSSML, linguisticResourcesSPSSMLwithoutHeader, typeTerms, unindexableTerms, lExcludedTerms);
    			linguisticResourcesSb.append(linguisticResourcesSPSSMLwithoutHeader);
    		}
    		    		    
    		// Stays empty unless the resources declare types. Otherwise it maps each resource type
    		// name to the number in its "y"-prefixed id.
    		Map<String,Integer> type2id = new HashMap<String,Integer>();
    	    boolean typesLoadedFromLinguisticResource = false;
    		if(typesBeans!=null && typesBeans.size()>0) {
    			typesLoadedFromLinguisticResource = true;
    			type2id = typesToIds(typesBeans);
    		}
    	    
    	    TermAndTypeReferences termAndTypeReferences = null;
    	    // v18 uses plain references. Every other version uses id-bearing references, which the
    	    // casts for the v17 outputs and the legacy-format branches below depend on.
    	    if(config.getSPSSMLVersion()==SPSSMLVersion.v18) {
    	    	termAndTypeReferences = new TermAndTypeReferences();
    	    }
    	    else {
    	    	termAndTypeReferences = new TermAndTypeReferencesWithIds();
    	    	if(type2id!=null) { // the types created by the export are declared from type2id
	    	    	((TermAndTypeReferencesWithIds)termAndTypeReferences).setType2IdMap(type2id);
    	    	}
    	    }
    	    
    	    // The builder receives typeTerms, so forced leads and follows from the resources take
    	    // part in building the model.
    	    CategoryTermModelBuilder categoryTermModelBuilder = new CategoryTermModelBuilder(context, termAndTypeReferences, typeTerms);
    	    
    	    // Load Synonym rules
    	    List<SynoRuleMap> synoRuleMap = null;
    	    Set<String> synoRuleTypes = null;
    	    Map<String,Set<SynoRuleMap>> type2synoRule = new HashMap<String,Set<SynoRuleMap>>();
    	    // Synonym rules are grouped by lead term type. synoRuleTypes gathers each distinct
    	    // lead type and stays null when no rules are read or handling is NONE.
    	    if(config.getSynoRuleHandling()!=SynoRuleHandling.NONE){
    	    	// The extraction reader must be open before getSynoTerms reads from it.
    	    	if(!context.getExtractionReader().isOpen()) context.getExtractionReader().open();
    	    	synoRuleMap = getSynoTerms(context);
    	    	
    	    	for(SynoRuleMap synoRule : synoRuleMap) {
    	    		String leadTermType = synoRule.getLeadTermType();    	    		
    	    		Set<SynoRuleMap> synoRules = type2synoRule.get(leadTermType);
    	    		if(synoRules==null) {
    	    			synoRules = new HashSet<LeadTermMappingReaderLucene.SynoRuleMap>();
    	    			type2synoRule.put(leadTermType, synoRules);
    	    			if(synoRuleTypes==null)
    	    				synoRuleTypes = new HashSet<String>();
    	    			synoRuleTypes.add(leadTermType);
    	    		}    	    		
					synoRules.add(synoRule);    	    			
    	    	}    	    	
    	    }
    	    
    		StringBuilder taxonomySb = new StringBuilder();
    		// With no term model, textModelSb stays empty, so the opening textModel tag goes at
    		// the head of the taxonomy. The closing tag near the end is always appended, keeping
    		// the element balanced in both cases.
    		if(config.getTermModel()==TermModel.NONE) {
        		startTagXML(taxonomySb, "textModel");
        		taxonomySb.append('\n');	    			    			
    		}
			
			PagedResult<CategoryInfo> topLevelCategories = null;
			// With a descriptor in the config, the page holds one synthetic category named after
			// that descriptor and containing only it, and repository categories are not read.
			if((config.getDescriptor()!=null) 
				&& (!config.getDescriptor().isEmpty())) {
				topLevelCategories = new PagedResult<CategoryInfo>(1, _perPage, _pageNum, 1);
				List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
				CategoryInfo category = new CategoryInfo(config.getDescriptor());
				((CategoryInfo)category).addDescriptor(config.getDescriptor());
				categories.add(category);
				topLevelCategories.setList(categories);
			}
			else {				
				topLevelCategories = api2.getCategories(repository, SPSSML_CATEGORIES_CONFIG, _pageNum, _perPage);
			}			
    		// The taxonomy lexGroup records pageNum, perPage and the result's lastPage, so a
    		// reader of the output can tell which page it holds.
    		startTagXML(taxonomySb, "lexGroup", "role", "TAXONOMY", "elem", "category", "pageNum", Integer.toString(_pageNum), "perPage", Integer.toString(_perPage), "lastPage", Integer.toString(topLevelCategories.getLastPage()));
    		taxonomySb.append("\n");
			// Export the taxonomy in the requested SPSSML version
			for(CategoryInfo cat : topLevelCategories.getList()) {
				Category_MR catMR = new Category_MR(cat);							
				// Categories flagged as force in or force out are left out unless the config asks
				// to include them.
				if((!config.isIncludeForceInsOuts()) && (catMR.isForceInOrOut()))	continue;
				SPSSMLVersion spssmlVersion = config.getSPSSMLVersion();				
				// v17 and v17_18 are rendered recursively, v17_18_flatCats as flat categories, and
				// any other version with the v18 renderer.
				if(spssmlVersion==SPSSMLVersion.v17 || spssmlVersion==SPSSMLVersion.v17_18)
					catMR.toSPSSML_v17_R(taxonomySb, (TermAndTypeReferencesWithIds)termAndTypeReferences, context, spssmlVersion, config);
				else if(spssmlVersion==SPSSMLVersion.v17_18_flatCats) 	
					catMR.toSPSSML_v17_flatCategories(taxonomySb, (TermAndTypeReferencesWithIds)termAndTypeReferences, context, spssmlVersion, config);					
				else
					catMR.toSPSSML_v18_R(taxonomySb, termAndTypeReferences, config);	    				    					    				
			}
			endTagXML(taxonomySb, "lexGroup");
    		taxonomySb.append("\n");
    	    
	    	if(config.getTermModel()!=TermModel.NONE) {
	    		System.currentTimeMillis();
	    		
	    		// Rendering categories above has already filled the shared references with
	    		// descriptor ids. The model chosen here decides which lead terms are exported.
	    		boolean minimalModel = false;
	    		long nbTerms = context.getNbLeadTerms();
	    		boolean isSmallCorpus = nbTerms<=MIN_EXTRACTION_SIZE_FOR_MINIMAL_MODEL;
	    		// MINIMAL always gives the minimal model. AUTO gives it only for a non-TLA corpus
	    		// above the size threshold, and every other case builds the maximal model.
	    		if((config.getTermModel()==TermModel.MINIMAL) 
	    			|| ((config.getTermModel()==TermModel.AUTO) && !isTLAContext && !isSmallCorpus)){	    	    	
			    	minimalModel = true;
	    		}
	    		
	    		if(minimalModel) {		    		 
	    	    	categoryTermModel = categoryTermModelBuilder.buildMinimalModel();
	    		}
	    		else {	    			
	    			categoryTermModel = categoryTermModelBuilder.buildMaximalModel();
	    		}
	    		ExtractionReader reader = categoryTermModelBuilder.getExtractionReader();
	    		
	    		// Lucene extraction readers are opened here and closed again after every type has
	    		// been exported.
	    		if(reader instanceof ExtractionReaderLucene) {
	    			reader.open();
	    		}
	    		
	    		// Register pseudoterm types as types
	    		for(String typeName : context.getPseudoTermTypes()) {	    			
	    			// In legacy format each pseudo-term type gets a type id before any terms are
	    			// written.
	    			if(config.isLegacyFormat()) ((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTypeId(typeName);
	    		}
	    		
	    		// Without resource types, in legacy format, every type known to the extraction
	    		// reader gets an id before terms are exported.
	    		if(!typesLoadedFromLinguisticResource && config.isLegacyFormat()) {
	    			// Register lead term types as SPSSML Types
		        	for(String typeName : reader.getTypes()) {		        		
		        		((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTypeId(typeName);
		        	} 
	    		}        	
	    		
	    		startTagXML(textModelSb, "textModel");
				// Types from the model, pseudo-term types and synonym rule lead types are all
				// visited, so a type with only pseudo-terms or only rules still gets its groups.
				Set<String> typesAndPseudoTypes = new HashSet<String>(categoryTermModel.getTypes());
				typesAndPseudoTypes.addAll(context.getPseudoTermTypes());
				if(synoRuleTypes!=null)
					typesAndPseudoTypes.addAll(synoRuleTypes);
	        	int totalNbTerms = 0;
	        	// Shared across all types, so a term written under one type is not written again
	        	// under a later one. Which type comes first depends on HashSet iteration order.
	        	Set<String> leadAndFollowTerms = new HashSet<String>();
	        	for(String typeName : typesAndPseudoTypes) {	        				        					        		
	        		// Export lead and follow terms in a single type exchange step
		    	    Set<String> terms = categoryTermModel.getTerms(typeName);
		    	    Set<String> extractedFollowTerms = categoryTermModel.getExtractedFollowTerms();
		    	    Map<String,List<String>> forcedLeadFollows = typeTerms.get(typeName);
		    	    // A forced lead that the extraction already holds as a follow term is dropped
		    	    // from this type's forced map and kept in illegalForcedLeads. It is then
		    	    // neither exported as a lead nor used for forced follows.
		    	    Set<String> illegalForcedLeads = new HashSet<String>();
		    	    if (forcedLeadFollows!=null) {
		    	    	for (String forcedLead:(forcedLeadFollows.keySet())) {
		    	    		if (extractedFollowTerms.contains(forcedLead))
		    	    			illegalForcedLeads.add(forcedLead);		    	    		
		    	    	}
		    	    	for (String illegalForcedLead:illegalForcedLeads) {
		    	    		forcedLeadFollows.remove(illegalForcedLead);
		    	    	}
		    	    }
		        	Set<String> pseudoTerms = context.getPseudoTerms(typeName);		        	
		        	// Pseudo-terms join the lead terms only under EXPORT_AS_TERMS.
		        	// EXPORT_AS_PSEUDOTERMS writes them in a separate group further down.
		        	if((pseudoTerms!=null) && (config.getPseudoTermHandling()==PseudoTermHandling.EXPORT_AS_TERMS)) {
		    			terms.addAll(pseudoTerms);		    			
		        	}	    						
		        	
		        	String typeRef = (config.isLegacyFormat())?((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTypeId(typeName):typeName;
		        	// With no lead terms, neither the lead nor the follow lexGroup is written for
		        	// this type, but synonym rules and pseudo-terms are still exported.
		        	if(!terms.isEmpty()) {
		        		startTagXML(textModelSb, "lexGroup", "role", "XT_LEAD_TERMS", "type", typeRef);
			    		textModelSb.append("\n");
		        	
		        		for(String term : terms) {
		    				// Ensure that unique terms are exported
		        			if(leadAndFollowTerms.contains(term)) continue;
		        			// For an illegal forced lead, no tm is written. In legacy format, when
		        			// the term already has a descriptor id, changeEmptyTagXML rewrites the
		        			// taxonomy's empty td tag carrying that id into an sd tag carrying the
		        			// term text, and the returned builder replaces taxonomySb.
		        			if(illegalForcedLeads.contains(term)) {
		        					if(config.isLegacyFormat()) {
			        					String termId = ((TermAndTypeReferencesWithIds)termAndTypeReferences).getTermDescriptorId(term);
			        					if(termId!=null) {		    				
						    				taxonomySb = changeEmptyTagXML(taxonomySb, "td", "t", termId, "sd", "s", term);
			        					}
		        					}	        				
		        			}
		        			else {
		        				leadAndFollowTerms.add(term);
		        				totalNbTerms++;
			    	    		// A term is marked idx="0" only when the resources list it as
			    	    		// unindexable and it has no occurrences of its own. The same term
			    	    		// with 3 own occurrences is exported normally.
			    	    		int ownNbOcc = reader.getLeadTermOwnNbOcc(term);
		        				boolean isNotIndexable = (unindexableTerms.contains(term) && ownNbOcc==0);
			        			if(config.isLegacyFormat()) {
		        					// Creates the term id that the follow terms written below
		        					// refer to through getTermId.
		        					String termId = ((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTermId(term);
		        					if(isNotIndexable) {
		        						emptyTagXML(textModelSb, "tm", "id", termId, "f", term, "idx", "0");
			    	    	    	}	    	
			        				else {
			        					emptyTagXML(textModelSb, "tm", "id", termId, "f", term);
			        				}
			        			}
			        			else {
			        				if(isNotIndexable) {
		        						emptyTagXML(textModelSb, "tm", "f", term, "idx", "0");
			    	    	    	}
			        				else {
			        					emptyTagXML(textModelSb, "tm", "f", term);
			        				}
			        			}
		        				textModelSb.append("\n");
		        			}
		        		}
		        		endTagXML(textModelSb, "lexGroup");
		        		textModelSb.append("\n");
		        	
		        		// Gives the same reference as before, since getOrCreateTypeId returns the
		        		// id already assigned to typeName.
		        		typeRef = (config.isLegacyFormat())?((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTypeId(typeName):typeName;
		    	    	startTagXML(textModelSb, "lexGroup", "role", "XT_FOLLOW_TERMS", "type", typeRef);
			    		textModelSb.append("\n");
			    	    		
			    		for(String term : terms) {
			    			if(illegalForcedLeads.contains(term)) {	    				
			    				if(config.isLegacyFormat()) {
				    				String termId = ((TermAndTypeReferencesWithIds)termAndTypeReferences).getTermDescriptorId(term);
				    				if(termId!=null) {		    				
					    				taxonomySb = changeEmptyTagXML(taxonomySb, "td", "t", termId, "sd", "s", term);
				    				}
			    				}
			    			}
			    			else {	    		    				
					    		// Follow terms are the lead's forced follows from the resources
					    		// plus its extracted follows. A follow is skipped if it was
					    		// already exported, if it is a lead of this type, or if it is
					    		// unindexable.
					    		Set<String> followTerms = new HashSet<String>();		    		    		    		
					    		List<String> forcedFollows = (forcedLeadFollows==null? null : forcedLeadFollows.get(term));
					    		if(forcedFollows!=null) followTerms.addAll(forcedFollows);
					    		followTerms.addAll(reader.getFollowTerms(term));
					    		for(String followTerm : followTerms) {
					    			if(leadAndFollowTerms.contains(followTerm)) continue;
					    			if(terms.contains(followTerm)) continue;
					    			if(unindexableTerms.contains(followTerm)) continue;
					    			leadAndFollowTerms.add(followTerm);
					    			if(config.isLegacyFormat()) {
				    					String termId = ((TermAndTypeReferencesWithIds)termAndTypeReferences).getTermId(term);
				    					String followTermId = ((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTermId(followTerm);;
			    						// The l attribute ties the follow to its lead: the lead's
			    						// term id in legacy format, the lead text otherwise.
			    						emptyTagXML(textModelSb, "tm", "id", followTermId, "f", followTerm, "l", termId);
				    				}
					    			else {
			    						emptyTagXML(textModelSb, "tm", "f", followTerm, "l", term);
					    			}
				        			textModelSb.append("\n");
					    		}				    		
			    			}
			    		}
		    	    	textModelSb.append(endTagXML("lexGroup") + "\n");
				    }
		        	// Export synoRules
		        	
		        	if(config.getSynoRuleHandling()==SynoRuleHandling.EXPORT_AS_SYNO_RULES) {
		        		exportSynoRules(textModelSb, config, type2synoRule, typeName, typeRef, termAndTypeReferences);
		        	}
		        	
		        	// Writes this type's pseudo-terms as a group with their own role. In legacy
		        	// format each one also gets a term id.
		        	if(config.getPseudoTermHandling()==PseudoTermHandling.EXPORT_AS_PSEUDOTERMS) {
		        		Set<String> pseudoTermSet = context.getPseudoTerms(typeName);
		        		if(pseudoTerms!=null && !pseudoTerms.isEmpty()) {
		        			startTagXML(textModelSb, "lexGroup", "role", "TLA_PSEUDO_TERMS", "type", typeRef);
		        			for(String pseudoTerm: pseudoTermSet) {
		        				if(config.isLegacyFormat()) {
				    				String termId = ((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTermId(pseudoTerm);;
		        					emptyTagXML(textModelSb, "tm", "id", termId, "f", pseudoTerm);
		        					
		        				}
		        				else {
		        					emptyTagXML(textModelSb, "tm", "f", pseudoTerm);
		        				}
		        				textModelSb.append("\n");
		        			} 
		        			textModelSb.append(endTagXML("lexGroup") + "\n");
		        		}
		        	}        	
	        	}		        
	        	// Closes the Lucene reader opened for the export, then the context's two link
	        	// readers.
	        	if(reader instanceof ExtractionReaderLucene) {
	    			reader.close();
	    		}
	        	context.closeTermLinkReader();
	        	context.closeTLLinkReader();
	    	}
	    		
	    	StringBuffer typesFromLinguisticResourcesSb = new StringBuffer();
	    	Set<String> typeNamesInLinguisticResources = new HashSet<String>();    	
	    	// Resource types are written as their own types elements first, and their names are
	    	// kept so they are not declared a second time below.
	    	if(typesLoadedFromLinguisticResource) {
	    		for(SPSSMLTypesBean spssmlTypesBean: typesBeans) {
	    			spssmlTypesBean.write(typesFromLinguisticResourcesSb);
	    			for(SPSSMLTypeBean typeBean:spssmlTypesBean.getTypes()) {
	    				typeNamesInLinguisticResources.add(typeBean.getName());
	    			}
	    		}
	    		typesSb.append(typesFromLinguisticResourcesSb);
	    	}
	    	// Any type in type2id not already declared by the resources goes into one extra types
	    	// element. It is opened only when at least one such type exists.
	    	boolean addedTypes = false;
	    	for (String typeName : type2id.keySet()) {
	    		if (!typeNamesInLinguisticResources.contains(typeName)) {
	    			if (!addedTypes) {
	    				startTagXML(typesSb, "types");
	    				addedTypes = true;
	    			}
	    			if (config.isLegacyFormat()) {
	    				String typeId = ((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTypeId(typeName);
	    				emptyTagXML(typesSb, "type", "id", typeId, "name", typeName);
	    			}
	    			else {
	    				emptyTagXML(typesSb, "type", "name", typeName);
	    			}
	    		}
	    	}
	    	if (addedTypes) {
    			endTagXML(typesSb, "types");
	    	}
    		
	    	// The sections are assembled in a fixed order: XML header, spssml root with the
	    	// context language, types, resource text services, text model, document flags,
	    	// taxonomy, then the closing textModel and spssml tags.
	    	StringBuilder completeDocumentSb = new StringBuilder();
    	    startDocumentXML(completeDocumentSb, "UTF-8");
    	    startTagXML(completeDocumentSb, "spssml", "applicationName", "TMWB", "applicationVersion", "18.0", "lang", context.getLanguage().toString());
    	    completeDocumentSb.append('\n');
    	    
    	    completeDocumentSb.append(typesSb);     
    	    
    	    completeDocumentSb.append(linguisticResourcesSb);    	    
    	    completeDocumentSb.append(textModelSb);
	    	
	    	// Export flags
	    	exportDocumentFlagsToSPSSML(repository, completeDocumentSb);    	
	    	if(tlaReader!=null) {
	    		tlaReader.close();
	    	}
	    	
	    	// Accumulate generated Taxonomy sb
    	    completeDocumentSb.append(taxonomySb);    	

    	    endTagXML(completeDocumentSb, "textModel");
    	    completeDocumentSb.append("\n");
    	    endTagXML(completeDocumentSb, "spssml");
    	    completeDocumentSb.append("\n");
    	    String spssml = completeDocumentSb.toString();
    	    // The XML is returned in memory when no save directory is set, or when category,
    	    // descriptor and term counts all stay within the thresholds. Otherwise it goes to disk
    	    // and the file name is returned instead: with maxNbTerms 1000, 1500 model terms and a
    	    // save directory, the caller gets a file name. With no term model, the term count is
    	    // not checked.
    	    if(((termAndTypeReferences.getNbCategories()<=config.getSaveThreshold_maxNbCategories())
    	    	&& (termAndTypeReferences.getNbDescriptors()<=config.getSaveThreshold_maxNbDescriptors())
    	    	&& (categoryTermModel==null || (categoryTermModel.getNbTerms()<=config.getSaveThreshold_maxNbTerms())))    	    
    	    	|| (config.getSaveFileDir()==null || config.getSaveFileDir().isEmpty())) {	    	    
    	    }
    	    else {
    	    	logger.debug("Saving SPSSML on disk..");
    	    	spssml = saveSPSSMLtoDisk(config, spssml);
    	    }
			return spssml;
		} catch (Exception e) {
			throw new CategoryAPIException(e);	
		}
	}
    
    /**
     * Collects every lead term of type "Excluded" and all of their follow terms. The set is handed
     * to UserTermsManager while forced terms are read from the resources.
     */
    private Set<String> loadExcludedTerms(String repository) throws StorageException {
    	Set<String> excludes = new HashSet<String>();
    	StorageManagerLucene storageManager = new StorageManagerLucene();
		storageManager.setStoragePath(repository);
		LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(storageManager);
		leadTermMappingReader.open();
		List<String> leads = leadTermMappingReader.getLeadTermsByType("Excluded");
		excludes.addAll(leads);
		for(String lead:leads) {
			List<String> follows = leadTermMappingReader.getFollowTerms(lead);
			excludes.addAll(follows);
		}
		
		leadTermMappingReader.close();
		return excludes;
    }
    
    /**
     * Writes two lexGroups for a type, leads and then follows. Each follow points to its rule's
     * lead through l, and nothing is written when the type has no rules.
     */
    private void exportSynoRules(StringBuilder textModelSb, ExportCategoriesConfig config, Map<String, Set<SynoRuleMap>> type2synoRule, String typeName, String typeRef, TermAndTypeReferences termAndTypeReferences) {
    	Set<SynoRuleMap> synoRuleSet = type2synoRule.get(typeName);
		if(synoRuleSet!=null && !synoRuleSet.isEmpty()) {
			
    	    startTagXML(textModelSb, "lexGroup", "role", SYNO_RULE_LEAD_LEXGROUP_NAME, "type", typeRef);
    	    textModelSb.append("\n");
    	    for(SynoRuleMap synoRule : synoRuleSet) {				
				String leadTerm = synoRule.getLeadTerm();					
				if(config.isLegacyFormat()) {
					// In legacy format the lead's id is created here if absent, and the follow
					// group looks it up again to fill the l attribute.
					String termId = ((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTermId(leadTerm);;
					emptyTagXML(textModelSb, "tm", "id", termId, "f", leadTerm);
	    		}
				else {
					emptyTagXML(textModelSb, "tm", "f", leadTerm);					
				}
    	    	textModelSb.append("\n");				
    		}
    	    textModelSb.append(endTagXML("lexGroup") + "\n");
    	    
    	    startTagXML(textModelSb, "lexGroup", "role", SYNO_RULE_FOLLOW_LEXGROUP_NAME, "type", typeRef);
    	    textModelSb.append("\n");    
    	    for(SynoRuleMap synoRule : synoRuleSet) {				
				String leadTerm = synoRule.getLeadTerm();
				for(String followTerm : synoRule.getFollowTerms()) {	    				
					if(config.isLegacyFormat()) {
						String followTermId = ((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTermId(followTerm);;
						String leadTermId = ((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTermId(leadTerm);;
						emptyTagXML(textModelSb, "tm", "id", followTermId, "f", followTerm, "l", leadTermId);
					}
					else {
						emptyTagXML(textModelSb, "tm", "f", followTerm, "l", leadTerm);
					}
					textModelSb.append("\n");
				}		    		    		    	
			}
    	    textModelSb.append(endTagXML("lexGroup") + "\n");	    	        					
		}
    }
    
    /**
     * Reads the synonym rules straight from the context's extraction reader, which the caller
     * opens beforehand.
     */
    private List<SynoRuleMap> getSynoTerms(CategoryBuildContext context) throws StorageException
    {
    	List<SynoRuleMap> synoRuleMap = null;
    	ExtractionReader extractionReader = context.getExtractionReader();
		synoRuleMap = extractionReader.getSynoTerms();
    	return synoRuleMap;
    }
    
    // Appends the document flags stored in the repository, if any
    private void exportDocumentFlagsToSPSSML(String repository, StringBuilder sb) throws StorageException {
    	     	
    	// Writes nothing when the repository has no document flag store. Otherwise the reader
    	// appends its flags to sb and is closed straight after.
    	if(DocFlagReaderLucene.storeExists(repository)) {
		    	DocFlagReaderLucene docFlagReader = new DocFlagReaderLucene(repository);	    
			    docFlagReader.open();
			    docFlagReader.toSPSSML(sb);
		    	docFlagReader.close();
	    	}   	       	  
    	
    }
    
    /**
     * Appends one type element to prefaceSb, with an id in legacy format and a name only
     * otherwise. Does nothing for a null or empty name.
     */
    private void createTypeLexGroup(String typeName, StringBuilder prefaceSb, TermAndTypeReferences termAndTypeReferences, ExportCategoriesConfig config) {
    	if (typeName==null || typeName.isEmpty()) return;
		if (config.isLegacyFormat()) {
			String typeId = ((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTypeId(typeName);
			emptyTagXML(prefaceSb, "type", "id", typeId, "name", typeName);
    	}
		else {
			emptyTagXML(prefaceSb, "type", "name", typeName);
		}
		prefaceSb.append("\n");
    	return;    	    	
    }
       
    /**
     * Returns null for a null or empty name. Otherwise the references must be the id-bearing kind,
     * since they are cast to it.
     */
    private String getOrCreateTypeReference(String typeName, TermAndTypeReferences termAndTypeReferences, ExportCategoriesConfig config) {
    	if (typeName==null || typeName.isEmpty()) return null;
		return ((TermAndTypeReferencesWithIds)termAndTypeReferences).getOrCreateTypeId(typeName);		
    }
     
    /**
     * Returns null without writing anything when no save directory is configured.
     */
    private String saveSPSSMLtoDisk(ExportCategoriesConfig config, String spssmlToSave) throws CategoryAPIException {    	    	    	
    	String saveFileName = null;
    	String saveFileDir = config.getSaveFileDir();
		if((saveFileDir!=null)
			&& (!saveFileDir.isEmpty())) {			
			try {
				File dir = new File(saveFileDir);
				if(!dir.exists()) {
					// mkdir creates only the last directory level, so the parent of the save
					// directory must already exist.
					if(!dir.mkdir())
						throw new CategoryAPIException("Unable to create SPSSML save directory: " + saveFileDir);				
				}
				// createTempFile gives a new unique name with the spssml prefix and xml suffix.
				// Only the bare name, not the full path, is returned to the caller.
				File saveFile = File.createTempFile(SAVED_SPSSML_FILE_PREFIX, SAVED_SPSSML_FILE_SUFFIX, dir);
				saveFileName = saveFile.getName();				
				// The file is written as UTF-8, the encoding the document header declares.
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(saveFile.getAbsoluteFile()), "UTF-8"));
				bw.write(spssmlToSave);
				bw.close();
			} catch (IOException e) {				
				throw new CategoryAPIException(e);
			}	
			
		}
		
		return saveFileName;		
    }
          
    /**
     * Returns the lang of the first TYPE_TERM lexGroup with a language inside an Extractor text
     * service, matched without regard to case. Falls back to "en" when none has one.
     */
    private String getLangFromLinguisticResourceSPSSML (SPSSMLRawBean bean) {
		@SuppressWarnings("rawtypes")
		Iterator textServiceIter = bean.getTextServices().iterator();      
      	while(textServiceIter.hasNext()) {
      		SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean)textServiceIter.next();    			
      		if(textServiceBean.getName().equalsIgnoreCase("Extractor")) { 
      			@SuppressWarnings("rawtypes")
				Iterator lexGroupIter = textServiceBean.getLexGroups().iterator()   ;
      			while(lexGroupIter.hasNext()) {
      				SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean)lexGroupIter.next();
      				if(lexGroupBean.getRole().equalsIgnoreCase("TYPE_TERM")) {
      					String lang = lexGroupBean.getLang();
      					if(lang!=null) return lang;
      				}
      			}
      		}
      	}
		return "en";

    }
	
    /**
     * Parses the resource SPSSML with descriptor references in IDREF mode. It then copies the text
     * services minus the TYPE_TERM and SYNONYM_TERMS groups into the given buffer, checks every
     * type id, and fills typeTerms and unindexableTerms through UserTermsManager. Returns the
     * types beans as parsed.
     */
    public List<SPSSMLTypesBean> loadLinguisticResourcesSPSSML(String linguisticResourcesSPSSML, StringBuffer sbLinguisticResourcesSPSSMLWithoutHeader, Map<String, Map<String, List<String>>> typeTerms, Set<String> unindexableTerms, Set<String> lExcludedTerms) throws CategoryAPIException {    		
    	
    	List<SPSSMLTypesBean> typesList = null;
    	
    	BufferedReader reader = null;
    	
    	try
    	{
        	reader = new BufferedReader(new StringReader(linguisticResourcesSPSSML));
        	SPSSMLXercesReader spssmlxercesreader = new SPSSMLXercesReader(DescriptorRefMode.IDREF);
        	SPSSMLRawBean spssmlBean = new SPSSMLRawBean();
        	spssmlxercesreader.readSPSSML(reader, spssmlBean);             		
        	
        	typesList = spssmlBean.getTypess();        	        	
        	
        	// These roles are kept out of the copied resource text.
        	Set<String> excludedRoles = new HashSet<String>();
        	excludedRoles.add("TYPE_TERM");
        	excludedRoles.add("SYNONYM_TERMS");
        	for(SPSSMLTextServiceBean textService : spssmlBean.getTextServices())
        		textService.write(sbLinguisticResourcesSPSSMLWithoutHeader, excludedRoles);
        		
        	Map<String,String> typeId2Name = new HashMap<String,String>();
    		for (SPSSMLTypesBean types : typesList) {
    			for (SPSSMLTypeBean type : types.getTypes()) {
    				String typeName = type.getName();
    				String typeId = type.getId();
    				// Type ids must be "y" followed by digits, as in "y12". Any other form stops
    				// the load with an exception.
    				if (typeId.matches("y[0-9]+")) {
    					typeId2Name.put(typeId, typeName);
    				} else {
    					throw new CategoryAPIException("Expected Type identifier in linguistic resources SPSSML starting with prefix 'y'. Found: " + typeId + " for type " + typeName);
    				}
				}
        	}
    		UserTermsManager myUserTermManager= new UserTermsManager();
    		
    	    String resourceLanguage=getLangFromLinguisticResourceSPSSML(spssmlBean);
    	    // Excluded terms are set before forced terms are read, so they are known while the
    	    // forced lead and follow maps are built.
    	    myUserTermManager.setExcludedTerms(lExcludedTerms);

    	    myUserTermManager.getForcedTermsFromSPSSML_LeadAndFollow(typeTerms, spssmlBean, resourceLanguage, unindexableTerms);
    	    if(reader!=null) {
    	    	reader.close();
    	    }
    	    return typesList;
    	}
    	catch(SPSSMLHelperException excp)
    	{
    		throw new CategoryAPIException(excp);  
    	} 
    	catch(UnsupportedEncodingException excp){ throw new CategoryAPIException(excp); }
		catch (IOException excp) { throw new CategoryAPIException(excp); }
    	catch (GrouperException excp) { throw new CategoryAPIException(excp); }
	}
    
	/**
	 * Maps each type name to its id without the prefix, so "y12" becomes 12. A name declared twice
	 * keeps the number from the later declaration.
	 */
	private Map<String,Integer> typesToIds(List<SPSSMLTypesBean> typess) throws CategoryAPIException {
		Map<String,Integer> typeName2id_LinguisticResources = new HashMap<String,Integer>();    		
		for (SPSSMLTypesBean types : typess) {
			for (SPSSMLTypeBean type : types.getTypes()) {
				String typeName = type.getName();
    			String typeId = type.getId();
    			if (typeId.matches("y[0-9]+")) {
    				String idWithoutPrefix = typeId.substring(1);
    				typeName2id_LinguisticResources.put(typeName, Integer.parseInt(idWithoutPrefix));
    			} else {
    				throw new CategoryAPIException("Expected Type identifier in linguistic resources SPSSML starting with prefix 'y'. Found: " + typeId + " for type " + typeName);
    			}	    				
			}
    	}
    	return typeName2id_LinguisticResources;    	
    }
}
