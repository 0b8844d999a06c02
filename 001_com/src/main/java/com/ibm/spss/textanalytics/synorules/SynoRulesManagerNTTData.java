/*
 * Provides Japanese synonym lookup for the grouping interface through two ILUSynonym instances,
 * one over a user dictionary and one over the base dictionary. The constructor loads the NttData
 * type table. initFromSPSSML must run next: it combines the search-option flags into one grouping
 * type, compiles user dictionaries from the SPSSML bean into the user directory and initializes
 * both lookups. applySynoRules reads both lookups afterwards and prefers the user one. Subclasses
 * supply the two directories, and the interface's rule-list methods return empty results.
 */
package com.ibm.spss.textanalytics.synorules;

import com.ibm.icu.text.Transliterator;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.nttdata.JpCompileChangeEvent;
import com.ibm.spss.textanalytics.extractor.nttdata.JpCompileListener;
import com.ibm.spss.textanalytics.extractor.nttdata.JpCompileProgressEvent;
import com.ibm.spss.textanalytics.extractor.nttdata.NttDataDicsCompiler;
import com.ibm.spss.textanalytics.extractor.nttdata.NttDataTypes;
import com.ibm.spss.textanalytics.extractor.nttdata.NttDataTypesXmlReader;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.grouping.nttdata.JNIILUSynonym;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Synonyms manager based on the NttData Synonyms library.
 *
 */
public abstract class SynoRulesManagerNTTData implements SynoRulesManager {

    // logging
    private static final Logger log = LogManager.getLogger(SynoRulesManagerNTTData.class.getName());

    /**
     * Used when the SPSSML bean yields no options; initFromSPSSML ORs these flags together into
     * the grouping type.
     */
    private static final Integer[] DEFAULT_SEARCH_OPTIONS = new Integer[]{
        JNIILUSynonym.ILUSWUR_SEARCH_OPTION.ILUSWUR_EXCLUDE_REP_WORD.valueOf(),
        JNIILUSynonym.ILUSWUR_SEARCH_OPTION.ILUSWUR_EXCLUDE_SEARCH_WORD.valueOf(),
        JNIILUSynonym.ILUSWUR_SEARCH_OPTION.ILUSWUR_WORD_UNIQUE.valueOf(),
        JNIILUSynonym.ILUSWUR_SEARCH_OPTION.ILUSWUR_HINSHI_CONVERSION_A.valueOf()
    };

    // system and user ILU
    private ILUSynonym iluSystemSynonym;

    /**
     * Consulted before the system lookup, so user dictionary entries take precedence over system
     * ones.
     */
    private ILUSynonym iluUserSynonym;

    /**
     * Maps a concept form and type name to the senzo position passed to each lookup.
     */
    private NttDataTypes nttDataTypes;
    
    protected abstract String getNttDataBaseDir();
    protected abstract String getNttDataUserDir();

    public SynoRulesManagerNTTData() {
	
	NttDataTypesXmlReader reader = new NttDataTypesXmlReader();
	nttDataTypes = reader.getTypes();
	
    }

    @Override
    public String getLang() {
	return Language.ja.name();
    }

    @Override
    public void initFromSPSSML(SPSSMLRawBean spssmlBean, TermNormalizer termNormalizer) throws GrouperException {

	log.debug("Initialize NttData Syno envir from SPSSML");

	List<Integer> lSearchOptions = this.getSearchOptions(spssmlBean);
	if (lSearchOptions == null || lSearchOptions.isEmpty()) {
	    lSearchOptions = Arrays.asList(DEFAULT_SEARCH_OPTIONS);
	}
	log.debug("Initialize NttData Syno envir from SPSSML with search options=" + lSearchOptions);
	// Each option is a bit flag, so options 1 and 4 would give 5. If the result is zero, nothing
	// is compiled and neither lookup is created in this call.
	int iGroupingType = 0;
	for (Integer searchOption : lSearchOptions) {
	    iGroupingType |= searchOption;
	}
	if (iGroupingType != 0) {

	    log.debug("generate user synonyms from SPSSML and compile it in provided temparary directory");
	    // User dictionaries are compiled before the user ILUSynonym is initialized on the user
	    // directory, so they exist when it loads them.
	    createUserSynonymsEnvir(spssmlBean);

	    iluSystemSynonym = new ILUSynonym(
		    iGroupingType,
		    false
	    );

	    iluUserSynonym = new ILUSynonym(
		    iGroupingType,
		    true
	    );

	    log.debug("initialize NttData synonyms (System+User)");
	    // initialize envir for synonyms
	    iluSystemSynonym.initialize(getNttDataBaseDir());
	    iluUserSynonym.initialize(getNttDataUserDir());

	}

    }

    @Override
    public void addSimpleRule(String source, String target) {
	// nothing
    }

    @Override
    public SynoRuleResult applySynoRules(String concept, String typeName) {

	String form = concept;
	// When StringUtil.isLatin accepts the concept, ICU maps fullwidth characters to halfwidth
	// before lookup and logging, so fullwidth "ＡＢＣ" becomes "ABC".
	if (StringUtil.isLatin(concept)) {
	    // transliterate des autres formes
	    // Fullwidth latin to latin
	    Transliterator transliterator = Transliterator.getInstance("Fullwidth-Halfwidth");
	    form = transliterator.transliterate(concept);
	}

	log.debug("applySynoRules for concept/typeName " + form + "/" + typeName);

	SynoRuleResult result = new SynoRuleResult();
	List<String> synonyms = new ArrayList<String>();
	// Requires initFromSPSSML to have already set both lookups.
	int senzoPos = nttDataTypes.getSenzoPosFromName(form, typeName);
	try {
	    // get the first synonym (from user dir first then from system dir)
	    iluUserSynonym.getSynonyms(form, senzoPos, synonyms);
	    if (synonyms.isEmpty()) {
		iluSystemSynonym.getSynonyms(form, senzoPos, synonyms);
		log.debug("System Synonym for concept/senzopos " + form + "/" + senzoPos + "=" + synonyms);
	    } else {
		log.debug("User Synonym for concept/senzopos " + form + "/" + senzoPos + "=" + synonyms);
	    }
	} catch (GrouperException e) {
	    log.error("Error while getting Synonym for concept/senzopos " + form + "/" + senzoPos, e);
	}

	// on ne prend que le premier resultat dans la liste
	for (String synonym : synonyms) {
	    result.form = synonym;
	    result.nbRulesApplied = 1;
	    // On arrete la boucle apres le premier resultat
	    break;
	}

	return result;
    }

    @Override
    public List<SynoRule> getSynoRulesFromSPSSML(SPSSMLRawBean bean) {
	// nothing
	return new ArrayList<SynoRule>();
    }

    @Override
    public Set<String> getTargets() {
	// Returns a new empty set on each call, like the other empty results in this class.
	return new HashSet<String>();
    }

    @Override
    public Set<String> getFollows() {
	return new HashSet<String>();
    }

    private void createUserSynonymsEnvir(SPSSMLRawBean spssmlBean) throws GrouperException {

	String nttDataBaseDir = getNttDataBaseDir();
	String userDir = getNttDataUserDir();

	// The listener only logs compile change events and progress events at debug level.
	JpCompileListener mylistener = new JpCompileListener() {
	    @Override
	    public void compileEventNotification(JpCompileChangeEvent event) {
		log.debug(event.toString());
	    }

	    @Override
	    public void compileProgressEventNotification(JpCompileProgressEvent event) {
		log.debug(event.toString());
	    }
	};

	NttDataDicsCompiler nttDataDicsCompiler = new NttDataDicsCompiler(
		spssmlBean,
		"en",
		new File(nttDataBaseDir),
		new File(userDir),
		mylistener);
	
	nttDataDicsCompiler.run();
	
	try {
	    // An interrupt while waiting on the compiler becomes a GrouperException, so initFromSPSSML
	    // stops before building either lookup.
	    nttDataDicsCompiler.join();
	} catch (InterruptedException e) {
	    throw new GrouperException("error while create NttData Synonym user envir", e );
	}
	

    }

    private List<Integer> getSearchOptions(SPSSMLRawBean bean) {

	// This always returns null for now, which makes initFromSPSSML fall back to
	// DEFAULT_SEARCH_OPTIONS.
	List<Integer> lSearchOptions = null;

	// right now return null -> to set the default search options from static
	// search options
	return lSearchOptions;
    }

}
