package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytic.ResourceProviderException;
import com.ibm.spss.textanalytic.ResourceProviderGoWords;
import com.ibm.spss.textanalytic.ResourceProviderMorpho;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-language morphology: the rules and word classes of morpho/morpho_&lt;lang&gt;.xml
 * (filled by DictionaryLoadHandlerLite), go words, first names and user resources.
 */
public class Dictionary {

	private static final Logger log = LogManager.getLogger(Dictionary.class.getName());

	static final int MIN_STEM_LENGTH_DEFAULT = 3;

	/** Where in a term an ignorable component is ignored (morpho attribute ignoreWhen). */
	public enum ComponentPosition {
		ANYWHERE, START, END, START_OR_END
	}

	/** A component or the separator between two components, as found in a term. */
	public static class Token {
		public enum TokenType {
			COMPONENT, SEPARATOR
		}

		private final String form;
		private final TokenType tokenType;

		Token(String form, TokenType tokenType) {
			this.form = form;
			this.tokenType = tokenType;
		}

		public String getForm() {
			return form;
		}

		public TokenType getTokenType() {
			return tokenType;
		}
	}

	// filled by DictionaryLoadHandlerLite
	Language m_languageCode;
	ComponentPosition m_ignorableComponentPosition = ComponentPosition.ANYWHERE;
	List<VariationRules> variationRuleLists = new ArrayList<VariationRules>();
	int m_minStemLength_DEINFLECTION = MIN_STEM_LENGTH_DEFAULT;
	int m_minStemLength_DEDERIVATION = MIN_STEM_LENGTH_DEFAULT;
	Map<String, Set<String>> dederivationExceptions_DERIVED_FROM = new HashMap<String, Set<String>>();
	Map<String, Set<String>> dederivationExceptions_DERIVES = new HashMap<String, Set<String>>();
	Map<String, String> deinflectionExceptions_HAS_BASE = new HashMap<String, String>();
	Map<String, Set<String>> deinflectionExceptions_HAS_INFL = new HashMap<String, Set<String>>();
	// suffix rules: removed suffix -> added suffixes, and the reverse
	Map<String, List<String>> remove2add_DERIVED_FROM = new HashMap<String, List<String>>();
	Map<String, List<String>> add2remove_DERIVED_FROM = new HashMap<String, List<String>>();
	Map<String, List<String>> remove2add_HAS_BASE = new HashMap<String, List<String>>();
	Map<String, List<String>> add2remove_HAS_BASE = new HashMap<String, List<String>>();
	int m_maxAddLength;
	int m_maxAddLength_DERIVED_FROM;
	int m_maxAddLength_HAS_BASE;
	int m_maxRetractLength;
	int m_maxInflSuffixLength;
	int m_maxInvariantSuffixLength;
	Set<String> m_invariantSuffixes = new HashSet<String>();

	private final Set<String> ignorableComponents = new HashSet<String>();
	private final Set<String> ignorableComponentsPersonNames = new HashSet<String>();
	private final Set<String> invariantTerms = new HashSet<String>();
	private final Set<String> deinflectionInvariantTerms = new HashSet<String>();
	private final Set<String> variationRuleProClitics = new HashSet<String>();
	private final Set<String> variationRuleEnClitics = new HashSet<String>();
	private final Set<String> groupingProClitics = new HashSet<String>();
	private final Set<String> groupingEnClitics = new HashSet<String>();
	private final Set<String> categoryStopTerms = new HashSet<String>();
	private final Set<String> unincluderComponents = new HashSet<String>();
	private final Set<String> unusableComponents = new HashSet<String>();
	private final Set<String> unbreakableComponents = new HashSet<String>();
	private final Set<String> linkMorphemes = new HashSet<String>();
	private final Set<String> userOptionalElements = new HashSet<String>();
	private final Map<String, Set<String>> antiLinks = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> fuzzyExcludes = new HashMap<String, Set<String>>();

	private Pattern groupingWordSeparatorRegex = Pattern.compile("\\s+");
	private Pattern variationRulesWordSeparatorRegex = null; // grouping regex if unset

	private final Set<String> goWords = new HashSet<String>();
	private final Set<String> strippedGoWords = new HashSet<String>();
	private boolean goWordsLoaded = false;
	private Set<String> firstNames = null;
	private final Set<String> personNames = new HashSet<String>();

	/**
	 * Loads the morphology of the language; go words and first names are loaded on demand.
	 * @throws GrouperException if morpho/morpho_&lt;lang&gt;.xml is missing or malformed
	 */
	public Dictionary(Language language) throws GrouperException {
		m_languageCode = language;
		new DictionaryLoadHandlerLite(this).loadFromSPSSML_Lite(language);
	}

	public Language getLanguage() {
		return m_languageCode;
	}

	// ---------------------------------------------------------------- loading

	/**
	 * Loads gowords/go_words_big_&lt;lang&gt;.txt (one word per line) once.
	 * @throws GrouperException if the list is missing or unreadable
	 */
	public void loadGoWords() throws GrouperException {
		if (goWordsLoaded)
			return;
		InputStream in = ResourceProviderGoWords.getGoWords(m_languageCode);
		if (in == null)
			throw new GrouperException("No go words for language " + m_languageCode);
		try (InputStream is = in) {
			for (String line : IOUtils.readLines(is, StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty())
					addGoWord(line.trim());
			}
		} catch (IOException e) {
			throw new GrouperException("Error while loading go words", e);
		}
		goWordsLoaded = true;
	}

	public boolean goWordsLoaded() {
		return goWordsLoaded;
	}

	public void addGoWord(String word) {
		goWords.add(word);
		strippedGoWords.add(stripDiacritics(word));
	}

	/** Loads morpho/name.txt (one first name per line) once; a missing list is only logged. */
	public void loadFirstNames() {
		if (firstNames != null)
			return;
		firstNames = new HashSet<String>();
		try (InputStream in = ResourceProviderMorpho.getFirstNames()) {
			for (String line : IOUtils.readLines(in, StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty())
					firstNames.add(line.trim().toLowerCase());
			}
		} catch (ResourceProviderException | IOException e) {
			log.warn("First names not loaded: " + e.getMessage());
		}
	}

	public void addPersonName(String name) {
		personNames.add(name.toLowerCase());
	}

	public void addAntiLink(String term1, String term2) {
		addPair(antiLinks, term1, term2);
	}

	public void addFuzzyExclude(String word1, String word2) {
		addPair(fuzzyExcludes, word1, word2);
	}

	private static void addPair(Map<String, Set<String>> pairs, String a, String b) {
		pairs.computeIfAbsent(a, k -> new HashSet<String>()).add(b);
		pairs.computeIfAbsent(b, k -> new HashSet<String>()).add(a);
	}

	void setGroupingWordSeparatorRegexString(String regex) {
		groupingWordSeparatorRegex = Pattern.compile(regex);
	}

	void setVariationRulesWordSeparatorRegexString(String regex) {
		variationRulesWordSeparatorRegex = Pattern.compile(regex);
	}

	// ---------------------------------------------------------------- word classes

	public Set<String> getIgnorableComponents() {
		return ignorableComponents;
	}

	public Set<String> getIgnorableComponentsPersonNames() {
		return ignorableComponentsPersonNames;
	}

	public Set<String> getInvariantTerms() {
		return invariantTerms;
	}

	public Set<String> getDeinflectionInvariantTerms() {
		return deinflectionInvariantTerms;
	}

	public Set<String> getVariationRuleProClitics() {
		return variationRuleProClitics;
	}

	public Set<String> getVariationRuleEnClitics() {
		return variationRuleEnClitics;
	}

	public Set<String> getGroupingProClitics() {
		return groupingProClitics;
	}

	public Set<String> getGroupingEnClitics() {
		return groupingEnClitics;
	}

	public Set<String> getCategoryStopTerms() {
		return categoryStopTerms;
	}

	public Set<String> getUnincluderComponents() {
		return unincluderComponents;
	}

	public Set<String> getUnusableComponents() {
		return unusableComponents;
	}

	public Set<String> getUnbreakableComponents() {
		return unbreakableComponents;
	}

	public Set<String> getLinkMorphemes() {
		return linkMorphemes;
	}

	/** Substitution keywords of the user resources: ignored like ignorable components. */
	public Set<String> getUserOptionalElements() {
		return userOptionalElements;
	}

	public boolean isIgnorableComponent(String word) {
		return ignorableComponents.contains(word) || userOptionalElements.contains(word);
	}

	public boolean isLinkMorpheme(String s) {
		return linkMorphemes.contains(s);
	}

	/** True for a suffix that the inflection or derivation rules remove, or an enclitic. */
	public boolean isSuffix(String s) {
		return !s.isEmpty() && (remove2add_HAS_BASE.containsKey(s) || remove2add_DERIVED_FROM.containsKey(s)
				|| groupingEnClitics.contains(s));
	}

	/** True for a proclitic, the only bound forms the dictionary knows at the start of a word. */
	public boolean isPrefix(String s) {
		return groupingProClitics.contains(s);
	}

	public boolean isUnbreakableComponent(String word) {
		return unbreakableComponents.contains(word);
	}

	public boolean isUnusableComponent(String word) {
		return unusableComponents.contains(word);
	}

	public boolean isUnincluder(String word) {
		return unincluderComponents.contains(word);
	}

	public boolean isCategoryStopTerm(String term) {
		return categoryStopTerms.contains(term);
	}

	public boolean isFirstName(String word) {
		return firstNames != null && firstNames.contains(word.toLowerCase());
	}

	public boolean isPersonName(String word) {
		return personNames.contains(word.toLowerCase());
	}

	/** Go word test ignoring diacritics. */
	public boolean isGoWord(String word) {
		return strippedGoWords.contains(stripDiacritics(word));
	}

	public boolean isGoWordStrict(String word) {
		return goWords.contains(word);
	}

	public boolean areAntiLinked(String term1, String term2) {
		return getAntilinks(term1).contains(term2);
	}

	public Set<String> getAntilinks(String term) {
		return antiLinks.getOrDefault(term, Collections.<String>emptySet());
	}

	public boolean areFuzzyExcluded(String word1, String word2) {
		return getFuzzyExcluded(word1).contains(word2);
	}

	public Set<String> getFuzzyExcluded(String word) {
		return fuzzyExcludes.getOrDefault(word, Collections.<String>emptySet());
	}

	// ---------------------------------------------------------------- tokenizing

	public String stripDiacritics(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{Mn}+", "");
	}

	public String getWordSeparatorRegexString() {
		return groupingWordSeparatorRegex.pattern();
	}

	public Pattern getGroupingWordSeparatorRegex() {
		return groupingWordSeparatorRegex;
	}

	public boolean hasSeparator(String term) {
		return groupingWordSeparatorRegex.matcher(term).find();
	}

	/** Splits a term into its words at the grouping word separators. */
	public List<String> tokenize(String term) {
		return tokenize(term, false);
	}

	public List<String> tokenize(String term, boolean ignoreDiacritics) {
		List<String> tokens = new ArrayList<String>();
		for (String token : groupingWordSeparatorRegex.split(term)) {
			if (!token.isEmpty())
				tokens.add(ignoreDiacritics ? stripDiacritics(token) : token);
		}
		return tokens;
	}

	/** Splits a term into words and the separators between them; their forms concatenate to the term. */
	public List<Token> tokenizeWithSeparators(String term) {
		List<Token> tokens = new ArrayList<Token>();
		Matcher m = groupingWordSeparatorRegex.matcher(term);
		int start = 0;
		while (m.find()) {
			if (m.start() > start)
				tokens.add(new Token(term.substring(start, m.start()), Token.TokenType.COMPONENT));
			if (m.end() > m.start())
				tokens.add(new Token(m.group(), Token.TokenType.SEPARATOR));
			start = m.end();
		}
		if (start < term.length())
			tokens.add(new Token(term.substring(start), Token.TokenType.COMPONENT));
		return tokens;
	}

	/**
	 * The words of a term that count for grouping: grouping clitics are cut off and ignorable
	 * components (where m_ignorableComponentPosition allows) and user optional elements dropped.
	 */
	public List<String> componentize(String term, boolean stripDiacritics) {
		List<String> tokens = tokenize(term);
		List<String> components = new ArrayList<String>();
		for (int i = 0; i < tokens.size(); i++) {
			String token = stripClitics(tokens.get(i));
			if (isIgnorableComponent(token) && isIgnorablePosition(i, tokens.size()))
				continue;
			components.add(stripDiacritics ? stripDiacritics(token) : token);
		}
		return components;
	}

	private String stripClitics(String token) {
		for (String proclitic : groupingProClitics) {
			if (token.length() > proclitic.length() && token.startsWith(proclitic))
				token = token.substring(proclitic.length());
		}
		for (String enclitic : groupingEnClitics) {
			if (token.length() > enclitic.length() && token.endsWith(enclitic))
				token = token.substring(0, token.length() - enclitic.length());
		}
		return token;
	}

	private boolean isIgnorablePosition(int i, int nbTokens) {
		switch (m_ignorableComponentPosition) {
		case START: return i == 0;
		case END: return i == nbTokens - 1;
		case START_OR_END: return i == 0 || i == nbTokens - 1;
		default: return true;
		}
	}

	/** The words of a person name, without titles and other ignorable name parts. */
	public List<String> componentizePersonNames(String term, boolean stripDiacritics) {
		List<String> components = new ArrayList<String>();
		for (String token : tokenize(term, stripDiacritics)) {
			if (!ignorableComponentsPersonNames.contains(token.toLowerCase()))
				components.add(token);
		}
		return components;
	}

	// ---------------------------------------------------------------- lemmas and roots

	/**
	 * Candidate lemmas of a word, attested (go word) ones first: its deinflection exception, else
	 * nothing for invariant words, else the DEINFLECTION_RULES results, longest suffix first.
	 */
	public List<String> getLemmaList(String word) {
		String base = deinflectionExceptions_HAS_BASE.get(word);
		if (base != null)
			return Collections.singletonList(base);
		if (invariantTerms.contains(word) || deinflectionInvariantTerms.contains(word) || hasInvariantSuffix(word))
			return Collections.emptyList();
		return applySuffixRules(word, remove2add_HAS_BASE, m_maxInflSuffixLength, m_minStemLength_DEINFLECTION);
	}

	public Set<String> getLemmas(String word) {
		return new LinkedHashSet<String>(getLemmaList(word));
	}

	/** The lemma of a word: its exception, else its first go word candidate, else the word itself. */
	public String getLemma(String word) {
		String base = deinflectionExceptions_HAS_BASE.get(word);
		if (base != null)
			return base;
		String lemma = getLemmaInGoWords(word);
		return lemma != null ? lemma : word;
	}

	/** @return the first candidate lemma that is a go word, or null */
	public String getLemmaInGoWords(String word) {
		List<String> lemmas = getLemmaList(word);
		return !lemmas.isEmpty() && isGoWord(lemmas.get(0)) ? lemmas.get(0) : null;
	}

	/** Candidate roots of a word: its dederivation exceptions, else the DEDERIVATION_RULES results. */
	public List<String> getRootList(String word) {
		Set<String> roots = dederivationExceptions_DERIVED_FROM.get(word);
		if (roots != null)
			return new ArrayList<String>(roots);
		return applySuffixRules(word, remove2add_DERIVED_FROM, m_maxRetractLength, m_minStemLength_DEDERIVATION);
	}

	public Set<String> getRoots(String word) {
		return new LinkedHashSet<String>(getRootList(word));
	}

	/** @return the exception targets of a word for HAS_BASE or DERIVED_FROM, or null */
	public Set<String> getLexicalException(String word, LinkType linkType) {
		if (linkType == LinkType.HAS_BASE) {
			String base = deinflectionExceptions_HAS_BASE.get(word);
			return base == null ? null : Collections.singleton(base);
		}
		return linkType == LinkType.DERIVED_FROM ? dederivationExceptions_DERIVED_FROM.get(word) : null;
	}

	private boolean hasInvariantSuffix(String word) {
		for (int len = Math.min(m_maxInvariantSuffixLength, word.length()); len > 0; len--) {
			if (m_invariantSuffixes.contains(word.substring(word.length() - len)))
				return true;
		}
		return false;
	}

	// replace each matching suffix (longest first) by its substitutes, keeping stems of minStem chars
	private List<String> applySuffixRules(String word, Map<String, List<String>> rules, int maxSuffixLength, int minStem) {
		Set<String> results = new LinkedHashSet<String>();
		for (int len = Math.min(maxSuffixLength, word.length()); len >= 0; len--) {
			String stem = word.substring(0, word.length() - len);
			List<String> substitutes = rules.get(word.substring(stem.length()));
			if (substitutes == null || stem.length() < minStem)
				continue;
			for (String substitute : substitutes) {
				if (!(stem + substitute).equals(word))
					results.add(stem + substitute);
			}
		}
		List<String> list = new ArrayList<String>(results);
		list.sort(Comparator.comparing((String s) -> !isGoWord(s)));
		return list;
	}

	// ---------------------------------------------------------------- variants and extension

	/** The lemma of a component, the one variant a non allVariants VARIATION_RULES group generates. */
	public String generateVariantComponent(String component) {
		return getLemma(component);
	}

	/**
	 * The component, its lemma and the inflections of the lemma from the reversible DEINFLECTION
	 * rules (go words only) and exceptions.
	 */
	public Set<String> generateVariantComponents(String component) {
		String lemma = getLemma(component);
		Set<String> variants = new LinkedHashSet<String>();
		variants.add(component);
		variants.add(lemma);
		variants.addAll(deinflectionExceptions_HAS_INFL.getOrDefault(lemma, Collections.<String>emptySet()));
		for (String inflection : applySuffixRules(lemma, add2remove_HAS_BASE, m_maxAddLength_HAS_BASE,
				m_minStemLength_DEINFLECTION)) {
			if (isGoWord(inflection))
				variants.add(inflection);
		}
		return variants;
	}

	/**
	 * Applies every VARIATION_RULES group to the words of a term (variation clitics split off
	 * as words of their own) and returns the terms generated.
	 */
	public Set<String> generateVariantTerms(String term) {
		Pattern separator = variationRulesWordSeparatorRegex != null ? variationRulesWordSeparatorRegex
				: groupingWordSeparatorRegex;
		List<String> words = new ArrayList<String>();
		for (String token : separator.split(term)) {
			if (!token.isEmpty())
				addVariationWords(token, words);
		}
		Set<String> variants = new LinkedHashSet<String>();
		for (VariationRules rules : variationRuleLists) {
			List<String> generated = rules.apply(words);
			if (generated != null)
				variants.addAll(generated);
		}
		return variants;
	}

	private void addVariationWords(String token, List<String> words) {
		for (String proclitic : variationRuleProClitics) {
			if (token.length() > proclitic.length() && token.startsWith(proclitic)) {
				words.add(proclitic);
				token = token.substring(proclitic.length());
			}
		}
		String enclitic = null;
		for (String clitic : variationRuleEnClitics) {
			if (token.length() > clitic.length() && token.endsWith(clitic))
				enclitic = clitic;
		}
		words.add(enclitic == null ? token : token.substring(0, token.length() - enclitic.length()));
		if (enclitic != null)
			words.add(enclitic);
	}

	/** How the specific term extends the top term: RIGHT, LEFT, BOTH or NEITHER (not containing it). */
	public WStar extendsTerm(String specific, String top) {
		return WildcardTermDescriptor.extendsTerm(specific, top, groupingWordSeparatorRegex);
	}

	/** True if term1 is term2 with words added on the right. */
	public boolean rightExtends(String term1, String term2) {
		return WildcardTermDescriptor.rightExtends(term1, term2, groupingWordSeparatorRegex);
	}

	/** True if term1 is term2 with words added on the left. */
	public boolean leftExtends(String term1, String term2) {
		return WildcardTermDescriptor.leftExtends(term1, term2, groupingWordSeparatorRegex);
	}
}
