package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.spsstoaqlconverter.ExcludeDictsManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.UserTerm;
import com.ibm.spss.textanalytics.spsstoaqlconverter.UserTermsManager;
import com.ibm.spss.textanalytics.utils.FileContentProvider;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Assigns a type name to a cleansed concept. Checks run in this order: exclusion ("Excluded"),
 * entire user term, cheap prefilters, then the full per-rule regexps, otherwise "Unknown". A
 * hyphenated concept left untyped is retried with spaces.
 */
public class ConceptTypingApplier {
	
	
	private static final Logger log = LogManager.getLogger(ConceptTypingApplier.class.getName());
	
	
	private Map<String, String> mapExactMatchToTypeName = null;
	
	private Set<String> lregexpNotExactLeft = null;
	private Set<String> lregexpNotExactRight = null;
	private Pattern regexpNotExactPattern = null;
	
	private Pattern regexpExcludesPattern = null;
	
	private Pattern regexpPartialPattern = null;
	
	// list of couple of priority levels and asocciated rules
	private List<TypeNameAndRegexp> lPriorityToTypeNameAndRegExp = null;
	
	// map of user terms
	private Map<String, String> userTermToType = null;
	
	
	public ConceptTypingApplier() {
	}

	
	public String getPerfStatus(){
		String perfStatus = "";
		
		return perfStatus;
	}
	
	
	/**
	 * Initialise the concept typing from the SPSSML
	 * @param inputStreamSpssml
	 * @param lang
	 */
	public void initWithSPSSML(InputStream inputStreamSpssml, String lang) {
		try {
			// A load failure is printed and not rethrown. regexpExcludesPattern and userTermToType
			// then stay null, and typeConcept checks both for null.
			SPSSMLRawBean spssmlBean = SPSSMLUtils.loadSPSSML(inputStreamSpssml);
			ArrayList<UserTerm> userTerms = UserTermsManager.getUserTermsFromSPSSML(spssmlBean, lang);
	    	ArrayList<String> excludes = ExcludeDictsManager.getExcludesFromSPSSML(spssmlBean, lang);
	    	String excludesRegexp = ExcludeDictsManager.convertBusinessRulesToRegExp(excludes);
	    	regexpExcludesPattern = Pattern.compile(excludesRegexp);

	    	//keep userdicts
	    	userTermToType = new HashMap<String, String>();
	    	for (UserTerm userTerm: userTerms){
	    		// Only entire-form user terms are kept, and typeConcept looks them up by exact
	    		// string equality.
	    		if (userTerm.isEntire()) {
	    			userTermToType.put(userTerm.getForm(), userTerm.getTypeName());
	    		}
	    	}
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
	    	//TODO connect the exception to the entry point
		}
	}
	
	/**
	 * Initialise the concept typing from the xtr envir.
	 * @param inputStreamSPSSML
	 * @param inputStreamTypeBase
	 * @param inputStreamTypeUser
	 * @param lang
	 */
	public void initWithXtrEnvir(InputStream inputStreamSPSSML, 
			           InputStream inputStreamTypeBase, 
			           InputStream inputStreamTypeUser,
			           String lang) {
	    
		initWithSPSSML(inputStreamSPSSML, lang);
	    
		//first choose lattypebase
		
	    List<TypeTuple> ltypeTuple = new ArrayList<TypeTuple>();

		// Base tuples are added before user tuples. Collections.sort is stable, so at an equal
		// priority level base rules stay ahead of user rules.
		List<String> ltuples = FileContentProvider.getFileAsList(inputStreamTypeBase);
		
	    if (ltuples != null){
	    	loadTuples(ltuples, ltypeTuple);
	    }
	    
		//then lattypuser which could be empty
		
		ltuples = FileContentProvider.getFileAsList(inputStreamTypeUser);
		
	    if (ltuples != null){
	    	loadTuples(ltuples, ltypeTuple);
	    }
	    
	    Collections.sort(ltypeTuple, new Comparator<TypeTuple>() {
    		@Override
    		public int compare(TypeTuple tup1, TypeTuple tup2) {
                // Ascending order, so the lowest priority level is processed first.
                return tup1.priorityLevel - tup2.priorityLevel;
            }
		});
	    
	    init(ltypeTuple);
	    
	}


	private void loadTuples(List<String> ltuples, List<TypeTuple> ltypeTuple) {
		// tuple format: ('0', '^(term one|term two)$', 'Other'),
		for (String tuple: ltuples){
			// The priority field must be a bare integer after "(". For example, "(0, '^(acme)$',
			// 'Other')" splits on ", '" into "(0", "^(acme)$'" and "Other')", giving 0, "^(acme)$"
			// and "Other". A regexp containing ", '" splits wrongly. A malformed line throws and
			// is not caught.
			String[] fields = tuple.split(", '");
			int priorityLevel = Integer.parseInt(fields[0].substring(1));
			String regexp = fields[1].substring(0, fields[1].length() - 1).replace("\\\\", "\\").replace("\\'", "'");
			// Exactly two trailing characters are dropped, so a line must end in "')".
			String typename = fields[2].substring(0, fields[2].length() - 2);
			ltypeTuple.add(new TypeTuple(priorityLevel, typename, regexp));
		}
	}
	
	
	public void init(List<TypeTuple> lTypeTuple) {
		log.info("init ConceptTypingApplier started...");
		
		// This structure maps the exact matches to the type name
		// (the first type name seen for a match is kept)
		mapExactMatchToTypeName = new HashMap<String, String>();
		lPriorityToTypeNameAndRegExp = new ArrayList<TypeNameAndRegexp>();
		
		
		// optimised structure for matching against beginning or end of term
		lregexpNotExactLeft  = new HashSet<String>();
		lregexpNotExactRight = new HashSet<String>();
		Set<String> lregexpNotExactMiddle = new HashSet<String>();
		
		// Take partial matches apart they are the most "expansive" matches
		//  as they match in the middle of a term
		Set<String> lregexpPartial      = new HashSet<String>();

		
		
		//loop on couples (priority levels, regexp)
		for (TypeTuple tup: lTypeTuple){
			
			Integer priorityLevel = tup.priorityLevel;
			String  typeName      = tup.typeName;
			String  regexps       = tup.regexp;
			
			// Cut the regexp field 
			String[] lregexps = regexps.replace("\\|","<OR>").split("\\|");
			for (String regexp: lregexps){
				
				
				// To speed up, distinguish between matching in the middle and matching at the beginning
				if (!(regexp.contains("*") || regexp.contains("[ -]"))){
					// a not too complex regexp, simply map it
					
					regexp = regexp.replace("\\", "").replace("<OR>", "\\|");
					
					// remove the syntactic sugar 
					if (regexp.length()>3){
					    // Strips two characters from each end. For example, "^(acme)$" gives the
					    // key "acme".
					    String key = regexp.substring(2, regexp.length()-2);
						// Tuples arrive sorted by priority, so for a duplicate key the lowest
						// priority level's type is kept.
						if (!mapExactMatchToTypeName.containsKey(key)){
							mapExactMatchToTypeName.put(key, typeName);
						}
					}
					else {
						// Alternatives of three characters or fewer are not mapped.
						System.out.println("warning strange exact match=" + regexp);					
					}

				}
				else{
					// Complex regexp -> use the full machinery
					// With some more speculation about possible simplification of the regexps
					regexp = regexp.trim().replace("<OR>", "\\|");
					//Try to just match two word of either sort
					String cleanRegWithSticked = regexp.replace(".* (","").replace(") .*","");
					String cleanReg =  cleanRegWithSticked.replace(".*(","").replace(").*","");
					if (cleanReg.startsWith("^")){
						lregexpNotExactLeft.add(cleanReg.replace("^(", "").replace("\\","").trim().split("[ -]")[0]);
					}
					else if (cleanReg.endsWith("$")) {
						String[] words = cleanReg.replace(")$", "").replace("\\","").trim().split("[ -]");
						lregexpNotExactRight.add(words[words.length -1 ]);
					}
					else {
						// Sticked is only the fall back case
						lregexpNotExactMiddle.add(cleanRegWithSticked.trim());
					}

					// These rules can match inside a word. In typeConcept they decide whether a
					// single word may skip the exact-match-only path.
					if (regexp.contains("[^ ]*") || regexp.contains(").*") || regexp.contains(".*(")){
						lregexpPartial.add(regexp);
					}
				}
				
			}
			
			log.debug("Starting compile regex for typeName="+typeName + " priorityLevel="+priorityLevel);
			log.debug("reggexp="+ ((regexps.length() <= 20) ? regexps : (regexps.substring(0,19)+"...")));
			
			TypeNameAndRegexp typeNameAndRegexp = new TypeNameAndRegexp(priorityLevel, typeName, regexps);
			
			// Store the order of the priority level (to break ties in type name determination)
			lPriorityToTypeNameAndRegExp.add(typeNameAndRegexp);
			
			log.debug("Compile regex completed");
		}
		
		
		// Compile the middle regexps into one pattern
		
		log.debug("compile the entire regexp to speed up the process as 80% of concept are Unknown... nbexps="+lregexpNotExactMiddle.size() );
		
		StringBuilder allregexpNotExactMiddle = new StringBuilder();
		StringBuilder allregexpNotExactMiddleSticked = new StringBuilder();
		// Plain middle rules are joined inside spaces, and wildcard rules are ORed after them. For
		// example, {"foo bar", "baz.*"} gives ".* (?:foo bar) .*|(?:baz.*)". Alternative order
		// follows HashSet iteration.
		if (lregexpNotExactMiddle.size()>0){
			boolean sticked_added = false;
			boolean added = false;
			// Init first iterator in regexp
			Iterator<String> it = lregexpNotExactMiddle.iterator();
			allregexpNotExactMiddle.append(".* (?:");
			allregexpNotExactMiddleSticked.append("(?:");
			
			// First manage not in context regexps
			String regex = it.next();
			if (regex.contains(".*") || regex.contains("[^ ]*")){
				sticked_added = true;
				allregexpNotExactMiddleSticked.append(regex);	
			}
			else{
				added = true;
				allregexpNotExactMiddle.append(regex);
			}
			

			while (it.hasNext()){
				regex = it.next();
				if (regex.contains(".*") || regex.contains("[^ ]*")){
					if (sticked_added) allregexpNotExactMiddleSticked.append("|");
					allregexpNotExactMiddleSticked.append(regex);	
					sticked_added = true;
				}
				else{
					if (added) allregexpNotExactMiddle.append("|");
					allregexpNotExactMiddle.append(regex);
					added = true;
				}
			}
			
			allregexpNotExactMiddle.append(") .*");
			allregexpNotExactMiddleSticked.append(")");
			
			if (sticked_added) allregexpNotExactMiddle.append("|" + allregexpNotExactMiddleSticked);
		}
		

		StringBuilder allregexpNotExact = new StringBuilder();
		allregexpNotExact.append(allregexpNotExactMiddle);
		
		
		log.debug("Starting compile regexpNotExactPattern...");
		// With no middle rules the pattern stays null, and typeConcept treats null as "no
		// prefilter hit".
		if (allregexpNotExact.length()>0){
			if (allregexpNotExact.length()>20){
				log.debug("reggexp="+ allregexpNotExact + "...");
			}
			regexpNotExactPattern = Pattern.compile(allregexpNotExact.toString());
				
		    log.debug("Compile regex completed");

		}

		//compile partial match regexp
		if (lregexpPartial.size()>0){
			StringBuilder allregexpPartial = new StringBuilder();
		
			Iterator<String> it = lregexpPartial.iterator();
			allregexpPartial.append(it.next());
			while (it.hasNext()){
				allregexpPartial.append("|");
				allregexpPartial.append(it.next());
			}

			log.debug("Starting compile regexpPartialPattern...");

			if (allregexpPartial.length() >20){
				log.debug("reggexp="+ allregexpPartial.substring(0,20) + "...");
			}
					
			// Used with matches(), so a partial rule must cover the whole single word.
			regexpPartialPattern = Pattern.compile(allregexpPartial.toString());
		    log.debug("Compile regex completed");

		}
		
		log.info("initTypeConceptv2 completed");
	}
	
	public String typeConcept(String cleansedConcept){
		// Exclusion is tested first and overrides every other rule.
		if (regexpExcludesPattern != null && regexpExcludesPattern.matcher(cleansedConcept).matches()){
			return new String("Excluded");
		}
		
		String type = null;
		if (userTermToType != null){
			type = userTermToType.get(cleansedConcept);
			if (type != null)
				return type;
		}
		int igroup;
		
		// When regexpPartialPattern is null, or when it matches, a single word falls through to
		// the full rule scan.
		if (!cleansedConcept.contains(" ") && !cleansedConcept.contains("-")){
			// Single word: when no partial regexp matches, only an exact match can type it
			boolean bRegexpPartialPattern = false;
			if (regexpPartialPattern != null){
				Matcher regexpPartialMatcher = regexpPartialPattern.matcher(cleansedConcept);
				bRegexpPartialPattern = regexpPartialMatcher.matches();
				if (!bRegexpPartialPattern){
					String typeName = mapExactMatchToTypeName.get(cleansedConcept);
					if (typeName != null)
						return typeName;
					return new String("Unknown");
				}
			}
		}
		else {

			// Simple optimisation to avoid lookup for every regexp
			Matcher regexpNotExactMatcher = null;
			
	
			if (regexpNotExactPattern != null){
					regexpNotExactMatcher = regexpNotExactPattern.matcher(cleansedConcept);
			}	
			
			String[] words = cleansedConcept.split("[ -]");
			
			// The full scan runs only if some cheap index hits. A concept made only of separators,
			// such as "-", splits to zero words and skips this prefilter.
			if (words.length > 0 
					&& !mapExactMatchToTypeName.containsKey(cleansedConcept) 
					&& !lregexpNotExactLeft.contains(words[0])
					&& !lregexpNotExactRight.contains(words[words.length - 1])
					&& (regexpNotExactMatcher == null || !regexpNotExactMatcher.find())){
				
				// Considered failure to type ...
				if (!cleansedConcept.contains("-")){
					return new String("Unknown");
				}
				else{
					// The replaced string has no hyphen, so the recursion stops after one level.
					return typeConcept(cleansedConcept.replace('-',' '));
				}
			}
		}
	
		
		// Accumulate possible count of syntactic units per type
		String matchedTypeName = new String("Unknown");
		int    bestMatchNbWords = 0;
		
		
		// Rules are visited in priority order. The strict ">" means the earlier rule wins among
		// equal word counts.
		for (TypeNameAndRegexp typeNameAndRegexp: lPriorityToTypeNameAndRegExp){
			if (!typeNameAndRegexp.getRegexp().isEmpty()){
				
						Matcher matcher = typeNameAndRegexp.getPattern().matcher(cleansedConcept);
						if (matcher.matches()){
							// Find the first subgroup that matched
							for (igroup=1; igroup<matcher.groupCount() && matcher.group(igroup) == null;igroup++);
							String match = matcher.group(igroup);
							// The match with the largest number of words wins
							int matchNbWords = 1;
							for (int i=0; i<match.length(); i++){
								if (match.charAt(i) == ' ') matchNbWords++;
							}
							if (matchNbWords > bestMatchNbWords){
								matchedTypeName = typeNameAndRegexp.getTypeName();
								bestMatchNbWords = matchNbWords;
							}
						}
			}	
		}
		
	
		if (matchedTypeName.equals("Unknown") && cleansedConcept.contains("-")){
			return typeConcept(cleansedConcept.replace('-',' '));
		}
		else{
		    return matchedTypeName;
		}
	}
	
	
}
