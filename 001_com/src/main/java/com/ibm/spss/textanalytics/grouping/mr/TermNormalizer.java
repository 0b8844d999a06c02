/*
 * Builds a grouping key for a term so that variants of one term share the same key. Each word
 * component is stripped of diacritics, spell-corrected, mapped to its base or derivational root,
 * and split when it is a known compound, using single-target rule maps that load() fills from word
 * links. The normalized parts are sorted in descending order when the original term is short
 * enough, then joined with '.'. Person-typed terms take a separate path that only strips
 * diacritics and, with person grouping on, drops first names and person names while keeping at
 * least one part.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.NormalizedAndOrigForm;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.qualara.rosetta.spssml.SPSSMLHelperException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *	TermNormalizer hypothesizes normalized forms for terms to group.
 */
public class TermNormalizer {
	private static final Logger log = LogManager.getLogger(TermNormalizer.class.getName());

	
	/*
	 * Global variables, which control normalization behavior.
	 * 
	 * */
	
	/**
	 * Treat term components as a set, which removes duplicates.
	 */
	public boolean HANDLE_TERM_COMPONENTS_AS_SET = false;
	
	/**
	 * Feed term components as diacritics-stripped variants
	 */
	public boolean STRIP_DIACRITICS = true;
	
	/**
	 * Set from the FuzzyGrouping setting. It gates misspelling lookups and the fuzzy-exclude check
	 * in getNormalizedComponent, together with each call's own useSpellCorrection flag.
	 */
	public boolean isSpellCorrectionEnabled = false;
	
	/**
	 * Joins the normalized components inside a key, so "red apple" can become "red.apple".
	 */
	public static final char KEY_SEPARATOR_CHAR = '.';
	public static final String PERSON_TYPENAME = "Person";
	
	/**
	 * Replaced by the dictionary's language in the constructor.
	 */
	private Language lang = Language.en;

	private Dictionary dict = null;

	/*
	 * Synonymy rules organised by linkType and source component
	 */
	private Map<String, String> has_BASE = new HashMap<>();
	/**
	 * Maps a misspelled component to its corrected form. After loading, entries that would merge
	 * fuzzy-excluded words are pruned.
	 */
	private Map<String, String> misspelling_OF = new HashMap<>();
	/**
	 * Each target string is tokenized by getSolidCompoundComponents into the parts of a compound.
	 * A JOIN entry for the same source is checked first.
	 */
	private Map<String, String> has_COMPONENTS_SPLIT = new HashMap<>();
	private Map<String, String> has_COMPONENTS_JOIN = new HashMap<>();
	/**
	 * Followed transitively by getDerivationalRootR, so a chain such as a→b→c resolves to c.
	 */
	private Map<String, String> has_LEAD = new HashMap<>();
	
	// reference this helper object anytime you need to know about the settings
	private ExtractionSettingsHelper extractionSettingsHelper = new ExtractionSettingsHelper();
	
	/**
	 * When true, person names are keyed without first names and person names. The SPSSML setting
	 * that turns it on also loads the first-name list.
	 */
	private boolean personGrouping = false;
	/**
	 * Keys of terms whose original component count is at most this value are sorted, so word order
	 * does not matter. With 3, "apple red" and "red apple" both give "red.apple".
	 */
	private int numberOfPlainPermutedWords = 3;
	
	//First names
	public static final boolean ALLOW_FIRST_NAME_IN_FINAl_POSITION = true;
	
	public static final boolean INTERSECT_WITH_GOWORDS_WHEN_LEMMATIZING = true;
	
	public TermNormalizer(Dictionary dict) {
		this.dict = dict;
		
		/*
		 * Eagerly load GoWords.
		 */
		try {
			// If go words fail to load, the error is logged and construction goes on.
			dict.loadGoWords();
		} catch(GrouperException e) {
			log.error("Couldn't load Go words: " + e);
		}
		
		lang = dict.getLanguage();
	}
	
	public Dictionary getDictionary() {
		return dict;
	}
	
	/**
	 * Reads settings after the base constructor has loaded go words and the language.
	 */
	public TermNormalizer(Dictionary dict, InputStream spssmlStream) throws GrouperException {
		this(dict);
		initializeFromSPSSML(spssmlStream);
	}
	
	public boolean isPersonGrouping() {
		return this.personGrouping;
	}
	
	public void setPersonGrouping(boolean personGrouping) {
		this.personGrouping = personGrouping;
	}
	
	public int getNumberOfPlainPermutedWords() {
		return this.numberOfPlainPermutedWords;
	}
	
	public void setNumberOfPlainPermutedWords(int numberOfPlainPermutedWords) {
		this.numberOfPlainPermutedWords = numberOfPlainPermutedWords;
	}
	
	/**
	 * A setting overrides the current value only when it is present; "1" turns a flag on and any
	 * other value turns it off.
	 */
	private void initializeFromSPSSML(InputStream spssmlStream) throws GrouperException {
		try {
			extractionSettingsHelper.loadFromSpssml(spssmlStream);
			
			String val;
			val = extractionSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.FuzzyGrouping);
			if (val != null) {
				isSpellCorrectionEnabled = val.equals("1");
			}
			
			val = extractionSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.PersonGrouping);
			if (val != null) {
				personGrouping = val.equals("1");
			}
			// First names are loaded only when the setting, or the default, leaves person grouping
			// on.
			if (personGrouping) {
				dict.loadFirstNames();
			}
			
			val = extractionSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.NumberOfPlainPermutedWords);
			if (val != null) {
				// A non-numeric value throws NumberFormatException, which the catch below does not
				// wrap.
				numberOfPlainPermutedWords = Integer.valueOf(val);
			}
		} catch (SPSSMLHelperException e) {
			// Settings parse failures reach callers as GrouperException.
			throw new GrouperException(e);
		}
	}

	public boolean isSpellCorrectionEnabled() {
		return isSpellCorrectionEnabled;
	}

	public boolean setSpellCorrectionEnabled(boolean b) {
		isSpellCorrectionEnabled = b;
		return b;
	}


	/**
	 * Each link is stored through addLink into the map for its link type.
	 */
	public int load(Iterable<WordLink> componentLinks) {
		int nbLinksLoaded = 0;
		for (WordLink componentLink : componentLinks) {
			addLink(componentLink.getSourceForm(), componentLink.getLinkType(), componentLink.getTargetForm());
		}
		// Pruning runs only after every link is in, so it sees the complete misspelling map.
		overrideLinksWhicBreakFuzzyExclude();
		return nbLinksLoaded;
	}
	
	private void completeSpellingMap() {
		for (String correctlySpeltForm : misspelling_OF.values()) {
			String poor = dict.stripDiacritics(correctlySpeltForm);
			if (poor.equals(correctlySpeltForm) || misspelling_OF.containsKey(poor)) {
				continue;
			}
			misspelling_OF.put(poor, correctlySpeltForm);
		}
	}
	
	/**
	 * Makes normalized key to share among all synonyms of
	 * same term.
	 */
	public String makeNormalizedKey(String termForm, String termTypeName, boolean useSpellCorrection) {
		List<NormalizedAndOrigForm> normalizedComponents = null;
		
		if (termTypeName != null && termTypeName.equals(TermNormalizer.PERSON_TYPENAME)) {
			normalizedComponents = getNormalizedComponentsPersonName(termForm, personGrouping);
		} else {
			
			// Diacritics are kept here and stripped per component during normalization.
			List<String> components = dict.componentize(termForm, false /* no diacritics */);
			boolean isUniterm = components.size() == 1;
			// Only multiword terms follow derivation chains; a single-word term gets at most its
			// HAS_BASE form.
			boolean useDerivation = !isUniterm;
			
			normalizedComponents = getNormalizedComponents(components, termTypeName, useDerivation, useSpellCorrection);
		}
		
		// The count passed is taken after compound expansion. A two-word term with one compound
		// split into three parts counts as 4, so with a limit of 3 it is not sorted.
		return makeNormalizedKey(normalizedComponents, normalizedComponents.size());
	}
	
	public String makeNormalizedKey(String termForm, String termTypeName) {
		return makeNormalizedKey(termForm, termTypeName, true);
	}
	
	/**
	 * This overload has an extra parameter 'termFormBeforeSynonymRules' which it uses
	 * to permute the normalized form in descending alphabetical order 
	 * if its length is at most (<=) numberOfPlainPermutedWords
	 */
	public String makeNormalizedKey(String termForm, String termTypeName, String termFormBeforeSynonymRules) {
		
		List<NormalizedAndOrigForm> normalizedComponents = null;
		// -1 means "use the normalized count"; the private overload substitutes it.
		int nbOriginalComponents = -1;
		
		if (termTypeName != null && termTypeName.equals(TermNormalizer.PERSON_TYPENAME)) {
			normalizedComponents = getNormalizedComponentsPersonName(termForm, personGrouping);
			nbOriginalComponents = normalizedComponents.size();
		} else {
			
			List<String> components = dict.componentize(termForm, false /* no diacritics */);
			boolean isUniterm = components.size() == 1;
			boolean useDerivation = !isUniterm;
			
			List<String> originalComponents;

			/*
			 * Count the components of the form before synonym rules were applied.
			 */
			if (!termFormBeforeSynonymRules.equals(termForm)) {
				originalComponents = dict.componentize(termFormBeforeSynonymRules, /*no diacritics*/ false); 
				nbOriginalComponents = originalComponents.size();
			} else {
				nbOriginalComponents = components.size();
			}

			// Unlike the first overload, spell correction is always requested here.
			normalizedComponents = getNormalizedComponents(components, termTypeName, useDerivation, true);
		}
		
		return makeNormalizedKey(normalizedComponents, nbOriginalComponents);
	}

	/**
	 * Returns null for a null or empty component list instead of an empty key.
	 */
	private String makeNormalizedKey(List<NormalizedAndOrigForm> normalizedComponents, int nbOriginalComponents) {
		if (normalizedComponents == null || normalizedComponents.isEmpty()) {
			return null;
		}
		
		if (nbOriginalComponents == -1) {
			nbOriginalComponents = normalizedComponents.size();
		}
		
		boolean plainPermulationCondition = (nbOriginalComponents <= numberOfPlainPermutedWords);
		
		// Sorts the caller's list in place by descending normalized form.
		if(plainPermulationCondition) Collections.sort(normalizedComponents, NormalizedAndOrigForm.BY_DESCENDING_NORMALIZED_FORM);
			
		// Concatenate the group key
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < normalizedComponents.size(); i++) {
			if (i > 0) sb.append(KEY_SEPARATOR_CHAR);
			// Only normalized forms go into the key; the original forms are dropped.
			sb.append(normalizedComponents.get(i).getNormalized());
		}
		return sb.toString();
	}

	
	public List<NormalizedAndOrigForm> getNormalizedComponents(String termForm, String termTypeName) {
		return getNormalizedComponents(termForm, termTypeName, true);
	}
	
	public List<NormalizedAndOrigForm> getNormalizedComponents(String termForm, String termTypeName, boolean useSpellCorrection) {
		// termTypeName must not be null here, unlike the list overload. The person path ignores
		// useSpellCorrection.
		if (termTypeName.equals(PERSON_TYPENAME)) {
			return getNormalizedComponentsPersonName(termForm, personGrouping);
		}
		
		List<String> components = dict.componentize(termForm, false /* no diacritics */);
		boolean isUniterm = components.size() == 1;
		boolean useDerivation = !isUniterm;
		
		return getNormalizedComponents(components, termTypeName, useDerivation, useSpellCorrection);
	}
	
	/**
	 * Returns sorted, deduplicated normalized forms. Person names are only componentized here,
	 * with no normalization or first-name filtering.
	 */
	public TreeSet<String> getNormalizedComponentsAsTreeSet(String termForm, String termTypeName, boolean useDerivation,
	boolean stripDiacritics) {
		TreeSet<String> normalizedComps = new TreeSet<>();
		
		if (termTypeName.equals(PERSON_TYPENAME)) {
			List<String> components = dict.componentizePersonNames(termForm, stripDiacritics);
			normalizedComps.addAll(components);
		} else {
		
			List<String> components = dict.componentize(termForm, stripDiacritics);
			
			for (String termComp : components) {
				// The compound lookup uses the raw component, before normalization.
				Collection<String> subcomps = getSolidCompoundComponents(termComp);
				
				if (subcomps == null) {
					String normalizedComp = getNormalizedComponent(termComp, useDerivation,
							true /* use Spell Correction */); 
					normalizedComps.add(normalizedComp);
				} else {
					for (String subcomp : subcomps) {
						String normalizedComp = getNormalizedComponent(subcomp, useDerivation,
								true /* use Spell Correction */); 
						//strip diacritics from the compound parts as well
						if(stripDiacritics) normalizedComp= dict.stripDiacritics(normalizedComp);
						normalizedComps.add(normalizedComp);
					}
				}
			}
		}
		
		return normalizedComps; 
	}

	/**
	 * Callers in this class pass personGrouping as stripFirstNames.
	 */
	public List<NormalizedAndOrigForm> getNormalizedComponentsPersonName(String termForm, boolean stripFirstNames) {

		List<String> components = dict.componentizePersonNames(termForm, /* not stripDiacritics */ false);
		
		return getNormalizedComponentsPersonName(components, stripFirstNames);
	}

	private List<NormalizedAndOrigForm> getNormalizedComponentsPersonName(List<String> components,
			boolean stripFirstNames) {
		List<NormalizedAndOrigForm> normalizedComps = new ArrayList<NormalizedAndOrigForm>();
		
		for (int i = 0; i < components.size(); i++) {
			String component = components.get(i);
			// skip first names and person names, unless this would leave the key empty
			if ((stripFirstNames && dict.isFirstName(component)) && 
				(normalizedComps.size() >= 1 || i < components.size() - 1)) continue;
			if ((stripFirstNames && dict.isPersonName(component)) && 
				(normalizedComps.size() >= 1 || i < components.size() - 1)) continue;
			// Stripping comes after the name checks, so the lookups see the accented form. The
			// normalized and original forms are then the same stripped string.
			if (STRIP_DIACRITICS) component = dict.stripDiacritics(component);
			
			normalizedComps.add(new NormalizedAndOrigForm(component, component));
		}
		return normalizedComps;
	}

	public List<NormalizedAndOrigForm> getNormalizedComponents(List<String> termComponents,
			String termTypeName, boolean useDerivation, boolean useSpellCorrection) {
		// A null type name is allowed here and takes the non-person path.
		if (termTypeName != null && termTypeName.equals(PERSON_TYPENAME)) {
			return getNormalizedComponentsPersonName(termComponents, personGrouping);
		}
		
		return getNormalizedComponents(termComponents, useDerivation, useSpellCorrection);
	}

	public List<NormalizedAndOrigForm> getNormalizedComponents(List<String> termComponents,
			boolean useDerivation, boolean useSpellCorrection) {
		
		List<NormalizedAndOrigForm> normalizedComps = new ArrayList<NormalizedAndOrigForm>();
		
		Collection<String> components = termComponents;
		// A HashSet drops duplicates and the input order; the key order then comes only from
		// sorting or from hash order.
		if (HANDLE_TERM_COMPONENTS_AS_SET) components = new HashSet<String>(termComponents); 
		
		for (String termComp : components) {
			String normalizedComp = getNormalizedComponent(termComp, useDerivation,
					useSpellCorrection); 
			// The compound lookup tries the normalized form first, then the raw form if
			// normalization changed it.
			Collection<String> subcomps = getSolidCompoundComponents(normalizedComp);
			
			if (subcomps == null && !normalizedComp.equals(termComp)) {
				subcomps = getSolidCompoundComponents(termComp);
			}
			
			if (subcomps == null) {
				normalizedComps.add(new NormalizedAndOrigForm(termComp, normalizedComp));
			} else {
				for (String sub : subcomps) {
					// Compound parts are always normalized with derivation on, whatever
					// useDerivation says.
					String normalizedCompoundComp = getNormalizedComponent(sub, true, useSpellCorrection);
					//strip diacritics from the compound parts as well
					if(STRIP_DIACRITICS) normalizedCompoundComp= dict.stripDiacritics(normalizedCompoundComp);
					// Every part of a compound records the whole original component as its
					// original form.
					normalizedComps.add(new NormalizedAndOrigForm(termComp, normalizedCompoundComp));
				}
			}
		}
		
		return normalizedComps;
	}

	/**
	 * Keeps separators exactly as written and replaces each non-ignorable component with its
	 * go-word lemma when one exists. It does not use the link maps.
	 */
	public String lemmatiseFromDictionary(String term) {
		StringBuilder sb = new StringBuilder();
		for (Dictionary.Token token : dict.tokenizeWithSeparators(term)) {
			String componentOrSeaparator = token.getForm();
			if(token.getTokenType()==Dictionary.Token.TokenType.COMPONENT){
				if(!dict.isIgnorableComponent(componentOrSeaparator)) {
					String lemma = dict.getLemmaInGoWords(token.getForm());
					if(lemma != null) {
						componentOrSeaparator = lemma;
					}
				}
			}
			sb.append(componentOrSeaparator);
		}
		return sb.toString();
	}

	/**
	 * Uses HAS_BASE links with spell correction and joins the results with single spaces, so the
	 * original separators are lost.
	 */
	public String lemmatiseFromCorpus(String term) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String componentForm : dict.tokenize(term)) {
			if(i++>0) sb.append(' ');
			sb.append(getNormalizedComponent(componentForm,false,true));
		}
		return sb.toString();
	}


	/**
	 * Uses the link maps without correction, and falls back to the dictionary lemma only when they
	 * leave the component unchanged. Diacritic stripping alone counts as a change, so "café"
	 * yields "cafe" and no lemma lookup happens.
	 */
	public String lemmatiseFromCorpusOrDictionary(String term) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String componentForm : dict.tokenize(term)) {
			if(i++>0) sb.append(' ');
			String normalizedComp = getNormalizedComponent(componentForm,false /*useDerivation */,false /*useCorrection*/);
			if(!normalizedComp.equals(componentForm)){
				sb.append(normalizedComp);	
			} else {			
				sb.append(dict.getLemma(componentForm));
			}
		}
		return sb.toString();
	}

	/**
	 * Steps run in order: strip diacritics, correct spelling, then map through derivation or
	 * HAS_BASE. Without a rule the result is the stripped, corrected form.
	 */
	private String getNormalizedComponent(String component, boolean useDerivation, boolean useSpellCorrection) {
		String word = component;
		
		if (STRIP_DIACRITICS) word = dict.stripDiacritics(component);
		
		String correctlySpelledForm = word;
		if(isSpellCorrectionEnabled && useSpellCorrection){
			correctlySpelledForm = getCorrectlySpelledComponent(word);
		}
				
		String leadComp = null;
		
		if (useDerivation) {
			leadComp = getDerivationalRootForComponent(correctlySpelledForm);			
		} else {
			leadComp = has_BASE.get(correctlySpelledForm);
		}
	
		if (leadComp == null) leadComp = correctlySpelledForm;
		
		// Applies only when the sole change was diacritic stripping. If the accented and stripped
		// forms are fuzzy-excluded, the accented original is kept, so "résumé" is not merged with
		// "resume".
		if (!component.equals(word) && (leadComp != null && leadComp.equals(word))) {

			// keep the original form if it is fuzzy excluded from its stripped variant
			if (isSpellCorrectionEnabled() && dict.areFuzzyExcluded(component, word)) {
				leadComp = component;
			}
		}
		
		return leadComp;
	}

	/**
	 * Get the word's derivation root if it exists.
	 */
	private String getDerivationalRootForComponent(String correctlySpelledForm) {
		String leadComp = null;
		leadComp = getDerivationalRootR(correctlySpelledForm);
		
		if (leadComp == null) {
			/* this says: word * --(HAS_BASE)--> YYZ * --(HAS_LEAD)*--> ZZZ */
			leadComp = has_BASE.get(correctlySpelledForm);
			if (leadComp != null) {
				String rootComp = getDerivationalRootR(leadComp);
				if (rootComp != null) leadComp = rootComp;
				
			}
		} else {
			/* this says: word * --(HAS_LEAD)*--> ZZZ * --(HAS_BASE)--> YYZ */
			String leadCompBase = has_BASE.get(leadComp);
			if (leadCompBase != null) {
				leadComp = leadCompBase;
			}
		}
		
		return (leadComp == null) ? correctlySpelledForm : leadComp;
	}


	/**
	 * Return the form it should be corrected to.
	 */
	private String getCorrectlySpelledComponent(String word) {
		String correctlySpelledForm = word;
		assert(isSpellCorrectionEnabled);
		
		correctlySpelledForm = misspelling_OF.get(word);
		
		/* no rule applies */
		if(correctlySpelledForm==null){
			return word;
		}
		
		// The correction is rejected when its base form is fuzzy-excluded from the misspelled
		// word.
		String correctlySpelledLemma = has_BASE.get(correctlySpelledForm);
		if (correctlySpelledLemma != null) {
			// if the correction's lemma and the word are fuzzy excluded, keep the word
			if (dict.areFuzzyExcluded(correctlySpelledLemma, word)) {
				correctlySpelledForm = word;
			}
		}
		
		return correctlySpelledForm;
	}


	/**
	 * Follows HAS_LEAD links from the word, stopping on cycles.
	 * Returns null if no link applies.
	 */
	private String getDerivationalRootR(String word) {
		String leadComp = null;
	
		Set<String> unseen = new HashSet<>();
		
		for (String nextLeadComp = word;
				has_LEAD.containsKey(nextLeadComp) && unseen.add(nextLeadComp);
				nextLeadComp = leadComp) {
			leadComp = has_LEAD.get(nextLeadComp);
		}
		
		return leadComp;
	}
	

	/**
	 * JOIN takes precedence over SPLIT for the same component. It returns null when neither map
	 * has the component.
	 */
	private Collection<String> getSolidCompoundComponents(String component) {
		String subcomponentStr = has_COMPONENTS_JOIN.get(component);
		if (subcomponentStr == null) {
			subcomponentStr = has_COMPONENTS_SPLIT.get(component);
			if (subcomponentStr == null) return null;
		}
			
		List<String> tokens = dict.tokenize(subcomponentStr);
		
		if (HANDLE_TERM_COMPONENTS_AS_SET) {
			return new HashSet<>(tokens);
		} else {
			return tokens;
		}
	}

	/**
	 * Keeps the shortest target per source. A later target replaces an earlier one only when it is
	 * strictly shorter, so on a tie the first one stays.
	 */
	private boolean addLink(String srcComp, LinkType linkType, String trgComp) {
		//all terms on which this is called are expected to be normal, i.e. not rich
		Map<String, String> map = getMap(linkType);
		assert(!MorphoUtils.isRich(srcComp));
		assert(!MorphoUtils.isRich(trgComp));
		
		String existingTrgComp = map.get(srcComp);
		
		// keep the shortest target per source
		if(existingTrgComp == null || trgComp.length() < existingTrgComp.length()) {
			map.put(srcComp, trgComp);
		} else {
			return false;
		}
		
		return false;
	}

	private void overrideFuzzyLinksWhichBreakDeaffixationLinks() {
		Set<String> toRemove = new HashSet<>();
		
		for (Map.Entry<String, String> keyVal : misspelling_OF.entrySet()) {
			
			String a = keyVal.getKey();
			String x = keyVal.getValue();
			
			String y = has_BASE.get(a);
			if (y == null) {
				y = has_LEAD.get(a);
			}
			if (y != null) {
				String x2 = misspelling_OF.get(y);
				if (x2 != null && x2.equals(x)) {
					continue;
				}
				toRemove.add(a);
			}
		}
		
		for (String key : toRemove) {
			misspelling_OF.remove(key);
		}
	}

	/**
	 * For every misspelling A→X, each word B that the dictionary fuzzy-excludes from A and that
	 * also corrects to X causes both A and B to be removed, so the two words cannot merge through
	 * a shared correction. Removal is deferred to avoid changing the map while iterating it.
	 */
	private void overrideLinksWhicBreakFuzzyExclude() {
		Set<String> toRemove = new HashSet<>();
		
		for (Map.Entry<String, String> keyVal : misspelling_OF.entrySet()) {
			
			final String A = keyVal.getKey();
			final String X = keyVal.getValue();
			
			Set<String> Bs = dict.getFuzzyExcluded(A);
			
			for (String B : Bs) {
				String Y = misspelling_OF.get(B);
				if (Y != null && X.equals(Y)) {
					toRemove.add(A);
					toRemove.add(B);
					log.debug("Removing: " + A +" MISSPELLING_OF " + X + " because  it conflicts with Fuzzy exclude between " + A + " " + B);
					log.debug("Removing: " + B +" MISSPELLING_OF " + X + " because  it conflicts with Fuzzy exclude between " + A + " " + B);
				}
			}
		}
		
		for (String key : toRemove) {
			misspelling_OF.remove(key);
		}
	}

	
	
	private boolean containsPair (Map<String, String> map, String key, String value) {
		String val2 = map.get(key);
		if (val2 != null && val2.equals(value)) return true;
		
		String key2 = map.get(value);
		if (key2 != null && key2.equals(key)) return true;
		
		return false;
	}

	
	
	
	/**
	 * Returns null for any link type other than the five mapped here.
	 */
	private Map<String, String> getMap(LinkType linkType) {
		if (linkType == LinkType.HAS_BASE) return has_BASE;
		
		if (linkType == LinkType.MISSPELLING_OF) return misspelling_OF;
		
		if (linkType == LinkType.HAS_COMPONENTS_SPLIT) return has_COMPONENTS_SPLIT;
		
		if (linkType == LinkType.HAS_COMPONENTS_JOIN) return has_COMPONENTS_JOIN;
		
		if (linkType == LinkType.HAS_LEAD) return has_LEAD;
		
		return null;
	}
}
