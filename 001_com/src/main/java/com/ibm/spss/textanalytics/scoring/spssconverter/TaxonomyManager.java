/*
 * Converts the TAXONOMY lex groups of an SPSSML model into scoring targets and, at scoring time,
 * tells which categories a matched descriptor belongs to. convertSPSSML walks every text model and
 * wraps each category of a group whose role is "TAXONOMY" in a ScoringCategory. It keeps the
 * selected, non-empty ones and then calls buildMatchingTargets, which indexes each sub-target key
 * to its parent categories. getCategoriesFromDescriptor reads that index, so it only gives results
 * after convertSPSSML has run. Descriptors registered through addBaseDescriptor are kept once per
 * id, and getMatchedElems asks each of them for its matches. Forced-in and forced-out categories
 * are stored per document id.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.textanalytics.scoring.ITaxonomyManager;
import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.ibm.spss.textanalytics.scoring.MatchingTarget;
import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaxonomyManager implements ITaxonomyManager{

	private static final Logger log = LogManager.getLogger(TaxonomyManager.class.getName());

	/**
	 * View name given to a TlaDescriptor built without any bean.
	 */
	public static final String NoTLAView = "NoTLAView";


	private SPSSMLRawBean bean;
	private boolean bApplyTLA;
	private SPSSScoringParameter scoringParameter; 
	private String scoringOutputDir;

	/**
	 * Top-level targets in the order they were added; convertSPSSML appends to this list.
	 */
	private List<Target> targets = new ArrayList<Target>();
	/**
	 * Keyed by descriptor id; the first descriptor registered for an id is the one kept.
	 */
	private Map<String, BaseDescriptor> baseDescriptors = new HashMap<String, BaseDescriptor>();
	private List<OpDescriptor> opDescriptors = new ArrayList<OpDescriptor>();
	/**
	 * Maps a sub-target key (category id, or descriptor descs/name) to the categories that
	 * directly contain it; rebuilt from scratch by buildMatchingTargets.
	 */
	private Map<String, List<MatchingTarget>> lMatchingTargets = new HashMap<String, List<MatchingTarget>>();
	
	// list of selected descriptor names (exclude descriptors in non selected categories)
	private HashSet<String> lSelectedDecriptorTargetIdNames = new HashSet<String>();
	
	/**
	 * Per document id, the categories forced in, in call order; duplicates are kept.
	 */
	private Map<String, List<MatchingTarget>> mapForcedIns = new HashMap<String, List<MatchingTarget>>();
	private Map<String, List<MatchingTarget>> mapForcedOuts = new HashMap<String, List<MatchingTarget>>();


	/**
	 * Only stores its arguments and logs the selected category codes at debug level; no targets
	 * exist until convertSPSSML runs.
	 */
	public TaxonomyManager(SPSSMLRawBean bean, boolean bApplyTLA, SPSSScoringParameter scoringParameter) {
		super();
		this.bean = bean;
		this.bApplyTLA = bApplyTLA;
		this.scoringParameter = scoringParameter;		
		
		HashMap<String, String> lSelectedCategories = scoringParameter.getSelectedCategoriesCodes();
		// Logging is skipped when the map is null or empty.
		if (lSelectedCategories != null && lSelectedCategories.size() != 0) {
			log.debug("Selected categories:");
			for (Iterator<Map.Entry<String, String>> it = lSelectedCategories.entrySet().iterator(); it.hasNext(); ) {
				log.debug(it.next());
			}
		}
	}

	public boolean applyTLA() {
		return bApplyTLA;
	}

	/**
	 * Returns the number of kept top-level targets. Example: a model with three taxonomy
	 * categories, one unselected and one with no sub-targets, returns 1.
	 */
	public int convertSPSSML(String outputDir) throws IOException{

		scoringOutputDir = outputDir+"/textAnalytics/src/scoring";
		File file = new File(scoringOutputDir);
		// Creates any missing parent directories of the scoring output path as well.
		file.mkdirs();

		for (Iterator<SPSSMLTextModelBean> itTextModels = bean.getTextModels().iterator();itTextModels.hasNext();){

			SPSSMLTextModelBean textModel = itTextModels.next();
			
			for (Iterator<SPSSMLLexGroupBean> itLexGroups = textModel.getLexGroups().iterator();itLexGroups.hasNext();){

				SPSSMLLexGroupBean lexGroup = itLexGroups.next();
				// The role must equal "TAXONOMY" exactly, case included; lex groups with any other
				// role are skipped.
				if(lexGroup.getRole().equals("TAXONOMY")){

					for (Iterator<SPSSMLCategoryBean> itCategories = lexGroup.getCategories().iterator();itCategories.hasNext();){

						SPSSMLCategoryBean category = itCategories.next();
						ScoringCategory wexCategory = new ScoringCategory(this, "", 1, category);
					
						// A category is kept only when it is selected and has at least one
						// sub-target; failing either check drops it.
						if(scoringParameter.isSelectedCategory(wexCategory.getName()) && wexCategory.getSubTargets().size() != 0){
							getLogger().debug("Add target category: "+wexCategory.getName()+" Nb descriptors: "+wexCategory.getSubTargets().size());
							addTarget(wexCategory);
						}
					}
				}
			}
		}
		
	    if (!scoringParameter.isInteractiveScoring() && scoringParameter.isConceptModel()){
        }
	
		// initialize matchingTargets
		buildMatchingTargets();
		
		log.debug("Number of targets: "+targets.size() );
		return targets.size();
	}
	
	@Override
	public SPSSScoringParameter getScoringParameter(){
		return scoringParameter;
	}

	public void addTarget(Target target){
		targets.add(target);
	}

	/**
	 * Returns the instance held in the map, so callers registering an equal id share one object
	 * and the newer argument is dropped.
	 */
	public BaseDescriptor addBaseDescriptor(BaseDescriptor baseDescriptor){
		BaseDescriptor alreadyExistingBaseDescriptor = (BaseDescriptor)baseDescriptors.get(baseDescriptor.getId());
		if(alreadyExistingBaseDescriptor == null){
			baseDescriptors.put(baseDescriptor.getId(),baseDescriptor);
			return baseDescriptor;
		}else{
			return alreadyExistingBaseDescriptor;
		}
	}

	public void addOpDescriptor(OpDescriptor opDescriptor){
		opDescriptors.add(opDescriptor);
	}
	
	/*
	 * Initialize matchingTargets (map with descriptorId in key and categories Ids where descriptor is contained in value)
	 * This map is used to get categories directly from concept
	 */
	public void buildMatchingTargets(){

		// Both collections are cleared first, so rebuilding from the same targets gives the same
		// index instead of duplicate parent entries.
		lMatchingTargets.clear();
		lSelectedDecriptorTargetIdNames.clear();
		
		for (Iterator<Target> it = targets.iterator(); it.hasNext(); ) {
		
			Target target = it.next();		
			// Only top-level ScoringCategory targets are indexed; targets of other types are
			// skipped.
			if(target instanceof ScoringCategory){
		
				ScoringCategory category = (ScoringCategory)target;
				if(category.getSubTargets().size() != 0 && scoringParameter.isSelectedCategory(category.getName() )){
		
					// A single MatchingTarget for this category is shared by every sub-target
					// entry it lands in.
					MatchingTarget parentMatchingTarget = new MatchingTarget(category.getId(),category.getName());
					if(category.getSubTargets().size() != 0){
		
						List<Target> subTargets = category.getSubTargets();
						for(int ii=0; ii<subTargets.size(); ii++){
		
							Target subTarget = subTargets.get(ii);
							// A sub-target that is neither a category nor a target descriptor
							// keeps the empty key.
							String targetIdName = "";
							if(subTarget instanceof ScoringCategory)
								targetIdName = ((ScoringCategory)subTarget).getId();
							else if (subTarget instanceof ScoringTargetDescriptor){
		
								ScoringTargetDescriptor descriptor = (ScoringTargetDescriptor)subTarget; 
								descriptor.setUsed(true);
								
								// The key is descs when it is non-empty, otherwise the name;
								// getTargetDescriptors names its elements by the same rule, so
								// those names find these entries. Example: descs "" and name
								// "price" give the key "price".
								targetIdName = descriptor.getDescs() == null || descriptor.getDescs().length() == 0 ? descriptor.getName(): descriptor.getDescs();
								lSelectedDecriptorTargetIdNames.add(targetIdName);
							}
		
							// A key found under two categories collects both parents, in target
							// order.
							if(lMatchingTargets.containsKey(targetIdName)){
				
								lMatchingTargets.get(targetIdName).add(parentMatchingTarget);
							}else{
								List<MatchingTarget> lParentMatchingTargets = new ArrayList<MatchingTarget>();
								lParentMatchingTargets.add(parentMatchingTarget);
								lMatchingTargets.put(targetIdName, lParentMatchingTargets);
							}
						}
					}
				}
		
			}
		}
	}
	
	@Override
	public  List<MatchedElement> getNonInteractiveConcepts(Map<String, MatchedElement> baseDescriptors) {
 
		List<MatchedElement> lTargets = new ArrayList<MatchedElement>();
		int ii = 1;
		for (Iterator<MatchedElement> it = baseDescriptors.values().iterator(); it.hasNext(); ) {
			
			MatchedElement element = it.next();
			if(scoringParameter.isSelectedCategory(element.getName())){
				
				lTargets.add(element);
			}
		}
		
		return lTargets;
	}
	
	
	@Override
	public  List<MatchedElement> getTargetDescriptors(Map<String, MatchedElement> baseDescriptors){

		List<MatchedElement> lTargets = new ArrayList<MatchedElement>();
		for (Iterator<Target> it = targets.iterator(); it.hasNext(); ){

			Target target = it.next();
			if(target instanceof ScoringTargetDescriptor){
				
				List<String> subMatches = new ArrayList<String>();
				ScoringTargetDescriptor targetDescriptor = (ScoringTargetDescriptor)target;
				// isMatched fills subMatches with the strings that matched, which are copied onto
				// the element below.
				if(targetDescriptor.isMatched(baseDescriptors, subMatches)){
					
					String name = targetDescriptor.getDescs() == null || targetDescriptor.getDescs().length() == 0  ? targetDescriptor.getName(): targetDescriptor.getDescs();
					MatchedElement element;
					// Default element: empty type and an occurrence count of 1.
					element = element = new MatchedElement("", name, "" , 1);
					
					/***
					 * display concept in lead column
					 */
					if (scoringParameter.isConceptModel() && scoringParameter.isScoringAsRecords()){
						// In concept-model, record-style scoring, the first descriptor is cast to
						// ConceptDescriptor and its concept's type and occurrence count replace
						// the defaults.
						List<Descriptor> lDescriptors = targetDescriptor.getDescriptors();
						if (lDescriptors != null && !lDescriptors.isEmpty()){
							ConceptDescriptor desc = (ConceptDescriptor)lDescriptors.get(0);
							MatchedElement elem = baseDescriptors.get(desc.getConcept());
							// When the concept is absent from the map, the default element is
							// kept.
							if (elem != null)
								element = new MatchedElement("", name, elem.getTypeName(), elem.getOcc());
						}
					}

					// Matches are added after the element may have been replaced, so they land on
					// the element actually returned.
					for(String match: subMatches)
						element.addMatch(match);
					lTargets.add(element);
				}
			}
		}
		return lTargets;
	}

	@Override
	public List<MatchingTarget> getCategoriesFromDescriptor(String descriptorName){
		// An unknown descriptor name yields an empty list, never null.
		List<MatchingTarget> lTargets = new ArrayList<MatchingTarget>();
		addMatchingCategories(descriptorName, lTargets);
		return lTargets;
	}

	// Add all matching categories for given descriptorId in direct parent categories and in all ranked above parent categories
	private void addMatchingCategories(String targetIdName, List<MatchingTarget> lTargets){
		
		// Parent ids are category ids (the key used for nested categories), so the recursive call
		// climbs the hierarchy. Example: descriptor d in C2, and C2 nested in C1, gives [C2, C1];
		// with the lowest-level option enabled it gives [C2].
		if(lMatchingTargets.containsKey(targetIdName)){
			List<MatchingTarget> list = lMatchingTargets.get(targetIdName);
	
			//Add all matching categories for given descriptorId in all ranked above 
			for(Iterator <MatchingTarget> itr = list.iterator(); itr.hasNext();){
				
				MatchingTarget target = itr.next();
				lTargets.add(target);
	
				// if ScoreOnlyLowestLevelCat option is disabled (all parent categories should be returned)
				if(!scoringParameter.isScoreOnlyLowestLevelCategoryEnabled())
					addMatchingCategories(target.getId(), lTargets);
			}
		}
	}

	/**
	 * Returns the name unchanged.
	 */
	public static String createViewName(String name){
		return name;
	}

	/**
	 * Puts a backslash before each single quote and each backslash. Example: O'Neil becomes
	 * O\'Neil, and a\b becomes a\\b.
	 */
	public static String escapeColumn(String name){
		StringBuffer bf = new StringBuffer();
		for(int ii=0;ii<name.length();ii++){
			char c = name.charAt(ii);
			switch(c){
				case '\'':
				case '\\':
					bf.append('\\');
					bf.append(c);
				break;
				default:
					bf.append(c);
			}
		}
		return bf.toString();
	}

	public static Logger getLogger(){
		return log;
	}

	/**
	 * Creates the document's list on first use, then appends.
	 */
	public void addForcedInDocument(String docId, String id, String name){
		if(mapForcedIns.containsKey(docId))
			mapForcedIns.get(docId).add(new MatchingTarget(id,name));
		else{ // no entry yet for this doc
			List<MatchingTarget> docIdForcedIn = new ArrayList<MatchingTarget>();
			mapForcedIns.put(docId, docIdForcedIn);
			docIdForcedIn.add(new MatchingTarget(id,name));
		}
	}

	public List<MatchingTarget> getForcedIns(String docId){
		// Returns null, not an empty list, when no category was forced in for the document.
		return mapForcedIns.get(docId);
	}

	public void addForcedOutDocument(String docId, String id, String name){
		if(mapForcedOuts.containsKey(docId))
			mapForcedOuts.get(docId).add(new MatchingTarget(id,name));
		else{ // no entry yet for this doc
			List<MatchingTarget> docIdForcedOut = new ArrayList<MatchingTarget>();
			mapForcedOuts.put(docId, docIdForcedOut);
			docIdForcedOut.add(new MatchingTarget(id,name));
		}
	}

	public List<MatchingTarget> getForcedOuts(String docId){
		// Returns null when nothing was forced out for the document.
		return mapForcedOuts.get(docId);
	}
	
	
	public void getMatchedElems(ScoringXtrResult scoringXtrResult, List<MatchedElement> lMatchedElems){
		
		// Each registered descriptor appends its own matches to lMatchedElems; HashMap iteration
		// leaves their order unspecified.
		for(Iterator<BaseDescriptor> it = baseDescriptors.values().iterator(); it.hasNext(); ){

			BaseDescriptor descriptor = (BaseDescriptor)it.next();
			descriptor.getMatchedElems(scoringXtrResult, lMatchedElems);
		}
	}
	
	
	/* 
	 * for log only 
	 * 
	 */
	public void getBaseDescriptorsInfo(){
		
		int conceptDescriptors = 0  ;
		int typeDescriptors = 0  ;
		int tlaDescriptors = 0  ;
		int sequenceDescriptors = 0  ;
		int wildCardConceptDescriptors = 0  ;
		
		int nbDescriptors = 0;
		for(Iterator<BaseDescriptor> it = baseDescriptors.values().iterator(); it.hasNext(); ){

			BaseDescriptor descriptor = (BaseDescriptor)it.next();
			nbDescriptors ++;
			
			// The else-if chain counts each descriptor in at most one class; descriptors of other
			// classes only raise nbDescriptors.
			if(descriptor instanceof ConceptDescriptor){
				conceptDescriptors++;
			}else if(descriptor instanceof TypeDescriptor){
				typeDescriptors++;
			}else if(descriptor instanceof WildCardConceptDescriptor){
				wildCardConceptDescriptors++;
			}else if(descriptor instanceof TlaDescriptor){
				tlaDescriptors++;
			}else if(descriptor instanceof SequenceDescriptor){
				sequenceDescriptors++;
			}	
		}
		
		log.info("conceptDescriptors: " + conceptDescriptors);
		log.info("typeDescriptors: " + typeDescriptors);
		log.info("tlaDescriptors: " + tlaDescriptors);
		log.info("sequenceDescriptors: " + sequenceDescriptors);
		log.info("wildCardConceptDescriptors: " + wildCardConceptDescriptors);
		log.info("nbDescriptors: " + nbDescriptors);
	}
}
