/*
 * Holds the terms of a vocabulary, keyed by form, and splits each new term into components through
 * the dictionary, counting in every component how many terms use it. Terms arrive from a file,
 * either a CSV or plain comma-separated frequency list or the TEXT lines of a regression test
 * file, or from the getOrCreate methods. Each term is also given a Type from a shared container.
 * After a file is read, the shared Components are linked, also by derivation. The rest derives
 * keys, lemmas and lemma variants of a term, and prints samples of terms, compounds and lead-term
 * groups.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Container class for all terms. Maintains a list of terms, their components
 * and types. Offers methods to load terms from files and to create terms.
 */
public class Terms extends AbstractContainer<Term> implements
		TA_Morphology_API {

	/**
	 * Shared by every type lookup, so each type name resolves to one Type instance across all
	 * terms.
	 */
	private Types types;

	private Dictionary dictionary;
	private Components components;

	public Terms(Dictionary dictionary, boolean useDisk) {

		this.dictionary = dictionary;

		// Picks the disk-backed or in-memory Components store; the store is kept for the life of
		// this container.
		if (useDisk)
			components = Components.newInstance_DISK(dictionary);
		else
			components = Components.newInstance_MEMORY(dictionary);

		types = new Types();
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	/**
	 * @return the components
	 */
	public Components getComponents() {
		return components;
	}

	public Language getLanguage() {
		return dictionary.getLanguage();
	}

	/**
	 * Create a new term.
	 * 
	 * @param form
	 * @return
	 */
	public Term createTermInstance(String form) {
		// The term is not added to this container, yet componentizing it still raises the term
		// counts of its components.
		Term term = new Term(form);
		if (dictionary != null) {
			componentize(term);
		}
		return term;
	}

	/**
	 * Create a new term.
	 * 
	 * @param form
	 * @return
	 */
	public Term createTermInstance(String form, String typeName) {
		Term term = new Term(form);
		Type type = types.getOrCreate(typeName);
		term.setType(type);
		if (dictionary != null) {
			componentize(term);
		}
		return term;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.spss.textanalytics.grouping.Container#getOrCreate(java.lang.String
	 * )
	 */
	@Override
	public Term getOrCreate(String form) {
		// Only a newly added term is componentized, so a repeated form does not count twice in its
		// components.
		Term term = get(form);
		if (term == null) {
			term = new Term(form);
			add(term);
			if (dictionary != null) {
				componentize(term);
			}
		}
		return term;
	}

	/**
	 * Get, or create, a term.
	 * 
	 * @param form
	 * @return
	 */
	public Term getOrCreate(String form, String typeName) {
		Term term = getOrCreate(form);
		// The type is replaced on every call, so the last type name given for a form wins.
		Type type = types.getOrCreate(typeName);
		term.setType(type);

		return term;
	}

	/**
	 * Main method to load terms from CSV file, then link the components.
	 * 
	 * @param dicoFreq
	 * @throws GrouperException
	 */
	public void loadFromCSV(String dicoFreq) throws GrouperException {
		try {
			BufferedReader reader;
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(dicoFreq), "UTF-8"));

			String line = null;
			int nbLines = 0;
			while ((line = reader.readLine()) != null) {
				loadLine(line, nbLines);
				nbLines++;
			}

		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
			// Any read failure stops loading, and linking is then skipped. A malformed count
			// instead throws NumberFormatException out of this method.
			throw new GrouperException("Cannot read " + dicoFreq, x);
		}
		boolean bAlsoLinkByDerivation = true;
		try {
			// Linking runs once, after every line is loaded, so it sees the full set of
			// components. A storage failure is only printed and loading still returns normally.
			components.link(bAlsoLinkByDerivation);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Loads the terms found in <TEXT>...</TEXT> lines of a regression test
	 * file, then links the components.
	 */
	public void loadFromRegressionTestFile(String dicoFreq)
			throws GrouperException {

		try {
			BufferedReader reader;
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(dicoFreq), "UTF-8"));

			String line = null;
			int nbLines = 0;
			while ((line = reader.readLine()) != null) {
				loadLineRegressionTestFile(line, nbLines);
				nbLines++;
			}

		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
			throw new GrouperException("Cannot read " + dicoFreq, x);
		}
		boolean bAlsoLinkByDerivation = true;
		try {
			components.link(bAlsoLinkByDerivation);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * matches() must cover the whole line, and the greedy group runs to the last closing TEXT tag
	 * on the line.
	 */
	static Pattern REGRESSION_TEST_EXP_LINE_PATTERN = Pattern
			.compile("\\s*<TEXT>(.+)</TEXT>\\s*");

	private void loadLineRegressionTestFile(String line, int nbLines) {
		if (line.contains("<COMMENT>")) {
			return;
		}
		if (line.contains("<EXP>")) {
			return;
		}
		Matcher m = REGRESSION_TEST_EXP_LINE_PATTERN.matcher(line);
		if (m.matches()) {
			String exp = m.group(1);
			String termForm = exp;
			int nbOccs = 1;
			String typeName = "Unknown";
			// Every term from this format gets one occurrence and the type Unknown, whatever it
			// had before.
			Term term = getOrCreate(termForm);
			term.setNbOccs(nbOccs);
			term.setType(types.getOrCreate(typeName));
		}
	}

	/**
	 * Set from the first line only and kept for every later line of the same file.
	 */
	private boolean isCSV = false;

	private void loadLine(String line, int nbLines) {
		if (nbLines == 0) {
			if (line.equals("\"Form\",\"Type_Name\",\"NbOcc\"")) {
				isCSV = true;
				return;
			}
			// A first line that is not the exact header is parsed as data in the plain format.
			isCSV = false;
		}
		String termForm, typeName;
		int nbOccs;
		if (isCSV) {
			// The separator takes in the closing quote of one field and the opening quote of the
			// next. For "dehydrate","VB","8" this gives the fields "dehydrate, VB and 8"; the code
			// below strips the leading and trailing quote left over.
			String[] fields = line.split("\"*\\s*,\\s*\"");
			if (fields.length != 3) {
				System.err.println("Can't read line:" + line);
				return;
			}
			termForm = fields[0].substring(1);
			typeName = fields[1];

			// strip the ending double quote before parsing the count
			nbOccs = Integer.parseInt(fields[2].substring(0,
					fields[2].length() - 1));
		} else {
			// form,count,type, e.g. 'dehydrate,8,VB'
			String[] fields = line.split(",");
			if (fields.length != 3)
				return;
			termForm = fields[0].trim();
			nbOccs = Integer.parseInt(fields[1].trim());
			typeName = fields[2].trim();
		}

		// create or get a Term instance
		Term term = getOrCreate(termForm);
		// One count fills both the document and occurrence totals.
		term.setNbDocs(nbOccs);
		term.setNbOccs(nbOccs);

		// get Type from this, or in the containing Types
		term.setType(types.getOrCreate(typeName));
	}

	/**
	 * Called for each term: componentize it, increment NB_TERMS in the term's
	 * components.
	 * 
	 * @param term
	 */
	private void componentize(Term term) {
		// link to components
		List<String> componentStrings = dictionary.componentize(
				term.getForm(), false);

		for (String compForm : componentStrings) {
			Component comp = components.getOrCreate(compForm);
			term.addComponent(comp);
			// count this term in the component
			comp.incrementNbTerms();
		}
	}

	@Override
	public Set<String> keys(Term term) {
		return term.keys(components);
	}

	@Override
	public String lemma(Term term) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String componentForm : dictionary.tokenize(term.getForm())) {
			if (i++ > 0) {
				sb.append(' ');
			}
			String lemma = dictionary.getLemma(componentForm);
			sb.append(lemma);
		}
		return sb.toString();
	}

	public void printKeys(int iMaxKeys) {
		int i = 0;
		for (Term term : this) {
			// Forms with a digit are skipped before the counter moves, so they do not use up the
			// limit.
			if (term.getForm().matches(".*[0-9].*"))
				continue;
			if (i++ > iMaxKeys) {
				break;
			}
			System.out.println(term.getForm() + " -HAS_KEYS-> " + keys(term));
		}
	}

	public void printLemmas(int iMax) {
		int i = 0;
		for (Term term : this) {
			if (term.getForm().matches(".*[0-9].*"))
				continue;
			if (i++ > iMax) {
				break;
			}
			System.out.println(term.getForm() + " -HAS_LEMMA-> " + lemma(term));
		}
	}

	public void printCompounds(int iMax) {
		int i = 0;
		for (Term term : this) {
			// Multiword forms are skipped, so only single words split into more than one component
			// are shown.
			if (term.getForm().matches(".*" + dictionary.getWordSeparatorRegexString() + ".*"))
				continue;
			if (!(term.getNbComponents() > 1))
				continue;
			if (i++ > iMax) {
				break;
			}
			System.out.println(term.getForm() + " -HAS_COMPONENTS-> "
					+ term.getComponents());
		}
	}

	public void printLeadTerms(int iMax) {
		int i = 0;
		Term lead = null;
		int nbtotaloccs = 0;
		// This sort reorders the container itself, so each lead term is followed by its non-lead
		// terms.
		sort(Term.BY_LEADTERM_FORM);
		for (Term term : this) {
			if (term.isLead()) {
				if (lead != null) {
					lead.setNbTotalOccs(nbtotaloccs);
				}
				lead = term;
				nbtotaloccs = term.getNbOccs();
			} else {
				// Adds each follower's occurrences to the current lead. With lead A (3) and
				// followers B (2) and C (1), A gets a total of 6.
				nbtotaloccs += term.getNbOccs();
			}
		}
		if (lead != null) {
			lead.setNbTotalOccs(nbtotaloccs);
		}
		int nbfollow = 0;
		Term validLead = null;
		for (Term term : this) {
			// The limit counts every term, including those not printed under a lead whose total is
			// zero.
			if (i++ > iMax) {
				break;
			}
			if (term.isLead()) {
				if (term.getNbTotalOccs() > 0) {
					validLead = term;
				} else {
					// A lead with a total of zero hides its whole group until the next lead.
					validLead = null;
				}
			}
			if (validLead != null) {
				if (term.isLead()) {
					nbfollow = 0;
					if (i > 0)
						System.out.println("");
					System.out.print(term.getForm());
				} else {
					if (nbfollow == 0)
						System.out.print(" -> ");
					if (nbfollow > 0)
						System.out.print(", ");
					System.out.print(term.getForm());
					nbfollow++;
				}
			}
		}
		System.out.println("");
	}

	public List<String> lemmas(Term term) {
		List<String> lemmas = new ArrayList<String>(2);
		// Splits on the dictionary's word separator and collects one string per combination of
		// word lemmas.
		lemmaR("", 0, term.getForm().split(dictionary.getWordSeparatorRegexString()), lemmas);
		return lemmas;
	}

	private void lemmaR(String prefix, int i, String[] components,
			List<String> lemmas) {
		// Base case: every word has a lemma, so the built string is complete.
		if (i >= components.length) {
			lemmas.add(prefix);
			return;
		}
		String componentForm = components[i];
		Set<String> componentLemmas = dictionary.getLemmas(componentForm);

		// A word with no lemma keeps its form, so the recursion still reaches the end.
		if (componentLemmas.isEmpty()) {
			// no lemmas found, keep the form itself
			lemmaR((i == 0 ? "" : prefix + " ") + componentForm, i + 1, components, lemmas);
		}
		for (String componentLemma : componentLemmas) {
			// Branches once per lemma. With lemmas {see, saw} for the first word and {dog} for the
			// second, this yields two results, in the set's order.
			lemmaR((i == 0 ? "" : prefix + " ") + componentLemma, i + 1, components, lemmas);
		}

	}

	public static void main(String args[]) throws GrouperException {
		// Uses an English dictionary with in-memory components and prints only the terms whose
		// lemma differs from their form.
		Dictionary dictionary = new Dictionary(Language.en);
		Terms terms = new Terms(dictionary, false);
		String termFile = "./testData/2K_en_terms.csv";

		System.out.print("Loading terms");
		terms.loadFromCSV(termFile);
		System.out.println("...done");
		for (Term term : terms) {
			String lemma = terms.lemma(term);
			if (!lemma.equals(term.getForm()))
				System.out.println(term.getForm() + " ->" + lemma);
		}
	}

}
