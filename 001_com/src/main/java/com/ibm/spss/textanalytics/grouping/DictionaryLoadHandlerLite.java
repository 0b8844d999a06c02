/*
 * Fills a Dictionary with morphological resources read from a per-language XML resource through
 * SAX callbacks. A spssmlLite root sets the dictionary language from its lang attribute, and each
 * lexGroup element's role attribute decides how its text lines are read. Text is collected in
 * characters. When a lexGroup ends, its role-specific attributes are applied first, then
 * parseRecords splits the text into one record per line and checks its LHS => RHS shape. Variation
 * rules are built directly there, and every other record goes to handleRecord, which fills the
 * dictionary's sets, suffix maps, exception maps, anti-links and macros. Groups are processed in
 * document order, so cycle checks and macro expansion only see rules and macros from earlier
 * groups.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytic.ResourceProviderException;
import com.ibm.spss.textanalytic.ResourceProviderMorpho;
import com.ibm.spss.textanalytics.Language;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX content handler tied to the Dictionary passed at construction; it receives every parser
 * callback for the document being loaded.
 */
public class DictionaryLoadHandlerLite  extends DefaultHandler {
	
	//inputs/outputs
	private static final Logger log = LogManager.getLogger(DictionaryLoadHandlerLite.class.getName());
	/**
	 * Target of every write the handler makes; its fields and collections are written directly
	 * rather than through a builder.
	 */
	private Dictionary dict;
	/**
	 * Text of the current lexGroup, built by concatenation and cleared after the group's records
	 * are parsed. Text seen since the previous clear, including whitespace between elements, is
	 * parsed with the next group, where blank lines drop out.
	 */
	private String characters = "";
	
	// macro reference pattern
	public static final Pattern  MACRO_REF = Pattern.compile("\\$\\w+");
	
	static final String PRODUCTION_SYMBOL = "=>"; 
	
	/**
	 * Constants must match the role attribute exactly, since Role.valueOf parses it and an unknown
	 * role fails the parse. UNUSABLE_COMPONENTS, UNUSABLE_COMPOUND_COMPONENTS and
	 * UNUSEABLE_COMPONENTS all feed the same dictionary set.
	 */
	private enum Role  {
		ANTILINKS, IGNORE, VARIATION_RULES,
		VARIATION_RULES_WORD_SEPARATOR_REGEX, VARIATION_RULES_PROCLITICS, VARIATION_RULES_ENCLITICS,
		DEDERIVATION_RULES, DEINFLECTION_RULES, DEINFLECTION_EXCEPTIONS, DEDERIVATION_EXCEPTIONS, INVARIANT_TERMS,
		IGNORABLE_COMPONENTS, IGNORABLE_COMPONENTS_IN_PERSON_NAMES, UNINCLUDER_COMPONENTS,
		UNBREAKABLE_COMPONENTS, UNUSABLE_COMPONENTS, UNUSABLE_COMPOUND_COMPONENTS,
		UNUSEABLE_COMPONENTS, CATEGORY_STOP_TERMS,
		LINK_PATTERN,
		LINK_MORPHEMES, COMPOUND_LINK_MORPHEMES,LINKS,
		GROUPING_WORD_SEPARATOR_REGEX, GROUPING_PROCLITICS, GROUPING_ENCLITICS,
		MACRO_DEFINITIONS,
		WORD_SEPARATOR_REGEX}
	

	/**
	 * Read from the optional linkType attribute; it selects how LINK_PATTERN and LINKS records are
	 * stored.
	 */
	private enum LinkType {
		DERIVED_FROM,
		HAS_NO_RELATION,
		HAS_HYPONYM,
		HAS_BASE;
	}
	/**
	 * Element currently open, used to reject an element started directly inside one of the same
	 * name; reset to null by endElement.
	 */
	private ElementName  currentElementName = null;
	
	/**
	 * Attributes of the most recent lexGroup, held in one instance that each group overwrites.
	 * linkType is only assigned when the attribute is present, so a group without it keeps the
	 * previous group's value.
	 */
	private  class State {
		LinkType linkType = null;
		Role role = null;
		String srcVal = null;
		String trgVal = null;
		int nbFields = 0;
		Attributes  currentAttributes = null;
	}
	private State state = new State();
	
	/**
	 * Rule list of the VARIATION_RULES group being parsed; handleLexGroup_END creates it before
	 * parseRecords adds that group's rules to it.
	 */
	private  VariationRules variationRules = null;
	/**
	 * Maps a macro name without its leading dollar to its untrimmed definition. The map is created
	 * on the first definition, so expandMacros needs a MACRO_DEFINITIONS group to have been parsed
	 * earlier.
	 */
	private Map<String,String> macroDefinitions = null;
	
	//csv parsing
	static final char  SEP_CHAR = ','; 
	static final char EOL_NL = '\n';
	static final char EOL_R = '\r';
	static final char TAB = '\t';
	
	public DictionaryLoadHandlerLite (Dictionary dictionary){
		this.dict = dictionary;
	}

	/**
	 * Parses the resource for lang with this handler as content handler, so all dictionary filling
	 * happens inside parse. Configuration, SAX (including errors rethrown from the callbacks),
	 * resource and I/O failures all surface as GrouperException. The reader is closed in finally
	 * even when parsing fails.
	 */
	public void loadFromSPSSML_Lite (Language lang  ) throws	GrouperException {
		
		// Factory pattern to create an instance of SAX parser
		SAXParserFactory spf = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl",ClassLoader.getSystemClassLoader()); 
		spf.setNamespaceAware(true);

		try {		
			 {
				BufferedReader reader = null;
				try {
					InputStream  spssmlDictionary = ResourceProviderMorpho.getMorpho(lang);
					reader = new BufferedReader(new InputStreamReader(spssmlDictionary,"UTF-8"));
					
					// xerces SAXParserImpl
					SAXParser saxParser = spf.newSAXParser();
					// Empty values forbid fetching any external DTD or schema the document refers
					// to.
					saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
					saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
					XMLReader xmlReader = saxParser.getXMLReader();
					xmlReader.setContentHandler(this);
					xmlReader.parse(new InputSource(reader));
				}
				
				catch (ParserConfigurationException e) {
					throw new GrouperException("fatal error when loading morpho resources: " + e.getMessage(), e);
				}
				catch (SAXException e) {
					throw new GrouperException("fatal error when loading morpho resources: " + e.getMessage(), e);
				}
				catch (ResourceProviderException e) {
					throw new GrouperException("fatal error when loading morpho resources" , e);
				}
				finally {
					if (reader != null)
						reader.close();
				}
			}
		} 
		catch (IOException e) {
			throw new GrouperException("Error while loading morpho resources" , e);
		}
		return  ;
		
	}
	
	private void handleSpssml(Attributes atts) {
		
		int iLang  = atts.getIndex("", "lang");
		String lang = atts.getValue(iLang);
		// The lang attribute must spell a Language constant exactly; Language.valueOf rejects
		// anything else.
		this.dict.m_languageCode = Language.valueOf(lang);
	}

	/**
	 * Returns null when the attribute is absent: getIndex gives -1, and SAX getValue returns null
	 * for an out-of-range index. Callers treat that null as not set.
	 */
	private String getAttributeValue(Attributes atts, String attribute){
		int iAtt  = atts.getIndex("", attribute);
		return atts.getValue(iAtt);
	}
	
	/**
	 * Runs at the start tag, before the group's text arrives, so it can only act on attributes;
	 * record parsing waits for handleLexGroup_END.
	 */
	private void handleLexGroup(Attributes atts) throws  SAXException {
		
		//<lexGroup linkType="DERIVED_FROM" role="LINK_PATTERN">
		//------------------
		String sAttr = getAttributeValue(atts, "linkType");
		//------------------
		if (sAttr != null)
			state.linkType = LinkType.valueOf(sAttr);
		//------------------
		sAttr = getAttributeValue(atts, "role");
		state.role = Role.valueOf(sAttr);
		//------------------
		state.currentAttributes = atts;
		
		log.debug("role=" + state.role);
		// The three separator roles take their value from the regex attribute, not from text. The
		// pattern is compiled here only to reject bad syntax early, which aborts the parse through
		// SAXException.
		switch (state.role) {
		case WORD_SEPARATOR_REGEX:		
		case GROUPING_WORD_SEPARATOR_REGEX:
		case VARIATION_RULES_WORD_SEPARATOR_REGEX:
				int i = state.currentAttributes.getIndex("", "regex");
				if (i >= 0) {
					String regexString = state.currentAttributes.getValue(i);
					try {
						Pattern.compile(regexString);
					}
					catch (PatternSyntaxException e) {
						String errMessage = "Error while loading regex: " + regexString + " : " +   e.getMessage();
						log.error(errMessage);
						throw new SAXException(errMessage);
					}
					if (state.role  == Role.VARIATION_RULES_WORD_SEPARATOR_REGEX) {
						dict.setVariationRulesWordSeparatorRegexString(regexString);
					} else {
						// Both WORD_SEPARATOR_REGEX and GROUPING_WORD_SEPARATOR_REGEX set the
						// grouping separator.
						dict.setGroupingWordSeparatorRegexString(regexString);
					}
				}
				else {
					String errMessage = "Attribute 'regex' expected in " + state.role.toString() + " tag: not found";
					log.error(errMessage );
					throw new SAXException(errMessage);
				}
			break;
		default :
			
		}

	}
	
	/**
	 * Applies group attributes at the end tag and only then parses the text, so a new
	 * VariationRules object or a minStemLength value is in place before the records arrive.
	 */
	private void handleLexGroup_END() throws  DictionaryFormatException, GrouperException {
		
		switch (state.role) {

		case IGNORABLE_COMPONENTS:
			// extract ignorable component position attribute value
			int iComponentPosition = state.currentAttributes.getIndex("", "ignoreWhen");
			// ignoreWhen is optional; an unrecognised value is logged, and the previous position
			// is kept.
			String componentPosition = state.currentAttributes.getValue(iComponentPosition);
			
			// if a value exists on the attribute, check if its valid
			if (componentPosition != null) {
				Dictionary.ComponentPosition compPos = null;
				try {
					compPos =  Dictionary.ComponentPosition.valueOf(componentPosition);
					if (compPos != null) {
						// if it is a valid value, set the field
						dict.m_ignorableComponentPosition = compPos;
					}
				}
				catch (IllegalArgumentException e) {
					log.warn("ignoreWhen value: " + componentPosition + " not recognised");
				}
			}
			break;
		// Each VARIATION_RULES group gets its own VariationRules, appended to the dictionary's
		// list. allMatches and allVariants become true only for the value 1, any other value sets
		// false, and an absent attribute keeps the default.
		case VARIATION_RULES :
			//----------------------
			variationRules = new VariationRules(dict);
			//----------------------
			int iApplyAllMatches  =  state.currentAttributes.getIndex("", "allMatches");
			String applyAllMatches = state.currentAttributes.getValue(iApplyAllMatches);
			if (applyAllMatches != null)
				//--will revert to default if not set
				variationRules.setApplyAllMatches(applyAllMatches.equals("1"));
			//----------------------
			int iAllVariants =  state.currentAttributes.getIndex("", "allVariants");
			String allVariants = state.currentAttributes.getValue(iAllVariants);
			if (allVariants != null)
				//--will revert to default if not set
				variationRules.setAllVariants(allVariants.equals("1"));
			//----------------------
			dict.variationRuleLists.add(variationRules);
			break;
		case DEINFLECTION_RULES:
			// A non-integer is logged and the current value kept. Example: minStemLength="3" sets
			// m_minStemLength_DEINFLECTION to 3, warning only if 3 differs from the default.
			String minStemLength_DEINFLECTION =  state.currentAttributes.getValue("", "minStemLength");
			if (minStemLength_DEINFLECTION != null) {
				try {
					int iMinStemLength_DEINFLECTION = Integer.parseInt(minStemLength_DEINFLECTION);
					// just warn if the value differs from the default.
					if (iMinStemLength_DEINFLECTION != Dictionary.MIN_STEM_LENGTH_DEFAULT)
						log.warn(   "Attribute 'minStemLength' defined for DEINFLECTION rules overides default value " + Dictionary.MIN_STEM_LENGTH_DEFAULT);
					dict.m_minStemLength_DEINFLECTION = iMinStemLength_DEINFLECTION;
				}
				catch (NumberFormatException e) {
					log.warn("Attribute 'minStemLength' defined for DEINFLECTION rules has a bad value (ignored)");
				}
			}
			break;
		case DEDERIVATION_RULES:
			// Both cycle checks compare stems against this dederivation value, so it also affects
			// exception groups parsed after this one.
			String  minStemLength_DEDERIVATION =  state.currentAttributes.getValue("", "minStemLength");
			if (minStemLength_DEDERIVATION  != null) {
				try {
					int iMinStemLength_DEDERIVATION = Integer.parseInt(minStemLength_DEDERIVATION );
					// just warn if the value differs from the default.
					if (iMinStemLength_DEDERIVATION != Dictionary.MIN_STEM_LENGTH_DEFAULT)
						log.warn(   "Attribute 'minStemLength' defined for DEDERIVATION rules overides default value " + Dictionary.MIN_STEM_LENGTH_DEFAULT);
					dict.m_minStemLength_DEDERIVATION = iMinStemLength_DEDERIVATION;
				}
				catch (NumberFormatException e) {
					log.warn("Attribute 'minStemLength' defined for DEDERIVATION rules has a bad value (ignored)");
				}
			}
			break;
		default:break;
		}
		
		parseRecords();
		characters = "";
	}
	
	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}
	enum ElementName {
		def,
		defGroup,
		lexGroup,
		spssmlLite;
	}

	List<String> fields = new  ArrayList<String>();
	StringBuilder  fieldBuf = new StringBuilder();

	/**
	 * SAX may deliver one text node in several calls, so each piece is appended rather than
	 * replacing the text.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		characters = characters + new String(ch,start,length);
	}
	
	/**
	 * Dispatches one parsed record by role. Single-item roles keep only the first LHS item, and
	 * pairing roles go through generateRulePairs. Roles without a case, such as IGNORE or the
	 * regex roles, drop the record.
	 */
	private void handleRecord(List<String> lhs, List<String> rhs) throws GrouperException {
		if (! lhs.isEmpty()) {
			switch(state.role) {
			
			case IGNORABLE_COMPONENTS: 			
				dict.getIgnorableComponents().add(lhs.get(0));
				break;
			// Inflectional suffix rules, stored as remove => add pairs through addHasBase.
			case DEINFLECTION_RULES: 
				
				for (SrcTrg  rule : generateRulePairs(lhs,rhs)) {
					addHasBase(rule.src, rule.trg);
				}
				
				break;
			case DEDERIVATION_RULES: 
				for (SrcTrg  rule : generateRulePairs(lhs,rhs)) {
					addDerivedFrom(rule.src, rule.trg);
				}
				
				break;
			case IGNORABLE_COMPONENTS_IN_PERSON_NAMES:   dict.getIgnorableComponentsPersonNames().add(lhs.get(0));     break;
			case INVARIANT_TERMS: dict.getInvariantTerms().add(lhs.get(0)); break;
			case VARIATION_RULES_PROCLITICS: 			
				dict.getVariationRuleProClitics().add(lhs.get(0));
				break;
			case VARIATION_RULES_ENCLITICS: 		
				dict.getVariationRuleEnClitics().add(lhs.get(0));
				break;
			case GROUPING_PROCLITICS:  				
				dict.getGroupingProClitics().add(lhs.get(0));
				break;
			case GROUPING_ENCLITICS: 
				dict.getGroupingEnClitics().add(lhs.get(0));
				break;
			case CATEGORY_STOP_TERMS: 
				dict.getCategoryStopTerms().add(lhs.get(0));
				break;
			case UNINCLUDER_COMPONENTS:			 
				dict.getUnincluderComponents().add(lhs.get(0));
				break;
			case COMPOUND_LINK_MORPHEMES:
			case LINK_MORPHEMES: 			 
				dict.getLinkMorphemes().add(lhs.get(0));
				break;
			case UNUSABLE_COMPONENTS: 
			case UNUSABLE_COMPOUND_COMPONENTS:
			case UNUSEABLE_COMPONENTS: 
				dict.getUnusableComponents().add(lhs.get(0));
				break;
			case UNBREAKABLE_COMPONENTS: 
				dict.getUnbreakableComponents().add(lhs.get(0));
				break;
			// Stores suffix rules like the two rule roles above, choosing the map by linkType;
			// other link types produce nothing.
			case LINK_PATTERN: 
				for (SrcTrg  rule : generateRulePairs(lhs,rhs)) {
					// use linkType to distingush
					if (state.linkType == LinkType.DERIVED_FROM) {
						addDerivedFrom(rule.src, rule.trg);
					}
					else if (state.linkType == LinkType.HAS_BASE) {
						addHasBase(rule.src, rule.trg);
					}
					else {
						// other link types are not handled here
					}
				}
				break;
			case DEDERIVATION_EXCEPTIONS:
				for (SrcTrg  rule : generateRulePairs(lhs,rhs))
					addDerivationException(rule.src, rule.trg);
				break;
			// Each exception target is also recorded as a deinflection invariant term.
			case DEINFLECTION_EXCEPTIONS:
				for (SrcTrg  rule : generateRulePairs(lhs,rhs)){ 
					addInflectionalException(rule.src, rule.trg);
					dict.getDeinflectionInvariantTerms().add(rule.trg);
				}
				break;
			case ANTILINKS:
			
				for (SrcTrg  rule : generateRulePairs(lhs,rhs)){
					dict.addAntiLink(rule.src, rule.trg);
				}
				break;
			case MACRO_DEFINITIONS:
				for (SrcTrg  rule : generateRulePairs(lhs,rhs)){
					addMacroDefinition(rule.src, rule.trg);
				}
				break;
			// Word-level links: the group's linkType picks a derivation exception, an inflection
			// exception, an anti-link, or nothing for HAS_HYPONYM.
			case LINKS:
				for (SrcTrg  rule : generateRulePairs(lhs,rhs)){
					String src = rule.src;
					String trg = rule.trg;
					switch (state.linkType) {
						case DERIVED_FROM :
							addDerivationException(src, trg);
							break;
						case HAS_BASE :
							addInflectionalException(src,trg);
							dict.getDeinflectionInvariantTerms().add(rule.trg);
							break;
						case HAS_NO_RELATION:
							dict.addAntiLink(src,trg);
							break;
						case HAS_HYPONYM: 
							break;
						default:
							String errMessage = "Unrecognised linkType:" + state.linkType;
							handleError(errMessage);
					}
				}
				break;
			default:
			}
		}
	}
	
	/**
	 * Records that word src derives from trg in both directions: src to its targets and trg to its
	 * sources. The cycle check runs first and throws before anything is stored. A second target
	 * for the same src only triggers a warning and is still added to the set.
	 */
	private void   addDerivationException(String src, String trg) throws GrouperException {
		
		cycleCheck_DERIVED_FROM(src,trg);
		
		Set<String>  derivedFrom = dict.dederivationExceptions_DERIVED_FROM.get(src);
		if (derivedFrom == null) {
			derivedFrom = new HashSet<String>();
			dict.dederivationExceptions_DERIVED_FROM.put(src,derivedFrom);
		}
		else {
			String errMessage = src + " => " + trg + ": Expect no more than one De-derivation exception rule for a given source word; found " + "  " + src + " => "  + derivedFrom;
			log.warn(errMessage);
		}
		derivedFrom.add(trg);
		//---
		Set<String> derives = dict.dederivationExceptions_DERIVES.get(trg);
		if (derives == null) {
			derives = new HashSet<String>();
			dict.dederivationExceptions_DERIVES.put(trg,derives);
		}
		derives.add(src);
	}
	
	/**
	 * Here src maps to a single base, so a later rule replaces the earlier target after the
	 * warning, while trg keeps a set of all its sources. Conflicts found by cycleCheck_HAS_BASE
	 * are logged, not thrown.
	 */
	private void addInflectionalException(String src, String trg){
		// check if a rule already exists
		String existingTrg =   dict.deinflectionExceptions_HAS_BASE.get(src);
				
		if (existingTrg != null) {
			String errMessage = src + " => " + trg + ": Expect no more than one Deinflection exception rule for a given source word; found " + "  " + src + " => "  + existingTrg;
			log.warn(errMessage);
		}
		
		cycleCheck_HAS_BASE(src,trg);
		
		dict.deinflectionExceptions_HAS_BASE.put(src,trg);
		Set<String> infls = dict.deinflectionExceptions_HAS_INFL.get(trg);
		if (infls == null) {
			infls = new HashSet<String>();
			dict.deinflectionExceptions_HAS_INFL.put(trg,infls);
		}
		infls.add(src);
	}
	
	/**
	 * Throws when an earlier suffix rule remove => add, applied to trg, would rebuild src, meaning
	 * the rule derives in the opposite direction. Example with minimum stem 3 and rule ation =>
	 * ate: for exception create => creation, the stem is cre, and cre + ate equals create, so the
	 * check fails. The return value is always false.
	 */
	private boolean cycleCheck_DERIVED_FROM(String src, String trg) throws GrouperException {
		// loop through all rules previously entered, hunting for an adjustment rule
		for (String remove : dict.remove2add_DERIVED_FROM.keySet()) {
			if (remove.length() > 0 && trg.endsWith(remove)) {
				for (String add : dict.remove2add_DERIVED_FROM.get(remove)) {
					if (add.length() > 0  &&  src.endsWith(add)) {
						int stemLen = trg.length() - remove.length();
						if (stemLen >= dict.m_minStemLength_DEDERIVATION) {
							String stem = trg.substring(0,stemLen);
							if (( stem + add).equals(src)) {
								String errMessage = src + " => " + trg  + ":  conflicts with rule "+ remove + " => " + add;
								handleError(errMessage);
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Same test against the HAS_BASE suffix rules, still using the dederivation minimum stem
	 * length, but a conflict is only logged.
	 */
	private boolean cycleCheck_HAS_BASE(String src, String trg) {
		
		for (String remove : dict.remove2add_HAS_BASE.keySet()) {
			if (remove.length() > 0 && trg.endsWith(remove)) {
				for (String add : dict.remove2add_HAS_BASE.get(remove)) {
					if (add.length() > 0  &&  src.endsWith(add)) {
						int stemLen = trg.length() - remove.length();
						if (stemLen >= dict.m_minStemLength_DEDERIVATION) {
							String stem = trg.substring(0,stemLen);
							if (( stem + add).equals(src)) {
								String errMessage = src + " => " + trg  + ":  conflicts with rule "+ remove + " => " + add;
								log.error(errMessage);
							}
						}
					}
				}
			}
		}
		List<String> adds = dict.remove2add_DERIVED_FROM.get(src);
		return false;
	}
	
	// helper class
	private static class SrcTrg {
		String src;
		String trg;
		SrcTrg(String src, String trg) {
			this.src=src;
			this.trg=trg;
		}
	}
	
	/**
	 * Expands alternatives into one pair each: a, b => c gives (a,c) and (b,c); a => b, c gives
	 * (a,b) and (a,c). With one LHS item and no RHS, the list is empty and the record stores
	 * nothing. parseRecords rejects alternatives on both sides, so at most one side has several
	 * items here.
	 */
	private List<SrcTrg>   generateRulePairs (List<String> lhs, List<String> rhs) {
		List<SrcTrg> pairs = new ArrayList<SrcTrg>();
		if (lhs.size() > 1) {
			// if lhs has more than one item, each of them maps to the first rhs item
			for (String lhsItem : lhs) {
				String rhsItem = mapEmpty2Empty(rhs.get(0));
				pairs.add(new SrcTrg(lhsItem, rhsItem));
			}
		} else if (rhs != null && rhs.size() >= 1) // expand
			for (String rhsItem: rhs) {
				rhsItem = mapEmpty2Empty(rhsItem);
				pairs.add(new SrcTrg(lhs.get(0), rhsItem));
			}
		return pairs;
	}
	 
	/**
	 * A RHS item written as two double quotes stands for an empty affix.
	 */
	private static String EMPTY_RHS = "\"\"";
	private String  mapEmpty2Empty(String rhs) {
		if (rhs.equals(EMPTY_RHS))
			return "";
		return rhs;
	}

	/**
	 * Strips one leading dollar from the name and stores the untrimmed definition. A blank
	 * definition is logged but still stored, and a repeated name replaces the earlier definition.
	 */
	private void addMacroDefinition(String name, String definition) {
		if (name.charAt(0) == '$')
			name = name.substring(1);
	
		String trimmedDefintion = definition.trim();
		if (trimmedDefintion.isEmpty())
			log.error("Defintion of macro " + name + " is empty");
		
		if (macroDefinitions == null)
			macroDefinitions = new HashMap<String,String>();
		
		macroDefinitions.put(name, definition);
	}
	/**
	 * Stores a derivational suffix rule remove => add in both the remove2add and add2remove lists,
	 * skipping nulls and the case where both sides are empty. The max-length counters record the
	 * longest affixes seen. Lists allow duplicates, so a repeated rule is stored twice, and a rule
	 * whose reverse already exists is warned about but kept.
	 */
	private void addDerivedFrom(String remove, String add) {
		if (remove != null && add != null && (! remove.isEmpty() || ! add.isEmpty()) ) {
			if (remove.equals(add)) {
				//tbdalpha: add to list of invariants
			}
			
			if (add.length() > dict.m_maxAddLength)
				dict.m_maxAddLength = add.length();
			if (add.length() > dict.m_maxAddLength_DERIVED_FROM)
				dict.m_maxAddLength_DERIVED_FROM = add.length();
			if (remove.length() > dict.m_maxRetractLength)
				dict.m_maxRetractLength=remove.length();
			//---
			List<String> adds = dict.remove2add_DERIVED_FROM.get(remove);
			if (adds == null) {
				adds = new ArrayList<String>();
				dict.remove2add_DERIVED_FROM.put(remove, adds);
			}
			adds.add(add);
			//---
			List<String> adds2 = dict.remove2add_DERIVED_FROM.get(add);
			if (adds2 != null &&  adds2.contains(remove)) {
				// allow it, but warn
				String errMessage = "DERIVED_FROM rule:" + remove + "->" + add + " also exists as " + add + "->" + remove;
				log.warn(errMessage);
			}
			//--
			List<String> removes = dict.add2remove_DERIVED_FROM.get(add);
			if (removes == null) {
				removes = new ArrayList<String>();
				dict.add2remove_DERIVED_FROM.put(add, removes);
			}
			removes.add(remove);
		}
	}
	
	/**
	 * Inflectional counterpart of addDerivedFrom. A rule with equal sides, such as ss => ss, marks
	 * an invariant suffix and returns before any map is touched. m_maxInflSuffixLength grows with
	 * both the removed and the added side.
	 */
	private void addHasBase(String remove, String add) {
		if (remove != null && add != null && (! remove.isEmpty() || ! add.isEmpty()) ) {
			if (remove.equals(add)) {
				dict.m_invariantSuffixes.add(remove);
				if (remove.length() > dict.m_maxInvariantSuffixLength) {
					dict.m_maxInvariantSuffixLength = remove.length();
				}
				return;
			}
			
			if (add.length() > dict.m_maxAddLength)
				dict.m_maxAddLength = add.length();
			if (add.length() > dict.m_maxAddLength_HAS_BASE)
				dict.m_maxAddLength_HAS_BASE = add.length();
			if (remove.length() > dict.m_maxInflSuffixLength)
				dict.m_maxInflSuffixLength=remove.length();
			if (add.length() > dict.m_maxInflSuffixLength)
				dict.m_maxInflSuffixLength=add.length();
			//---
			List<String> adds = dict.remove2add_HAS_BASE.get(remove);
			if (adds == null) {
				adds = new ArrayList<String>();
				dict.remove2add_HAS_BASE.put(remove, adds);
			}
			adds.add(add);
			//--
			List<String> adds2 = dict.remove2add_HAS_BASE.get(add);
			if (adds2 != null &&  adds2.contains(remove)) {
				// allow it, but warn
				String errMessage = "HAS_BASE rule:" + remove + "->" + add + " also exists as " + add + "->" + remove;
				log.warn(errMessage);
			}
			
			// the reverse mapping is kept unless the lexGroup sets reversible to something other than "1"
			Attributes lexGroupatts = state.currentAttributes;
			String sReversible = getAttributeValue(lexGroupatts, "reversible");
			boolean isReversible = sReversible == null || sReversible.equals("1");
			if (isReversible) {
				List<String> removes = dict.add2remove_HAS_BASE.get(add);
				if (removes == null) {
					removes = new ArrayList<String>();
					dict.add2remove_HAS_BASE.put(add, removes);
				}
				removes.add(remove);
			}
		}
	}
	
	/**
	 * Single pass: each $name is replaced by its definition. An undefined or empty macro is
	 * replaced by its name without the dollar, and an error is logged. Replaced text is not
	 * scanned again, so macros inside definitions stay literal. Example with V defined as [aeiou]:
	 * x$V+y becomes x[aeiou]+y. An empty result only comes from empty input, which is returned
	 * unchanged.
	 */
	public String  expandMacros(String  stringWithMacros) {
		Matcher m  = MACRO_REF.matcher(stringWithMacros);
		int i = 0;
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String prefix = stringWithMacros.substring(i,m.start());
			sb.append(prefix);
			String name = m.group();
			name=name.substring(1);
			String expanded = name;
			String defintion = macroDefinitions.get(name);
			if (defintion == null || defintion.isEmpty())
				log.error("No definition for macro: " + name);
			else
				expanded = defintion;
			sb.append(expanded);
			i = m.end();
		}
		if (i < stringWithMacros.length())
			sb.append(stringWithMacros.substring(i));
		
		String expanded  = sb.toString();
		return expanded.isEmpty()? stringWithMacros : expanded;
	}
	
	/**
	 * Logs before throwing, so the message reaches the log even when endElement wraps the
	 * exception in SAXException.
	 */
	private void handleError(String message) throws GrouperException {
		log.error(message);
		throw new GrouperException(message);
	}
	/**
	 * Treats each non-blank trimmed line as one record. VARIATION_RULES lines are macro-expanded
	 * and become VariationRule objects; every other role is split into at most two sides around =>
	 * and then by commas.
	 */
	private void parseRecords() throws GrouperException {
		
		
		String[] span  = characters.split("[\n\r]+");
		for (String record:span){
			String rec = record.trim();		
			if (rec.isEmpty())
				continue;
			if (state.role == Role.VARIATION_RULES) {
				rec = expandMacros(rec);
				VariationRule rule = new VariationRule(rec);
				variationRules.addRule(rule);
			} else {
				if (rec.contains("o,,")) {
					int i = 1;
				}
				
				// A trailing empty side is kept, so a => yields LHS a and an empty RHS. A line
				// with two arrows splits into three parts and is rejected.
				String[] lhsRhs  = rec.split("\\s*=>\\s*",-1);
				Boolean isRule = rec.contains("=>");
				
				if (lhsRhs.length == 0)
					continue;
				else if (lhsRhs.length > 2){
					// bad record: 
					String errMessage = state.role + ": Expected LHS => RHS, found: " + rec;
					handleError(errMessage);
				}
				
				// Single-item roles only warn on a rule-shaped line and still store its LHS. The
				// listed rule roles fail when the arrow is missing, and other roles accept either
				// shape.
				switch (state.role) {
				case WORD_SEPARATOR_REGEX:
				case IGNORABLE_COMPONENTS:
				case IGNORABLE_COMPONENTS_IN_PERSON_NAMES:
				case INVARIANT_TERMS:
				case VARIATION_RULES_PROCLITICS: 
				case VARIATION_RULES_ENCLITICS: 
				case CATEGORY_STOP_TERMS:
				case UNINCLUDER_COMPONENTS:
			    case UNUSABLE_COMPONENTS: 
				case UNBREAKABLE_COMPONENTS: {
					if (lhsRhs.length != 1) {
						log.warn(state.role + ": Expected just one item, found: " + rec);
					}
				}	
				break;

				case DEINFLECTION_RULES:
				case LINK_PATTERN:
				case MACRO_DEFINITIONS:
				case LINKS:
					if (lhsRhs.length == 0 || ! isRule) {
						String errMessage = state.role + ": Expected LHS => RHS, found: " + rec;
						handleError(errMessage);
					}
					break;

				default:
					
					break;
				}
				
				// Example: a, b, gives three items, the last one empty.
				String[] lhs = lhsRhs[0].split("\\s*,\\s*", -1);  // -1 keeps trailing empty elements
				if (lhsRhs.length == 1 && ! isRule) 
					handleRecord(Arrays.asList(lhs), null);
				else if (isRule) {
					String []  rhs = lhsRhs[1].split("\\s*,\\s*",-1);
					// Example: a, b => c, d fails here because both sides have alternatives.
					if (lhs.length > 1 && rhs.length > 1){
						String errMessage = rec + ": Alternatives allowed on RHS, or LHS, but not both";
						handleError(errMessage);
					}
					for (String rhsItem: rhs)
						if (rhsItem.isEmpty()) {
							log.warn(rec +  ": RHS has trailing comma and/or empty list element. Prefer use of double quotes \"\" to mark empty affixes");
						}
					handleRecord(Arrays.asList(lhs),Arrays.asList(rhs));
				}
				else {
					String errMessage = rec + ": " + "Unexpected rule format";
					handleError(errMessage);
				}
			}

		}
		characters = "";
	}
	
	/**
	 * Element names must match an ElementName constant exactly, or valueOf throws. The guard only
	 * compares against the element currently open, so it catches a lexGroup started directly
	 * inside another lexGroup. Elements other than lexGroup and spssmlLite print an error and end
	 * the JVM through System.exit.
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException {
		
		ElementName elementName = ElementName.valueOf(localName);
		
		if (elementName == currentElementName) { // guard against element embedding
			String errMessage = "Embeddeding of element " + localName + " is illegal"; 
			throw new SAXException(errMessage);
		}
		currentElementName = elementName;
		switch (elementName) {
		case lexGroup  : { handleLexGroup(atts); break;  } 
		case spssmlLite: {handleSpssml(atts); break;}
		default: System.err.println("Error: unhandled element:" + localName); System.exit(1);
		}
		
	}

	/**
	 * Checked exceptions from group processing are printed and wrapped in SAXException, which
	 * stops the parse and reaches loadFromSPSSML_Lite as a GrouperException.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		ElementName elementName = ElementName.valueOf(localName);
		switch (elementName) {
		case lexGroup      : {
			try {
				handleLexGroup_END();
			}
			catch (DictionaryFormatException e) {
				System.err.println(e.getMessage());
				throw new SAXException(e);
			}
			catch (GrouperException e) {
				System.err.println(e.getMessage());
				throw new SAXException(e);
			}
			break;
		}
		default: break;
		}
	
		// Cleared after every end tag that completes without an exception, so the nesting guard
		// only catches a repeat while that element is still open.
		currentElementName = null;
	}
	
	/**
	 * Constructs an English Dictionary and prints the stack trace of any GrouperException.
	 */
	public static void main(String[] args) {
		
		try {
			new Dictionary(Language.en);
		} catch (GrouperException e) {
			e.printStackTrace();
		}
	}
}
