/*
 * Groups terms into synonym sets by key and picks a lead term for each set. init builds resources
 * in a fixed order: it chooses disk or memory storage from the global word list size, creates the
 * language's term list, and loads the global word list into the term components. It then runs
 * split compound analysis and finally links the components, also by derivation. computeLeadterms
 * buckets terms by exact key into key2synonyms and gives every member its set's lead;
 * initWithXtrRecords instead fills the terms from a CSV of extraction records. main runs fuzzy-key
 * grouping from the command line and writes each term's normalized components to a store.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordManager;
import com.ibm.spss.textanalytics.grouping.lucene.TermComponentReaderLucene;
import com.ibm.spss.textanalytics.grouping.lucene.TermComponentWriterLucene;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Grouper {
	private static final Logger log = LogManager.getLogger(Grouper.class.getName());

	/**
	 * init asks Components whether the global word list exceeds this count and, if so, builds the
	 * terms and compound analyser in their disk variants.
	 */
	public static final int MAX_GLOBAL_WORDS_IN_MEMORY = 9_000_000;

	/**
	 * Synonym buckets mapping a group key to every term sharing it; filled by group and read by
	 * computeLeadTerms and printSynonyms.
	 */
	private Map<String,List<Term>> key2synonyms = new HashMap<>();

	private Dictionaries dictionaries = null;

	private CompoundAnalyser compoundAnalyser = null;

	// Terms list containing all terms to be grouped
	private Terms terms;

	public Grouper() {

	}

	public Grouper(GrouperEnvirProvider envProvider, String lang) throws GrouperException {
		init(envProvider, lang);
	}

	public void init(GrouperEnvirProvider envProvider, String lang) throws GrouperException {

		boolean useDisk = Components.globalWordListSizeIsGreaterThan(MAX_GLOBAL_WORDS_IN_MEMORY, envProvider);

		log.info("grouping initialisation started");
		Date date = new Date();

		dictionaries = new Dictionaries();
		// lang must be the exact name of a Language constant, otherwise valueOf throws
		// IllegalArgumentException.
		terms = new Terms(dictionaries.get(Language.valueOf(lang)), useDisk);
		log.info("morphological information loaded in : "+TimeUtil.getElapsedTime(date));

		// Components are loaded here, before the compound analyser is built over them and before
		// linking.
		loadComponents(envProvider);

		// compound analysis
		date = new Date();
		if ( useDisk )
			compoundAnalyser = CompoundAnalyser.newInstance_DISK(getTerms().getComponents(), getTerms().getDictionary());
		else compoundAnalyser = CompoundAnalyser.newInstance_MEMORY(getTerms().getComponents(), getTerms().getDictionary());

		int maxCompleteSolutions = 10;
		compoundAnalyser.setMaxCompleteSolutions(maxCompleteSolutions);

		// set specific parameters for the Split analyses
		CompoundAnalyser.Split_Parameters compoundAnalyserSplitParams = new CompoundAnalyser.Split_Parameters();
		compoundAnalyserSplitParams.minNbOcc = 3;
		compoundAnalyserSplitParams.componentsMustBeTerms = true;
		compoundAnalyserSplitParams.skipWordsContainingDigits = true;
		compoundAnalyserSplitParams.minimumComponentLength = 3;
		compoundAnalyserSplitParams.maxSplitSize = 4;
		compoundAnalyserSplitParams.useRightToLeftAnalysis = false;
		compoundAnalyser.setSplitParameters(compoundAnalyserSplitParams);

		// set specific parameters for the Join analyses
		CompoundAnalyser.Join_Parameters compoundAnalyserJoinParams = new CompoundAnalyser.Join_Parameters();
		compoundAnalyserJoinParams.solidFormMustBeATerm = true;
		compoundAnalyserJoinParams.minimumComponentLength = 2;
		compoundAnalyser.setJoinParameters(compoundAnalyserJoinParams);

		compoundAnalyser.analyse_Split(); // analyse the given terms to build the components
		log.info("compound analysis (Split) completed in : "+TimeUtil.getElapsedTime(date));

		linkComponents();

		log.info("grouping initialisation completed");
	}


	/**
	 * 
	 * @param envProvider
	 * @throws GrouperException
	 */
	private void loadComponents(GrouperEnvirProvider envProvider) throws GrouperException {
		Date date = new Date();
		// Load global word list
		getTerms().getComponents().loadComponentList( envProvider );

		log.info("global word list loaded in : "+TimeUtil.getElapsedTime(date));
	}


	private void linkComponents() throws GrouperException {
		boolean bAlsoLinkByDerivation = true;
		try {
			getTerms().getComponents().link(bAlsoLinkByDerivation);
		} catch (StorageException e) {
			// Only the StorageException's message is carried over; its cause is not chained.
			throw new GrouperException(e.getMessage());
		}
	}


	/**
	 * 
	 * @param inputPath XTR records to be processed
	 * @param lang
	 * @throws GrouperException
	 */
	public void initWithXtrRecords(String inputPath, Language lang) throws GrouperException {
		// Init required resources
		Dictionary dictionary = new Dictionary(lang);
		// Replaces any terms set up by init with a fresh in-memory list for the given language.
		terms = new Terms(dictionary, false);

		// Load groupable terms from XTR records file
		loadFromXtrRecords(inputPath);
	}

	/**
	 * 
	 * @param inputPath XTR records to be processed
	 * @throws GrouperException
	 */
	public void initWithXtrRecords(String inputPath) throws GrouperException {
		initWithXtrRecords(inputPath, null);
	}

	/**
	 * 
	 * @param inputPath XTR records to be processed
	 * @throws GrouperException
	 */
	private void loadFromXtrRecords(String inputPath) throws GrouperException {
		XtrRecordManager myRecordManager = new XtrRecordManager();
		myRecordManager.initFromCsvFile(inputPath);
		XtrRecord myXtrRecord = null;

		// Pairs a term with its raw lead form so leads are resolved only after every record is
		// read, since a lead may appear later in the file than the terms pointing to it.
		class TermAndLeadForm{
			public Term term;
			public String leadForm;
		}
		List<TermAndLeadForm> lTermAndLeadform = new ArrayList<TermAndLeadForm>();
		while ((myXtrRecord = myRecordManager.getNext()) != null) {
			// For each record, get or create the corresponding Term and update its nb occs
			Term term = terms.getOrCreate(myXtrRecord.getConcept(), myXtrRecord.getTypeName());
			// If getOrCreate returns a term already seen, this record's occurrence count, key and
			// language overwrite the earlier values.
			term.setNbOccs(myXtrRecord.getNbOccs());
			term.setKey(myXtrRecord.getKey());
			term.setLang(myXtrRecord.getLang());
			// A lead counts only when non-null and non-empty, and only such records copy the fully
			// substituted flag.
			if (((myXtrRecord.getLead() != null) && (!myXtrRecord.getLead().equalsIgnoreCase("")))) {
				TermAndLeadForm newTermAndLeadForm = new TermAndLeadForm();
				newTermAndLeadForm.term = term;
				newTermAndLeadForm.leadForm = myXtrRecord.getLead();
				lTermAndLeadform.add (newTermAndLeadForm);
				// for each record with not empty lead form, copy the record's fully substituted flag to the term
				term.setFullySubstitued (myXtrRecord.isFullySubstitued());
			}
		}
		// Resolve each recorded lead form to its term and set it as the lead
		for (TermAndLeadForm termAndLeadForm: lTermAndLeadform) {
			// The lead is looked up by form alone, without its type.
			Term lead = this.terms.get (termAndLeadForm.leadForm);
			termAndLeadForm.term.setLead (lead);
		}

		boolean bAlsoLinkByDerivation = true;
		try {
			terms.getComponents().link(bAlsoLinkByDerivation);
		} catch (StorageException e) {
			throw new GrouperException(e.getMessage());
		}
	}


	public Terms computeLeadterms( ) {
		// Exact-key grouping, so the keys set from the XTR records decide the synonym sets.
		boolean bUseFuzzyGrouping = false; 
		boolean bShowTraces = false; 
		group(terms, bUseFuzzyGrouping, bShowTraces);
		return terms;
	}


	/**
	 * 
	 * @param bWithSpellingCorrection
	 * set to true to perform grouping by fuzzy key
	 * set to false to perform grouping by exact key
	 * @param bShowTraces
	 * set to true to show traces while computing the fuzzy keys
	 */
	private void group(Terms terms, boolean bWithSpellingCorrection, boolean bShowTraces) {
		this.terms = terms;
		Date start = new Date();
		// Progress trace: threshold passes 10000 at the 10001st term, prints 10001, then resets to
		// 1, so later prints come at 20001, 30001 and so on.
		int i=0, threshold = 0;
		for (Term term : terms) {
			// A null key is allowed by HashMap and collects all such terms into one bucket.
			String key = bWithSpellingCorrection ? term.getFuzzyKey(terms.getComponents(), bShowTraces) : term.getKey();
			List<Term> synonyms = key2synonyms.get(key);
			if (synonyms==null) {
				synonyms = new ArrayList<Term>();
				key2synonyms.put(key, synonyms);
			}
			synonyms.add(term);
			
			i++;
			if (++threshold > 10000) {
				System.out.print(i+"\r");
				threshold = 1;
			}
		}
		System.out.println("group completed in: "+TimeUtil.getElapsedTime(start));

		start = new Date();
		computeLeadTerms();
		System.out.println("computeLeadTerms completed in: "+TimeUtil.getElapsedTime(start));

	}


	/**
	 * Compute the lead term of each terms entry.
	 */
	private void computeLeadTerms() {
		for (List<Term> synonyms : key2synonyms.values()) {
			// identify leadterm
			List<Term> lterms = new ArrayList<Term>(synonyms);
			if (lterms.size()>1) Collections.sort(lterms, Term.BY_BEST_LEADTERM_CANDIDATE);
			Term leadterm = lterms.get(0);
			// A best candidate that is not itself a lead but points to one is replaced by that
			// lead, so the set's lead can be a term outside the bucket.
			if (!leadterm.isLead() && leadterm.getLead()!=null) 
				leadterm = leadterm.getLead ();
			// set lead term for each member synonyms
			// also the leadterm's type if the leadterm is unknown
			Type type = null;
			// type ends up as the last non-Unknown type in bucket order (case-insensitive check),
			// e.g. Unknown, Person, Location gives Location.
			for (Term term : synonyms) {
				term.setLead(leadterm);
				if (!term.getType().getName().equalsIgnoreCase("Unknown"))
					type = term.getType();
			}
			// Only an Unknown lead takes the set's type; a lead with a known type keeps it.
			if (type != null && leadterm.getType().getName().equalsIgnoreCase("Unknown")) {
				leadterm.type = type;
			}
		}
	}


	public void printSynonyms(int iMax) {
		int i=0;
		for (List<Term> synonyms : key2synonyms.values()) {
			// Only sets with two or more members print; because the test is i++ > iMax, up to iMax
			// + 1 sets appear, e.g. iMax 0 prints one.
			if (synonyms.size()<=1) continue;
			if (i++ > iMax) break;
			System.out.println(synonyms);
		}
	}


	public static void main(String[] args) throws GrouperException {
		String lang=null;
		String inputPath=null;
		String testFile=null;
		boolean showTraces=false;
		// Arguments are read as flag/value pairs; unknown flags are ignored and a trailing
		// unpaired argument is skipped.
		for (int i=0; i<args.length-1; i+=2) {
			if (args[i].equalsIgnoreCase("-lang"))
				lang = args[i+1];
			else if (args[i].equalsIgnoreCase("-input"))
				inputPath = args[i+1];
			else if (args[i].equalsIgnoreCase("-testFile"))
				testFile = args[i+1];
			else if (args[i].equalsIgnoreCase("-trace"))
				showTraces = args[i+1].equalsIgnoreCase("true") || args[i+1].equalsIgnoreCase("1") || args[i+1].equalsIgnoreCase("yes") || args[i+1].equalsIgnoreCase("on");
		}

		// -lang is required: a null name makes Language.valueOf throw NullPointerException.
		Dictionary dictionary = new Dictionary(Language.valueOf(lang));
		// load go words
		dictionary.loadGoWords();

		boolean useDisk = false;
		Terms terms = new Terms(dictionary, useDisk);

		String testDataFolder = "./testData/";
		String[] extractions = {"tst_en_grouping.csv", "tst_en_compounds.csv", "2K_en_terms.csv", "500K_en_terms.csv", "tst_en_women.csv", "tst_en_poss_s.csv", "tst_en_misc.csv"};

		// Source priority: the regression test file, then the -input CSV, then the default test
		// CSV.
		if (testFile != null)
			terms.loadFromRegressionTestFile(testFile);
		else if (inputPath != null)
			terms.loadFromCSV(inputPath);
		else terms.loadFromCSV(testDataFolder+"tst_en_misc.csv");

		// compound analysis
		CompoundAnalyser compoundAnalyser = CompoundAnalyser.newInstance_MEMORY(terms.getComponents(), dictionary);
		// Components are updated for every term before group computes fuzzy keys from them.
		for (Term term : terms)
			compoundAnalyser.updateComponents(term);

		Grouper grouper = new Grouper();

		boolean bUseFuzzyGrouping = true;
		grouper.group(terms, bUseFuzzyGrouping, showTraces);

		String termComponentStore = "talucene/grouping";
		try {
			TermComponentWriter tcw = new TermComponentWriterLucene(termComponentStore);
			tcw.open();
			for (Term term : terms) {
				// Each term's form is stored with its normalized components for English, with
				// traces following -trace.
				List<String> normalizedComps = term.getNormalizedComponents(terms.getComponents(), true, "en",showTraces);
				tcw.write(term.getForm(), normalizedComps);
			}
			tcw.close();

			// Set to true to read the store back and print each component with the term forms that
			// contain it.
			final boolean SHOW_STORE = false;
			if (SHOW_STORE) {
				TermComponentReader tcr = new TermComponentReaderLucene(termComponentStore);
				tcr.open();
				Iterator<String> comps = tcr.getComponents();
				while (comps.hasNext()) {
					String comp = comps.next();
					Iterator<String> termFormIter = tcr.getTermForms(comp);
					while (termFormIter.hasNext()) {
						String termForm = termFormIter.next();
						System.out.println(comp+"\tHAS_TERM\t"+termForm);
					}
				}
			}

		} catch (StorageException e) {
			e.printStackTrace();
		}


		grouper.printSynonyms(100000);
		terms.printLeadTerms(10000);
	}


	public Terms getTerms() {
		return terms;
	}

	public CompoundAnalyser getCompoundAnalyser() {
		return compoundAnalyser;
	}

}
