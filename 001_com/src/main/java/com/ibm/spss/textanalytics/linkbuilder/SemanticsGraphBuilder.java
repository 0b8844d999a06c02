/*
 * Loads a language's semantic network, finds which of its terms occur in an extraction, and copies
 * the synonym and generalization links among those terms into a TermGraph of extracted lead terms,
 * which is then written to a LinkWriter. loadAndRun(Language) drives the steps in order: load the
 * net, run the attestation pass over the extraction's lead terms, build and disambiguate a corpus
 * subgraph, then run addToOntology. The attestation pass fills follow2leadTerm and
 * variant2leadTerm, and getOrCreateOntologyTerm later reads them so that non-lead net terms fold
 * onto an extracted lead form. The constructors open the extraction reader, and a successful run
 * closes it.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.NonLinguisticEntityTypeNames;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.graph.Concept;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.Path;
import com.ibm.spss.textanalytics.catbuilder.graph.SkosConcept;
import com.ibm.spss.textanalytics.catbuilder.graph.SkosGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.SkosTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.linkbuilder.api.LinkBuilderAPI;
import com.ibm.spss.textanalytics.utils.PerfTimer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a TermGraph from the semantic network terms that are attested in the extraction
 * and writes the resulting links to the link store.
 *
 */
public class SemanticsGraphBuilder
{
    private static final Logger logger = LogManager.getLogger(SemanticsGraphBuilder.class.getName());
    /**
     * Full semantic network for the language, filled by loadSemanticNetFromJAR; every form lookup
     * in the attestation pass goes through its getTerms().
     */
    private SkosGraph         semanticNet = new SkosGraph();
    private ExtractionReader  extractionReader;
    private LinkWriter        linkWriter;
    private boolean           appendToLinkStore = true;
    /**
     * Subgraph of semanticNet restricted to attested terms; it is null until loadAndRun(Set)
     * assigns it, and both addSynonymsToOntology and addToOntology read it.
     */
    private SkosGraph         corpusSkosGraph;
    /**
     * Target graph that receives lead terms, synonym, specific and follow links; it also owns the
     * Type registry, including unknownType.
     */
    private TermGraph         extractedTermGraph = new TermGraph();
    /**
     * Maps a net form found among an extracted lead term's follow terms to that lead term's form;
     * getOrCreateOntologyTerm reads it to attach the follow under its lead.
     */
    private Map<String,String>       follow2leadTerm = new HashMap<>();
    /**
     * Maps a net form reached only through a dictionary variant to the extracted lead form it was
     * generated from.
     */
    private Map<String,String>       variant2leadTerm = new HashMap<>();
    private LinkBuilderAPI.LinkParams        params;
    private LinkBuildContext    context;
    /**
     * Fallback type for lead terms whose type the extraction reader reports as null or empty.
     */
    private Type              unknownType;
    /**
     * Checked before allowedTypeNames in isAllowedTypeName, so a type in this set is rejected even
     * when it is also listed as allowed.
     */
    public Set<String>        excludedTypeNames = NonLinguisticEntityTypeNames.NON_LINGUISTIC_ENTITY_TYPENAMES;
    /**
     * Set by init from the params; a null or empty set lets every non-excluded type pass.
     */
    public Set<String>        allowedTypeNames = null;
    
    /**
     * Takes the reader, params and link writer from an existing context; init then opens the
     * reader, so construction fails with StorageException if the extraction cannot be opened.
     */
    public SemanticsGraphBuilder(LinkBuildContext context, boolean appendToLinkStore) throws StorageException
    {
        this.extractionReader      = context.getExtractionReader();
        this.params                = context.getParams();
        this.context               = context;
        this.appendToLinkStore     = appendToLinkStore;
        // Created before any term exists so that getAndSetTermType always has a fallback type to
        // return.
        this.unknownType           = extractedTermGraph.getTypes().create(context.getUnknownTypeName());
        this.linkWriter            = context.getTermLinkWriter();
        init();
    }

    
    /**
     * Builds its own Lucene reader and a link writer on the "link" store under extractionDir;
     * appendToLinkStore keeps its default of true.
     */
    public SemanticsGraphBuilder(String extractionDir, CategoryBuilderAPI.CategoryParams sc) throws StorageException
    {
        this.extractionReader      = new ExtractionReaderLucene();
        this.extractionReader .setStoragePath(extractionDir);    
        this.linkWriter            = new LinkWriterLucene(extractionDir,"link");
        this.context               = new LinkBuildContext(extractionDir, sc.getLanguage());
        this.params                = context.getParams();
        // The category params' allowed types are merged into the context params before init copies
        // the allowed set from them.
        this.params.getAllowedTypeNames().addAll(sc.getAllowedTypeNames());
        this.unknownType           = extractedTermGraph.getTypes().create(context.getUnknownTypeName());
        init();
    }
    

    public LinkWriter getLinkWriter()
    {
        return linkWriter;
    }


    public void setLinkWriter(LinkWriter linkWriter)
    {
        this.linkWriter = linkWriter;
    }


    /**
     * Must run before getAttestedTerms, which iterates the reader's lead terms.
     */
    private void init() throws StorageException
    {
        this.allowedTypeNames       = params.getAllowedTypeNames();       
        extractionReader.open();    
    }

    /**
     * For a concept with no attested terms, the display term becomes a placeholder lead term
     * flagged as not corpus-attested; otherwise each attested term is mapped and the first term's
     * concept is returned, the others being expected to map to the same concept.
     */
    private Concept getOrCopyOntologyConcept(SkosConcept concept) {
        // Re-Root all free-floating Concepts
        if (!concept.hasAttestedTerms())
        {
            // Add Dummy Concept with Dummy Term to Ontology
            SkosTerm preferredTerm = concept.getDisplayTerm();
            LeadTerm ontLeadTerm = getOrCreateOntologyTerm(preferredTerm);
            ontLeadTerm.setCorpusAttested(false);
            return ontLeadTerm.getConcept();
        }
        Concept ontologyConcept = null;
        for (SkosTerm attestedTerm : concept.getAttestedTerms())
        {
            LeadTerm ontLeadTerm = getOrCreateOntologyTerm(attestedTerm);
            Concept leadConcept = ontLeadTerm.getConcept();
            if (ontologyConcept == null) {
                ontologyConcept = leadConcept;
            }
            else {
                //TODO: resolve discrepancies in naming
                assert ontologyConcept.equals(leadConcept);
            }
            ontLeadTerm.setCorpusAttested(true);
        }
       return ontologyConcept;
    }

    /**
     * Same mapping as getOrCopyOntologyConcept but returns a LeadTerm: null when there are no
     * attested terms and no display term, otherwise the lead term of the last attested term
     * iterated; concepts that differ are only logged, not rejected.
     */
    private LeadTerm getOrCopyOntologyTerms(SkosConcept concept) {
        // Re-Root all free-floating Concepts
        if (!concept.hasAttestedTerms())
        {
            // Add Dummy Concept with Dummy Term to Ontology
            SkosTerm preferredTerm = concept.getDisplayTerm();
            if (preferredTerm==null){
                return null;
            }
            LeadTerm ontLeadTerm = getOrCreateOntologyTerm(preferredTerm);
            ontLeadTerm.setCorpusAttested(false);
            return ontLeadTerm;
        }
        Concept ontologyConcept = null;
        LeadTerm ontLeadTerm=null;
        for (SkosTerm attestedTerm : concept.getAttestedTerms())
        {
            ontLeadTerm = getOrCreateOntologyTerm(attestedTerm);
            Concept leadConcept = ontLeadTerm.getConcept();
            if (ontologyConcept == null) {
                ontologyConcept = leadConcept;
            }
            else {
                //TODO: resolve discrepancies in naming/semantics
                logger.error(ontologyConcept+" not same as "+leadConcept);
            }
            ontLeadTerm.setCorpusAttested(true);
        }
       return ontLeadTerm;
    }

    
    /**
     * Find or Create add LeadTerm corresponding to SkosTerm in Ontology
     */
    private LeadTerm getOrCreateOntologyTerm(SkosTerm term){
        String form = term.getName();
        LeadTerm ontLeadTerm=null;
        if (term.isLeadTerm())
        {
            ontLeadTerm = extractedTermGraph.getOrCreate(form);
        }
        else{
            // is follow term
            String leadForm = follow2leadTerm.get(form);
            if (leadForm!=null){
                ontLeadTerm = extractedTermGraph.getOrCreate(leadForm);
                extractedTermGraph.addFollow(ontLeadTerm,form);
                assert !leadForm.equals(form);
            }
            else{ // is variant term
                leadForm = variant2leadTerm.get(form);
                if (leadForm!=null) // has variant phrase
                    ontLeadTerm = extractedTermGraph.getOrCreate(leadForm); // add variant element to matching leadterm
                else ontLeadTerm = extractedTermGraph.getOrCreate(form);    // add new leadterm
            }
        }
        return ontLeadTerm;
    }


    /**
     * Loads the net bundled for the given language into semanticNet, wrapping the loader's
     * CategoryBuilderException and logging the elapsed time.
     */
    private void loadSemanticNetFromJAR(Language lang) throws LinkBuilderException
    {
        PerfTimer tim = new PerfTimer();
        try {
            semanticNet.loadSpssmlLITEfromJAR( lang);
        } catch (CategoryBuilderException e) {
            throw new LinkBuilderException(e);
        }
        logger.info(tim.secs("Semantics:load:"));
    }

    
    /**
     * Attestation by the reverse direction: each net term counts as attested when the extraction
     * reports at least one document for it as a lead term.
     */
    private Set<SkosTerm> getAttestedTerms_LookupInExtraction() throws StorageException
    {
        int hits=0,sts=0;
        Set<SkosTerm> attestedTerms = new HashSet<>();
        PerfTimer tim = new PerfTimer();
        for (SkosTerm st : semanticNet.getTerms())
        {
            sts++;
            int nbDocs = extractionReader.getLeadTermNbDoc(st.getName());
            if (nbDocs>0)
            {
                hits++;
                attestedTerms.add(st);
            }
        }
        logger.info(tim.secs("Looked up "+sts+" SkosTerms, found "+hits+ " lead terms in semantic net"));
        return attestedTerms;
    }
    
    
    /**
     * Reset at the start of every getAttestedTerms() call and reported in its summary log.
     */
    private int leadHits=0,followHits=0,variantHits=0,nbTermsTested=0;

    private PerfTimer tim = new PerfTimer();
    
    /**
     * Resets the counters and collects matches into a fresh set; the follow and variant maps are
     * filled as a side effect.
     */
    private Set<SkosTerm> getAttestedTerms() throws StorageException, GrouperException, LinkBuilderException
    {
        leadHits=0;followHits=0;variantHits=0;nbTermsTested=0;
        Set<SkosTerm> attestedTerms = new HashSet<>();
        getAttestedTerms( attestedTerms);
        return attestedTerms;
    }

    /**
     * Collects the semantic net terms matching extracted lead terms, their follow terms or their variants.
     */
    private void getAttestedTerms (Set<SkosTerm> attestedTerms) throws StorageException, GrouperException, LinkBuilderException {
        Iterator<TermInfo> leadTermIterator = extractionReader.getLeadTermInfos();    
        while (leadTermIterator.hasNext())
        {
            nbTermsTested++;
            TermInfo leadTermInfo = leadTermIterator.next();
            String leadTermForm = leadTermInfo.getForm();
            String leadTermType = leadTermInfo.getType();
            // Lead terms without a type are skipped with a warning, since isAllowedTypeName cannot
            // judge them.
            if (leadTermType==null){
                logger.warn( "Missing type for lead term:"+leadTermForm);
                continue;
            }
            else {
                if (!isAllowedTypeName(leadTermType))
                    continue;
            }
            boolean foundLeadOrFollow=false;

            // test lead
            SkosTerm t = checkForAttestedForm( leadTermForm, attestedTerms );
            if (t!=null){
                t.setNbDocs( leadTermInfo.getDocFreq());
                leadHits++;
                foundLeadOrFollow=true;
                // Marks the net term as lead so getOrCreateOntologyTerm later uses its own form
                // rather than a mapping.
                t.setLeadTerm(true);
            }
            
            // test follows
            List<String> followTerms = leadTermInfo.getFollowTerms();
            for (String followTermForm : followTerms)
            {
                SkosTerm tf = checkForAttestedForm( followTermForm, attestedTerms );
                if (tf!=null)
                {
                    // If the same follow form occurs under several lead terms, the entry and the
                    // document count of the lead term iterated last remain.
                    follow2leadTerm.put( followTermForm, leadTermForm);
                    followHits++;
                    tf.setNbDocs(leadTermInfo.getDocFreq());  //could add both follow freq and combined freq
                    foundLeadOrFollow=true;
                }
            }
            
            // test of lead-term variants
            if (!foundLeadOrFollow)
            {
                SkosTerm tv = checkForAttestedVariantForms( leadTermForm, attestedTerms );
                if (tv!=null)
                {
                    tv.setNbDocs(leadTermInfo.getDocFreq());
                    variant2leadTerm.put( tv.getForm(), leadTermForm);
                    variantHits++;
                }
            }
            // Progress is logged once every 100000 lead terms.
            if (nbTermsTested % 100000 == 0) logger.info("Looked at "+nbTermsTested+" terms");
            
        }
        logger.info(tim.secs("Tried to find "+nbTermsTested+" terms in semantic net\nFound : \n\t"

                +leadHits+    " skos terms matching a LEAD term in extraction\n\t"  

                +followHits+  " skos terms matching a FOLLOW term in extraction\n\t"

                +variantHits+ " skos terms matching a lead term VARIANT  in extraction\n"));
        logger.info(tim.secs("Semantics:Get attested terms:"));
    }


    /**
     * Exact lookup of the form in the net; a hit is added to attestedTerms, and a miss returns
     * null.
     */
    private SkosTerm checkForAttestedForm (String form, Set<SkosTerm> attestedTerms)
    {
        SkosTerm t = semanticNet.getTerms().get( form);
        if (t!=null)
        {
            attestedTerms.add( t);
        }
        return t;
    }

    /**
     * Generates dictionary variants of the form and returns the first net term found for one of
     * them; the form itself is skipped because it was already tested as a lead. Which variant wins
     * depends on the set's iteration order, and null means none matched.
     */
    private SkosTerm checkForAttestedVariantForms(String form, Set<SkosTerm> attestedTerms) throws GrouperException, LinkBuilderException
    {
        SkosTerm t=null;
        Set<String> variants = context.getDictionary().generateVariantTerms (form);
        for (String variant : variants)
        {
            if (!variant.equals (form))
            {
                t = semanticNet.getTerms().get( variant);
                if (t!=null)
                {
                    attestedTerms.add( t);
                    return t;
                }
            }
        }
        return t;
    }
            
            
    /**
     * Order matters: the subgraph is built only from attested terms, then disambiguated, and
     * addToOntology reads the resulting corpusSkosGraph.
     */
    private void loadAndRun (Set<SkosTerm> attestedTerms) throws StorageException, GrouperException, LinkBuilderException
    {
        PerfTimer tim = new PerfTimer();
        this.corpusSkosGraph = this.semanticNet.createSubGraph( attestedTerms);
        logger.info(tim.secs("Semantics:added terms to skos corpus ontology :"));
        this.corpusSkosGraph.disambiguate();
        logger.info(tim.secs("Semantics:disambiguated skos corpus ontology :"));
        addToOntology();
        logger.info(tim.secs("Semantics: added links in extraction ontology to corpus ontology:"));
    }
    
    /**
     * Public entry point; StorageException and GrouperException are wrapped in
     * LinkBuilderException, and the reader is closed only when every step succeeds.
     */
    public void loadAndRun (Language lang) throws LinkBuilderException
    {
        loadSemanticNetFromJAR(lang);
        Set<SkosTerm> attestedTerms = null;
        try
        {
            attestedTerms = getAttestedTerms();
            loadAndRun(attestedTerms);
            extractionReader.close();
        }
        catch (StorageException e)
        {
            throw new LinkBuilderException(e);
        } catch (GrouperException e) {
            throw new LinkBuilderException(e);
        }
    }    
    

    /**
     * For each concept with at least two attested terms, creates a lead term per attested term,
     * copies its document count, and links each to the one before it, forming a chain. For
     * example, attested terms a, b and c give the synonym pairs b–a and c–b.
     */
    private void addSynonymsToOntology() throws StorageException
    {
        for (SkosConcept concept : corpusSkosGraph.getConcepts())
        {
            // A concept with a single attested term has no pair to link.
            if (concept.getNbTerms()<2 || concept.getNbAttestedTerms()<2){
                continue;
            }
            LeadTerm prevLeadTerm=null;                            
            for (SkosTerm st : concept.getAttestedTerms()){
                LeadTerm leadTerm =  extractedTermGraph.getOrCreate(st.getName());
                leadTerm.setCorpusAttested(true);
                leadTerm.setNbDocs(st.getNbD());
                if (prevLeadTerm!=null){
                    // Types are resolved before linking, since writeLinksToLinkStore reads them
                    // from the terms.
                    getAndSetTermType(leadTerm);
                    getAndSetTermType(prevLeadTerm);
                    extractedTermGraph.addSynonym(leadTerm,  prevLeadTerm);
                    logger.debug("Semantics: "+leadTerm.getForm()+"\tHAS_SYN\t"+prevLeadTerm.getForm());
                }
                prevLeadTerm = leadTerm;
            }
            if (prevLeadTerm!=null)
                logger.debug("Syn set: "+prevLeadTerm.toString_FULL());
        }
    }

    /**
     * Returns the type cached on the term, or resolves it from its form and caches it on the term.
     */
    private Type getAndSetTermType(LeadTerm term) throws StorageException{
        Type type = term.getType();
        if (type!=null) return type;
        type = getAndSetTermType(term.getForm()); 
        term.setType( type);
        return type;
    }
    
    /**
     * Asks the reader for the lead term's type name; null or empty gives unknownType, and an
     * unseen name is registered once with its allowed flag set from isAllowedTypeName.
     */
    private Type getAndSetTermType(String leadTermForm) throws StorageException{
        Type type=null;
        String typeName = extractionReader.getLeadTermType(leadTermForm);
        if (typeName==null||typeName.isEmpty()) { // Unknown
            type = unknownType;
        }
        else{
            type = extractedTermGraph.getTypes().get( typeName);
            if (type==null){
                type = extractedTermGraph.getTypes().create( typeName);
                type.setAllowed(isAllowedTypeName(typeName));
            }
        } 
        return type;
    }

    

    /**
     * Attaches to every lead term now in the graph, including placeholder terms, each extraction
     * follow term it does not already hold.
     */
    private void addFollowsToAttestedLeads () throws StorageException {
        Iterator<LeadTerm> ltit = extractedTermGraph.getTerms();
        while(ltit.hasNext()){
            LeadTerm leadTerm = ltit.next();
            List<String> follows = extractionReader.getFollowTerms( leadTerm.getForm());            
            for (String follow : follows){
                if (!leadTerm.hasFollow(follow)){
                    extractedTermGraph.addFollow( leadTerm, follow);
                }
            }  
        }
    }
    
    /**
     * Adds synonyms first, then gathers the HAS_GEN paths of every concept with attested terms,
     * de-duplicated in a set. Each path is walked from its start upward, adding a specific link
     * for each pair unless the dictionary anti-links them. Example with maxSteps 1 and path A
     * (attested), B, C, D with B and C unattested: A–B gives iSteps 1 and a link, B–C gives iSteps
     * 2 and the walk stops.
     */
    void addToOntology() throws StorageException, GrouperException, LinkBuilderException
    {
        Dictionary dict = context.getDictionary();
        // With this false, links are written in one pass after construction by
        // writeLinksToLinkStore.
        boolean writeLinksToLinkStoreDuringConstruction=false;
        boolean linkReaderOpened = false;
        addSynonymsToOntology();
        int nbPaths=0; 
        Set<Path<SkosConcept>> allPathsToRoot = new HashSet<>();
        for (SkosConcept concept : corpusSkosGraph.getConcepts())
        {
            if (concept.getNbTerms()==0 || !concept.hasAttestedTerms())
                continue;
            // nbPaths counts paths before de-duplication, so it can exceed the size of
            // allPathsToRoot.
            Set<Path<SkosConcept>> paths = concept.getPaths(LinkType.HAS_GEN);             
            nbPaths+=paths.size();
            allPathsToRoot.addAll(paths);
         }            
        
        int iMaxSteps = params.getMaxSteps();
  
        int nbLinksAdded=0;
        for (Path<SkosConcept> path:allPathsToRoot)
        {      
            int iSteps=0;
            SkosConcept previousAttestedSkos=null;
            for (int ij=0;ij<path.length()-1;ij++){
                SkosConcept speSkos = path.get(ij);
                SkosConcept genSkos = path.get(ij+1);
                assert ij>0 || speSkos.hasAttestedTerms();
                if (ij==0 ||  speSkos.hasAttestedTerms())
                    previousAttestedSkos = speSkos;
                // A general concept without terms ends the walk, since no lead term can be made
                // for it.
                if (genSkos.getNbTerms()==0)
                    break; 
                assert previousAttestedSkos!=null;
                if (speSkos == genSkos){
                    logger.error("!! Illegal Reflexive concept:"+speSkos);
                }
                // Only general concepts absent from the corpus count as steps, so a run of
                // attested ancestors is never cut short by maxSteps.
                if (!genSkos.isCorpusAttested()) iSteps++;
                if (iSteps>iMaxSteps) break;
                LeadTerm genTerm = getOrCopyOntologyTerms(genSkos);
                LeadTerm speTerm = getOrCopyOntologyTerms(speSkos);
                
                // Check for Antilinks
                if (!dict.areAntiLinked (genTerm.getForm(), speTerm.getForm())){
                    getAndSetTermType(genTerm);
                    getAndSetTermType(speTerm);
                    extractedTermGraph.addSpecific(genTerm, speTerm);
                    // Concept attestation flags follow the semantic net, overriding the flags set
                    // by getOrCopyOntologyTerms.
                    genTerm.getConcept().setCorpusAttested( genSkos.hasAttestedTerms());
                    speTerm.getConcept().setCorpusAttested( speSkos.hasAttestedTerms());
                    if (writeLinksToLinkStoreDuringConstruction){
                        writeLinkToLinkStore( genTerm, speTerm, nbLinksAdded, linkReaderOpened);                    
                    }
                    logger.debug("Semantics_AddToOntology: "+genTerm.getConcept()+"\tHAS_SPE\t"+speTerm.getConcept());
                    nbLinksAdded++;
                }
            }
        }
        logger.info(nbLinksAdded+" links added to extraction ontology");
        if (!writeLinksToLinkStoreDuringConstruction)
        {
            // appendToLinkStore selects append or fresh-open mode for the whole write.
            writeLinksToLinkStore(appendToLinkStore);
        }
        
        addFollowsToAttestedLeads( );
    }


    /**
     * Writes the term graph to the link store.
     * For a synonym set, the term with the most documents is linked by HAS_EQU to the other members
     * and is used as the source of the HAS_SPE_SEM links.
     * 
     * @param add true to append to the existing link store
     * @throws StorageException
     */
    private void writeLinksToLinkStore(boolean add) throws StorageException{
        if (add){
            linkWriter.openForAppend();
        }
        else{
            linkWriter.open();
        }
        Iterator<LeadTerm> it = extractedTermGraph.iterator();
        Set<String> equivalentTermForms = new HashSet<>();
        while (it.hasNext()){
            LeadTerm srcTerm = it.next();
            String srcTermForm = srcTerm.getForm(); 
            Type srcType = srcTerm.getType();
            String srcTypeName = srcType==null?"":srcType.getName();
            // Members already written as equivalents are skipped so they do not repeat their set's
            // links.
            if (equivalentTermForms.contains(srcTermForm)){
                continue;
            }
            Set<LeadTerm> synSet = srcTerm.getSynonymSet();
            int maxNbD=0;
            if (synSet.size()>1){
                for (LeadTerm term:synSet){
                    // Strictly greater counts are needed to replace the representative, so ties
                    // keep the member met first and an all-zero set keeps the iterated term. For
                    // example, counts a:3, b:7, c:7 choose b when b is met before c.
                    if (term.getNbDocs()>maxNbD) {
                        maxNbD = term.getNbDocs();
                        srcTerm = term;
                    }
                }
                srcType = srcTerm.getType();
                srcTypeName = srcType==null?"":srcType.getName();
                srcTermForm = srcTerm.getForm();
                for (LeadTerm term:synSet){
                    String termForm = term.getForm();
                    Type termType = term.getType();
                    String termTypeName = termType==null?"":termType.getName();
                    if (!termForm.equals(srcTermForm)){
                        linkWriter.write(srcTermForm,srcTypeName, LinkType.HAS_EQU,termForm,termTypeName);
                        equivalentTermForms.add(term.getForm());
                    }
                }
            }
            for (Concept specific: srcTerm.getSpecifics()){
                for (LeadTerm trgTerm: specific.getTerms()){
                    Type trgType = trgTerm.getType();
                    String trgTypeName = trgType==null?"":trgType.getName();
                    linkWriter.write(srcTerm.getForm(),srcTypeName, LinkType.HAS_SPE_SEM,trgTerm.getForm(),trgTypeName);
                 }
            }
        }
        linkWriter.close();
     }

    /**
     * Writes a single HAS_SPE_SEM link when the forms differ, so reflexive links are never
     * written; both terms must already carry a type, which addToOntology resolves before calling
     * it.
     */
    private void writeLinkToLinkStore(LeadTerm genTerm, LeadTerm speTerm, int nbLinksAdded, boolean linkReaderOpened) throws StorageException{
        String genForm = genTerm.getForm();
        String speForm = speTerm.getForm();
        if (!genForm.equals(speForm)){
            boolean checkForCycles=false;
            // The local flag is false, so the link is always written directly.
            if (checkForCycles){
                checkForCycles( nbLinksAdded, linkReaderOpened);
            }
            else{
                linkWriter.write(genForm,genTerm.getType().getName(),LinkType.HAS_SPE_SEM,speForm,speTerm.getType().getName());            
            }
        }
      
    }

    
    private void checkForCycles(int nbLinksAdded, boolean linkReaderOpened)
    {
        //TODO: check for cycles
    }

    /**
     * Exclusion is checked first, then an absent or empty allowed set admits the type, else
     * membership decides. For example, with allowed set {Location}, "Person" is rejected, and with
     * an empty allowed set it passes unless excluded.
     */
    boolean isAllowedTypeName(String typeName) {
        if (excludedTypeNames.contains(typeName)) return false;
        if (allowedTypeNames==null || allowedTypeNames.isEmpty())return true;
        return allowedTypeNames.contains(typeName);
       
    }
    
    /**
     * Builds the semantic links for a test extraction and appends them to its link store.
     */
    public static void main(String[] args) throws IOException, StorageException, GrouperException, LinkBuilderException
    {  
        // Runs the builder on a fixed relative test repository in English, allowing only Unknown
        // and Location types and appending to its "link" store.
        String repository = "./test_data/extractions/food4students";
        LinkBuildContext context = new LinkBuildContext(repository,Language.en);
        context.getParams().addAllowedTypeName("Unknown");
        context.getParams().addAllowedTypeName("Location");
        String semanticLinkDir="link";
        boolean appendToLinkStore = true;
        context.setTermLinkWriter(new LinkWriterLucene(repository,semanticLinkDir));
        SemanticsGraphBuilder sn = new SemanticsGraphBuilder(context,appendToLinkStore);
        sn.loadAndRun(context.getLanguage());
    }


    

}
