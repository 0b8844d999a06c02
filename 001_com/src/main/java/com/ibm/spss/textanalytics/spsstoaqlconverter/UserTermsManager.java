/*
 * Turns the user terms, part-of-speech entries, types, macros, patterns and synonym rules of a
 * parsed SPSSML bean into dictionary files, a priority-ordered type regex table and AQL type views
 * for one language. translateFromSPSSML is the main file path. It writes the plain and inflected
 * dictionaries through generateDict, first for the user terms and then for synonym-forced ENT
 * terms. Then it writes the type table, the PoS forced-definition file and one view per type. The
 * getForcedTerms methods build the same term sets in memory instead. Inflection comes from one
 * VariantTermGenerator built in the constructor, and the statistics counters and excluded-term set
 * are instance state shared across calls.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.spssml.SpssmlAnchor;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.VariantTermGenerator;
import com.ibm.spss.textanalytics.synorules.SynoRule;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.synorules.SynoRulesManagerDefault;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserTermsManager {

	private final static Logger log = LogManager.getLogger(UserTermsManager.class.getName());

	/**
	 * Created once in the constructor and used by every method that expands inflected terms; it
	 * stays null if its construction throws GrouperException.
	 */
	VariantTermGenerator myVariantTermGenerator = null;

	// for statistics
	int nbFlexions = 0;
	/**
	 * Both counters only grow, in generateDict: one per entire inflected term, the other by the
	 * number of variants kept after removing existing user forms. They are never reset, so the
	 * totals logged by translateFromSPSSML include any earlier run on the same instance.
	 */
	int nbConceptsWithFlexions = 0;

	/**
	 * Consulted only by addForcedTerm_LeadFollow; setExcludedTerms swaps in a caller's set.
	 */
	private Set<String> lExcludedTerms = new HashSet<String>();

	/**
	 * Names in this set may be referenced from macros and patterns without being declared, so the
	 * tolerant type scan neither warns about them nor adds them as types.
	 */
	private final static String[] SEPARATOR_TAGS = new String[] { "SEP", "SEPJA", "COLON", "PARENTHESES", "BRACES",
			"BRACKETS", "SLASH", "BACKSLASH", "PIPE", "PLUS", "DASH", "POSS" };
	private final static Set<String> SET_SEPARATOR_TAGS = new HashSet<String>(
			Arrays.asList(UserTermsManager.SEPARATOR_TAGS));

	/**
	 * Test run: reads one fixed SPSSML file as UTF-8, extracts the user terms for "en" and writes
	 * the output tree under the relative directory "aql". It uses a fresh manager rather than this
	 * one, and read or parse failures are only printed.
	 */
	public void main(String[] args) {
		// test
		UserTermsManager myUserTermManager = new UserTermsManager();

		try {

			BufferedReader stream = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(
									"C:\\Users\\jdoe\\Documents\\spss_dicts\\extract_input.xml"),
							"UTF-8"));
			SPSSMLRawBean bean = new SPSSMLRawBean();

			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
			xercesReader.readSPSSML(stream, bean);

			ArrayList<UserTerm> userTerms = UserTermsManager.getUserTermsFromSPSSML(bean, "en");

			myUserTermManager.translateFromSPSSML(bean, userTerms, "en", "aql");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the shared static set itself, so a caller that changes it changes what every scan
	 * treats as a separator.
	 */
	public static Set<String> getSeparatorTagsSet() {
		return SET_SEPARATOR_TAGS;
	}

	/**
	 * A GrouperException is only printed, leaving the generator null.
	 */
	public UserTermsManager() {
		try {
			myVariantTermGenerator = new VariantTermGenerator();
		} catch (GrouperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For outputDir "out" and lang "en", it writes
	 * out/textAnalytics/externalDicts/pos_en/user_forced_concept_en.dict and
	 * user_forced_concept_inflected_en.dict, out/temp/type_user_en.txt and
	 * forced_definition_en.txt, and out/textAnalytics/src/tla_en/typeViews_en.aql. The caller's
	 * userTerms list is extended in place with the terms produced by inflection.
	 */
	public void translateFromSPSSML(SPSSMLRawBean bean, ArrayList<UserTerm> userTerms, String lang, String outputDir)
			throws IOException {

		String dir = outputDir + "/textAnalytics/externalDicts/pos_" + lang;
		File file = new File(dir);
		// The directories must exist before the FileOutputStream opens a file in them, or the open
		// throws FileNotFoundException.
		file.mkdirs();
		String path = dir + "/user_forced_concept_" + lang + ".dict";
		BufferedWriter dict = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));

		String path_inflected = dir + "/user_forced_concept_inflected_" + lang + ".dict";
		BufferedWriter dict_inflected = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(path_inflected), "UTF-8"));

		// make a copy of ALL userForms
		Set<String> setUserForms = new HashSet<String>();
		// Every original form goes in before inflection, so generateDict drops any variant that
		// equals another user term instead of writing it twice.
		for (UserTerm userTerm : userTerms) {
			setUserForms.add(userTerm.getForm());
		}
		ArrayList<UserTerm> userTermsAddedByInflection = generateDict(dict, dict_inflected, userTerms, lang,
				setUserForms);
		// Appending the variants lets them also get rows in the type table written below.
		userTerms.addAll(userTermsAddedByInflection);

		// update list of userforms with the one added by inflection
		for (UserTerm userTerm : userTermsAddedByInflection) {
			setUserForms.add(userTerm.getForm());
		}

		ArrayList<UserTerm> termsForcedBySyno = getTermsForcedBySyno(bean, setUserForms);
		// Synonym-forced terms are built with the inflected flag false, so this pass adds no
		// variants and its result is not needed.
		generateDict(dict, dict_inflected, termsForcedBySyno, lang, setUserForms);

		// Both generateDict passes write into the same two writers, so they are closed only after
		// the second pass.
		dict.close();
		dict_inflected.close();

		dir = outputDir + "/temp";
		file = new File(dir);
		file.mkdirs();
		path = dir + "/type_user_" + lang + ".txt";
		BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));

		// generateTypeTables closes this writer itself.
		generateTypeTables(aql, lang, userTerms);

		ArrayList<UserTerm> posesTerms = getPosesTermsFromSPSSML(bean, lang);
		// add an entry for the PoS of default dict
		posesTerms.add(new UserTerm("1", "Unknown", "s", "ENT", false));

		path = outputDir + "/temp/forced_definition_" + lang + ".txt";
		BufferedWriter txt = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		generateDictPoses(txt, posesTerms, lang);
		txt.close();

		// This set also holds undeclared names found in macros and patterns, so each of them gets
		// a view too.
		Set<String> types = UserTermsManager.getTypesFromSPSSMLTolerantWithUnknowTypes(bean, lang);

		dir = outputDir + "/textAnalytics/src/tla_" + lang;
		file = new File(dir);
		file.mkdirs();
		path = dir + "/typeViews_" + lang + ".aql";
		BufferedWriter typeViews = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		// generateTypeViews closes this writer itself.
		generateTypeViews(typeViews, lang, types);

		log.info("Number of Terms with inflected flag (lang=" + lang + "): " + nbConceptsWithFlexions);
		log.info("Total terms add by inflection (lang=" + lang + "):" + nbFlexions);

	}

	/**
	 * Starts from the declared type names, then scans every macro and afterwards every pattern
	 * group for references. The name is the reference value without its first character. A type
	 * reference that is neither declared nor a separator tag, or a macro reference whose name is
	 * not a macro, is logged and added to the returned set. The set grows during the scan and is
	 * passed on to getTlaSubExprs and getAllPatternsFromSPSSML, so names found in macros already
	 * count as declared when the patterns are read.
	 */
	public static Set<String> getTypesFromSPSSMLTolerantWithUnknowTypes(SPSSMLRawBean bean, String lang) {

		Set<String> typeNames = UserTermsManager.getTypesFromSPSSML(bean);
		ArrayList<TlaMacro> lmacros = TlaMacroManager.getMacrosFromSPSSML(bean, lang);
		Set<String> macroNames = new HashSet<String>();
		for (TlaMacro macro : lmacros) {
			macroNames.add(macro.getName());
		}

		for (TlaMacro macro : lmacros) {
			ArrayList<TlaSubExpr> lSubExprs = macro.getTlaSubExprs(typeNames);
			for (TlaSubExpr subExpr : lSubExprs) {
				if (subExpr.isTypeRef()) {
					String type = subExpr.getValue().substring(1);
					if ((!typeNames.contains(type)) && (!UserTermsManager.SET_SEPARATOR_TAGS.contains(type))) {
						log.warn("Type/Macro '" + type + "' not declared but used in macro " + macro.getName());
						// Once added, the same undeclared type is not warned about again.
						typeNames.add(type);
					}
				}
				if (subExpr.isMacroRef()) {
					String macroName = subExpr.getValue().substring(1);
					// macroNames is never extended, so an undeclared macro used in several places
					// is logged each time, though the set keeps it once.
					if ((!macroNames.contains(macroName)) && (!UserTermsManager.SET_SEPARATOR_TAGS.contains(macroName))) {
						log.warn("Type/Macro '" + macroName + "' not declared but used in macro " + macro.getName());
						typeNames.add(macroName);
					}
				}
			}
		}

		// The loop runs exactly twice: first over type-reassignment patterns, then over ordinary
		// patterns, after which the manager becomes null.
		TlaPatternManager tlaPatternManager = new TlaTypeReassignManager();
		while (tlaPatternManager != null) {
			ArrayList<TlaPattern> ltlaPatterns = tlaPatternManager.getAllPatternsFromSPSSML(bean, typeNames);
			for (TlaPattern tlaPattern : ltlaPatterns) {
				ArrayList<TlaGroup> lTlaGroups = tlaPattern.getTlaGroups();
				for (TlaGroup tlaGroup : lTlaGroups) {
					ArrayList<TlaSubExpr> lSubExprs = tlaGroup.getTlaSubExprs();
					for (TlaSubExpr subExpr : lSubExprs) {
						if (subExpr.isTypeRef()) {
							String type = subExpr.getValue().substring(1);
							if ((!typeNames.contains(type)) && (!UserTermsManager.SET_SEPARATOR_TAGS.contains(type))) {
								log.warn("Type/Macro '" + type + "' not declared but used in TLA pattern "
										+ tlaPattern.getName());
								typeNames.add(type);
							}
						}
						if (subExpr.isMacroRef()) {
							String macroName = subExpr.getValue().substring(1);
							if ((!macroNames.contains(macroName))
									&& (!UserTermsManager.SET_SEPARATOR_TAGS.contains(macroName))) {
								log.warn("Type/Macro '" + macroName + "' not declared but used in TLA pattern "
										+ tlaPattern.getName());
								typeNames.add(macroName);
							}
						}
					}

				}
			}
			// after the type reassignments, make a second pass over the TLA patterns
			if (tlaPatternManager instanceof TlaTypeReassignManager) {
				tlaPatternManager = new TlaPatternManager();
			} else {
				tlaPatternManager = null;
			}
		}

		return typeNames;
	}

	/**
	 * Only rules anchored "ENT" count. Their source and target each become an "Unknown" term with
	 * no PoS and no anchor, unless the form is already a user form or was already added by an
	 * earlier rule. Example: a rule "a" to "b" where "a" is a user term yields just "b".
	 */
	private ArrayList<UserTerm> getTermsForcedBySyno(SPSSMLRawBean bean, Set<String> setUserForms) {
		ArrayList<UserTerm> terms = new ArrayList<UserTerm>();

		SynoRulesManager mySynoRulesManager = new SynoRulesManagerDefault();
		List<SynoRule> lSynoRules = mySynoRulesManager.getSynoRulesFromSPSSML(bean);
		Set<String> addedForms = new HashSet<String>();
		for (SynoRule syno : lSynoRules) {
			if ("ENT".equals(syno.getAnchor())) {
				if ((!setUserForms.contains(syno.getSource())) && (!addedForms.contains(syno.getSource()))) {
					UserTerm src = new UserTerm(syno.getSource(), "Unknown", null, null, false);
					terms.add(src);
					addedForms.add(syno.getSource());
				}
				if ((!setUserForms.contains(syno.getTarget())) && (!addedForms.contains(syno.getTarget()))) {
					UserTerm tgt = new UserTerm(syno.getTarget(), "Unknown", null, null, false);
					terms.add(tgt);
					addedForms.add(syno.getTarget());
				}
			}
		}
		return terms;
	}

	/**
	 * Maps each rule target (the lead) to the set of its sources (the follows) for the anchors
	 * ENT, ENT_A, ENT_S and ENT_E. A source that is not a user form is recorded in
	 * unindexableTerms and skipped. If the source's user term is inflected, its variants also
	 * become follows of that lead, except a variant equal to the lead or already present as a lead
	 * at that point in the loop.
	 */
	private Map<String, Set<String>> getTermsForcedBySynoLeadFollow(SPSSMLRawBean bean, Set<String> setUserForms,
			Map<String, UserTerm> mapUserForms, String lang, Set<String> unindexableTerms) throws GrouperException {

		Map<String, Set<String>> terms = new HashMap<String, Set<String>>();
		SynoRulesManager mySynoRulesManager = new SynoRulesManagerDefault();
		List<SynoRule> lSynoRules = mySynoRulesManager.getSynoRulesFromSPSSML(bean);

		for (SynoRule syno : lSynoRules) {
			if (("ENT_A".equals(syno.getAnchor())) || ("ENT".equals(syno.getAnchor())) || ("ENT_S".equals(syno.getAnchor()))
					|| ("ENT_E".equals(syno.getAnchor()))) {
				String followTerm = syno.getSource();
				UserTerm userTerm = mapUserForms.get(followTerm);
				if (userTerm == null) {
					unindexableTerms.add(followTerm);
					continue;
				}

				String leadTerm = syno.getTarget();

				Set<String> followTerms = terms.get(leadTerm);
				if (followTerms == null) {
					followTerms = new HashSet<String>();
					terms.put(leadTerm, followTerms);
				}
				followTerms.add(followTerm);

				if ((userTerm != null) && (!(userTerm.isInflected()))) {
					continue;
				}

				// generate variants
				Set<String> inflectedFollows = myVariantTermGenerator.generateVariantTerms(followTerm,
						Language.valueOf(lang));
				for (String inflectedFollow : inflectedFollows) {
					if (!inflectedFollow.equals(leadTerm)) {
						// The check only sees leads already registered, so the outcome depends on
						// rule order.
						if (!terms.containsKey(inflectedFollow)) {
							// we don't add it as a lead
							// (this will prevent the insertion of inflected
							// conceptIds)
							followTerms.add(inflectedFollow);
						}
					}
				}
			}
		}

		return terms;
	}

	/**
	 * For each type it writes a view named from the sanitized type plus "_" + lang. The view
	 * selects the rows of Final_Concepts_<lang> whose typeName equals the type, with quotes
	 * escaped by StringUtil.escape, and then exports the view. The set's iteration order sets the
	 * view order, and the writer is closed at the end.
	 */
	public void generateTypeViews(BufferedWriter aql, String lang, Set<String> types) throws IOException {

		aql.write("-- -----------------------------------------------------");
		aql.newLine();
		aql.write("-- auto generated by UserTermsManager::generateTypeViews");
		aql.newLine();
		aql.write("-- -----------------------------------------------------");
		aql.newLine();
		aql.newLine();
		aql.write("module tla_" + lang + ";");
		aql.newLine();
		aql.newLine();

		for (String type : types) {
			aql.write("create view " + ConverterUtil.sanitizeName(type) + "_" + lang + " as");
			aql.newLine();
			aql.write("select C.concept as concept, C.concept as lead, C.typeName as typeName");
			aql.newLine();
			aql.write("from Final_Concepts_" + lang + " C");
			aql.newLine();
			aql.write("where Equals('" + StringUtil.escape(type, "'") + "', GetText(C.typeName));");
			aql.newLine();

			aql.newLine();
			aql.write("export view " + ConverterUtil.sanitizeName(type) + "_" + lang + ";");
			aql.newLine();
			aql.newLine();
		}

		aql.close();
	}

	/**
	 * Same grouping as generateTypeTables, but it writes a module and dictionary-language header
	 * and wraps the rows in a full create table TypeUser statement through generateAqlTable.
	 */
	@SuppressWarnings("unused")
	private void generateAqlTypeTables(BufferedWriter aql, String lang, ArrayList<UserTerm> userTerms)
			throws IOException {

		aql.write("-- -----------------------------------------------");
		aql.newLine();
		aql.write("-- auto generated by UserTermsManager::generateTable");
		aql.newLine();
		aql.write("-- -----------------------------------------------");
		aql.newLine();
		aql.newLine();
		aql.write("module concept_" + lang + ";");
		aql.newLine();
		aql.newLine();
		aql.write("set default dictionary language as '" + lang + "';");
		aql.newLine();
		aql.newLine();

		TreeMap<Integer, List<UserTerm>> mapUserTerms = new TreeMap<Integer, List<UserTerm>>();
		for (UserTerm userTerm : userTerms) {
			if (!mapUserTerms.containsKey(userTerm.getTypePriority())) {
				List<UserTerm> lUserTerm = new ArrayList<UserTerm>();
				mapUserTerms.put(userTerm.getTypePriority(), lUserTerm);
			}
			List<UserTerm> lUserTerm = mapUserTerms.get(userTerm.getTypePriority());
			lUserTerm.add(userTerm);
		}

		TreeMap<Integer, List<UserTerm>> mapUserTermsWithFinalPriorityLevel = new TreeMap<Integer, List<UserTerm>>();

		for (Integer priorityLevel : mapUserTerms.keySet()) {

			List<UserTerm> lUserTerms = mapUserTerms.get(priorityLevel);

			if (!lUserTerms.isEmpty()) {
				UserTerm userTerm = lUserTerms.get(0);
				// core types take their priority from the core grammar
				String typeName = userTerm.getTypeName();
				Integer finalPriorityLevel = priorityLevel;
				if (TypeDictsManager.mapCoreTypeName2Priority.containsKey(typeName)) {
					finalPriorityLevel = TypeDictsManager.mapCoreTypeName2Priority.get(typeName);
				}

				if (!(userTerm.equals("Unknown"))) {
					mapUserTermsWithFinalPriorityLevel.put(finalPriorityLevel, lUserTerms);
				}
			}
		}

		generateAqlTable(aql, lang, mapUserTermsWithFinalPriorityLevel);

		aql.close();

	}

	/**
	 * Groups terms by type priority in a TreeMap, so rows come out in ascending priority. A group
	 * whose first term has a core type name takes that core priority instead. Example: priorities
	 * 1, 1, 3 give two groups; if group 3's type maps to 50 in mapCoreTypeName2Priority, its row
	 * is keyed 50. Bare rows are written by generateTable, and then the writer is closed.
	 */
	private void generateTypeTables(BufferedWriter aql, String lang, ArrayList<UserTerm> userTerms)
			throws IOException {

		TreeMap<Integer, List<UserTerm>> mapUserTerms = new TreeMap<Integer, List<UserTerm>>();
		for (UserTerm userTerm : userTerms) {
			if (!mapUserTerms.containsKey(userTerm.getTypePriority())) {
				List<UserTerm> lUserTerm = new ArrayList<UserTerm>();
				mapUserTerms.put(userTerm.getTypePriority(), lUserTerm);
			}
			List<UserTerm> lUserTerm = mapUserTerms.get(userTerm.getTypePriority());
			lUserTerm.add(userTerm);
		}

		TreeMap<Integer, List<UserTerm>> mapUserTermsWithFinalPriorityLevel = new TreeMap<Integer, List<UserTerm>>();

		for (Integer priorityLevel : mapUserTerms.keySet()) {

			List<UserTerm> lUserTerms = mapUserTerms.get(priorityLevel);

			if (!lUserTerms.isEmpty()) {
				UserTerm userTerm = lUserTerms.get(0);
				// core types take their priority from the core grammar
				String typeName = userTerm.getTypeName();
				Integer finalPriorityLevel = priorityLevel;
				if (TypeDictsManager.mapCoreTypeName2Priority.containsKey(typeName)) {
					finalPriorityLevel = TypeDictsManager.mapCoreTypeName2Priority.get(typeName);
				}

				if (!(userTerm.equals("Unknown"))) {
					mapUserTermsWithFinalPriorityLevel.put(finalPriorityLevel, lUserTerms);
				}
			}
		}

		generateTable(aql, lang, mapUserTermsWithFinalPriorityLevel);

		aql.close();

	}

	/**
	 * Each row joins the regexps of one priority group with "|". Each term's form, with its
	 * wildcards and in lower case, is converted with its anchor, or ENT when the anchor is null.
	 * Rows are separated only by newlines, with no commas, and the row's type name comes from the
	 * group's last term.
	 */
	private void generateTable(BufferedWriter aql, String lang, TreeMap<Integer, List<UserTerm>> mapUserTerms)
			throws IOException {

		boolean fisrt_time = true;

		for (Integer priorityLevel : mapUserTerms.keySet()) {

			List<UserTerm> lUserTerms = mapUserTerms.get(priorityLevel);

			StringBuffer big_regexp = new StringBuffer();
			String typeName = "";

			for (UserTerm userTerm : lUserTerms) {
				typeName = userTerm.getTypeName();

				String cleansedForm = userTerm.getFormWithWildcard().toLowerCase();
				String regexp = SpssmlAnchor.convertToRegexp(cleansedForm,
						userTerm.getKeyWordAnchor() == null ? "ENT" : userTerm.getKeyWordAnchor(), true);
				if (big_regexp.length() > 0) {
					big_regexp.append("|");
				}
				big_regexp.append(regexp);
			}
			if (!fisrt_time) {
				aql.newLine();
			} else {
				fisrt_time = false;
			}

			String sbig_regexp = big_regexp.toString();

			// Backslashes are doubled before quotes are escaped, so the backslash added for a
			// quote is not doubled again: a\b'c becomes 'a\\b\'c'.
			aql.write("(" + priorityLevel + ", " + "'" + sbig_regexp.replace("\\", "\\\\")
					.replace("'", "\\'") + "'" + ", '" + typeName + "'" + ")");
			fisrt_time = false;
		}
	}

	/**
	 * Same row format as generateTable, but rows are comma-separated inside a create table
	 * TypeUser statement ended by ";" and followed by an export of the table.
	 */
	private void generateAqlTable(BufferedWriter aql, String lang, TreeMap<Integer, List<UserTerm>> mapUserTerms)
			throws IOException {

		boolean fisrt_time = true;

		aql.write("create table TypeUser( priorityLevel Integer, matchType Text, typeName Text ) as values");
		aql.newLine();

		for (Integer priorityLevel : mapUserTerms.keySet()) {

			List<UserTerm> lUserTerms = mapUserTerms.get(priorityLevel);

			String big_regexp = "";
			String typeName = "";
			for (UserTerm userTerm : lUserTerms) {
				typeName = userTerm.getTypeName();

				String cleansedForm = userTerm.getFormWithWildcard().toLowerCase();
				String regexp = SpssmlAnchor.convertToRegexp(cleansedForm,
						userTerm.getKeyWordAnchor() == null ? "ENT" : userTerm.getKeyWordAnchor(), true);
				if (!big_regexp.isEmpty()) {
					big_regexp += "|";
				}
				big_regexp += regexp;
			}

			if (!fisrt_time) {
				aql.write(",");
				aql.newLine();
			} else {
				fisrt_time = false;
			}
			aql.write("(" + priorityLevel + ", " + "'" + big_regexp.replace("\\", "\\\\")
					.replace("'", "\\'") + "'" + " , '" + typeName + "'" + ")");
			fisrt_time = false;
		}

		aql.write(";");
		aql.newLine();
		aql.newLine();
		aql.write("export table TypeUser;");
		aql.newLine();
		aql.newLine();
	}

	/**
	 * For each entire term it writes the form with backslashes doubled. A dashed form is written a
	 * second time with the dashes turned into spaces. For an inflected term, the variants minus
	 * all known user forms go to the inflected dictionary and come back as new non-inflected terms
	 * with the source's type, PoS, anchor and priority. Example: "e-mail" with variant "e-mails"
	 * writes "e-mail" and "e mail", writes "e-mails" and "e mails", and returns two terms. On an
	 * exception the error is printed and the terms collected so far are returned.
	 */
	private ArrayList<UserTerm> generateDict(BufferedWriter dict, BufferedWriter dict_inflected,
			ArrayList<UserTerm> userTerms, String lang, Set<String> setUserForms) {
		ArrayList<UserTerm> ltermsAddedByInflection = new ArrayList<UserTerm>();
		try {

			for (UserTerm userTerm : userTerms) {
				if (userTerm.isEntire()) {
					// we do not output the wild cards
					dict.write(userTerm.getForm().replace("\\", "\\\\"));
					dict.newLine();

					// if it contains a dash, we normalise it
					if (userTerm.getForm().contains("-")) {
						dict.write(userTerm.getForm().replace("\\", "\\\\").replace('-', ' '));
						dict.newLine();
					}

					if (userTerm.isInflected()) {
						nbConceptsWithFlexions++;
						// generate variants
						Set<String> flexs = null;
						flexs = myVariantTermGenerator.generateVariantTerms(userTerm.getForm(), Language.valueOf(lang));
						// remove inflected terms that are also full user terms
						flexs.removeAll(setUserForms);

						if (flexs != null) {
							nbFlexions += flexs.size();
							for (String flex : flexs) {
								if (flex != null) {
									dict_inflected.write(flex.replace("\\", "\\\\"));
									dict_inflected.newLine();
									UserTerm newUserTerm = new UserTerm(flex, userTerm.getTypeName(),
											userTerm.getPoses(), userTerm.getKeyWordAnchor(), false);
									// New terms take the source's priority, so they land in the
									// same type-table row group.
									newUserTerm.setTypePriority(userTerm.getTypePriority());
									ltermsAddedByInflection.add(newUserTerm);
									// if it contains a dash, we normalise it
									if (flex.contains("-")) {
										dict_inflected.write(flex.replace("\\", "\\\\").replace('-', ' '));
										dict_inflected.newLine();
										newUserTerm = new UserTerm(flex.replace('-', ' '), userTerm.getTypeName(),
												userTerm.getPoses(), userTerm.getKeyWordAnchor(), false);
										newUserTerm.setTypePriority(userTerm.getTypePriority());
										ltermsAddedByInflection.add(newUserTerm);
									}
								}
							}
						}
					}
				}
			}
		} catch (GrouperException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ltermsAddedByInflection;
	}

	// generate "forced definition" format file for PoS
	private void generateDictPoses(BufferedWriter dict, ArrayList<UserTerm> userTerms, String lang) throws IOException {
		// Each line is the wildcard form, ":" and the PoS string. Inflected terms add one line per
		// variant with the same PoS; unlike generateDict, nothing is escaped and variants are not
		// filtered against user forms.
		for (UserTerm userTerm : userTerms) {
			dict.write(userTerm.getFormWithWildcard() + ":" + userTerm.getPoses());
			dict.newLine();

			if (userTerm.isInflected()) {
				// generate variants
				Set<String> flexs = null;
				try {
					// If the generator fails, only the term's own line is written.
					flexs = myVariantTermGenerator.generateVariantTerms(userTerm.getForm(), Language.valueOf(lang));
				} catch (GrouperException e) {
					e.printStackTrace();
				}
				if (flexs != null) {
					for (String flex : flexs) {
						dict.write(flex + ":" + userTerm.getPoses());
						dict.newLine();
					}
				}
			}
		}
	}

	/**
	 * Collects the names of all types in every types group into a new set; repeated names
	 * collapse. The tolerant scan extends this set.
	 */
	public static Set<String> getTypesFromSPSSML(SPSSMLRawBean bean) {

		Set<String> mapTypeIdToType = new HashSet<String>();
		for (Object typesObj : bean.getTypess()) {
			SPSSMLTypesBean typesBean = (SPSSMLTypesBean) typesObj;
			for (Object typeObj : typesBean.getTypes()) {
				SPSSMLTypeBean typeBean = (SPSSMLTypeBean) typeObj;
				mapTypeIdToType.add(typeBean.getName());
			}
		}
		return mapTypeIdToType;
	}

	/**
	 * Type priorities follow the first appearance of each type id, counting from 1 across all
	 * types groups, and a repeated id keeps its first priority; types A, B, A give A=1 and B=2.
	 * Terms come from TYPE_TERM groups of the "Extractor" text service, both matched
	 * case-insensitively. A term's anchor, PoS and inflected flag fall back to its type's values
	 * when the term's own are null.
	 */
	public static ArrayList<UserTerm> getUserTermsFromSPSSML(SPSSMLRawBean bean, String lang) {
		ArrayList<UserTerm> result = new ArrayList<UserTerm>();
		Map<String, SPSSMLTypeBean> mapTypeIdToType = new HashMap<String, SPSSMLTypeBean>();

		// Map type to priority (1,2,3, ...)
		Map<String, Integer> mapTypeIdToPriority = new HashMap<String, Integer>();
		int priority = 1;
		for (Object typesObj : bean.getTypess()) {
			SPSSMLTypesBean typesBean = (SPSSMLTypesBean) typesObj;
			for (Object typeObj : typesBean.getTypes()) {
				SPSSMLTypeBean typeBean = (SPSSMLTypeBean) typeObj;
				if (!mapTypeIdToType.containsKey(typeBean.getId())) {
					mapTypeIdToType.put(typeBean.getId(), typeBean);
					mapTypeIdToPriority.put(typeBean.getId(), priority);
					priority++;
				}
			}
		}

		for (Object textServiceObj : bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {

				for (Object lexGroupObj : textServiceBean.getLexGroups()) {
					SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean) lexGroupObj;

					if (lexGroupBean.getRole().equalsIgnoreCase("TYPE_TERM")) {
						SPSSMLTypeBean typeBean = mapTypeIdToType.get(lexGroupBean.getType());
						// A group whose type id is not declared gets priority 999 and the type
						// name "Unknown".
						Integer typePriority = 999;

						if (typeBean != null) {
							typePriority = mapTypeIdToPriority.get(lexGroupBean.getType());
						}

						for (Object termObj : lexGroupBean.getTms()) {

							SPSSMLTermBean termBean = (SPSSMLTermBean) termObj;

							String sanchor = termBean.getKeyWordAnchor();
							if (sanchor == null) {
								// in that case we take the value from the
								// typeBean (if it exists)
								if (typeBean != null) {
									sanchor = typeBean.getKeyWordAnchor();
								}
							}

							String poses = termBean.getPoses();
							if (poses == null) {
								// in that case we take the value from the
								// typeBean (if it exists)
								if (typeBean != null) {
									poses = typeBean.getPoses();
								}
							}

							String sinflected = termBean.getInflected();
							if (sinflected == null) {
								// in that case we take the value from the
								// typeBean (if it exists)
								if (typeBean != null) {
									sinflected = typeBean.getInflected();
								}
							}
							boolean inflected = false;
							// Only the value "1" marks a term as inflected; any other value or
							// null means false.
							if ((sinflected != null) && (sinflected.equalsIgnoreCase("1"))) {
								inflected = true;
							}
							String typeName = "Unknown";
							if (typeBean != null) {
								typeName = typeBean.getName();
							}
							UserTerm nUserTerm = new UserTerm(termBean.getF(), typeName, typePriority.intValue(), poses,
									sanchor, inflected);
							result.add(nUserTerm);
						}

					}
				}
			}
		}
		return result;
	}

	/**
	 * Fills result with type name to forms, following the same rules as generateDict: dashed
	 * copies, and variants minus existing user forms. Then it adds the synonym-forced ENT terms
	 * under "Unknown". The lists are ArrayLists, so a form reached twice appears twice. Generator
	 * failures propagate as GrouperException instead of being printed.
	 */
	public void getForcedTermsFromSPSSML(HashMap<String, ArrayList<String>> result, SPSSMLRawBean bean, String lang)
			throws GrouperException {
		ArrayList<UserTerm> userTerms = getUserTermsFromSPSSML(bean, lang);

		// make a copy of ALL userForms
		Set<String> setUserForms = new HashSet<String>();
		for (UserTerm userTerm : userTerms) {
			setUserForms.add(userTerm.getForm());
		}

		for (UserTerm userTerm : userTerms) {
			if (userTerm.isEntire()) {
				addForcedTerm(result, userTerm.getTypeName(), userTerm.getForm());
				// if it contains a dash, we normalise it also
				if (userTerm.getForm().contains("-")) {
					addForcedTerm(result, userTerm.getTypeName(), userTerm.getForm().replace('-', ' '));
				}
				if (userTerm.isInflected()) {
					Set<String> flexs = myVariantTermGenerator.generateVariantTerms(userTerm.getForm(),
							Language.valueOf(lang));

					// remove inflected terms that are also full user terms
					flexs.removeAll(setUserForms);

					if (flexs != null) {
						for (String flex : flexs) {
							if (flex != null) {
								addForcedTerm(result, userTerm.getTypeName(), flex);
								// if it contains a dash, we normalise it also
								if (flex.contains("-")) {
									addForcedTerm(result, userTerm.getTypeName(), flex.replace('-', ' '));
								}
							}
						}
					}
				}
			}
		}

		// we add synos that can apply to ENT nodes
		ArrayList<UserTerm> termsForcedBySyno = getTermsForcedBySyno(bean, setUserForms);
		for (UserTerm term : termsForcedBySyno) {
			addForcedTerm(result, term.getTypeName(), term.getForm());
		}
	}

	/**
	 * Creates the list for a type on first use, then appends.
	 */
	private void addForcedTerm(HashMap<String, ArrayList<String>> result, String typeName, String form) {
		if (!result.containsKey(typeName)) {
			ArrayList<String> lforms = new ArrayList<String>();
			result.put(typeName, lforms);
		}
		ArrayList<String> lforms = result.get(typeName);
		lforms.add(form);
	}

	// a typeName is mapped to a set of lead-follow definitions
	// a lead-follow is (lead, follow), where follow = null in case of a simple term
	public void getForcedTermsFromSPSSML_LeadAndFollow(Map<String, Map<String, List<String>>> result, SPSSMLRawBean bean,
			String lang, Set<String> unindexableTerms) throws GrouperException {
		// First pass: each entire term becomes a lead with an empty follow list, and so does its
		// dashed copy. Inflected variants that are not user forms become follows of the original
		// form, together with their dashed copies. Second pass: synonym leads that are not user
		// forms, or whose user term has anchor S, E or S_OR_E, are recorded as unindexable. If a
		// lead got a type in the first pass, its follows are added under it.
		ArrayList<UserTerm> userTerms = getUserTermsFromSPSSML(bean, lang);

		// make a copy of ALL userForms
		Set<String> setUserForms = new HashSet<String>();
		Map<String, UserTerm> mapUserForms = new HashMap<String, UserTerm>();
		for (UserTerm userTerm : userTerms) {
			setUserForms.add(userTerm.getForm());
			// When two user terms share a form, the later one wins here and in lead2type.
			mapUserForms.put(userTerm.getForm(), userTerm);
		}

		// keep a mapping lead-> type name
		Map<String, String> lead2type = new HashMap<String, String>();

		for (UserTerm userTerm : userTerms) {
			if (userTerm.isEntire()) {
				addForcedTerm_LeadFollow(result, userTerm.getTypeName(), userTerm.getForm(), null);
				lead2type.put(userTerm.getForm(), userTerm.getTypeName());

				// if it contains a dash, we normalise it also
				if (userTerm.getForm().contains("-")) {
					String normalisedForm = userTerm.getForm().replace('-', ' ');
					addForcedTerm_LeadFollow(result, userTerm.getTypeName(), normalisedForm, null);
					lead2type.put(normalisedForm, userTerm.getTypeName());
				}
				if (userTerm.isInflected()) {
					Set<String> flexs = myVariantTermGenerator.generateVariantTerms(userTerm.getForm(),
							Language.valueOf(lang));

					// remove inflected terms that are also full user terms
					flexs.removeAll(setUserForms);

					if (flexs != null) {
						for (String flex : flexs) {
							if ((flex != null) && (!setUserForms.contains(flex))) {
								addForcedTerm_LeadFollow(result, userTerm.getTypeName(), userTerm.getForm(), flex);
								// if it contains a dash, we normalise it also
								if (flex.contains("-")) {
									addForcedTerm_LeadFollow(result, userTerm.getTypeName(), userTerm.getForm(),
											flex.replace('-', ' '));
								}
							}
						}
					}
				}
			}
		}

		Map<String, Set<String>> termsForcedBySyno = getTermsForcedBySynoLeadFollow(bean, setUserForms, mapUserForms,
				lang, unindexableTerms);

		for (String leadTerm : termsForcedBySyno.keySet()) {

			if (!setUserForms.contains(leadTerm)) {
				unindexableTerms.add(leadTerm);
			}

			UserTerm userTerm = mapUserForms.get(leadTerm);
			if (userTerm != null) {
				String sanchor = userTerm.getKeyWordAnchor();
				if ("S".equals(sanchor) || "E".equals(sanchor) || "S_OR_E".equals(sanchor)) {
					unindexableTerms.add(leadTerm);
				}
			}

			String type = lead2type.get(leadTerm);
			if (type != null) {
				Set<String> followTerms = termsForcedBySyno.get(leadTerm);
				if (followTerms != null) {
					for (String followTerm : followTerms) {
						// A follow that was a lead in the first pass is removed as a separate lead
						// under the lead's type. Example: "car" and "auto" of type Vehicle with a
						// rule "auto" to "car" leave only "car" as a lead, with "auto" as its
						// follow. If the follow has a different type, its own lead entry stays.
						if (lead2type.containsKey(followTerm)) {
							Map<String, List<String>> lead2follows = result.get(type);
							if (lead2follows != null) {
								lead2follows.remove(followTerm);
							}
						}
						addForcedTerm_LeadFollow(result, type, leadTerm, followTerm);
					}
				}
			}

		}
	}

	/**
	 * Nothing is added when the lead or the follow is excluded. Otherwise the type map and the
	 * lead's list are created on first use, and a null follow only registers the lead.
	 */
	private void addForcedTerm_LeadFollow(Map<String, Map<String, List<String>>> result, String typeName,
			String leadTerm, String followTerm) {
		if (isExcluded(leadTerm) || (isExcluded(followTerm))) {
			return;
		}

		Map<String, List<String>> leadTerms = result.get(typeName);
		if (leadTerms == null) {
			leadTerms = new HashMap<String, List<String>>();
			result.put(typeName, leadTerms);
		}
		List<String> followTerms = leadTerms.get(leadTerm);
		if (followTerms == null) {
			followTerms = new ArrayList<String>();
			leadTerms.put(leadTerm, followTerms);
		}

		if (followTerm != null) {
			followTerms.add(followTerm);
		}

	}

	/**
	 * Reads PoS-role groups of the "Extractor" service. A group is used when its language equals
	 * lang, or when it has an empty language and the bean's main language equals lang. Example:
	 * with bean language "en", a group with no language counts only for "en". The terms carry no
	 * type and no anchor.
	 */
	public ArrayList<UserTerm> getPosesTermsFromSPSSML(SPSSMLRawBean bean, String lang) {
		ArrayList<UserTerm> result = new ArrayList<UserTerm>();

		String mainLang = bean.getLang();

		for (Object textServiceObj : bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {

				for (Object lexGroupObj : textServiceBean.getLexGroups()) {
					SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean) lexGroupObj;

					if ((lexGroupBean.getRole().equalsIgnoreCase("PoS"))
							&& ((lexGroupBean.getLang().equalsIgnoreCase(lang))
									|| (lexGroupBean.getLang().equalsIgnoreCase("")) && (mainLang.equalsIgnoreCase(lang)))

					) {

						for (Object termObj : lexGroupBean.getTms()) {

							SPSSMLTermBean termBean = (SPSSMLTermBean) termObj;

							String poses = termBean.getPoses();
							String sinflected = termBean.getInflected();
							boolean inflected = false;
							if ((sinflected != null) && (sinflected.equalsIgnoreCase("1"))) {
								inflected = true;
							}
							UserTerm nUserTerm = new UserTerm(termBean.getF(), null, poses, null, inflected);
							result.add(nUserTerm);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns true as soon as the delta bean has any user term, any PoS term for lang or any
	 * declared type. User terms are not filtered by language, so any TYPE_TERM group counts.
	 */
	public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang) {

		ArrayList<UserTerm> userTerms = UserTermsManager.getUserTermsFromSPSSML(deltaBean, lang);
		if (!userTerms.isEmpty()) {
			return true;
		}

		ArrayList<UserTerm> posesTerms = getPosesTermsFromSPSSML(deltaBean, lang);
		if (!posesTerms.isEmpty()) {
			return true;
		}

		Set<String> types = UserTermsManager.getTypesFromSPSSML(deltaBean);
		if (!types.isEmpty()) {
			return true;
		}

		return false;
	}

	/**
	 * Reads only the first output of each reassignment pattern. The regex "\\\\t" splits on the
	 * two characters backslash and "t", not on a tab. The second slot is the type name, so
	 * "x\tPlace" gives "Place"; an output without that sequence adds nothing.
	 */
	public static Set<String> getReassignedTypesFromSPSSML(SPSSMLRawBean bean, Set<String> availableTypes) {
		Set<String> result = new HashSet<String>();
		TlaTypeReassignManager myTlaTypeReassignManager = new TlaTypeReassignManager();
		ArrayList<TlaPattern> typeReassignments = myTlaTypeReassignManager.getAllPatternsFromSPSSML(bean,
				availableTypes);

		for (TlaPattern pattern : typeReassignments) {
			String[] slots = ((TlaOutput) pattern.getOutputs().get(0)).getValue().split("\\\\t");
			if (slots.length > 1) {
				String typeName = slots[1];
				result.add(typeName);
			}
		}
		return result;
	}

	public void setExcludedTerms(Set<String> lExcludedTerms) {
		// Stores the caller's set itself, so later changes to it change which terms are excluded.
		this.lExcludedTerms = lExcludedTerms;
	}

	private boolean isExcluded(String form) {
		return lExcludedTerms.contains(form);
	}

}
