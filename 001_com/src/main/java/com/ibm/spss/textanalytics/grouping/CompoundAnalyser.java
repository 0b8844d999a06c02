/*
 * Breaks words into compound parts and records one chosen split per word form. Split analysis runs
 * a recursive left-to-right search over attested prefixes. It falls back to a right-to-left search
 * over suffixes when that finds nothing. It stores complete and partial candidate splits per form,
 * then scores them and keeps one best solution in m_mapBestSolutions, which is held in a temporary
 * MapDB file or an in-memory HashMap. Join analysis tokenizes a multi-word term, tries its tokens
 * and their base forms concatenated as one known component, and maps that solid form to the token
 * list. The update methods then replace each component that has a best solution with that
 * solution's pieces, so analysis must run before updating.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.PerfTimer;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Instances keep best solutions and inferred-component counts across calls, so earlier analyses
 * feed later updates and scores.
 */
public class CompoundAnalyser
{
	private static final Logger log = LogManager.getLogger(CompoundAnalyser.class.getName());
	
	public static final boolean DEBUG = false;
	
	/**
	 * Supplies the language and the link-morpheme, affix, unusable, ignorable and unbreakable
	 * tests; analyse(Terms) and analyse_OLD replace it with the one taken from the Terms.
	 */
	private Dictionary dictionary;
	/**
	 * Lookup of known components with their counts; the update methods may add entries through
	 * getOrCreate for split pieces not yet present.
	 */
	private Components components;
	private Language lang;
	
	private boolean split_useLeftToRightAnalysis = true;
	private boolean split_useRightToLeftAnalysis = true;
	/**
	 * Checked on entry to lrSplitR: a left-to-right candidate with more pieces than this is
	 * dropped, so complete solutions hold at most this many pieces, while a partial one may gain
	 * one extra inferred suffix. The right-to-left search does not read it.
	 */
	private int split_maxSplitSize = 4;
	private boolean split_skipWordsContainingDigits = true;
	private boolean split_componentsMustBeTerms = true;
	/**
	 * Attested pieces shorter than this are rejected, and analyseSolidCompound skips words of this
	 * length or less.
	 */
	private int split_minimumComponentLength = 3;
	/**
	 * An attested piece needs at least this many occurrences, as given by getNbOcc.
	 */
	private int split_minNbOcc = 5;
	/**
	 * Once one word has this many complete candidates, both searches stop adding: lrSplitR returns
	 * -1 up the recursion to abort, while rlSplitR returns at once from every later call.
	 */
	private int split_maxCompleteSolutions = 25000;
	private float minNbOccPercentage = 0.1f;
	
	// If set to true will allow solutions containing inferred (unattested) components
	// left over at the start or end of a word
	private boolean split_allowInferredComponents = false;
	/**
	 * When false, an inferred trailing leftover that the dictionary lists as a suffix is rejected;
	 * isAllowableAttestedComponent applies the same test to every attested piece.
	 */
	private boolean split_allowInferredSuffixes = false;
	/**
	 * When false, an inferred leading leftover that the dictionary lists as a prefix is rejected
	 * in rlSplitR.
	 */
	private boolean split_allowInferredPrefixes = false;
	/**
	 * Together with split_maxInferredPercentage, isAllowableRemainder accepts a leftover only if
	 * it has at least this many characters and at most that percentage of the word, truncated: for
	 * a 10-letter word a 4-letter leftover (40) passes and a 6-letter one (60) fails.
	 */
	private int split_minInferredCompLength = 2;
	private int split_maxInferredPercentage = 50;
	// Minimum number of terms in which inferred components would need to appear
	private int split_minInferredCompTerms = 2;
		
	// Number of times each inferred component string was seen in partial solutions
	private Map<String,Integer> m_MapInferredCompStrings = new HashMap<String, Integer>();
	
	private boolean join_allowDeinflection = true;   // Allow components to deinflect
	/**
	 * When true, a solid form found by getSolidCompound must be an extracted term, otherwise the
	 * join fails.
	 */
	private boolean join_componentsMustBeTerms = true;
	/**
	 * The join is abandoned if any token is shorter than this.
	 */
	private int join_minimumComponentLength = 2;
	private boolean join_skipWordsContainingDigits = true;
	
	/**
	 * Candidate splits per word form that cover every character, filled by analyseSolidCompound
	 * and removed again by selectBestSolution.
	 */
	private Map<String,List<List<String>>> m_mapCompleteSolutions = new HashMap<String,List<List<String>>>();
	/**
	 * Candidates ending or starting with an inferred leftover; selectBestSolution only uses them
	 * when the form has no complete candidate.
	 */
	private Map<String,List<List<String>>> m_mapPartialSolutions = new HashMap<String,List<List<String>>>();

	/**
	 * Chosen split per form; the update methods read it to rewrite term components, and
	 * analyseComponents skips forms already present.
	 */
	private Map<String,List<String>> m_mapBestSolutions;
	
	public CompoundAnalyser(){
	}
	/**
	 * Takes the language from the dictionary and starts with an in-memory best-solutions map,
	 * which the factories below may replace.
	 */
	private CompoundAnalyser(Components components, Dictionary dictionary)
	{
		this.dictionary = dictionary;
		this.lang = dictionary.getLanguage();
		this.components = components;
		
		this.initBestSolutionsMap(false);
	}
	
	/**
	 * Replaces the constructor's in-memory map with a MapDB hash map in a temporary file, which is
	 * closed at JVM shutdown and deleted after close.
	 */
	public static CompoundAnalyser newInstance_DISK(Components components, Dictionary dictionary){
		CompoundAnalyser ca = new CompoundAnalyser(components, dictionary);
		ca.initBestSolutionsMap(true);
		return ca;
	}
	
	public static CompoundAnalyser newInstance_MEMORY(Components components, Dictionary dictionary){
		CompoundAnalyser ca = new CompoundAnalyser(components, dictionary);
		ca.initBestSolutionsMap(false);
		return ca;
	}
	
	@SuppressWarnings("resource")
	private void initBestSolutionsMap(boolean onDisk){
		DB mapDB = null;
		if( onDisk ){
			File mapdbFile = null;
			try {
				mapdbFile = File.createTempFile("bestSolutionsMap", null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mapDB = DBMaker.newFileDB(mapdbFile).closeOnJvmShutdown().transactionDisable().deleteFilesAfterClose().cacheDisable().make();
			this.m_mapBestSolutions = mapDB.createHashMap("bestSolutions").make();
		}
		else {
			mapDB = DBMaker.newMemoryDB().closeOnJvmShutdown().transactionDisable().make();
			this.m_mapBestSolutions = new HashMap<String,List<String>>();
		}
		
	}
	
	public int getMaxCompleteSolutions() { return split_maxCompleteSolutions;}
	public void setMaxCompleteSolutions(int maxCompleteSolutions) {
		this.split_maxCompleteSolutions = maxCompleteSolutions;
	}
	
	/**
	 * The defaults here differ from the analyser's own: the minimum component length is 1 here,
	 * against 2 in the field.
	 */
	public static class Join_Parameters {
		public boolean solidFormMustBeATerm = true;
		public int minimumComponentLength = 1;
		public boolean join_skipWordContainingDigits = true;
		public boolean join_allowDeinflection = true;
	}
	public void setJoinParameters(Join_Parameters params){
		this.join_componentsMustBeTerms = params.solidFormMustBeATerm;
		this.join_minimumComponentLength = params.minimumComponentLength;
		this.join_skipWordsContainingDigits = params.join_skipWordContainingDigits;
		this.join_allowDeinflection = params.join_allowDeinflection;
	}
	
	private boolean analyse_Join(Term term) {
		return analyse_Join(term.getForm());
	}
	
	/**
	 * Returns true when the tokens, in some mix of surface and base forms, concatenate to a known
	 * component; that component's form is then mapped in m_mapBestSolutions to the matching word
	 * list, so later updates split it into those words.
	 */
	private boolean analyse_Join(String termForm) {
		if(this.join_skipWordsContainingDigits==true && StringUtil.containsDigit(termForm) ) return false;
		
		List<String> tokens = MorphoUtils.tokenize(termForm, dictionary.getGroupingWordSeparatorRegex());
		Component solidCompound = findSolidCompoundAndFlagAsBestSolution(tokens);
		return solidCompound != null;
	}
	
	/**
	 * maxSplitSize defaults to 3 here, against 4 in the analyser; setSplitParameters copies these
	 * seven fields and leaves the inferred-component settings and the complete-solution cap
	 * unchanged.
	 */
	public static class Split_Parameters {
		public boolean componentsMustBeTerms = true;
		public boolean skipWordsContainingDigits = true;
		public int minNbOcc = 5;
		public int minimumComponentLength = 3;
		public int maxSplitSize = 3;
		public boolean useLeftToRightAnalysis = true;
		public boolean useRightToLeftAnalysis = true;
	}
	
	/**
	 * Works on the components set at construction and rewrites no terms; updateComponents does
	 * that per term afterwards.
	 */
	public void analyse_Split() {
		analyseComponents();
	}

	public void setSplitParameters(Split_Parameters params){
		this.split_minNbOcc = params.minNbOcc;
		this.split_componentsMustBeTerms = params.componentsMustBeTerms;
		this.split_skipWordsContainingDigits = params.skipWordsContainingDigits;
		this.split_minimumComponentLength = params.minimumComponentLength;
		this.split_useLeftToRightAnalysis = params.useLeftToRightAnalysis;
		this.split_useRightToLeftAnalysis = params.useRightToLeftAnalysis;
		this.split_maxSplitSize = params.maxSplitSize;
	}
	
	private int analyse_Update(Term term) {
		return updateComponents(term);
	}

	/**
	 * Records any solid-form join for the term, then rewrites the term's components from the
	 * best-solution map, returning how many components were split.
	 */
	public int analyse(Term term) {
		analyse_Join(term);
		return updateComponents(term);
	}
	
	/**
	 * Only a found solid form is stored, and its key is the component's own form, not the term's.
	 */
	private Component findSolidCompoundAndFlagAsBestSolution(List<String> tokens ) {
		ComponentWithWords result = getSolidCompound(tokens);
		if( result != null ){
			m_mapBestSolutions.put(result.component.getForm(), result.returnedWords);
			return result.component;
		}
			
		return null;
	}
	
	/**
	 * Pairs the solid component with the words, possibly base forms, whose concatenation matched
	 * it.
	 */
	private static class ComponentWithWords {
		Component component = null;
		List<String> returnedWords = null;
		
		ComponentWithWords(Component component, List<String> returnedWords){
			this.component = component;
			this.returnedWords = returnedWords;
		}
	}
	
	// Deal with a solid-form compound against a components DB
	private ComponentWithWords getSolidCompound(List<String> tokens) {
		// A single token cannot be joined into a solid form
		if( tokens.size() == 1 )
			return null;  // nothing to analyse...
		
		// Any token shorter than join_minimumComponentLength ends the join for the whole term.
		for (String token : tokens){
			if (token.length() < this.join_minimumComponentLength )
				return null;	 // don't even bother checking
		}	
		
		// Keys hold every combination of each token and its base forms, separated by spaces so the
		// matching words can be recovered later.
		List<String> generatedKeys = new ArrayList<String>();
		generateKeys("", tokens, 0, generatedKeys);

		// Keys are tried in generation order and the first hit decides: if that component is not
		// an extracted term while terms are required, null is returned without trying later keys.
		for( int i=0; i<generatedKeys.size(); ++i ){
			String keyWithSpaces = generatedKeys.get(i);
			// Example: tokens [data, bases] where bases has base form base yield keys 'data bases'
			// then 'data base', looked up as databases and database.
			String key = keyWithSpaces.replaceAll(" ", "");
			Component solidCompound = this.components.get(key);
			if( solidCompound != null ){
				if (solidCompound.isExtractedTerm() == false && this.join_componentsMustBeTerms == true)
					return null;
				else {
					return new ComponentWithWords(solidCompound, Arrays.asList(keyWithSpaces.split(" ")));
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Depth-first over token positions: at each index the surface word is tried first, then each
	 * differing base form from getHAS_BASE. The first key is therefore always the original tokens,
	 * and the number of keys is the product of the choices per token.
	 */
	private void generateKeys(String keyPrefix, List<String> words, int index, List<String> generatedKeys){
		if( index>=words.size() ) {
			generatedKeys.add(keyPrefix);
			return;
		}
		String word = words.get(index);
		{
			String keyPrefix2 = keyPrefix;
			keyPrefix2 += (keyPrefix.isEmpty() ? word : (" "+word));
			generateKeys(keyPrefix2, words, index+1, generatedKeys);
		}
		
		// With deinflection off, only the single surface key is produced.
		if( this.join_allowDeinflection==false )
			return;
		
		Component comp = this.components.get(word);
		if( comp != null ){
			for( Component baseComp : this.components.getHAS_BASE(comp) ){
				String baseForm = baseComp.getForm();
				// Skipping a base identical to the word avoids a duplicate key.
				if( baseForm.equals(word) ) continue;
				
				String keyPrefix2 = keyPrefix;
				keyPrefix2 += (keyPrefix.isEmpty() ? baseForm : (" "+baseForm));
			
				generateKeys(keyPrefix2, words, index+1, generatedKeys);
			}
		}
	}
	
	/**
	 * Builds a new component list for the term: components without a best solution are kept, and
	 * the others are replaced in place by the pieces of their solution. Returns the number of
	 * components split, not the number of pieces added.
	 */
	public int updateComponents(Term term)
	{
		List<Component> replacementComponents = new ArrayList<Component>();
		int nbComponentsSplit = 0;
		for( Component termComponent : term.getComponents() ){
			List<String> bestSolution = m_mapBestSolutions.get(termComponent.getForm());
			
			if( bestSolution==null){  // no need for split
				replacementComponents.add(termComponent);
			}
			else {
				// Example: solution [foot, s, ball] with s a link morpheme gives [foot, ball]; a
				// link morpheme in first or last place is kept.
				for (int i = 0; i < bestSolution.size(); i++)
				{
					String sComp = bestSolution.get(i);
					// Omit link morphemes between inner components
					if ((i > 0) && (i < bestSolution.size()-1) && dictionary.isLinkMorpheme(sComp) )
						continue;
					
					// Pieces not yet known, such as inferred leftovers, are created so that every
					// piece maps to a component.
					Component comp = this.components.get(sComp);
					if (comp == null)
						comp = this.components.getOrCreate(sComp);
					replacementComponents.add(comp);
				}
				++nbComponentsSplit;
			}
		}
		// The term always gets a fresh list, even when nothing was split.
		term.setComponents(replacementComponents);
		
		return nbComponentsSplit;
	}
	
	/**
	 * Older path: analyses only single-component terms by their whole form, chooses solutions only
	 * for those forms, and replaces the whole component list of each uniterm that got one.
	 */
	public int analyse_OLD(Terms terms) {	
		this.dictionary = terms.getDictionary();
		this.components = terms.getComponents();
		for( Term term : terms ){
			if (term.isUniterm())
				analyseUniterm(term);
		}

		selectBestSolutions(terms);

		int termsUpdated = updateTermComponents(terms);
		
		return termsUpdated;
	}
	
	/**
	 * Adopts the dictionary and components of the given terms, splits every component form,
	 * chooses the best solution for each, then rewrites the components of every term. The returned
	 * count comes from updateTermComponents_v2, which counts split components.
	 */
	public int analyse(Terms terms) {	
		this.dictionary = terms.getDictionary();
		this.components = terms.getComponents();
		Iterator<Component> iterComp = this.components.getComponents();
		while( iterComp.hasNext() ){
			Component comp = iterComp.next();
			analyseComponent(comp);
		}

		selectBestSolutions(this.components);

		int termsUpdated = updateTermComponents_v2(terms);
		
		return termsUpdated;
	}
	
	/**
	 * Components already holding a best solution are skipped. Each word's candidates are reduced
	 * to a best solution straight away, so the intermediate maps hold at most one word's
	 * candidates at a time.
	 */
	public void analyseComponents() {
		Iterator<Component> iterComp = this.components.getComponents();
		while( iterComp.hasNext() ){
			Component component = iterComp.next();
			if( getBestSolution(component.getForm()) == null ){
				analyseComponent(component);
				selectBestSolution(component.getForm());  // remove partial and complete solutions
			}
		}
	}
	

	
	/**
	 * Only uniterm forms are settled, matching analyseUniterm.
	 */
	private void selectBestSolutions(Terms terms) {
		for( Term term : terms ){
			 if (term.isUniterm())
					selectBestSolution(term.getForm());
		}
	}
	
	/**
	 * Settles every component form; forms with no stored candidates end with nothing recorded.
	 */
	private void selectBestSolutions(Components components) {
		Iterator<Component> iterComp = components.getComponents();
		while( iterComp.hasNext() ){
			Component comp = iterComp.next();
			selectBestSolution(comp.getForm());
		}
	}
	
	private void clearIntermediateSolutions(String form){
		this.m_mapCompleteSolutions.remove(form);
		this.m_mapPartialSolutions.remove(form);
	}
	
	/**
	 * Complete candidates win outright, and partial ones are only consulted when the form has
	 * none. An empty result, when every candidate scored -1, records nothing, and the candidates
	 * are dropped in every case.
	 */
	private void selectBestSolution(String form) {
		List<List<String>> solutions = m_mapCompleteSolutions.get(form);  // need complete solutions
		if (solutions == null)
			solutions = m_mapPartialSolutions.get(form);  // no complete solution
		if (solutions != null) // partial solutions fallback
		{
			List<String> bestSolution = getBestSolution(solutions);
			if (!bestSolution.isEmpty()){
				m_mapBestSolutions.put(form, bestSolution);
			}

		}
		
		clearIntermediateSolutions(form);
	}
	
	/**
	 * Unlike updateComponents, this replaces the uniterm's entire component list with the split of
	 * its own form, and it counts terms, not components.
	 */
	private int updateTermComponents(Terms terms)
	{
		int termsUpdated = 0;
		
		for( Term term : terms ){
			if( !term.isUniterm() ) continue;
			
			List<String> bestSolution = m_mapBestSolutions.get(term.getForm());
			if( bestSolution!=null ){
				List<Component> components = new ArrayList<Component>();
				for (int i = 0; i < bestSolution.size(); i++)
				{
					String sComp = bestSolution.get(i);
					// Omit link morphemes between inner components
					if ((i > 0) && (i < bestSolution.size()-1) && dictionary.isLinkMorpheme(sComp) )
						continue;
					
					Component comp = this.components.get(sComp);
					if (comp == null)
						comp = this.components.getOrCreate(sComp);
					components.add(comp);
				}
				
				term.setComponents(components);
				++termsUpdated;
			}
		}
		
		return termsUpdated;
	}
	
	/**
	 * Counts every split component across all terms, so a term with two split components adds two.
	 */
	private int updateTermComponents_v2(Terms terms)
	{
		int termsUpdated = 0;
		
		for( Term term : terms ){
			
			List<Component> replacementComponents = new ArrayList<Component>();

			for( Component termComponent : term.getComponents() ){
				List<String> bestSolution = m_mapBestSolutions.get(termComponent.getForm());

				if( bestSolution == null ){  // no need for split
					replacementComponents.add(termComponent);
					continue;
				}

				for ( int i=0; i< bestSolution.size(); i++)
				{
					String sComp = bestSolution.get(i);
					// Omit link morphemes between inner components
					if ((i > 0) && (i < bestSolution.size()-1) && dictionary.isLinkMorpheme(sComp) )
						continue;

					Component comp = this.components.get(sComp);
					if (comp == null)
						comp = this.components.getOrCreate(sComp);
					replacementComponents.add(comp);
				}
				++termsUpdated;
			}

			term.setComponents(replacementComponents);
		}

		return termsUpdated;
	}
	
	private void analyseUniterm(Term term)
	{
		assert(term.getNbComponents()==1);
		analyseSolidCompound(term.getForm());
	}
	
	private void analyseComponent(Component component)
	{
		analyseSolidCompound(component.getForm());
	}
	
	/**
	 * Records candidates for one form; nothing is stored when a guard fires or no candidate is
	 * found, so selectBestSolution then leaves the form without a best solution.
	 */
	private void analyseSolidCompound(String termForm) {
		// A skipped word could not split left to right anyway: findPrefixes never offers the whole
		// word, and any attested first piece needs at least the minimum length.
		if( termForm.length() <= split_minimumComponentLength )
			return;
		if( this.split_skipWordsContainingDigits==true && StringUtil.containsDigit(termForm) )
			return;
		if( this.dictionary.isUnbreakableComponent(termForm) )
			return;

		List<List<String>> vCompleteSolutions = new ArrayList<List<String>>();
		List<List<String>> vPartialSolutions = new ArrayList<List<String>>();

		if (this.split_useLeftToRightAnalysis){
			lrSplitR(termForm, new ArrayList<String>(), vCompleteSolutions, vPartialSolutions);
		}
		// Right-to-left runs only when left-to-right produced no candidate at all, complete or
		// partial.
		if (this.split_useRightToLeftAnalysis && (vCompleteSolutions.isEmpty() && vPartialSolutions.isEmpty()) ){
			rlSplitR(termForm, new LinkedList<String>(), vCompleteSolutions, vPartialSolutions);
		}
		if (!vCompleteSolutions.isEmpty()){
			m_mapCompleteSolutions.put(termForm, vCompleteSolutions);
		}
		if (!vPartialSolutions.isEmpty()){
			m_mapPartialSolutions.put(termForm, vPartialSolutions);
		}
		
	}
	
	// TODO: See if possible to tidy recursive routine
	// Try to get whole word as a series of prefixes
	int lrSplitR(String sTerm, List<String> currentSolution, List<List<String>> completeSolutions, List<List<String>> partialSolutions){
		// Each call extends currentSolution, whose joined length gives the next start index. It
		// returns 1 when done, 0 for too many pieces, and -1 once the complete-solution cap is
		// hit, which every caller passes straight up to stop the search.
		if( currentSolution.size() > this.split_maxSplitSize )
			return 0;
		if( completeSolutions.size() >= split_maxCompleteSolutions ){
			log.debug("Exceeded maximum complete solutions ("+split_maxCompleteSolutions+") for word: "+sTerm);
			return -1;
		}
		// Example: for airport with [air] so far, startIndex is 3, so the next prefixes start at
		// the p.
		int startIndex = getSolutionLength(currentSolution);
		if( startIndex==sTerm.length() ){ // complete solution
			completeSolutions.add(currentSolution);
			return 1;
		}
		
		// find the prefix given the current start index
		List<String> prefixes = findPrefixes(sTerm, startIndex);
		// A leftover is only taken when no attested prefix fits at this point; with
		// split_allowInferredComponents false, as initialised, isAllowableRemainder refuses it and
		// no partial candidate arises.
		if( prefixes.isEmpty() && isAllowableRemainder(sTerm.length(), sTerm.length() - startIndex)){
			String inferredSuffix = sTerm.substring(startIndex);  // [startIndex]->end
			if (isAllowableSuffix(inferredSuffix)){
				// currentSolution is a copy made by the caller, or a new list at the top level, so
				// appending changes no other candidate.
				currentSolution.add(inferredSuffix);
				recordPartialSolutionLR(currentSolution);
				partialSolutions.add(currentSolution);
			}
		}
		else {
			for( String prefix : prefixes ){
				// Each branch copies the list so that sibling prefixes do not share pieces.
				List<String> updatedSolution = new ArrayList<String>(currentSolution);
				updatedSolution.add(prefix);
				int result = lrSplitR(sTerm, updatedSolution, completeSolutions, partialSolutions);
				
				if( result < 0 )
					return -1;
			}
		}
		
		return 1;
	}
	
	// Try to get whole word as a series of suffixes, starting from the end
	void rlSplitR(String sTerm, LinkedList<String> currentSolution, List<List<String>> completeSolutions, List<List<String>> partialSolutions)
	{
		// Mirror of lrSplitR working from the end: pieces are pushed at the head so the list stays
		// in word order. It has no piece limit and returns nothing; once the cap is reached, every
		// later call returns at once.
		if( completeSolutions.size() >= split_maxCompleteSolutions ){
			log.debug("Exceeded maximum complete solutions ("+split_maxCompleteSolutions+") for word: "+sTerm);
			return;
		}
		
		// Example: for airport with [port] so far, endIndex is 3, so suffixes ending before index
		// 3 are tried next.
		int endIndex = sTerm.length() - getSolutionLength(currentSolution);
		if( endIndex==0){ // complete solution
			completeSolutions.add(currentSolution);
			return;
		}
		List<String> suffixes = findSuffixes(sTerm, endIndex);
		if( suffixes.isEmpty() && isAllowableRemainder(sTerm.length(), endIndex) ){
			String prefix = sTerm.substring(0, endIndex);
			if (isAllowablePrefix(prefix)){
				currentSolution.push(prefix);   // Insert at head
				recordPartialSolutionRL(currentSolution);
				partialSolutions.add(currentSolution);
			}
		}
		else {
			for( String suffix : suffixes ){
				LinkedList<String> updatedSolution = new LinkedList<String>(currentSolution);
				updatedSolution.push(suffix);   // Insert at head
				rlSplitR(sTerm, updatedSolution, completeSolutions, partialSolutions);
				
			}
		}
	}
	
	// Get total length of all components in the current solution series
	private int getSolutionLength(List<String> solution) {
		int len = 0;
		for( String sComp : solution )
			len += sComp.length();
		return len;
	}
	

	// Record the inferred suffix ending a left-to-right partial solution
	private void recordPartialSolutionLR(List<String> components) {
		// Only the last piece, the inferred suffix, is counted.
		for( int j=0; j<components.size(); ++j ){
			String sComp = components.get(j);
			if (j==components.size()-1)  // keep track of any affixes at end of word
			{
				incrementInferredCompStrings(sComp);
			}
		}
	}
	// Record the inferred prefix starting a right-to-left partial solution
	private void recordPartialSolutionRL(List<String> components) {
		// Only the first piece, the inferred prefix, is counted.
		for( int j=0; j<components.size(); ++j ){
			String sComp = components.get(j);
			if (j==0)  // keep track of any affixes at start of word
			{
				incrementInferredCompStrings(sComp);
			}
		}
		
	}

	/**
	 * Example: with inferred components allowed, a 7-letter word leaving 3 letters gives 100*3/7 =
	 * 42 after truncation, which is within 50, and 3 is at least 2, so the leftover is accepted.
	 */
	private boolean isAllowableRemainder(int termLength, int affixLength) {
		if (this.split_allowInferredComponents) {
			int iAffixPercent =  (int)(100.0f * ((float)affixLength / (float)termLength ) );
			return affixLength >= this.split_minInferredCompLength && iAffixPercent <= this.split_maxInferredPercentage;
		}
		else // Default condition: don't allow any suffixes, whatever's left
			return false;
	}
	
	/**
	 * Also screens attested pieces: unless inferred suffixes are allowed, any string the
	 * dictionary lists as a suffix is refused.
	 */
	private boolean isAllowableSuffix(String inferredSuffix) {
		return this.split_allowInferredSuffixes || !dictionary.isSuffix(inferredSuffix);
	}
	private boolean isAllowablePrefix(String inferredPrefix) {
		return this.split_allowInferredPrefixes || !dictionary.isPrefix(inferredPrefix);
	}
	/**
	 * These counts feed scoreSolution; the map is never cleared, so counts build up over every
	 * word this instance analyses.
	 */
	private void incrementInferredCompStrings(String sComp) {
		Integer cnt = this.m_MapInferredCompStrings.get(sComp);
		this.m_MapInferredCompStrings.put(sComp, cnt == null ? 1 : cnt + 1);
	}
	
	// Find prefixes of sTerm beyond iStart
	// Essentially does a sliding window over [i..j)
	private List<String> findPrefixes(String sTerm, int iStart)
	{
		List<String> vAffixIndexes = null;
		int iLen = sTerm.length();
		
		if (iStart >= iLen)
			return Collections.emptyList();
		
		// Example for airport from index 0: the candidates are a, ai, air, airp, airpo and airpor,
		// and airport itself is excluded by the break.
		for (int i = iStart; i < iLen; i++)
		{
			if (iStart == 0 && i + 1 == iLen)
				break;  // <-- This condition avoids the whole [0,len) being considered as a potential prefix
			
			// A link morpheme is accepted regardless of length or counts, but only strictly inside
			// the word: not at the start and not reaching the end.
			String sComp = sTerm.substring(iStart, i+1);
			// Add all links between rest of words
			if ( (iStart > 0) && (iStart + sComp.length() < iLen) && (dictionary.isLinkMorpheme(sComp)) && sComp.length() < iLen )
			{
				if (vAffixIndexes == null)
					vAffixIndexes = new ArrayList<String>();
				vAffixIndexes.add(sComp);
			}
			else if (isAllowableAttestedComponent(sComp))
			{
				if (vAffixIndexes == null)
					vAffixIndexes = new ArrayList<String>();
				vAffixIndexes.add(sComp);
			}
		} // for
		// Returns the shared empty list when nothing matched, so callers must not add to it.
		return vAffixIndexes == null ? Collections.<String>emptyList() : vAffixIndexes;
	}
	
	// Find suffixes of sTerm up to iEnd
	// Essentially does a sliding window over [i..j)
	private List<String> findSuffixes(String sTerm, int iEnd)
	{
		List<String> suffixes = new ArrayList<String>();
		int iLen = sTerm.length();
		
		if (iEnd <= 0)
			return Collections.emptyList();
		
		// Windows end at iEnd and grow leftwards; for airport with iEnd 7 they are t, rt, ort,
		// port, rport and irport, never the whole word.
		for (int i = iEnd - 1; i >= 0; i--)
		{
			if (iEnd == iLen && i == 0)
				break;  // <-- This condition avoids the whole [0,len) being considered as a potential suffix
			
			// Link morphemes qualify only when they neither start the word nor reach its end.
			String sComp = sTerm.substring(i, iEnd);
			// Add all links between rest of words
			if ( (i > 0) && (iEnd < iLen) && (dictionary.isLinkMorpheme(sComp)) )
			{
				suffixes.add(sComp);
			}
			else if (isAllowableAttestedComponent(sComp))
			{
				suffixes.add(sComp);
			}
		} // for
		return suffixes;
	}
	
	// Turn a vector of split points (e.g. [0 3 4 7]) for the word 'airport'
	// into series of strings (e.g. ['air' 'p' 'ort'])
	private List<String> solutionToStrings(String sTerm, List<Integer> vSolution)
	{
		// Each adjacent pair of split points delimits one piece, so n points give n-1 pieces, and
		// fewer than two give an empty list.
		List<String> components = null;
		assert(vSolution.size() % 2 == 0);
		
		for (int i = 0; i < vSolution.size() - 1; i++)
		{
			int iFirst = vSolution.get(i);
			int iLast = vSolution.get(i+1);
			String component = sTerm.substring(iFirst, iLast);
			if (components == null)
				components = new ArrayList<String>();
			components.add(component);
		}
		return components == null ? Collections.<String>emptyList() : components;
	}
	
	private boolean isAllowableAttestedComponent(String sAffix)
	{
		if (sAffix.length() < split_minimumComponentLength)
			return false;
		if (dictionary.isUnusableComponent(sAffix))
			return false;
		if (isAllowableSuffix(sAffix)==false)
			return false;
		if( this.dictionary.isIgnorableComponent(sAffix) )
			return false;
		
		// The piece must be a known component, also an extracted term when
		// split_componentsMustBeTerms is set, with at least split_minNbOcc occurrences.
		Component comp = this.components.get(sAffix);
		if (comp == null)
			return false;
		if (this.split_componentsMustBeTerms && !comp.isExtractedTerm())
			return false;
		if (comp.getNbOcc() < split_minNbOcc)
			return false;
		return true;
	}
	
	/**
	 * Null when the form has no chosen split.
	 */
	List<String> getBestSolution(String wordForm) {
		return this.m_mapBestSolutions.get(wordForm);
	}
	
	/**
	 * Writes each form with its chosen split to standard output, then the total.
	 */
	public void printBestSolutions() {
		int nbBest = 0;
		for( String compound: this.m_mapBestSolutions.keySet() ){
			System.out.println(compound + " => " + this.m_mapBestSolutions.get(compound));
			++nbBest;
		}
		System.out.println(nbBest+" best solutions found");
	}
	
	// TODO tidy up precedence behaviour
	private List<String> getBestSolution(List<List<String>> solutions) {
		if (solutions.isEmpty())
			return Collections.emptyList();

		// Starting at -1 means a candidate scoring -1 is never chosen: it is not above the
		// maximum, and the size test against -1 fails. If every candidate scores -1, the result is
		// empty.
		int iMaxScore = -1;
		List<String> bestSolution = null;
		int iBestSize = -1;

		for (List<String> solution : solutions) {
			int iScore = scoreSolution(solution);
			int iSize = solution.size();
			// Ties on score go to the candidate with fewer pieces; among candidates of equal score
			// and size, the first one seen stays.
			if ( (iScore > iMaxScore) || 
				     (iScore == iMaxScore && iSize < iBestSize)) {
				iMaxScore = iScore;
				bestSolution = solution;
				iBestSize = iSize;
			}
		}
		
		return bestSolution == null ? Collections.<String> emptyList() : bestSolution;
	}

	/**
	 * The score is the sum of getNbTerms over known pieces, skipping link morphemes. An unknown
	 * piece uses its inferred-leftover count instead, and a count below split_minInferredCompTerms
	 * makes the whole candidate score -1. Example: [air, port] with 12 and 30 terms scores 42.
	 */
	private int scoreSolution(List<String> vSolution){
		int nbComponents = vSolution.size();

		int iSumNbTerms = 0;
		int iSumNbDocs = 0;
		Component pComp;
		for( String sComp : vSolution ){
			if( this.dictionary.isLinkMorpheme(sComp) )
				continue;

			pComp = this.components.get(sComp);
			if (pComp != null)
			{
				iSumNbTerms += pComp.getNbTerms();
			}
			else
			{
				int iFreqInferredComp = this.m_MapInferredCompStrings.get(sComp);
				if (iFreqInferredComp < this.split_minInferredCompTerms)
					return -1;
				iSumNbTerms += iFreqInferredComp;
				++iSumNbDocs;
			}
		}

		int iScore = iSumNbTerms;

		return iScore;
	}
	
	/**
	 * Reads UTF-8 lines, trims each and keeps all of them, blank ones included; on an IOException
	 * the error is printed and the words read so far are returned.
	 */
	public static List<String> loadWords(InputStream gowords) {
		int maxGoWordLengthFound = 0;
		
		List<String> words = new ArrayList<String>();
		
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(gowords, "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if(trimmed.length() > maxGoWordLengthFound)
					maxGoWordLengthFound = trimmed.length();
				
				words.add(trimmed);
			}
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
			
		return words;
	}

	
	/**
	 * Loads up to a million words from a local list into disk-backed components, then runs the
	 * split analysis with a disk-backed analyser.
	 */
	private static void test() throws FileNotFoundException, GrouperException{
		Dictionary dictionary = new Dictionary(Language.en);
		
		Components components = Components.newInstance_DISK(dictionary);
		
		
		PerfTimer timer = new PerfTimer();
		timer.start();
		
		String bigFilePath = "./testData/gwordlist_wiki_clean.txt";
		log.info("Loading globalwordlist... ");
		int maxWords = 1000000;
		int nbLines = components.test_loading(bigFilePath, maxWords);
		log.info("Loaded "+nbLines+" words");
		
		
		CompoundAnalyser compoundAnalyser = null;
		
		boolean useDisk = true;
		if( useDisk ){
			compoundAnalyser = newInstance_DISK(components, dictionary);
		}
		else {
			compoundAnalyser = newInstance_MEMORY(components, dictionary);
		}
		
		
		log.info("Comound analysis (split) ...");
		compoundAnalyser.analyse_Split();
		log.info("Compound analysis (Split) completed");
		
	}
	
	
	/**
	 * Runs test; a missing input file is printed rather than rethrown.
	 */
	public static void main(String[] args) throws StorageException, GrouperException{
		try {
			test();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
}
