/*
 * Builds text-analytics category trees from a seed term. It walks specific links recursively,
 * filters terms by stop lists, anti-links, type rules and preferred tops, and can add similar
 * terms as descriptors. It can then generalize descriptors with wildcards and rebuild the tree. It
 * also extends existing categories from their name or annotation, from new subcategories or from
 * similar terms. For map/reduce jobs, it emits serialized trees, emits multi-parent descriptors
 * per top term, and keeps the top term with the most descriptors. All methods work through the
 * shared context, which holds the params, dictionary and link readers.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CategoryBuildTools extends CategoryBuildContextUser {
	private static final Logger logger = LogManager.getLogger(CategoryBuilder_MR.class.getName());
	/**
	 * Cap on the running count of specific links gathered while building one tree. The recursive
	 * builder checks it before expanding each term, which guards against runaway recursion over
	 * cyclic links.
	 */
	public static final int MAX_TERMS_PER_CATEGORY_TREE = 8000;
	/**
	 * Because this is true, the else-if filter on specifics runs whenever the pattern top-level
	 * type filter does not apply.
	 */
	public static final boolean ENSURE_TARGET_TERM_TYPE_FILTRATION_ON_SPECIFICS = true;
	
	/**
	 * A candidate generalized form, the wildcard side or sides accumulated from descriptors that
	 * extend it, and the set of descriptors it covers.
	 */
	private class TermWithWStar {
		String form = null;
		WStar wstar = WStar.NEITHER;
		Set<String> matchingTerms = new HashSet<String>(); 
		TermWithWStar(String form) { this.form = form;} 
		// returns result of the last check
		WStar tryToExtend(String otherTerm) throws CategoryBuilderException {
			WStar currwstar = context.getDictionary().extendsTerm(otherTerm, form);
			if (wstar == WStar.BOTH) {} // no change
			else if (currwstar == WStar.NEITHER) {} // no change
			else if (currwstar == WStar.BOTH) {
				wstar = WStar.BOTH;
			} else if (currwstar == WStar.LEFT && wstar == WStar.RIGHT) {
				wstar = WStar.BOTH;
			} else if (currwstar == WStar.RIGHT && wstar == WStar.LEFT) {
				wstar = WStar.BOTH;
			} else {
				wstar = currwstar;
			} 
			return currwstar;
		}
		
		/**
		 * The wildcard-wrapped form is what replaces matching descriptors during conservative
		 * generalization.
		 */
		public String toString() { return WStar.wrap(wstar, form); }
		public String toString_ALL() { return WStar.wrap(wstar, form)+ " " + matchingTerms; }
	
	}
	
	public CategoryBuildTools(CategoryBuildContext context) { this.context =  context; }
	/**
	 * Creates its own context from the repository and propagates any StorageException raised while
	 * opening it.
	 */
	public CategoryBuildTools(String repository) throws StorageException {
		this.context = new CategoryBuildContext(repository);
	}	
	public CategoryBuildContext getContext() { return context; }
	
	/**
	 * Stores the params, builds the links and opens the term link reader. It then builds the
	 * initial tree, optionally generalizes it, and rebuilds it. Returns null when the initial tree
	 * is null. The preferred-top reader is passed as null, so the preferred-top filter in the
	 * recursive builder is off here.
	 */
	public Category_MR buildCategoryFromTerm(CategoryParams categoryParams, Category_MR parentCategory, String term, String termType) throws CategoryBuilderException {
		Category_MR initialCatTree = null;
		Category_MR finalCatTree = null;
		
		
		context.setParams(categoryParams);
		// Params are stored first so that link building and every later context.getParams() lookup
		// in the recursion see them.
		context.buildLinks();
		
		try {
			context.getTermLinkReader().open();

			LinkReader hasPrefTopLinkReader = null;
			
			initialCatTree = buildInitialCategoryTree(term, termType, parentCategory, hasPrefTopLinkReader);
			if (initialCatTree != null) { 
				if (categoryParams.isGeneralizeWStar()) { generalize(initialCatTree); }
				finalCatTree = reBuildCategoryTreeAfterBuild(initialCatTree);
			}
			
			context.getTermLinkReader().close();
			return finalCatTree;
			
		} catch (StorageException e) {
			throw new CategoryBuilderException(e);
		} catch (DescriptorParseException e) {
			throw new CategoryBuilderException(e);
		}
	}
	
	/**
	 * Resets the instance-level term counter and starts a fresh seen-set, with the seed as top
	 * term at depth 0. Since the counter is a field, concurrent builds on one instance would share
	 * it.
	 */
	public Category_MR buildInitialCategoryTree(String term, String termType, Category_MR parent, LinkReader hasPrefTopReader) throws CategoryBuilderException {
		// correctly initialize buildInitialCategoryTree_termCount to ZERO
		buildInitialCategoryTree_termCount = 0;
		Set<String> descriptorsAlreadySeenInThisTree = new HashSet<String>();
		boolean skipTopLevelCategory = false;
		return _buildInitialCategoryTreeR(term, termType, parent, context, hasPrefTopReader, descriptorsAlreadySeenInThisTree, term, skipTopLevelCategory, 0);
	}
	
	/**
	 * Same as above, but can skip the top-level category. In that case the result is a subtree
	 * built from one of the seed's specifics rather than a category for the seed itself.
	 */
	public Category_MR buildInitialCategoryTree(String term, String termType, Category_MR parent, LinkReader hasPrefTopReader, boolean skipTopLevelCategory) throws CategoryBuilderException {
		// correctly initialize buildInitialCategoryTree_termCount to ZERO
		buildInitialCategoryTree_termCount = 0;
		Set<String> descriptorsAlreadySeenInThisTree = new HashSet<String>();
		return _buildInitialCategoryTreeR(term, termType, parent, context, hasPrefTopReader, descriptorsAlreadySeenInThisTree, term, skipTopLevelCategory, 0);
	}
	/**
	 * Running total of specifics fetched for the current tree. The recursion adds to it and both
	 * entry points reset it.
	 */
	private int buildInitialCategoryTree_termCount = 0;
	/**
	 * Returns null to mean "no category for this term". The parent loop then drops that branch.
	 * All recursive calls share the seen-set, top term and counter.
	 */
	private Category_MR _buildInitialCategoryTreeR(String term, 
												   String termType, // NULL for TL terms ! 
												   Category_MR parent,
												   CategoryBuildContext context, 
												   LinkReader hasPrefTopReader,
												   Set<String> descriptorsAlreadySeenInThisTree, // does NOT have brackets []
												   String topTerm, 
												   boolean skipTopLevelCategory,
												   int currentDepth) throws CategoryBuilderException
	{
		/* #1 exit if we're past the maximum category depth. The max depth only applies to the similarity algorithm. */
		CategoryParams params = context.getParams();
		
		// The depth cut applies only with the similarity algorithm. With maxDepth 3, depths 0 to 2
		// are built and depth 3 returns null.
		if (currentDepth >= params.getMaxDepth() && params.similarityAlgorithm()) { 
			return null; 
		}

		Dictionary dict = context.getDictionary();
		
		/* #2 check for category stop terms (un-category-ables) */
		if (dict.isCategoryStopTerm(term)) {
			return null; 
		}
		
		/* #3 check if TOP term */
		boolean isTopLevel = term.equals(topTerm); 

		
		/* #4 check if we've exceeded the max MAX_TERMS_PER_CATEGORY_TREE (as sanity check against infinite loops) */
		if (buildInitialCategoryTree_termCount > MAX_TERMS_PER_CATEGORY_TREE) { 
			logger.warn("Nb terms in category tree exceeds limit ("+MAX_TERMS_PER_CATEGORY_TREE+")");
			return null;
		}
	
		try {
			
			/* #5 when descriptors may not be shared, filter by preferred top and by terms already seen in this tree */
			if (!params.isAllowSharedDescriptors()) {
				/* Skip terms that have a preferred top different from the top term */
				if (hasPrefTopReader != null) {
					// A term whose preferred top is a different top is left for that top's tree.
					// Terms with no preferred top pass.
					assert(!params.isAllowSharedDescriptors());
					Set<String> preferredTops = hasPrefTopReader.getTerms(term, LinkType.HAS_PREF_TOP);
					if (preferredTops.size() > 0) {
						assert(preferredTops.size() == 1);
						if (!preferredTops.contains(topTerm)) {
							return null;
						}
					}
				}

				// skip terms ALREADY visited in THIS tree
				if (! descriptorsAlreadySeenInThisTree.add(term)) {
					return null;
				}
			}

			/* #6 SKIP TOP LEVEL CATEGORY CREATION : only the subcategories are created
			 * when the top level category is skipped
			 */
			boolean createCategory = !((isTopLevel && skipTopLevelCategory));


			/*  #7 add descriptors only if a category is created */
			Category_MR cat = null; 
			if (createCategory) {
				cat = new Category_MR(term);
				cat.setNewlyCreated();
				
				// PATTERNS (tested BEFORE the functionality without TL)	
				if (params.usePatterns()) {
					// Pattern terms are escaped for the listed operator characters and wrapped in
					// square brackets before being added as a descriptor.
					boolean isTL = DescriptorExpr.containsTLop(term);
					if (isTL) {

						// escape
						final String CHARS_TO_BACKSLASH =  "&()![]";

						String protectedTL = StringUtil.escapeIfNotEscaped(term, CHARS_TO_BACKSLASH);
						String wrappedTL = DescriptorExpr.wrapWithSquareBrackets(protectedTL);							
						cat.addDescriptor(wrappedTL);


						// type of TOP term : taken from the TL links

						if (termType == null) {
							// FIRST attempt : try with the escaped term
							termType = context.getTLLinkReader().getTrgTermType(protectedTL);
							// SECOND ATTEMPT : try with NON-escaped form
							if (termType == null) {
								termType = context.getTLLinkReader().getTrgTermType(term);
							}
						}
						String categoryName = cat.computeCategoryName(params, termType);
						cat.setName(categoryName);
						cat.getDescription().clear();
						

						// Each equivalence-class member is escaped for ( ) & !. One member is
						// added as a plain descriptor. Up to maxExtension members become a single
						// OR. Beyond that, the first maxExtension form an OR and the rest are
						// added one by one. For example, with maxExtension 3 and 5 members, you
						// get one 3-way OR plus 2 separate descriptors.
						List<String> ORExpr = context.getEquivalenceClassAsORExpr(wrappedTL);
						
						List<String> ORExprWithEscapes = new ArrayList<String> (ORExpr.size());
						for(String tl : ORExpr) {
							// escape ( ) & !
							String tlWithEscapes = StringUtil.escapeIfNotEscaped(tl, "()&!"); 
							ORExprWithEscapes.add(tlWithEscapes);
						}
						
						if (!ORExpr.isEmpty() ) {
							if (ORExpr.size() == 1) {
								cat.addDescriptor( ORExprWithEscapes.get(0) );
							} else {
								int maxElementsAllowedInOR = context.getParams().getMaxExtension();
								if (ORExpr.size() > maxElementsAllowedInOR ) {
									List<String> prefixList = ORExprWithEscapes.subList(0, maxElementsAllowedInOR);
									String ORstring = DescriptorParser.makeORString(prefixList);
									cat.addDescriptor(ORstring);
									List<String> remainder = ORExprWithEscapes.subList(maxElementsAllowedInOR, ORExprWithEscapes.size() );	
									for(String item : remainder) {
										cat.addDescriptor(item);
									}
								} else {
									String ORstring = DescriptorParser.makeORString(ORExprWithEscapes);
									cat.addDescriptor(ORstring);
								}
								
							}
							
						}
						
					}
				}  // END OF USE PATTERNS
				else 
				{
					// ------------------------
					// NOMINAL features of Category Builder (NO TLs)
					// ------------------------
					boolean isAttested = true;
					// Under the semantics algorithm, only lead terms get their own descriptor. A
					// non-lead term still yields a category, which may hold only subcategories.
					if (params.semanticsAlgorithm()) {
						isAttested = context.isLeadTerm(term);
					}
					if (isAttested) {
						// With startFromUnused, terms already used as user descriptors are not
						// added again.
						boolean canAddDescriptor = ! params.startFromUnused() || ! context.getUserDescriptorManager().isUserDescriptor(term);
						if (canAddDescriptor) {
							cat.addDescriptorAsTerm(term, false);  // unmodified
						}
					}
				}
				
				
			}
			
			
			// get specifics
			Set<LinkInfo> specifics = null;
			// All fetched specifics count toward the cap, including ones filtered out below.
			specifics = context.getSpeLinks(params, term);
			
			Set<String> specificTerms = new HashSet<String>();
			buildInitialCategoryTree_termCount += specifics.size();
			if (!specifics.isEmpty()) {
				for (LinkInfo specific : specifics) {
					String specificTerm = specific.getTargetTerm();
					String specificType = specific.getTargetType();
					specificTerms.add(specificTerm);
					// Anti-linked specifics and category stop terms are never expanded.
					if (dict.areAntiLinked(term, specificTerm)) {
						continue;
					}
					if (dict.isCategoryStopTerm(specificTerm)) {
						continue;
					}
					
					// At the top level under patterns, a disallowed type is retried with "_+_<>"
					// removed, and the specific is skipped only if both forms fail. For example, a
					// type "X_+_<>" passes when "X" is allowed.
					if (params.usePatterns() && isTopLevel && !params.isAllowedTypeName(specificType) )
					{
						// TypeFilter : retry without the "_+_<>" part of the type
						if (!params.isAllowedTypeName(specificType.replace("_+_<>", "") ))
						continue;
					}
					else if (ENSURE_TARGET_TERM_TYPE_FILTRATION_ON_SPECIFICS) {
						// filter the SPECIFICS according to the type filter:
						// KEEP term IF its type is allowed OR IF it has no occurrences as lead term
						boolean trgTermOk = params.isAllowedTypeName(specificType) || (context.getLeadTermNbOcc(specificTerm)==0) ;
						if (!trgTermOk) {
							continue;
						}
					}
					
					// Recurses one level deeper with the same seen-set, top term and skip flag, so
					// the depth and duplicate rules span the whole tree.
					Category_MR result = _buildInitialCategoryTreeR(specificTerm, specificType,
																	cat, context, hasPrefTopReader, descriptorsAlreadySeenInThisTree, topTerm, skipTopLevelCategory, currentDepth+1);
					if (result != null) {
						if (createCategory) {
							cat.addSubcat(result);
						} else {
							// When the top level is skipped, cat takes each non-null result in
							// turn, so the last surviving subtree is the one returned.
							cat = result;  // cat is null when the top level is skipped
						}
					}
				}
			}
			
			// ++++++++++++++++++++++++++++++++++++
			//  SIMILARITY
			// +++++++++++++++++++++++++++++++++++
			
			if (params.similarityAlgorithm()) {
					extendCatByAddingSimilars(context, params, cat, term, descriptorsAlreadySeenInThisTree);
			}
		
		
			return cat;

		} catch (StorageException e) {
			throw new CategoryBuilderException(e);
		} catch (DescriptorParseException e) {
			throw new CategoryBuilderException(e);
		}
	}
	
	
	/**
	 * Reads the minimum support from the configured top deciles and requests two more candidates
	 * than maxSimilarTerms, so filtered candidates can be replaced. It stops once maxSimilarTerms
	 * are added. For example, with a max of 5, up to 7 candidates are scanned and at most 5 are
	 * added.
	 */
	public void extendCatByAddingSimilars(	CategoryBuildContext context,
										    CategoryParams params,
			                                Category_MR cat, 
			                                String term,	
			                                Set<String> descriptorsAlreadySeenInThisTree
			                                ) throws CategoryBuilderException {
			try {
				
				// retrieve minSupport according to top N deciles
				int minSupport = context.getMinSimilaritySupportForDecile(

						/*addSimilars param*/ params.getTopNSimilaritySupportDeciles());
				int maxSimilars = params.getMaxSimilarTerms() + 2;
				List<String> simTerms = context.getSimilarTerms(

						/*in word*/ term,
						/*min sim*/ params.getMinSimilarity(),
						/*max simterms*/ maxSimilars,
						/*min support*/ minSupport
				);

				int added = 0;
				for (int i=0; i<simTerms.size() && added < params.getMaxSimilarTerms(); i++) {
					String similarTerm = simTerms.get(i);
					// The term is marked as seen before the other checks, so a candidate rejected
					// here still counts as used in this tree.
					if (descriptorsAlreadySeenInThisTree.add(similarTerm)) {
						boolean canAddDescriptor = ! params.startFromUnused() || ! context.getUserDescriptorManager().isUserDescriptor(similarTerm);
						if (canAddDescriptor) {
							if (!context.areAntilinked(term, similarTerm)) {
								added++;
								cat.addDescriptorAsTerm(similarTerm, false);
							}
						}
					}
				}				
			}  catch (StorageException e) {
				throw new CategoryBuilderException(e);
			} catch (DescriptorParseException e) {
				throw new CategoryBuilderException(e);
			}
			
	}
	/** 
	 * Makes the construction of the category tree complete
	 * @param initialCatTree
	 * @return
	 * @throws StorageException
	 */
	public Category_MR reBuildCategoryTreeAfterBuild(Category_MR initialCatTree) throws StorageException, DescriptorParseException 
	{
		return initialCatTree.reBuildCategoryTree(context);
	}

	/**
	 * Retrieve Multi-parent (MP) descriptors, recursively, from initial category
	 * @param category
	 * @param linkTypes
	 * @param mpTerms
	 * @throws StorageException
	 */
	public void getMPDescriptors(CategoryInfo category, EnumSet<LinkType> linkTypes, Set<String> mpTerms)  throws StorageException {
		if (category == null) {
			return;
		}
		for (String descriptor : category.getDescriptors()) {
			boolean isMPTerm;
			try {
				isMPTerm = context.getTermLinkReader().isMultiParent(descriptor, linkTypes);
			} catch (StorageException e) {
				throw new StorageException(e);
			}
			if (isMPTerm) {
				mpTerms.add(descriptor);
			}
		}
		for (CategoryInfo subcat : category.getSubcats()) {
			getMPDescriptors(subcat, linkTypes, mpTerms);
		}
	}	
	
	/**
	 * Generalizes the descriptors of the category tree; returns the number of generalized descriptors
	 */
	
	public int generalize(Category_MR categoryTree) throws CategoryBuilderException {
		int nbGeneralized = categoryTree.generalize(context);
		return nbGeneralized;
	}
	
	
	/**
	 * PURPOSE
	 *  - Example:  LEAD, ATRIUM: 2 separate descriptors -> make a descriptor with *, such as
	 *   *ATRIUM, LEAD*
	 * @param initialCat
	 * @return
	 */
	public Category_MR generalizeConservatively(Category_MR initialCat ) throws StorageException, DescriptorParseException {
		Set<TermWithWStar> generalTerms = new HashSet<TermWithWStar>();
 		generalizeConservatively_ComputeGeneralizedForms(initialCat, generalTerms);
 		generalizeConservatively_Substitute(initialCat, generalTerms);
 		return initialCat;
   	}
	
	
	/**
	 * Each descriptor joins the first existing form it extends, or else starts a new form that
	 * covers itself. Which form is matched first depends on HashSet iteration order. A failed
	 * dictionary check is printed and treated as no match for that form.
	 */
	private void generalizeConservatively_ComputeGeneralizedForms(Category_MR initialCatTree, Set<TermWithWStar> genTerms) {
			for (String desc : initialCatTree.getDescriptors()) {
				boolean descExtendsAGenTerm = false;
				for (TermWithWStar genTerm: genTerms) {				
					try {
						WStar res = genTerm.tryToExtend(desc);
						if (res == WStar.NEITHER) {
							continue;
						}
						genTerm.matchingTerms.add(desc);
						descExtendsAGenTerm = true;
						break;
					} catch (CategoryBuilderException e) {
						e.printStackTrace();
					}
				}
				if (descExtendsAGenTerm == false) {
					TermWithWStar genTerm = new TermWithWStar(desc);
					genTerm.matchingTerms.add(desc);
					genTerms.add(genTerm);
				}	
			}
			// handle all the subcategories too
		 	for (Category_MR subcat : initialCatTree.getSubcats() ) {	
		 		generalizeConservatively_ComputeGeneralizedForms(subcat, genTerms);	
		    }
			
	}	
	/**
	 * Replaces each descriptor with the wrapped form of the first group containing it. A set
	 * collapses descriptors that map to the same form. Returns the number of descriptors re-added,
	 * summed over all subcategories.
	 */
	private int generalizeConservatively_Substitute(Category_MR cat, Set<TermWithWStar> genTerms) throws DescriptorParseException {
		int nbSubstitutions = 0;
		Set<String> generalizedDescs = new HashSet<String>();
		for (Object descObj : cat.getDescriptors() ) {
			String desc = (String) descObj;
			for (TermWithWStar genTerm: genTerms) {				
				if (genTerm.matchingTerms.contains(desc)) {
					String genDesc = genTerm.toString();
					generalizedDescs.add(genDesc);
					
					// break out of inner loop
					break;
				}
			}
			
		}
		// The old descriptors are cleared before the generalized ones are re-added. A descriptor
		// that matched no group is therefore not kept.
		cat.getDescriptors().clear();
		for (String generalizedDesc : generalizedDescs) {
			cat.addDescriptor(generalizedDesc);
			nbSubstitutions++;
		}
	    for (Category_MR subcat : cat.getSubcats() ) {
			nbSubstitutions += generalizeConservatively_Substitute(subcat, genTerms);
	    }
		return nbSubstitutions;
	}
	
	
	/**
	 * Extends the category with descriptors extracted from its name and/or annotation
	 * @param cat
	 * @return
	 * @throws CategoryBuilderException
	 */
	private Category_MR extendFromNameOrAnnotation(Category_MR cat) throws CategoryBuilderException {
		if (cat.isForceInOut()) {
			return cat;
		}
		
		if (context.getParams().alsoExtendSubcats()) {
			
			for (Category_MR subcat: cat.getSubcats()) {
				Category_MR extendedCategory = extendFromNameOrAnnotation(subcat); 
				subcat = extendedCategory;
			
				extendCategoryByAddingSubcats(subcat); 
			}
		}

		CategoryParams params = context.getParams();

		/* check whether extension from name or annotation is wanted */
		if (! params.wantToExtendNameOrAnnotation()) {
			return cat; 
		} else {
			/* ONLY EXTEND CATEGORY if it is NOT modified and NOT newly created*/
			if ((cat.isModified() || cat.isNewlyCreated())) {
				return cat;
			} else {
				if (cat.hasEmptyDescription() || params.wantToExtendFromImport()) {
					// If annotation extension is off, the text is just the name.
					String text = "";
					if (params.wantToExtendFromAnnotation()) {
						text = cat.getAnnotation(); 
						text += ". ";
					} 
					if (params.wantToExtendFromName()) {
						text += cat.getName();
					}
					// EXTRACT DESCRIPTORS from TEXT
					SPSSTextExtractor indexer = context.getIndexer();
					// Without an indexer nothing can be extracted, so the category is returned
					// unchanged.
					if (indexer == null) {
						return cat;
					}
					boolean descriptorsAssigned = false;
					try {
						// The text is extracted as a single document with id "0" in the context's
						// language.
						XtrResult xtrResult = indexer.extractOneDocument("0", text + " \n\n", context.getLanguage().toString());
						if (params.usePatterns()) {
							Iterator<TLARecord> tlaRecIt = xtrResult.getTLARecords();
							while(tlaRecIt.hasNext()) {
								TLARecord tlaRec = tlaRecIt.next(); 
								String tl = tlaRec.getFancyTermPattern_v2();
								if (cat.addDescriptor(tl)) {
									descriptorsAssigned = true;
								}
							}
						} else {
							Iterator<XtrRecordApi> xtrRecIt = xtrResult.getXtrRecords();
							ExtractionReader extractionReader = context.getExtractionReader();
							// The extraction reader is opened only if it exists and is not already
							// open.
							if ((extractionReader != null) && (!extractionReader.isOpen()) ) {
								extractionReader.open();
							}
							while(xtrRecIt.hasNext()) {
								XtrRecordApi xtrRec = xtrRecIt.next();
								String term = xtrRec.getLead();
								
								String leadTerm = term;
								if (extractionReader != null) {
									leadTerm = extractionReader.getLeadTerm(term);
									// The raw lead is used when the reader has no mapping for it.
									if (leadTerm == null || leadTerm.isEmpty()) {
										leadTerm = term;
									}
								}						
								if (cat.addDescriptorAsTerm(leadTerm, false) ) {
									descriptorsAssigned = true;
								}
							}							
						}
					} catch (ExtractorException e) {
						throw new CategoryBuilderException(e);
					} catch (DescriptorParseException e) {
						throw new CategoryBuilderException(e);
					} catch (StorageException e) {
						logger.error("Unable to open extractionReader");
					}
					// The flags are set only when at least one addDescriptor call reported a new
					// descriptor.
					if (descriptorsAssigned) {
						assert (cat.isModified());
						cat.setModified();
						cat.setExtended(true);
					}
					return cat;
				}	
				return cat;
			}
		}
	}
	
	
		/**
		 * For each extend seed, this picks subcategory seeds and builds a tree from each with no
		 * parent and no preferred-top filter. A tree whose name matches an existing child is
		 * merged only when mergeCategories is on, and is otherwise ignored. New names are added as
		 * subcategories and mark the category modified and extended.
		 */
		private Category_MR extendCategoryByAddingSubcats(Category_MR cat) throws CategoryBuilderException 
		{
			if (cat.isForceInOrOut()) {
				return cat;
			}
			
			if (context.getParams().alsoExtendSubcats()) {
				for (Category_MR subcat: cat.getSubcats()) {
					if (cat.isForceInOrOut()) {
						continue;
					}
					extendCategoryByAddingSubcats(subcat); 
				}
			}


			Set<DescriptorExpr> seeds = cat.getExtendSeeds(context.getParams());
			
			// Top cat may have already a name; so skipping is NOT logical
			boolean skipTopLevelCategory = false;
 			for (DescriptorExpr seed: seeds) {
				String termType = null;
				LinkReader hasPrefTopReader = null;
				// A fresh set per seed makes seed selection for one seed independent of the
				// others.
				Set<String> descriptorsAlreadySeenInTree = new HashSet<String>();
				
				/* result = seeds candidate for subcategory conversion */
				List<DescriptorExpr> subcatSeeds = Category_MR.selectSubcategorySeedsForExtend(cat.getName(), 
																							   seed,
																							   context,
																							   descriptorsAlreadySeenInTree); 
				for(DescriptorExpr subcatSeed: subcatSeeds) {
					// Each call resets the shared term counter, so every seed gets its own term
					// cap.
					Category_MR subcat = buildInitialCategoryTree(subcatSeed.toString_NoBrackets(), 
																  termType,
																  null, 
																  hasPrefTopReader, 
																  skipTopLevelCategory);
					if (subcat != null) {
						/* Check for merge */
						Category_MR existingSubcat = cat.getChildNamed(subcat.getName());
						if (existingSubcat != null) {
							if (context.getParams().isMergeCategories()) {
								existingSubcat.merge(subcat, context.getParams());
								cat.setModified(); 
								cat.setExtended(true);
							} else {
								// do nothing -> no duplicate
							}
						} else {
							cat.addSubcat(subcat);
							cat.setModified(); 
							cat.setExtended(true);
						}
					}
				} 
			}
			return cat;
		}

		/**
		 * Minimum support uses decile 2 here, not the params. Pure ORs that have no AND/NOT
		 * anywhere and are not sequences contribute all their term forms. Plain non-wildcard terms
		 * contribute their value. Similar terms that are not anti-linked are added as forms, and
		 * duplicates are possible across descriptors. A storage error on one form is printed and
		 * that form is skipped.
		 */
		private Category_MR extendCategoryByAddingSimilarTerms(Category_MR cat) throws CategoryBuilderException 
		{
			int minSupport = 0 ;
			try {
				minSupport = context.getMinSimilaritySupportForDecile(
						/*addSimilars param*/2);
			} catch (StorageException e1) {
				throw new CategoryBuilderException(e1);
			}
			if (cat.isForceInOrOut()) {
				return cat;
			}
			
			CategoryParams params = context.getParams();
			if (params.alsoExtendSubcats()) {
				for (Category_MR subcat: cat.getSubcats()) {
					if (cat.isForceInOrOut()) {
						continue;
					}
					extendCategoryByAddingSimilarTerms( subcat); 
				}
			}
			
			CategoryDescription_MR description = cat.getDescription(); 
			
			List<String> similarTermForms = new ArrayList<String>();
			for(DescriptorExpr descriptor: description.getDescriptorExprs()) {
				List<String> descriptorTerms = new ArrayList<String>();
				if (descriptor.isOR() && descriptor.isAndNotFreeR() && !descriptor.isSeqR()) {
					descriptorTerms.addAll(descriptor.getTermFormsR(false));
				} else if (descriptor.isTerm() && !descriptor.isWildCard()) {
					descriptorTerms.add(descriptor.getValue());
				}
				for(String termForm: descriptorTerms) {
					try {
						for (String similarTerm: context.getSimilarTerms(	termForm,
								/*sim*/		params.getMinSimilarity(),
								/*nb sim*/	params.getMaxSimilarTerms(),
								/*sup*/      minSupport
								)) {
							if (!context.areAntilinked(termForm, similarTerm)) {
								similarTermForms.add(similarTerm);
							}
						}			
					} catch (StorageException e) {
						e.printStackTrace();
					}
				}
			}
			// This becomes true once any addForm call completes without throwing.
			boolean haveAddedDescriptors = false;
			for(String simTermForm: similarTermForms) {
				try {
					description.addForm(simTermForm, false); // unmodified
					haveAddedDescriptors = true;
				} catch (DescriptorParseException e) {
					e.printStackTrace();
				}
			}
			if (haveAddedDescriptors) {
				cat.setModified();
				cat.setExtended(true);
			}
			return cat;
		}
		/**
		 * HAS_SPE_and_HAS_EQU is the link set used when extending the description directly with
		 * terms.
		 */
		static Set<LinkType> HAS_SPE_and_HAS_EQU  = new HashSet<LinkType>(Arrays.asList(LinkType.HAS_SPE, LinkType.HAS_EQU));
		static Set<LinkType> HAS_SIMILAR = new HashSet<LinkType>(Arrays.asList(LinkType.HAS_SIMILAR));

		/**
		 * Entry point for extend/generalize
		 * @param cat
		 * @return 
		 * @throws CategoryBuilderException
		 */
		public Category_MR extendCategory (Category_MR cat) throws CategoryBuilderException {
			CategoryParams params = context.getParams();
			
			if (!params.wantToExtend() && !params.wantToGeneralize()) {
				return null;     // normal return -> not modified
			}
			
			
			assert(!cat.isRoot());
			if (cat.isRoot()) {
				return null;
			}
			assert(!cat.isDust());
			if (cat.isDust()) {
				return null;
				
			}
			// a forced category is not altered
			if (cat.isForceInOut()) {
				return null;
			}
			
			boolean startFromUnused = params.startFromUnused(); 
			
			
			
			// EXTEND
			boolean bExtendedDescription = false;
			if (params.wantToExtendNameOrAnnotation()) {
				Category_MR extendedCategory = extendFromNameOrAnnotation(cat);
				cat = extendedCategory;
			}
			
			if (params.similarityAlgorithm()) {
			}
			
			boolean bExtendedBySubcats = false;
			if (params.wantToExtendDescriptors() ) {
				// Subcategory extension is used with patterns, or when the description has no
				// AND/NOT and no sequence at any depth. Otherwise terms from specific and
				// equivalence links are added to the description.
				boolean bExtendBySubCats = params.usePatterns() 
										  || 
										 (cat.getDescription().isAndNotFreeR() && !cat.getDescription().hasSeqR()); 
				if (bExtendBySubCats) {
					Set<String> descriptorsAlreadySeenInTree = new HashSet<String>();
					Category_MR extendedCategory = extendCategoryByAddingSubcats(cat);
					// isExtended is read after the call and can also be true from the earlier name
					// or annotation step.
					bExtendedBySubcats = cat.isExtended();		
					cat = extendedCategory;
				} else {
					bExtendedDescription = cat.getDescription().extendByAddingTerms(context, HAS_SPE_and_HAS_EQU); 
					
					if (bExtendedDescription) {
						cat.setModified();
					}	
				}
			}
			
			int nbGeneralized = 0;
			if (params.isGeneralizeWStar())
			{
				nbGeneralized = cat.generalize(context);
			}
			
			// The description path skips the rebuild and only cleans up when generalization
			// changed something.
			if (bExtendedDescription) {
				cat.setExtended(true);
				if (nbGeneralized > 0) {
					cat.cleanupAndSimplify(params);
				}
				return cat;
			} else {
				// Subcategory growth or generalization changes the tree shape, so the tree is
				// rebuilt before it is returned.
				if (bExtendedBySubcats || (nbGeneralized>0) ) {

					cat.setExtended(true);
					Category_MR rebuiltTree = null;
					try {
						rebuiltTree = cat.reBuildCategoryTree(context);
					} catch (StorageException e) {
						throw new CategoryBuilderException(e);
					} catch (DescriptorParseException e) {
						throw new CategoryBuilderException(e);
					}
					return rebuiltTree;
				} else {
					// RETURN NO CHANGE SHOWN
					return cat;
				}
			}
	
		}
		
		
	/**
	 * Debug helper. It uses fixed params and the type "Unknown", builds and rebuilds a tree under
	 * a synthetic root, and prints it. Any exception is printed.
	 */
	void testCategory(String term) {
		CategoryParams params = new CategoryParams();
		params.setMinElementsPerCat ( 2);
		params.setAllowSharedDescriptors(false); 
		params.setMaxDepth (10);
		
		Category_MR rootCategory = new Category_MR();
		rootCategory.setId("_ROOT_ID_");
		
		try {
			
			context.getTermLinkReader().open();
			
			String termType = "Unknown";
			
			Category_MR initialTree = buildInitialCategoryTree(term, termType, rootCategory, null);
			
			System.out.println(initialTree.toJSON_Formatted());
			Category_MR catTree = initialTree.reBuildCategoryTree(context);
			System.out.println(catTree);
			System.out.println(catTree.toJSON_Formatted());


			context.getTermLinkReader().close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}	
	/**
	 * Returns true unless startFromUnused is set. In that case it returns false for terms already
	 * used as user descriptors.
	 */
	boolean canUseDescriptor(String termTypeOrTL) throws StorageException {
		if (!context.getParams().startFromUnused()) {
			return true;
		} else {
			return ! context.getUserDescriptorManager().isUserDescriptor(termTypeOrTL);
		}
	}
	
	/**
	 * Map step. It builds a tree for the record's term, using hasPrefTopReader for the
	 * preferred-top filter. With buildFinalCats it generalizes and rebuilds the tree. Returns null
	 * when no tree is built, when the filters below reject it, or when its JSON is empty.
	 * Otherwise it returns a record with the key, descriptor count and serialized tree.
	 */
	public BuildCategoriesRecord buildCategories_MR_Map(BuildCategoriesRecord inputRecord, 
												        boolean buildFinalCats,
														LinkReader hasPrefTopReader
														) throws CategoryBuilderException
	{
		
		String term = inputRecord.getTerm();
		String termType = inputRecord.getType();
		
		BuildCategoriesRecord outputRecord = null;
		CategoryParams params = context.getParams();
		

		Category_MR cat = buildInitialCategoryTree(term, termType, 
												  /* parent cat = */ null, 
												  /* Skip Non-top Pref top = */ hasPrefTopReader
												  );
		if (cat == null) {
			return outputRecord;
		}
		
		// This count is taken before generalization. In generalize mode it becomes the key, while
		// nbDescR records the count after generalization.
		int nbDescriptorsR_beforeGeneralize = cat.calculateNbDescriptorsR();
		
		int nbTermsGeneralized = 0;
				if (buildFinalCats) {
					if (params.isGeneralizeWStar()) {
						nbTermsGeneralized = generalize(cat);
						cat.setNbDescriptorsGenR(nbTermsGeneralized);
						if (nbTermsGeneralized > nbDescriptorsR_beforeGeneralize) {
							int i = 1;
						}
	
					}
					
					try {
						cat = reBuildCategoryTreeAfterBuild(cat);  
					} catch (StorageException e) {
						throw new CategoryBuilderException(e);
					} catch (DescriptorParseException e) {
						throw new CategoryBuilderException(e);
					}
				}
		
		int nbDescriptorsR = cat.calculateNbDescriptorsR();

		// key = nb descriptors
		String key = Integer.toString(nbDescriptorsR);
		
		if (params.isGeneralizeWStar()) {
			if (nbTermsGeneralized == 0 && params.isShowOnlyGeneralized()) {
				return null;
			} else if (nbDescriptorsR < 1) {
				return null;
			}

			// For example, 12 descriptors before generalization and 4 after give key "12" with
			// nbDescR 4.
			key = Integer.toString(nbDescriptorsR_beforeGeneralize);
				
		} else {
			// Without generalization, small trees are dropped. For example, with minElementsPerCat
			// 2, a tree with 1 descriptor returns null.
			if (nbDescriptorsR < params.getMinElementsPerCat()) {
				return null;
			}
		}
		
		if (true) {
			  	outputRecord = new BuildCategoriesRecord();
			  	outputRecord.setTerm(term);
			  	outputRecord.setType(termType);
			  	outputRecord.setKey(key);
			  	outputRecord.setNbDescR(nbDescriptorsR);
			  	String serializedCategory = cat.toJSON();
			  	if (serializedCategory.isEmpty()) {
			  		return null;
			  	}
			  	outputRecord.setCategoryTree( serializedCategory );
		}
		return outputRecord;

	}
	
	/**
	 * Link types used to look up multi-parent descriptors
	 * @param params
	 * @return
	 */
	public static EnumSet<LinkType> createLinkTypes(CategoryParams params) {
		EnumSet<LinkType> linkTypes; 
		if (params != null && params.inclusionAlgorithm()) {
			linkTypes = EnumSet.of(LinkType.HAS_SPE);
			/* Semantic: also add HAS_SPE_SEM */
			if (params.semanticsAlgorithm()) {
				linkTypes.add(LinkType.HAS_SPE_SEM);
			}
		} else {
			linkTypes = EnumSet.of(LinkType.HAS_SPE_SEM);  
		} 
		return linkTypes;
	}
	
	/******************************************
	 *   ASSIGN MULTI-PARENT DESCRIPTORS TO TOP
	 *****************************************/
	public List<AssignMPDescriptorToTopTermRecord> assignMPDescriptorsToTopTerm_MR_Map(BuildCategoriesRecord r,EnumSet<LinkType> linkTypes) 
	{
		String topTerm = r.getTerm();
		String topTermType = r.getType();
		int nbDescriptorsR = r.getNbDescR();
		String serializedCategoryTree = r.getCategoryTree();
		
		List<AssignMPDescriptorToTopTermRecord> outputRecords = new ArrayList<AssignMPDescriptorToTopTermRecord>();
		
		try {
			CategoryInfo categoryTree = SerializedCategory.toCategoryInfo(serializedCategoryTree);
			Set<String> mpDescriptors = new HashSet<String>();
			getMPDescriptors(categoryTree, linkTypes, mpDescriptors);
			
			for (String mpdescriptor: mpDescriptors) {
				AssignMPDescriptorToTopTermRecord outputRecord = new AssignMPDescriptorToTopTermRecord();
				outputRecord.setMultiParentTerm(mpdescriptor);
				outputRecord.setTopTerm(topTerm);
				outputRecord.setTopTermType(topTermType);
				outputRecord.setNbDescR(nbDescriptorsR);
				outputRecords.add(outputRecord);
			}
				
		} catch (IOException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}

		return outputRecords;
	}
	
	/**
	 * Reduce step. It returns null for a null or empty list. Otherwise it sorts the caller's list
	 * in place with BY_DESCENDING_NBDESCR and returns the first record. Collections.sort is
	 * stable, so tied records keep their input order.
	 */
	public static AssignMPDescriptorToTopTermRecord assignMPDescriptorsToTopTerm_MR_Reduce(List<AssignMPDescriptorToTopTermRecord> reduceInputRecords) 
	{	
		AssignMPDescriptorToTopTermRecord reduceOutputRecord = null;
		if (reduceInputRecords == null || reduceInputRecords.isEmpty()) {
			return reduceOutputRecord;
		}
		if (reduceInputRecords.size() == 1) {
			reduceOutputRecord = reduceInputRecords.get(0);
		} else {
			Collections.sort(reduceInputRecords, AssignMPDescriptorToTopTermRecord.BY_DESCENDING_NBDESCR);
			reduceOutputRecord = reduceInputRecords.get(0);
		}
		return reduceOutputRecord;

	}
}
