/*
 * Builds a CategoryTermModel, a per-type set of terms plus a set of follow terms, from an
 * extraction reader and the term and type references of category descriptors. buildMaximalModel
 * loads every lead term of every extracted type. buildMinimalModel starts from the referenced
 * terms and wildcards, widens them with extending terms, and loads whole types only where a type
 * is referenced. Both then call getTypeTerms to merge terms from the linguistic resources in
 * typeTerms, and both keep the reader they used in the reader field, which getExtractionReader
 * returns.
 */
package com.ibm.spss.textanalytics.catbuilder.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderRAM;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene.TermTypePair;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CategoryTermModelBuilder {

	private static final Logger logger = LogManager.getLogger(CategoryTermModelBuilder.class.getName());

	/**
	 * Holds the result: a map from type name to its terms, and the follow terms met while
	 * building.
	 */
	public static class CategoryTermModel {

		public Set<String> getExtractedFollowTerms() {
			return extractedFollowTerms;
		}
		public void setExtractedFollowTerms(Set<String> extractedFollowTerms) {
			this.extractedFollowTerms = extractedFollowTerms;
		}
		private Map<String,Set<String>> type2Terms = new HashMap<String, Set<String>>();
		private Set<String> extractedFollowTerms = new HashSet<String>();  
		public Set<String> getTypes() {
			return type2Terms.keySet();
		}
		/**
		 * Creates and stores an empty set for an unknown type, so even a lookup adds that type to
		 * getTypes() and later callers can add to the returned set directly.
		 */
		public Set<String> getTerms(String type) {
			Set<String> terms = type2Terms.get(type);
			if (terms == null) {
				terms = new HashSet<String>();
				type2Terms.put(type, terms);
			}
			return terms;
		}
		public int getNbTerms() {
			int nbTerms = 0;
			for ( String type : getTypes()) {
				Set<String> terms = type2Terms.get(type);
				if (terms != null) {
					nbTerms += terms.size();
				}
			}
			return nbTerms;
		}
		
	}

	/**
	 * Threshold for buildMinimalModel: at or below this many lead terms the index is copied into
	 * an ExtractionReaderRAM, above it the disk-based reader is used.
	 */
	public static final long MAX_LEAD_TERMS_IN_MEMORY = 750000;
	/**
	 * Minimum occurrence count passed to getLeadTermsByType when loading leads by type.
	 */
	public static final int minNbOccForTerms = 1;
	CategoryBuildContext context = null;
	ExtractionReader reader = null;
	private DescriptorExpr.TermAndTypeReferences termAndTyperReferences;
	private Map<String, Map<String, List<String>>> typeTerms;
	public static final boolean INCLUDE_UNEXTRACTED_TERMS = false;

	public CategoryTermModelBuilder(CategoryBuildContext context, DescriptorExpr.TermAndTypeReferences categoryTermModelContext,
			Map<String, Map<String, List<String>>> typeTerms) {
		this.context = context;
		this.termAndTyperReferences = categoryTermModelContext;
		this.typeTerms = typeTerms;
		
	}

	public DescriptorExpr.TermAndTypeReferences getCategoryTermModelContext() {
		return termAndTyperReferences;
	}
	
	public ExtractionReader getExtractionReader() {
		return reader;
	}
	
	/**
	 * Wraps any StorageException in a CategoryAPIException; the reader is opened only if it is not
	 * already open.
	 */
	public CategoryTermModel buildMaximalModel() throws CategoryAPIException {

		CategoryTermModel model = new CategoryTermModel();

		try {
			reader = context.getExtractionReader();

			if ( !  reader.isOpen() ) {
				reader.open();
			}
			
			// Copied, so that reading the descriptors' type references here does not change the
			// references object.
			Set<String> implicitTypeReferences = new HashSet<String>(termAndTyperReferences.getTypeDescriptors());

			Set<String> typesWithLeadTerms = new HashSet<String>(reader.getTypes());
			for( String typeName : reader.getTypes()) {
				// When the references track ids, every extracted type name gets an id through
				// getOrCreateTypeId, even if no descriptor names it.
				if (termAndTyperReferences instanceof DescriptorExpr.TermAndTypeReferencesWithIds)
					((DescriptorExpr.TermAndTypeReferencesWithIds)termAndTyperReferences).getOrCreateTypeId(typeName);
				Set<String> terms = model.getTerms(typeName);
				
				Iterator<String> leadTermIter =  reader.getLeadTermsByType(typeName, minNbOccForTerms);
				while (leadTermIter.hasNext()) {
					terms.add(leadTermIter.next());
				}
			}
			getTypeTerms(context.isTLAContext(), implicitTypeReferences, model);
			
			// This loop also covers types and terms added by getTypeTerms; resource terms that are
			// not extracted leads return null and are skipped.
			for( String typeName : model.getTypes() ) {
				Set<String> leadTerms = model.getTerms(typeName);
				for (String leadTerm : leadTerms) {
					TermInfo leadTermInfo = reader.getLeadTermInfo(leadTerm);
					// Terms from the linguistic resources may not be extracted leads
					if (leadTermInfo == null) {
						continue;
					}
					List<String> follows = leadTermInfo.getFollowTerms();
					if (follows != null) {
						model.extractedFollowTerms.addAll(follows);
					}
					
				}
				
			}
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		}

		return model;

	}
	
	/**
	 * Adds linguistic-resource terms for the given implicit types, and in a TLA context for every
	 * type present in typeTerms. A resource term is skipped when it is a follow whose lead is
	 * already in that type's set, so a lead and its follow are not both listed. For example, with
	 * "cars" mapped to lead "car" and "car" already present, "cars" is left out. A term with no
	 * lead entry is always added. Types without resource terms still get an empty set through
	 * getTerms.
	 */
	private void getTypeTerms(boolean isTLAContext, Set<String> implicitTypeReferences, CategoryTermModel model) throws StorageException {
		
		Set<String> types = new HashSet<String>(implicitTypeReferences);
		if (isTLAContext) {
			types.addAll(typeTerms.keySet());
		}
		Map<String, String> follow2lead = reader.getFollowsToLeadMap( -1);
		
		for( String typeName : types) {
			Set<String> terms = model.getTerms(typeName);
			
			// Add typeTerms from the linguistical resources, unless their lead is already present.
			Map<String,List<String>> termsFromLinguisticResources = typeTerms.get(typeName);
			if (termsFromLinguisticResources != null) {
				for (String typeTerm : termsFromLinguisticResources.keySet()) {
					String lead = follow2lead.get(typeTerm);
					if (lead != null) {
						if ( ! terms.contains(lead) ) {
							terms.add(typeTerm);
						}
					}
					else {
						terms.add(typeTerm);
					}
				}
			}
		}
	}

	/**
	 * Each referenced term is resolved to its type and added with its extending terms and follow
	 * terms. Wildcards add every lead they match. Negated terms in TLs then add their types to the
	 * implicit type references, and each implicit type is loaded whole with resource terms and all
	 * its leads. StorageException is wrapped in a CategoryAPIException.
	 */
	public CategoryTermModel buildMinimalModel() throws CategoryAPIException {

		CategoryTermModel model = new CategoryTermModel();
		Map<DescriptorExpr,Set<String>> wildcard2Types = new HashMap<DescriptorExpr,Set<String>>();
		try {
			long nbLeadTerms = context.getNbLeadTerms();
			
			// Example: 500000 lead terms is within the 750000 limit, so the index is loaded into
			// memory with init(); 800000 would use the disk reader and log a warning.
			if (MAX_LEAD_TERMS_IN_MEMORY >= nbLeadTerms) {
				reader = new ExtractionReaderRAM(context.getExtractionReader());
				((ExtractionReaderRAM)reader).init();
			}
			else {
				reader = context.getExtractionReader();
				if ( !  reader.isOpen() ) {
					reader.open();
				}
				logger.warn("Using disk-based index to construct minimal model because " + nbLeadTerms + " "+ " > " +MAX_LEAD_TERMS_IN_MEMORY );
			}
			
			int size = termAndTyperReferences.getTerms().size();
			Set<String> leadTerms = termAndTyperReferences.getTerms();
			for (String leadTerm : leadTerms) {
				TermInfo leadTermInfo = reader.getLeadTermInfo(leadTerm);
				String typeName;
				// A term without full TermInfo may still have a known type; terms with neither are
				// logged and skipped.
				if (leadTermInfo == null) {
					typeName = reader.getLeadTermType(leadTerm);
					if (typeName == null)  {
						logger.warn("TermInfo  for term: "+ leadTerm + "  not found");
						continue;
					}
				}
				else {
					typeName = leadTermInfo.getType();
				}
				if (typeName == null) {
					continue;
				}
				Set<String> terms = model.getTerms(typeName);
				terms.add(leadTerm);
				addExtendingTerms(leadTerm, model);

				//Add follow terms of the term.
				if (leadTermInfo != null) {
					// Follows are recorded only for terms with TermInfo, and each follow is
					// widened with extending terms but not added under a type here.
					List<String> followTerms = leadTermInfo.getFollowTerms();
					for (String followTerm:followTerms) {
						addExtendingTerms(followTerm, model);
						model.extractedFollowTerms.add(followTerm);
					}
				}
			}

			Set<String> implicitTypeReferences = new HashSet<String>(termAndTyperReferences.getTypeDescriptors());

			// The types each wildcard matched are kept in wildcard2Types, so the negation step
			// below can add them without querying the reader again.
			for (DescriptorExpr wildCardDescriptor : termAndTyperReferences.getWildCards()) {
				Set<String> wildcardTypes = wildcard2Types.get(wildCardDescriptor);
				if (wildcardTypes == null) {
					wildcardTypes = new HashSet<String>();
					wildcard2Types.put(wildCardDescriptor, wildcardTypes);  
				}
				for (TermTypePair pair : reader.getLeadTermsMatching(wildCardDescriptor, null)) {
					String typeName = pair.getType();
					Set<String> terms = model.getTerms(typeName);
					terms.add(pair.getTerm());
					wildcardTypes.add(typeName);
				}

			}
			for (DescriptorExpr termOrwc : termAndTyperReferences.getNegatedTermsInTLs()) {
				// For a plain negated term, only the first model type that already holds the term
				// form is marked; HashMap order decides which type that is when several hold it.
				if (termOrwc.isTerm()) {
					String termForm = termOrwc.toString();
					for (String typeName : model.getTypes()) {
						Set<String> terms = model.getTerms(typeName);
						if (terms.contains(termForm)) {
							implicitTypeReferences.add(typeName);
							break;
						}
						
					}
				}
				else {
					for (String typeName : wildcard2Types.get(termOrwc)) {
						implicitTypeReferences.add(typeName);
					}
				}
			}
			// Loads each implicit type completely: its resource terms, every lead with frequency
			// of at least 1, and the extending terms of each lead and of its follow terms.
			for (String typeName : implicitTypeReferences) {
				Set<String> terms = model.getTerms(typeName);
				//Add typeTerms from the linguistical resources.
				Map<String,List<String>> termsFromLinguisticResources = typeTerms.get(typeName);
				if (termsFromLinguisticResources != null) {
					terms.addAll(termsFromLinguisticResources.keySet());
				}
				
				//Add all leads.
				final int minimumFrequencyForInclusionAsLead = 1;
				Iterator<String> leadTermIter =  reader.getLeadTermsByType(typeName, minimumFrequencyForInclusionAsLead);
				while (leadTermIter.hasNext()) {
					String term = leadTermIter.next();
					terms.add(term);
					addExtendingTerms(term, model);
					for (String followTerm: reader.getFollowTerms(term)) {
						addExtendingTerms(followTerm, model);
					}
				}
			}

			//Add typeTerms from the linguistical resources.
			getTypeTerms(context.isTLAContext(), implicitTypeReferences, model);
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		}

		return model;

	}

	/**
	 * Queries the pattern "* term *" and, for each match, a left pattern "* " plus the left
	 * sub-term MorphoUtils derives from the match and the term. Every pair found is added under
	 * its own type. The HashSet drops pairs found by more than one query.
	 */
	private void addExtendingTerms(String leadTerm, CategoryTermModel model)
			throws StorageException {
		Set<TermTypePair> extensions = new HashSet<TermTypePair>();
		String wildcard = "* "+leadTerm+" *";
		List<TermTypePair> pairs = getWildcardMatches(wildcard);
		for (TermTypePair pair : pairs) {
			extensions.add(pair);
			String extendingTerm = pair.getTerm();
			String leftSubTerm =MorphoUtils.getLeftExtension(extendingTerm, leadTerm);
			if (! leftSubTerm.isEmpty()) {
				String leftWildcard = "* "+leftSubTerm ;
				extensions.addAll(getWildcardMatches(leftWildcard));
			}
		}

		for (TermTypePair pair : extensions) {
			String typeName = pair.getType();
			Set<String> terms = model.getTerms(typeName);
			String extendingTerm = pair.getTerm();
			terms.add(extendingTerm);
		}
	}

    
	/**
	 * Escapes operator characters in the pattern with backslashOperatorChars, parses it with the
	 * context's descriptor parser and runs it against the builder's reader. A parse failure is
	 * logged and yields an empty list, so callers add nothing.
	 */
	private  List<TermTypePair> getWildcardMatches(String wildcard) throws StorageException {
		List<TermTypePair> pairs; 
		String escapedWildcard = DescriptorExpr.backslashOperatorChars(wildcard);
		boolean isAstral = false;
		if (escapedWildcard.contains("+")) {
			isAstral = true;
		}
		try {
			DescriptorExpr wildCardExpr = context.getDescriptorParser().parse(escapedWildcard);
			pairs = reader.getLeadTermsMatching(wildCardExpr, null);
		} catch (DescriptorParseException e1) {
			logger.error("Error whilst parsing wildcard expression "+wildcard+" :"+e1);
			return Collections.emptyList();
		}
		return pairs;
	}

	/**
	 * Unlike getWildcardMatches, this escapes only the characters &|! and queries the context's
	 * extraction reader rather than the reader field; parse errors are printed and nothing is
	 * added.
	 */
	private  void addWildcardMatches(String wildcard, CategoryTermModel model) throws StorageException {
		String escapedWildcard = StringUtil.escape(wildcard, "&|!");
		DescriptorExpr wildCardExpr;
		try {
			wildCardExpr = context.getDescriptorParser().parse(escapedWildcard);
			for (TermTypePair pair : context.getExtractionReader().getLeadTermsMatching(wildCardExpr, null)) {
				String typeName = pair.getType();
				Set<String> terms = model.getTerms(typeName);
				terms.add(pair.getTerm());
			}
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}
	}
	
}
