package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * @brief Generalizes terms into wildcard forms by shared prefixes/suffixes, simulating a two-step map/reduce
 *
 */
public class Generalizer_MR {

	Dictionary dictionary = null;

	public Generalizer_MR(Dictionary dictionary) {
		this.dictionary = dictionary;
	}



	/**
	 * @brief Builds the rotated records of the terms, with the field values: first component, suffix, prefix, type
	 * 
	 * @param terms - input terms
	 * @param types - types of the terms respectively
	 * 
	 * @return the records.
	 * 
	 */
	public List<String> map_1(List<String> terms, List<String> types) {
		List<String> records = new ArrayList<String>();

		for (int i = 0; i < terms.size(); i++) {
			String term = terms.get(i);
			String type = "Unknown";
			// A non-empty types list must be at least as long as terms; null or empty types make
			// every term "Unknown".
			if (types != null && !types.isEmpty()) {
				type = types.get(i);
			}
			rotateTerm(term, type, null, records);
		}

		return records;
	}

	/*
	 * @brief For term field groups, reduces prefix prior forms with possible suffixed forms
	 * 
	 * @param values - input values suffix, prefix, type formatted records
	 * @param generalTermsOnly - flag to keep only the terms that have multiple variants (implied by * presence)
	 * 
	 * @return reduced records
	 * 
	 */
	private List<String> reduce_1(List<String> values, boolean generalTermsOnly) {
		// Sorting puts a term's own row before its rotated rows, and a suffix before its right
		// extensions, because the tab after a field sorts below a space and any letter. For
		// example, "car\t\tU" precedes "car\tbig\tU" and "car factory\t…".
		Collections.sort(values);
		String generalTermForm = "";
		String generalTermType = "";
		WStar generalTermStar = WStar.NEITHER;
		Set <String> generalTermMatches = new HashSet<String>();
		List<String> output = new ArrayList<String>();

		for (String value: values) {

			String[] fields = value.split("\t");
			String suffix = fields[0];
			String prefix = fields[1];
			String type = fields[2];

			boolean isTerm = prefix.isEmpty();
			String completeTerm = isTerm ? suffix : prefix + ' ' + suffix;

			List<String> generalTermComps = dictionary.tokenize(generalTermForm);
			List<String> termComps = dictionary.tokenize(suffix);
			int nbGeneralTermComps = generalTermComps.size();
			int nbTermComps = termComps.size();

			if (isTerm) {
				if (generalTermForm.isEmpty()) {
					// first term in file (or field group)
					generalTermForm = suffix;
					generalTermType = type;
					generalTermMatches.add(suffix);
					continue;
				}
			} else {	

				// partial sub-terms can only be blocked if there is an input term in the field group that gives a type
				if (generalTermForm.isEmpty()) continue;

				// ignore if sub-term has different type
				if (!type.equals(generalTermType)) continue;

				// check for full sub-term inclusion
				if (nbTermComps > nbGeneralTermComps || suffix.equals(generalTermForm)) {
					// don't generalize specific term with general term
					if (generalTermStar == WStar.NEITHER) {
						generalTermStar = WStar.LEFT;	
					} else if (generalTermStar == WStar.RIGHT) {
						generalTermStar = WStar.BOTH;	
					}
					output.add(completeTerm + "\tNEVER\t[]");
					generalTermMatches.add(completeTerm);
				}
			}

			// extension by right
			if (WildcardTermDescriptor.rightExtends(termComps, generalTermComps)) {
				if (generalTermStar == WStar.NEITHER) {
					generalTermStar = WStar.RIGHT;	
				} else if (generalTermStar == WStar.LEFT) {
					generalTermStar = WStar.BOTH;	
				}
				generalTermMatches.add(completeTerm);
				continue;
			}

			// new general term
			else if (isTerm && type.equals(generalTermType)) {
				if (!generalTermsOnly || generalTermStar != WStar.NEITHER) {
					// Rows read "form\tSTAR\t[matches]". With generalTermsOnly, a term without
					// variants (NEITHER) is left out.
					output.add(generalTermForm + "\t" + generalTermStar + "\t" + generalTermMatches);
				}

				// start new general term search
				generalTermForm = suffix;
				generalTermStar = WStar.NEITHER;
				generalTermMatches = new HashSet <String>();
			}

		}

		// end for last general term in field group search

		if (!generalTermForm.isEmpty()) {
			if (!generalTermsOnly || generalTermStar != WStar.NEITHER ) {
				output.add(generalTermForm + "\t" + generalTermStar + "\t" + generalTermMatches);
			}
		}

		return output;
	}


	/*
	 * @brief Groups the generalized term records by general term and reduces each group.
	 * The two-step implementation results from constraints of the actual Map-Reduce process.
	 * 
	 * @param generalizedTermRecords - input general term, flag, matches formatted records
	 * @param outputRecords - output records
	 * 
	 * @return number of non generalized terms
	 * 
	 */
	private int shuffleAndReduce_2(List<String> generalizedTermRecords, List<String> outputRecords) {
		// Sorting brings rows of one general term together and orders their flags alphabetically,
		// so BOTH, LEFT and NEITHER come before NEVER.
		Collections.sort(generalizedTermRecords); // not needed in Hadoop
		System.out.println(generalizedTermRecords);
		String lastTerm = "";
		List<String> values = new ArrayList<String>();
		int nbNonGeneralizedTerms = 0;

		for (String genTermRecord: generalizedTermRecords) {

			String[] fields = genTermRecord.split("\t");
			String genTerm = fields[0];
			String flag = fields[1];
			String matches = fields[2];

			// check end of values for group (assumes sort)
			if (!lastTerm.equals(genTerm) && !lastTerm.isEmpty()) {
				nbNonGeneralizedTerms += reduce_2(lastTerm, values, outputRecords);
				values = new ArrayList<String>();
			}

			values.add(flag + "\t" + matches);
			lastTerm = genTerm;
		}

		if (!values.isEmpty()) {
			nbNonGeneralizedTerms += reduce_2(lastTerm, values, outputRecords);
		}
		return nbNonGeneralizedTerms;
	}


	/*
	 * @brief Wraps the general term with its wildcard flags, stopping at a blocked term.
	 * 
	 * @param genTerm - general term
	 * @param values - input values flag matches formatted records
	 * @param outputRecords - output records
	 * 
	 * @return number of non generalized terms
	 * 
	 */
	private int reduce_2(String genTerm, List<String> values, List<String> outputRecords) {
		int nbNonGeneralizedTerms = 0;
		for (String value: values) {
			String[] fields = value.split("\t");
			String flag = fields[0];
			String matches = fields[1];

			// if blocked term
			if (flag.contains("NEVER")) {
				break;
			}

			// valueOf needs a WStar constant name; NEVER rows are stopped before this.
			String completelyGeneralTerm =  WStar.wrap(WStar.valueOf(flag), genTerm);
			outputRecords.add(completelyGeneralTerm + "\t" + matches);

			// just keep track of non-generalized terms
			if (flag.equals("NEITHER")) {
				// NEITHER rows only get here when generalTermsOnly is false, since reduce_1 drops
				// them otherwise.
				nbNonGeneralizedTerms++;
			}
		}
		return nbNonGeneralizedTerms;
	}


	/**
	 * 
	 * @brief Breaks a term into its rotations using prefix/suffix positions.
	 * 
	 * @param term - term to rotate
	 * @param type - type of the term
	 * @param flag - unused
	 * @param records output records
	 * 
	 */
	void rotateTerm(String term, String type, String flag, List<String> records) {
		// A term of n components yields n records, one per start position: first component, suffix
		// from there, preceding components, type. For example, "car factory" gives key "car" with
		// suffix "car factory" and no prefix, and key "factory" with suffix "factory" and prefix
		// "car". A term with no components yields none.
		List<String> comps = dictionary.tokenize(term);

		// list of in-term shifted phrases
		for (int i = 0; i < comps.size(); i++) {
			List<String> remainder = comps.subList(i, comps.size());
			List<String> prefix = comps.subList(0, i);

			String prefixFlag = prefix.isEmpty() ? "" : StringUtil.join(prefix);
			
			String remainderStr = StringUtil.join(remainder, " ");
			String key = remainder.get(0); // first component

			String record = key + '\t' + remainderStr + '\t' + prefixFlag + '\t' + type ;
			records.add(record);
		}
	}


	/**
	 * Runs prior/sub-term generalization analysis for file of terms use as if field group values 
	 * @param extractionFileName TA extraction used to test generalization by sharing prefixes/suffixes
	 * @param generalTermsOnly Only returns generalized terms if true. Otherwise, e.g. for testing puposes,  returns both generalized and non-generalized terms.
	 */
	public void testGeneralize(String extractionFileName, boolean generalTermsOnly) {

		String[] sampleTerms = {"a b", "c d", "e f"	};
		String[] sampleTypes = {"U", "U", "U"};

		List<String> terms = null;
		List<String> types = null;
		if (extractionFileName != null && !extractionFileName.isEmpty()) {
			terms = new ArrayList<String>();
			types = new ArrayList<String>();

			try {
				BufferedReader input = new BufferedReader(new FileReader(extractionFileName));
				String line = null;
				while ((line = input.readLine()) != null) {
					String[] fields = line.split("\t");
					String term = fields[0];
					// Each line needs at least five tab-separated fields, with the term in the
					// first and the type in the fifth; blank terms are skipped.
					String type = fields[4];
					if (!term.isEmpty()) {
						terms.add(term);
						types.add(type);
					}
				}
				input.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} else {
			terms = Arrays.asList(sampleTerms);
			types = Arrays.asList(sampleTypes);
		}

		// simulate Map

		List<String> records = this.map_1(terms, types);
		// Sorting whole records orders them by first component, so each group is contiguous for
		// the loop below.
		Collections.sort(records);
		System.out.println(records);

		List<String> valuesToReduce = new ArrayList<String>();
		List<String> step1reduceResults = new ArrayList<String>();
		String prevFirstComp = "";

		// simulate Reduce shuffles to group values.
		// assumes sort of field 1 (first component) on each record which is separate in practice
		for (String record: records) {
			String[] fields = record.split("\t");

			String firstComponent = fields[0];
			String suffix = fields[1];
			String prefix = fields[2];
			String type = fields[3];

			// A change of first component closes the previous group; the empty start value keeps
			// the first record from flushing an empty group.
			if (!firstComponent.equals(prevFirstComp) && !prevFirstComp.isEmpty()) {
				step1reduceResults.addAll(reduce_1(valuesToReduce, generalTermsOnly));
				valuesToReduce = new ArrayList<String>();
			}

			// add values for field group
			prevFirstComp = firstComponent;
			valuesToReduce.add(suffix + '\t' + prefix + '\t' + type);
		}

		// flush last general term values
		if (!valuesToReduce.isEmpty()) {
			step1reduceResults.addAll(reduce_1(valuesToReduce, generalTermsOnly));
		}

		List<String> step2reduceResults = new ArrayList<String>();
		int nbNonGeneralizedTerms = this.shuffleAndReduce_2(step1reduceResults, step2reduceResults);

		System.out.println(step2reduceResults);
		System.out.println("Nb Generalized Terms: "+step2reduceResults.size());
		
		if (!generalTermsOnly) {
			System.out.println("Nb Non-Generalized Terms: "+nbNonGeneralizedTerms);
		}
	}

	/**
	 * @throws GrouperException 
	 */
	public static void main(String[] args) throws GrouperException {

		String musicSurveyExtractionOpinions = "C:\\Documents and Settings\\analyst\\workspace\\CategoryBuilder\\test_data\\music_survey\\music_survey_q1_Opinions.txt";
		
		String extraction = musicSurveyExtractionOpinions;

		Generalizer_MR generalizer = new Generalizer_MR(new Dictionary(Language.en));
		extraction = null;
		boolean generalTermsOnly = true;
		generalizer.testGeneralize(extraction, generalTermsOnly);
	}
}
