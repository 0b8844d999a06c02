package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects routines shared by the word normalizer steps.
 * 
 */
public class WordNormalizerHelper
{

	private WordNormalizerParams wordNormalizerParams;
	private Dictionary dictionary;


	public WordNormalizerHelper()
	{ }

	public WordNormalizerHelper(Dictionary dictionary, WordNormalizerParams params)
	{
		this.dictionary = dictionary; 
		this.wordNormalizerParams = params; 
	}

	public WordNormalizerParams getParams() {
		return wordNormalizerParams;
	}
	public void setParams(WordNormalizerParams params) {
		this.wordNormalizerParams = params;
	}

	public static String stripPathFlag(String maybeFlaggedWord)
	{
		if (maybeFlaggedWord.endsWith(SuffixStripperHelper.derivationFlag))
		{
			return maybeFlaggedWord.substring(0, maybeFlaggedWord.length() - SuffixStripperHelper.derivationFlag.length()); 
		}
		else if (maybeFlaggedWord.endsWith("L"))
		{
			// strip the flag letter, the separator and the single digit path length
			return maybeFlaggedWord.substring(0, maybeFlaggedWord.length() - (SuffixStripperHelper.inflectionFlagLetter.length() + 2)); 
		}
		else return maybeFlaggedWord; 
	}

	public static String getLastPathElement(List<String> path)
	{
		if (path.isEmpty()) return "";
		return path.get(path.size()-1);
	}


	// =========================================================================
	/**
	 * Methods related to the suffix stripper. 
	 *
	 */

	public class SuffixStripperHelper
	{
		/**
		 * Flagged word forms look like "mouse_2L" for inflections
		 * and "mouse_R" for derivations.
		 */

		public static final String derivationFlag = "_R"; 
		public static final String inflectionFlagSeparator = "_"; 
		public static final String inflectionFlagLetter = "L"; 

		private WordNormalizerParams.SuffixStripperParams params;

		// =====================================================				
		// Constructors 
		// =====================================================			

		public SuffixStripperHelper()
		{ 
			this.params = wordNormalizerParams.getSuffixStripperParams();
		}
		
		public void setComponentLinkerParams(WordNormalizerParams.SuffixStripperParams componentLinkerParams)
		{
			this.params = componentLinkerParams;
		}
		public WordNormalizerParams.SuffixStripperParams getParams() {
			return params;
		}

		
		public void setParams(WordNormalizerParams.SuffixStripperParams params)
		{
			this.params = params;
		}


		public boolean lastElementInPathIsDeinflected(List<String> path)
		{
			String lastElementOnPath = path.isEmpty()? "" : path.get(path.size()-1);

			if (!lastElementOnPath.isEmpty()) return lastElementOnPath.endsWith(inflectionFlagLetter);
			else return false;
		}

		public boolean canDeinflectWord(List<String> path)
		{

			if (params.ALLOW_MULTI_STEP_DEINFLECTION) 
			{
				return true;
			}
			else
			{
				return !lastElementInPathIsDeinflected(path); 
			}
		}

		public boolean isDictionaryWord(String word)
		{
			return params.IGNORE_DIACRITICS? 
					dictionary.isGoWord(word) :
						dictionary.isGoWordStrict(word);
		}


		public List<String> getLemmas(String word)
		{

			List<String> targets = null; 

			for (String lemma : dictionary.getLemmaList(word))
			{
				if (targets == null) targets = new ArrayList<String>();
				targets.add(lemma); 
			}
			return targets==null? Collections.<String>emptyList() : targets;
		}


		/**
		 * Returns the lemma of the word, with diacritics stripped if
		 * the params say so, or null if the lemma is the word itself.
		 * @param word
		 * @return
		 */
		public String getLemma(String word)
		{
			String lemma = dictionary.getLemma(word); 
			
			if (!lemma.equals(word)) {
				if (params.isIGNORE_DIACRITICS()) {
					lemma = dictionary.stripDiacritics(lemma);
				}
			}
			else 
				return null;

			return lemma;
		}


		public List<String> getRoots(String word)
		{

			List<String> targets = null; 			

			for (String root : dictionary.getRoots(word))
			{
				if (!root.equals(word))
				{	
					if (targets == null) targets = new ArrayList<String>();
					targets.add(root); 
				}
			}
			return targets==null? Collections.<String>emptyList() : targets;
		}

		public List<String> getTargetsWithFlags(String word)
		{

			List<String> targets = new ArrayList<String>(); 
			int nth = 1; 

			for (String lemma : dictionary.getLemmaList(word))
			{
				if (params.IGNORE_DIACRITICS) { 
					lemma = dictionary.stripDiacritics(lemma);
				}
				targets.add(lemma + inflectionFlagSeparator + nth + inflectionFlagLetter); 
				if (nth < 9) nth++; 
			}

			if (params.isUSE_DERIVATION())
			{
				for (String root : getRoots(word))
				{
					if (params.IGNORE_DIACRITICS) { 
						root = dictionary.stripDiacritics(root);			
					}
					targets.add(root + derivationFlag);				
				}
			}
			return targets; 
		}


		/**
		 * <p>
		 * Adds links HAS_BASE and HAS_LEAD to the components.
		 * HAS_BASE points to the last element of the initial run of
		 * inflection items in the path; HAS_LEAD points to the last
		 * element of the whole path, unless it equals the base.
		 * </p>
		 * @param sourceForm
		 * @param path
		 * @param componentLinks
		 */
		public void makeLinks(String sourceForm, List<String> path, List<WordLink> componentLinks)
		{
			assert(params.isSHOW_FLAGS());
			
			if (path.isEmpty()) return;

			// looking for HAS_BASE
			
			String targetForm = "";
			
			List<String> initialInflectionPath = getLongestsInitialInflectionPath(path);
			if (!initialInflectionPath.isEmpty())
			{
				String lastItem = initialInflectionPath.get(initialInflectionPath.size()-1);
				targetForm = stripPathFlag(lastItem);
				componentLinks.add(new WordLink(sourceForm, LinkType.HAS_BASE, targetForm));
			}
			
			// looking for HAS_LEAD
			
			String lastItem = path.get(path.size()-1);
			String targetFormLead = stripPathFlag(lastItem);
			if (!targetFormLead.equals(targetForm)) // do not copy the HAS_LEAD from the HAS_BASE
			{
				componentLinks.add(new WordLink(sourceForm, LinkType.HAS_LEAD, targetFormLead));
			}
		}

		private List<String> getLongestsInitialInflectionPath(List<String> path)
		{
			List<String> inflectionItems = new ArrayList<String>(path.size());
			for (	String pathItem : path) {
				if (pathItem.endsWith("L")) 
					{ inflectionItems.add(pathItem); }
				else 
					{ break; }
			}
			return inflectionItems;
		}


	}

	// =========================================================================

	/**
	 * Methods related to CompoundAnalyserSplit. 
	 *
	 */

	public class CompoundAnalyserSplitHelper
	{
		private WordNormalizerParams.CompoundAnalyserSplitParams params;

		public Set<String> linkMorphemes;



		//=====================================================				
		// Constructors 
		//=====================================================			

		/**
		 * Construct from the instances of word normalizer and compound analyser params.
		 * Collect the link morphemes in the dictionary and store them in the helper in
		 * case they are to be used for splitting.
		 */

		public CompoundAnalyserSplitHelper()
		{ 
			this.params = wordNormalizerParams.getCompoundAnalyserSplitParams();
			this.linkMorphemes = dictionary.getLinkMorphemes(); 			
		}

		public WordNormalizerParams.CompoundAnalyserSplitParams getParams() {
			return params;
		}


		/**
		 * Returns index of the first character after a contiguous sequence of numbers
		 * starting at the given index, assuming that there is such a number.
		 * E.g., returns 4 for the word "2012machin", starting at 1.
		 * If there is no number at the index start, returns start.
		 * @param term
		 * @param start
		 * @return
		 */

		int getNumberStartingAt(String term, int start) 
		{
			int i = start; 
			while (i<term.length() && Character.isDigit(term.charAt(i))) i++;
			return i; 
		}


		/**
		 * Returns the first MIN_COMPONENT_LENGTH characters of the word,
		 * or null if the word is shorter.
		 * E.g., for min length of 3, "mache" => "mac"  
		 * @param word
		 * @return
		 */

		String makeKey(String word)
		{
			String key = null;

			if (word.length()>=params.MIN_COMPONENT_LENGTH)
			{
				key = word.substring(0, params.MIN_COMPONENT_LENGTH);
			}

			return key;
		}

		/**
		 * 
		 * @param compound
		 * @param suffixStartsAt
		 * @return
		 */

		String getNumberPrefix(String compound, int suffixStartsAt)
		{

			if ((params.ALLOW_DIGITS_IN_COMPOUND==WordNormalizerParams.Position.ANYWHERE) ||
					(params.ALLOW_DIGITS_IN_COMPOUND==WordNormalizerParams.Position.START && suffixStartsAt==0))
			{				
				int end = getNumberStartingAt(compound, suffixStartsAt); 
				if (end > suffixStartsAt)
				{
					String number = compound.substring(suffixStartsAt, end);
					return number;
				}
			}
			return ""; 
		}


		public boolean isCandidateComponentOrCompound(String word)
		{
			return  word.length() >= params.MIN_COMPONENT_LENGTH &&
					!(params.ALLOW_DIGITS_IN_COMPOUND==WordNormalizerParams.Position.NOWHERE 
					&& StringUtil.containsDigit(word)) &&
					( params.COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES && 
					  word.length()>=params.MIN_LENGTH_FOR_DICTIONARY_SUFFIX_COMPONENT  
					  || 
					  !dictionary.isSuffix(word) ) && 
					!dictionary.isUnusableComponent(word);
		}




		public boolean isLongEnoughToBeACompound(String word)
		{
			if (params.ALLOW_DIGITS_IN_COMPOUND!=WordNormalizerParams.Position.NOWHERE && 
					StringUtil.containsDigit(word))
			{
				return word.length() >= params.MIN_COMPONENT_LENGTH;
			}
			else
			{
				return word.length() >= params.MIN_NB_COMPONENTS * params.MIN_COMPONENT_LENGTH;	
			}
		}




		int getMaxNbComponents()
		{
			return params.MAX_NB_COMPONENTS;
		}

		public boolean isCandidateCompound(String word, long nbOcc, boolean isTerm)
		{
			return  isLongEnoughToBeACompound(word)
					&& nbOcc >= params.MIN_COMPOUND_NBOCC
					&& !StringUtil.isPositiveInteger(word)
					&& ( params.COMPOUNDS_MAY_BE_DICTIONARY_WORDS || !isDictionaryWord(word));
		}




		boolean isCandidateComponent(String word, long nbOcc, boolean isTerm)
		{
			return  nbOcc >= params.MIN_COMPONENT_NBOCC 
					&& word.length() >= params.MIN_COMPONENT_LENGTH
					&& ( isTerm || !params.COMPONENTS_MUST_BE_TERMS)
					&& ( !params.COMPONENTS_MUST_BE_DICTIONARY_WORDS || isDictionaryWord(word)); 
		}


		boolean isDictionaryWord(String word)
		{
			return params.IGNORE_DIACRITICS? 
					dictionary.isGoWord(word) :
						dictionary.isGoWordStrict(word);
		}




		private void calculateMinNbOcc(int totalNbOccForCorpus)
		{
			params.MIN_COMPONENT_NBOCC = (int)(totalNbOccForCorpus * params.MIN_COMPONENT_FREQ);

			if (params.MIN_COMPONENT_NBOCC < 2) {
				params.MIN_COMPONENT_NBOCC = 2;
			}

			params.MIN_COMPOUND_NBOCC = (int)(totalNbOccForCorpus * params.MIN_COMPOUND_FREQ);

			if (params.MIN_COMPOUND_NBOCC < 2) {
				params.MIN_COMPOUND_NBOCC = 2;
			}
		}

		// =============================================================		

		/**
		 * Returns set of link morphemes in the dictionary
		 * @return
		 */
		public Set<String> getLinkMorphemes()
		{
			return dictionary.getLinkMorphemes();
		}

		// =============================================================		


		public class CompoundAnalysisEdge
		{
			List<String> path = new ArrayList<String>();
			int startOfSuffix = 0;

			CompoundAnalysisEdge()
			{ }

			CompoundAnalysisEdge(List<String> path, int startOfSuffix)
			{ 
				this.path = path;
				this.startOfSuffix = startOfSuffix; 
			}


			int getNbComponents()
			{
				return path.size();
			}
		}

		public List<CompoundAnalysisEdge> handleLinkMorphemes(String suffixOfCompound, CompoundAnalysisEdge activeEdge, boolean includeLinkMorphemeInComponents)
		{
			List<CompoundAnalysisEdge> proposedEdges = null;

			if (!linkMorphemes.isEmpty()) {

				List<String> componentsSoFar = new ArrayList<String>(activeEdge.path);  

				// We must have at least one component, in order to make a compound

				if (!componentsSoFar.isEmpty())
				{
					for (String linkMorpheme : linkMorphemes)
					{			
						if (suffixOfCompound.startsWith(linkMorpheme))
						{
							int morphemeLen = linkMorpheme.length(); 

							// We don't want to output a composite that ends with a link morpheme, or only
							// consists of one link morpheme.
							if (!suffixOfCompound.equals(linkMorpheme)) {

								// Only one link morpheme per compound: skip if a component
								// so far already is a link morpheme
								componentsSoFar.retainAll(linkMorphemes);

								if (componentsSoFar.isEmpty()) // didn't retain anything!
								{
									// copy as "tentative" path, then (optionally) add the link morpheme
									List<String> nextPath = new ArrayList<String>(activeEdge.path);
									if (includeLinkMorphemeInComponents) {
										nextPath.add(linkMorpheme);
									}
									// advance the beginning of the suffix to compound
									int nextStartOfSuffix = activeEdge.startOfSuffix + morphemeLen;

									CompoundAnalysisEdge nextEdge = new CompoundAnalysisEdge(nextPath, nextStartOfSuffix);
									if (proposedEdges == null) proposedEdges = new ArrayList<CompoundAnalysisEdge>();
									proposedEdges.add(nextEdge);
								}				
							}
						}	
					}
				}
			}
			return proposedEdges==null? Collections.<CompoundAnalysisEdge>emptyList() : proposedEdges; 
		}

	} // CompoundAnalyserSplitHelper


	// =========================================================================

	/**
	 * Methods related to CompoundAnalyserJoin. 
	 *
	 */


	private enum CompoundAnalyserJoinKeySortPolicy
	{
		sorted, 
		unsorted,
		both
	}




	public class CompoundAnalyserJoinHelper
	{
		public final CompoundAnalyserJoinKeySortPolicy KEY_SORT_POLICY = CompoundAnalyserJoinKeySortPolicy.sorted;

		private class ScoredCompound 
		{

			String form;
			int summedComponentLength = 0; 
			int summedComponentNbOccs;
			List<String> components;
			int differenceInLengthFromSolidForm = 0;
			boolean isSortedCharKey = false;

			ScoredCompound(String form, List<String> components, boolean isSortedCharKey)
			{
				this.form = form;
				this.components = components;
				this.isSortedCharKey = isSortedCharKey; 

				for (String comp : components)
				{
					summedComponentLength += comp.length();
				}
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + getOuterType().hashCode();
				result = prime * result
						+ ((components == null) ? 0 : components.hashCode());
				result = prime * result + differenceInLengthFromSolidForm;
				result = prime * result + ((form == null) ? 0 : form.hashCode());
				result = prime * result + (isSortedCharKey ? 1231 : 1237);
				result = prime * result + summedComponentLength;
				result = prime * result + summedComponentNbOccs;
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				ScoredCompound other = (ScoredCompound) obj;
				if (!getOuterType().equals(other.getOuterType()))
					return false;
				if (components == null) {
					if (other.components != null)
						return false;
				} else if (!components.equals(other.components))
					return false;
				if (differenceInLengthFromSolidForm != other.differenceInLengthFromSolidForm)
					return false;
				if (form == null) {
					if (other.form != null)
						return false;
				} else if (!form.equals(other.form))
					return false;
				if (isSortedCharKey != other.isSortedCharKey)
					return false;
				if (summedComponentLength != other.summedComponentLength)
					return false;
				if (summedComponentNbOccs != other.summedComponentNbOccs)
					return false;
				return true;
			}

			private CompoundAnalyserJoinHelper getOuterType() {
				return CompoundAnalyserJoinHelper.this;
			}

			@Override
			public String toString() {
				return "ScoredCompound [form=" + form
						+ ", summedComponentLength=" + summedComponentLength
						+ ", summedComponentNbOccs=" + summedComponentNbOccs
						+ ", components=" + components
						+ ", differenceInLengthFromSolidForm="
						+ differenceInLengthFromSolidForm
						+ ", isSortedCharKey=" + isSortedCharKey + "]";
			}

		}

		/**
		 * A Comparator that sorts a compound by a sequence of criteria. 
		 * First: the smallest difference in length from the form
		 * of the solid version of the component. Ties are broken by 
		 * the larger number of components, then by the larger sum of
		 * component nbOccs, then by form. 
		 */
		private final Comparator<ScoredCompound> BY_DECREASING_SCORE = new Comparator<ScoredCompound>()
		{
			@Override
			public int compare(ScoredCompound object1, ScoredCompound object2)
			{
				int diff1 = object1.differenceInLengthFromSolidForm;
				int diff2 = object2.differenceInLengthFromSolidForm;

				if (diff1 != diff2) return diff1-diff2;

				int nbComps1 = object1.components.size();
				int nbComps2 = object2.components.size();

				if (nbComps1 != nbComps2) return nbComps2-nbComps1;

				int nbOcc1 = object1.summedComponentNbOccs;
				int nbOcc2 = object2.summedComponentNbOccs;

				if (nbOcc1 != nbOcc2) return nbOcc2-nbOcc1;

				return object1.form.compareTo(object2.form);
			}
		};

		static final String SORTED_KEY_PREFIX = "_";

		WordNormalizerParams.CompoundAnalyserJoinParams params;

		public static final boolean ALLOW_OPEN_TO_BE_PAIRED_WITH_MORE_THAN_ONE_SOLID = true;

		public CompoundAnalyserJoinHelper()
		{
			this.params = wordNormalizerParams.getCompoundAnalyserJoinParams();
		}

		private boolean isSortedCharsKey(String key)
		{
			return key.startsWith(SORTED_KEY_PREFIX);
		}

		public String selectAndMaybeStripCandidate(String term)
		{
			if (term.length() < params.MIN_NB_COMPONENTS * params.MIN_COMPONENT_LENGTH) return null; 

			if (StringUtil.isNumber(term)) return null;
			if (params.SKIP_TERMS_CONTAINING_DIGITS && StringUtil.containsDigit(term)) {
				return null; 
			}
			if (params.IGNORE_DIACRITICS) { 
				term = dictionary.stripDiacritics(term);
			}
			return term; 
		}
		
		private boolean isOpen(String termForm) {
			return dictionary.hasSeparator(termForm); 
		}

		public Set<String> 
		generateKeys(String termForm)
		{
			if (termForm.startsWith("foodchoice")) {
				int i = 1;
			}
			List<String> components = componentize(termForm); 

			if (!componentsOk(components)) return Collections.emptySet();
			
			Set<String> generatedKeys = new HashSet<String>();
			Set<String> sortedCharKeys = new HashSet<String>();
			generateKeysR("" , components, 0, generatedKeys);

			boolean sort = false;

			if (KEY_SORT_POLICY == CompoundAnalyserJoinKeySortPolicy.sorted) {
				sort = true;
			}

			else if (KEY_SORT_POLICY == CompoundAnalyserJoinKeySortPolicy.both)
			{ 
				List<String> tokens = dictionary.tokenize(termForm, params.IGNORE_DIACRITICS);
				boolean hasIgnorables = components.size() < tokens.size();
				sort = hasIgnorables || components.size() == 1;
			}

			else if (KEY_SORT_POLICY == CompoundAnalyserJoinKeySortPolicy.unsorted) {
				sort = false;
			}

			if (sort) { 

				for (String key : generatedKeys)
				{
					// Special treatment for open compounds with exactly two tokens.
					// Get the intercalated link morphemes and make sorted keys for them too.
					if (components.size() == 2) {
						for (String linkMorpheme : dictionary.getLinkMorphemes())
						{
							sortedCharKeys.add(makeSortedCharKey(key + linkMorpheme));
						}
					}
					char[] keyChars = key.toCharArray();
					java.util.Arrays.sort(keyChars);
					String sortedCharKey = SORTED_KEY_PREFIX + new String(keyChars);
					sortedCharKeys.add(sortedCharKey);
				}

				if (KEY_SORT_POLICY == CompoundAnalyserJoinKeySortPolicy.both) 
				{
					generatedKeys.addAll(sortedCharKeys); 
				}
			}

			if (KEY_SORT_POLICY == CompoundAnalyserJoinKeySortPolicy.sorted) 
			{

				return sortedCharKeys; 
			}
			else return generatedKeys; 
		}


		private String makeSortedCharKey(String key)
		{
			char[] keyChars = key.toCharArray();
			java.util.Arrays.sort(keyChars);
			String sortedCharKey = SORTED_KEY_PREFIX + new String(keyChars);
			return sortedCharKey; 
		}

		/**
		 * Recursively builds the keys by concatenating each component or,
		 * if deinflection is allowed, its lemma.
		 */
		private void generateKeysR(String keyPrefix, List<String> words, int index, Set<String> generatedKeys)
		{
			if (index >= words.size()) {
				generatedKeys.add(keyPrefix);
				return;
			}

			String word = words.get(index);

			// First handle the word component per se.

			generateKeysR(keyPrefix + word, words, index+1, generatedKeys);

			if (!params.ALLOW_DEINFLECTION) return; 

			// Then get and handle the base form of the word component.
			String baseForm = dictionary.getLemma(word);

			if (!baseForm.equals(word))
			{
				generateKeysR(keyPrefix + baseForm, words, index+1, generatedKeys);
			}
		}


		public List<String> componentize(String termForm)
		{
			List<String> components = dictionary.componentize(termForm, params.IGNORE_DIACRITICS); 
					
			return components;
		}

		public boolean componentsOk(List<String> components) {

			int nbComps = components.size();
			
			if (nbComps < 1) {
				return false; // it wasn't even a word
			}
			if (nbComps > 1 && nbComps < params.MIN_NB_COMPONENTS) {
				return false; // too short
			}
			
			if (!componentsAreLongEnough(components)) {
				return false;
			}
			return true;
		}

		
		boolean componentsAreLongEnough(List<String> components)
		{
			boolean ok = true;
			for (String token : components)
			{
				if (token.length() < params.MIN_COMPONENT_LENGTH)
				{
					ok = false;  break;
				}
			}
			return ok;
		}

		boolean isEnoughComponents(List<String> components)
		{
			int nbComps = components.size();
			return (nbComps > 1 && nbComps < params.MIN_NB_COMPONENTS);
		}
		
		public Set<WordLink> 
		compareCompounds(Collection<String> termForms, String key)
		{
			if (termForms.isEmpty()) return Collections.emptySet();

			boolean hasSortedCharsKey = isSortedCharsKey(key); 

			List<ScoredCompound> openCompounds = new ArrayList<ScoredCompound>();
			List<ScoredCompound> solidCompounds = new ArrayList<ScoredCompound>();

			for (String termForm : termForms)
			{
				compound2components(termForm, hasSortedCharsKey, solidCompounds, openCompounds);
			} 
			return pairSolidsWithOpens(solidCompounds, openCompounds);
		}

		private void compound2components(String compoundForm, boolean hasSortedCharsKey, Collection<ScoredCompound> solidCompounds, Collection<ScoredCompound> openCompounds)
		{
			List<String> components = dictionary.componentize(compoundForm, params.IGNORE_DIACRITICS); 
			int nbComps = components.size();
			if (nbComps == 0) return;
			if (nbComps == 1) { // single word.
				if (dictionary.isUnbreakableComponent(compoundForm)) return; //  skip word like: "croque monsieur"
				solidCompounds.add(new ScoredCompound(compoundForm, components, hasSortedCharsKey));
			}
			else {
				openCompounds.add(new ScoredCompound(compoundForm, components, hasSortedCharsKey)); 
			}
		}

		
		private Set<WordLink> 
		pairSolidsWithOpens(Collection<ScoredCompound> solidCompounds, Collection<ScoredCompound> openCompounds)
		{
			Set<WordLink> output = new HashSet<WordLink>(); 		

			if (solidCompounds.isEmpty() || openCompounds.isEmpty()) return output; 

			Set<String> assignedOpens = new HashSet<String>();
			
			for (ScoredCompound	solidCompound : solidCompounds)
			{
				String solidForm = solidCompound.form;
				int nbCharsSolid = solidForm.length(); 

				List<ScoredCompound> okOpens = new ArrayList<ScoredCompound>();

				for (ScoredCompound openCompound : openCompounds) 
				{
					String openForm = openCompound.form;  

					// check if it matches

					boolean matches = true;

					if (solidCompound.isSortedCharKey)
					{
						List<String> matchingComponents = new ArrayList<String>();
						if (wordContainsComponents(solidForm, openCompound.components, matchingComponents)) {
							// replace openCompound with one made of the matching,
							// possibly lemmatized components
							openCompound = new ScoredCompound(openForm, matchingComponents, openCompound.isSortedCharKey);
						}
						else {
							matches = false;
						}
					}

					if (matches)
					{
						int diff = Math.abs(nbCharsSolid - openCompound.summedComponentLength); 
						openCompound.differenceInLengthFromSolidForm = diff;
						okOpens.add(openCompound);
						assignedOpens.add(openForm);
					}
				}

				if (!okOpens.isEmpty())
				{
					Collections.sort(okOpens, BY_DECREASING_SCORE); 
					ScoredCompound bestScoringOpen = okOpens.get(0); 

					// The components of the best open may have been lemmatized,
					// so make the name by joining them.
					String separatorFreeBestOpenForm = StringUtil.join(bestScoringOpen.components, ' '); 

					output.add(new WordLink(solidForm, LinkType.HAS_COMPONENTS_JOIN, separatorFreeBestOpenForm));
				}
			}

			return output; 
		}

		private boolean wordContainsComponents(String solidForm, List<String> components, List<String> matchingComponents)
		{

			for (String comp : components)
			{
				String outputComp = comp; 

				// The component is not contained as is in the solid form:
				// check the lemma
				
				if (!solidForm.contains(comp))
				{
					String lemma = dictionary.getLemma(comp);
					
					if (lemma.equals(comp)) {
						return false;
					}
					if (!solidForm.contains(lemma)) {
						return false;
					}
					outputComp = lemma; 
				}

				matchingComponents.add(outputComp);
			}
			
			return true;
		}

		
	} // CompoundAnalyserJoinHelper



	// =========================================================================

	/**
	 * Methods related to SpellCorrector. 
	 *
	 */

	public class SpellCorrectorHelper
	{
		private WordNormalizerParams.SpellCorrectorParams params;

		// =============================================================		

		/**
		 * Construct from the spell corrector params of the word normalizer params.
		 */


		public SpellCorrectorHelper() {
			this.params = wordNormalizerParams.getSpellCorrectorParams();
		}

		public WordNormalizerParams.SpellCorrectorParams getParams() {
			return params;
		}

		/**
		 * Use this if you want to override the default
		 * for ignoring diacritics configured from params 
		 * @param ignoreDiacritics
		 * @param word
		 * @return
		 */
		public boolean isDictionaryWord(boolean ignoreDiacritics, String word)
		{
			return ignoreDiacritics? 
					dictionary.isGoWord(word) :
						dictionary.isGoWordStrict(word);
		}

		/**
		 * Use this if you want the params to 
		 * indicate whether to strip diacritics
		 * @param word
		 * @return
		 */
		public boolean isDictionaryWord(String word)
		{
			return params.IGNORE_DIACRITICS? 
					dictionary.isGoWord(word) :
						dictionary.isGoWordStrict(word);
		}


		public boolean isCandidateWord(String word, long nbOcc, boolean isTerm)
		{
			return  nbOcc >= params.MIN_NBOCC 
					&& word.length() >= params.MIN_WORD_LENGTH 
					&& word.length() <= params.MAX_WORD_LENGTH; 
		}

		/**
		 * Returns true if the dictionary excludes the pair from fuzzy matching.
		 */

		boolean areFuzzyExcluded(String word1, String word2)
		{
			return dictionary.areFuzzyExcluded(word1, word2);
		}


		public List<WordLink> findLinks(List<Word> componentsWithSameKey)
		{
			List<Word> knowns = new ArrayList<Word>();
			List<Word> unknowns = new ArrayList<Word>();

			for (Word component : componentsWithSameKey)
			{
				if (isDictionaryWord(component.getForm()))
				{
					knowns.add(component);
				} 
				else {
					unknowns.add(component);
				}
			}

			List<Word> sortedKnowns = new ArrayList<Word>(knowns); 
			Collections.sort(sortedKnowns, Word.BY_DESCENDING_NB_OCC);

			List<Word> sortedUnknowns = new ArrayList<Word>(unknowns); 
			Collections.sort(sortedUnknowns, Word.BY_DESCENDING_NB_OCC);


			return handleUnknowns(sortedKnowns, sortedUnknowns); 
		}




		private List<WordLink> handleUnknowns(List<Word> knowns, List<Word> unknowns)
		{
			List<WordLink> outputLinks = new ArrayList<WordLink>();

			if (knowns.size()>0) // got at least one known
			{
				if (params.USE_LEVENSTEIN && unknowns.size()>0)
				{
					for (Word misspelling : unknowns)
					{
						float minDist = 1;
						Word closestKnownForm = null;


						for (Word knownForm : knowns)
						{
							float dist = MorphoUtils.getLevensteinDistance(knownForm.getForm(), misspelling.getForm()); 
							if (dist<=minDist) {
								minDist = dist; 
								closestKnownForm = knownForm;
							}
						}

						if (closestKnownForm != null)
						{
							WordLink link = makeOutputLink(misspelling, closestKnownForm);
							if (link != null) {
								outputLinks.add(link);
							}
						}
					}
				}
				else // just use the known with the highest frequency
				{
					Collections.sort(knowns, Word.BY_DESCENDING_NB_OCC
							);
					Word bestKnown = knowns.get(0);
					if (unknowns.size()>0) 
					{ 
						for (Word misspelling : unknowns)
						{
							WordLink link = makeOutputLink(misspelling, bestKnown);
							if (link != null) {
								outputLinks.add(link);
							}
						}
					}				
					else if (knowns.size()>1) // several knowns: link them to the most frequent one
					{
						for (int i=1; i<knowns.size(); i++)
						{
							WordLink link = makeOutputLink(knowns.get(i), bestKnown);
							if (link != null) {
								outputLinks.add(link);
							}
						}
					}
				}
			}
			else // no known: link the unknowns to the most frequent unknown
			{
				if (unknowns.size()>1) 
				{ 
					Collections.sort(unknowns, Word.BY_DESCENDING_NB_OCC);
					Word bestUnknown = unknowns.get(0);
					if (bestUnknown.getNbOcc()>=params.MIN_NBOCC_UNKNOWN) {
						for (Word misspelling : unknowns)
						{
							WordLink link = makeOutputLink(misspelling, bestUnknown);
							if (link != null) {
								outputLinks.add(link);
							}
						}
					}
				} 
			}
			return outputLinks; 
		}

		WordLink makeOutputLink(Word source, Word target)
		{
			String sourceWord = source.getForm(); 

			if (params.MISPELLINGS_NOT_INCLUDED_IN_GOWORDS && dictionary.isGoWordStrict(sourceWord))
			{
				return null; 
			}

			WordLink link = null;

			String targetWord = target.getForm(); 

			if (!sourceWord.equals(targetWord) && !areFuzzyExcluded(sourceWord, targetWord))
			{

				String poorSource = sourceWord;  
				String poorTarget = targetWord; 

				if (params.IGNORE_DIACRITICS) {

					poorSource = dictionary.stripDiacritics(sourceWord);
					poorTarget = dictionary.stripDiacritics(targetWord);
				}

				if (!poorSource.equals(poorTarget))
				{
					link = new WordLink(poorSource, LinkType.MISSPELLING_OF, poorTarget);
				}
			}

			return link;
		}

		public String makeFuzzyKey(String form)
		{
			String fuzzyKey = ""; 

			if (!params.CALCULATE_KEY_FROM_LEMMA && form.length() < params.getMIN_WORD_LENGTH())
			{
				return fuzzyKey; // too short 
			}

			if (form.length() > params.getMAX_WORD_LENGTH())
			{
				return ""; 
			}
			String root = form;

			if (params.CALCULATE_KEY_FROM_LEMMA) {
				root = dictionary.getLemma(form);
				if (root.length() < params.getMIN_WORD_LENGTH())
				{
					return fuzzyKey;
				}
			}

			fuzzyKey = MorphoUtils.makeFuzzyKey(root);

			int diff = form.length() - fuzzyKey.length();
			if (diff > params.getMAX_WORD_KEY_DIFF())
			{
				return ""; 
			}

			return fuzzyKey == null? "" : fuzzyKey;
		}
		// ================================================================

	} // SpellCorrectorHelper

}
