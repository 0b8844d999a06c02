/*
 * Turns the taxonomy categories of an SPSSML text model into AQL scoring modules and answers
 * category lookups at scoring time. convertSPSSML walks text models, then lexical groups with role
 * TAXONOMY, then their categories, and keeps each selected, non-empty category as a target. Unless
 * scoring is non-interactive on a concept model, it then builds the reverse child-to-parent index,
 * and it finally writes base_descriptors.aql under outputDir/textAnalytics/src/scoring. The
 * private generators each write one .aql file through saveAqlInFile, built from the shared targets
 * and descriptor lists, unless they return early. scoringOutputDir is set only by convertSPSSML,
 * and generateTargetDescriptors fills the view-name map that generateCategories reads.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.textanalytics.scoring.ITaxonomyManager;
import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.ibm.spss.textanalytics.scoring.MatchingTarget;
import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterUtil;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deals with Taxonomy scoring for SPSS to AQL converter.
 */
public class TaxonomyManager implements ITaxonomyManager
{
    /**
     * Static logger; convertSPSSML writes its per-category debug lines through getLogger, which
     * returns this same instance.
     */
    private static final Logger log = LogManager.getLogger(TaxonomyManager.class.getName());

    public static final String NoTLAView = "NoTLAView";

    private SPSSMLRawBean bean;
    private boolean bApplyTLA;
    private SPSSScoringParameter scoringParameter;
    /**
     * Logged only when TLA is applied; otherwise it is only stored and returned by
     * getMaxSlotsUsed.
     */
    private int maxSlotsUsed;
    /**
     * Set by convertSPSSML to outputDir + "/textAnalytics/src/scoring", and every generator builds
     * its file path from it, so paths begin with "null/" until convertSPSSML has run.
     */
    private String scoringOutputDir;

    /**
     * Kept in insertion order; every generator and runtime lookup iterates this list in that
     * order, so output order follows the order of addTarget calls.
     */
    private List<AQLTarget> targets = new ArrayList<AQLTarget>();
    /**
     * Filled through addBaseDescriptor and read only by generateBaseDescriptors, which emits only
     * the entries marked used.
     */
    private List<AQLBaseDescriptor> baseDescriptors = new ArrayList<AQLBaseDescriptor>();
    /**
     * Filled through addOpDescriptor and read only by generateOpDescriptors, in insertion order.
     */
    private List<AQLOpDescriptor> opDescriptors = new ArrayList<AQLOpDescriptor>();
    /**
     * Maps a target descriptor's view name to the text written in the Name column for it; rebuilt
     * by generateTargetDescriptors and read by generateCategories to filter
     * MatchingTargetDescriptors.
     */
    private Map<String, String> mapViewNamesToTargetNames = new HashMap<String, String>();

    /**
     * Reverse index built by buildMatchingTargets: the key is a sub-category id or a target
     * descriptor's descs-or-name, and the value holds every selected parent category that lists
     * that key, once per listing.
     */
    private Map<String, List<MatchingTarget>> lMatchingTargets = new HashMap<String, List<MatchingTarget>>();
    /**
     * Descs-or-name keys of the target descriptors found under selected categories;
     * generateTargetDescriptors emits a non-concept descriptor only if its key is here.
     */
    private HashSet<String> lSelectedDecriptorTargetIdNames = new HashSet<String>();

    /**
     * Per-document lists keyed by document id, created on first add; the same entry added twice is
     * kept twice.
     */
    private Map<String, List<MatchingTarget>> mapForcedIns = new HashMap<String, List<MatchingTarget>>();
    private Map<String, List<MatchingTarget>> mapForcedOuts = new HashMap<String, List<MatchingTarget>>();

    /**
     * Constructor.
     * 
     * @param bean SPSSML bean which contains all categories
     * @param bApplyTLA Flag to indicate if Text Link Analysis was used during extraction
     * @param scoringParameter Scoring parameters
     * @param maxSlotsUsed Maximum number of pseudo terms slots used during extraction
     */
    public TaxonomyManager(SPSSMLRawBean bean, boolean bApplyTLA, SPSSScoringParameter scoringParameter, int maxSlotsUsed)
    {
        this.bean = bean;
        this.bApplyTLA = bApplyTLA;
        this.scoringParameter = scoringParameter;
        this.maxSlotsUsed = maxSlotsUsed;
        // Pseudo-term slots only matter when TLA is applied, so they are logged only then.
        if (bApplyTLA)
            log.info("MaxSlotsUsed: " + maxSlotsUsed);

        // Log categories to score
        HashMap<String, String> lSelectedCategories = scoringParameter.getSelectedCategoriesCodes();
        // A null or empty selection map logs nothing here; selection itself is decided later by
        // isSelectedCategory.
        if (lSelectedCategories != null && lSelectedCategories.size() != 0) {
            log.debug("Selected categories:");
            Iterator<Map.Entry<String, String>> it = lSelectedCategories.entrySet().iterator();
            while (it.hasNext()) {
                log.debug(it.next());
            }
        }
    }

    /**
     * Flag indicates if Text Link Analysis was used during extraction.
     * 
     * @return
     */
    public boolean applyTLA()
    {
        return bApplyTLA;
    }

    /**
     * Convert categories of type Taxonomy from SPSSML to AQL.
     * 
     * @param outputDir Scoring model output dir
     * @return
     * @throws IOException
     */
    public int convertSPSSML(String outputDir) throws IOException
    {
        // Root for every generated .aql file; mkdirs creates missing parents, and its boolean
        // result is not checked.
        scoringOutputDir = outputDir + "/textAnalytics/src/scoring";
        File file = new File(scoringOutputDir);
        file.mkdirs();
        // Parse SPSSML
        Iterator<SPSSMLTextModelBean> itTextModels = bean.getTextModels().iterator();
        while (itTextModels.hasNext()) {
            SPSSMLTextModelBean textModel = itTextModels.next();
            Iterator<SPSSMLLexGroupBean> itLexGroups = textModel.getLexGroups().iterator();
            while (itLexGroups.hasNext()) {
                SPSSMLLexGroupBean lexGroup = itLexGroups.next();
                // The role is compared case-sensitively to TAXONOMY, and groups with any other
                // role are skipped with all their categories.
                if (lexGroup.getRole().equals("TAXONOMY")) {
                    // Parse taxonomy
                    Iterator<SPSSMLCategoryBean> itCategories = lexGroup.getCategories().iterator();
                    while (itCategories.hasNext()) {
                        SPSSMLCategoryBean category = itCategories.next();
                        // Every SPSSML category is wrapped with this manager, an empty string and
                        // 1, even one that the check below then discards.
                        AQLScoringCategory aqlCategory = new AQLScoringCategory(this, "", 1, category);
                        // Kept only if isSelectedCategory accepts its name and it has at least one
                        // sub-target, so empty categories never reach the targets list.
                        if (scoringParameter.isSelectedCategory(aqlCategory.getName()) && aqlCategory.getSubTargets().size() != 0) {
                            // Add category to scoring targets
                            getLogger().debug("Add target category: " + aqlCategory.getName() + " Nb descriptors: " + aqlCategory.getSubTargets().size());
                            addTarget(aqlCategory);
                        }
                    }
                }
            }
        }
        // The reverse index is skipped only in the non-interactive concept-model mode, the same
        // mode in which several generators return early or emit a reduced file.
        if (scoringParameter.isInteractiveScoring() || !scoringParameter.isConceptModel())
        {
            // Build matching targets
            buildMatchingTargets();
        }
        // Generate aql code
        generateBaseDescriptors();
        log.debug("Number of targets: " + targets.size());
        // The count is the size of the whole targets list at this point, not only the categories
        // added in this call.
        return targets.size();
    }

    /**
     * Get scoring parameters.
     * 
     * @return
     */
    @Override
    public SPSSScoringParameter getScoringParameter()
    {
        return scoringParameter;
    }

    /**
     * Add a target.
     * 
     * @param target Target
     */
    public void addTarget(AQLTarget target)
    {
        targets.add(target);
    }

    /**
     * Add a base descriptor.
     * 
     * @param baseDescriptor Base descriptor
     */

    public void addBaseDescriptor(AQLBaseDescriptor baseDescriptor)
    {
        baseDescriptors.add(baseDescriptor);
    }

    /**
     * Add an operator descriptor.
     * 
     * @param opDescriptor Operator descriptor
     * 
     */
    public void addOpDescriptor(AQLOpDescriptor opDescriptor)
    {
        opDescriptors.add(opDescriptor);
    }

    /**
     * Writes target_descriptors.aql: non-concept target descriptors each become one select in
     * TargetDescriptorsExceptConcepts, pure concept descriptors become dictionary entries matched
     * through TargetConceptDescriptors, and MatchingTargets unions the two. Needs
     * buildMatchingTargets to have run first.
     */
    private void generateTargetDescriptors()
    {
        // Non-interactive concept models get no file at all.
        if (!scoringParameter.isInteractiveScoring() && scoringParameter.isConceptModel())
            return;
        String path = scoringOutputDir + "/target_descriptors.aql";
        log.debug("generateTargetDescriptors: " + path);
        List<String> results = new ArrayList<String>();

        results.add("module scoring;");
        results.add("");
        // Interactive output builds match columns with udf functions, so the udf module is
        // imported only then.
        if (scoringParameter.isInteractiveScoring())
        {
            results.add("import module udf;");
            results.add("");
        }

        // Sort descriptors between pure concepts and others
        mapViewNamesToTargetNames.clear();
        List<AQLScoringTargetDescriptor> lTargetDescriptors = new ArrayList<AQLScoringTargetDescriptor>();
        List<AQLScoringTargetDescriptor> lConceptDescriptors = new ArrayList<AQLScoringTargetDescriptor>();
        HashSet<String> lTargetDescriptorsNames = new HashSet<String>();

        Iterator<AQLTarget> it = targets.iterator();
        while (it.hasNext())
        {
            AQLTarget target = it.next();
            // Only AQLScoringTargetDescriptor targets are sorted here; categories are skipped.
            if (target instanceof AQLScoringTargetDescriptor)
            {
                AQLScoringTargetDescriptor descriptor = ((AQLScoringTargetDescriptor) target);
                List<AQLDescriptor> lDescriptors = descriptor.getDescriptors();
                // A descriptor made of exactly one AQLConceptDescriptor is a pure concept and goes
                // to the dictionary path; every other shape goes to the view path.
                if (lDescriptors.size() == 1)
                {
                    AQLDescriptor subDescriptor = lDescriptors.get(0);
                    if (subDescriptor instanceof AQLConceptDescriptor)
                    {
                        lConceptDescriptors.add(descriptor);
                    } else
                    {
                        AQLScoringTargetDescriptor scoringDescriptor = (AQLScoringTargetDescriptor) descriptor;
                        // The key is descs when non-empty, else the name. A descriptor is kept
                        // only the first time its key appears, and only if buildMatchingTargets
                        // recorded it under a selected category; if that set is empty, nothing is
                        // kept.
                        String name = (scoringDescriptor.getDescs() != null && scoringDescriptor.getDescs().length() != 0) ? scoringDescriptor.getDescs() : scoringDescriptor
                                .getName();
                        if (!lTargetDescriptorsNames.contains(name) && lSelectedDecriptorTargetIdNames.contains(name))
                        {
                            lTargetDescriptorsNames.add(name);
                            lTargetDescriptors.add((AQLScoringTargetDescriptor) descriptor);
                        }
                    }
                } else
                {
                    AQLScoringTargetDescriptor scoringDescriptor = (AQLScoringTargetDescriptor) descriptor;
                    // Multi-part descriptors follow the same key, duplicate and selection rules as
                    // single non-concept ones.
                    String name = (scoringDescriptor.getDescs() != null && scoringDescriptor.getDescs().length() != 0) ? scoringDescriptor.getDescs() : scoringDescriptor
                            .getName();
                    if (!lTargetDescriptorsNames.contains(name) && lSelectedDecriptorTargetIdNames.contains(name))
                    {
                        lTargetDescriptorsNames.add(name);
                        lTargetDescriptors.add((AQLScoringTargetDescriptor) descriptor);
                    }
                }
            }
        }

        // Generate target descriptors for none pure concepts
        int sizeTargetDescriptors = lTargetDescriptors.size();
        if (sizeTargetDescriptors != 0)
        {
            results.add("create view TargetDescriptorsExceptConcepts");
            results.add("as");
            Iterator<AQLScoringTargetDescriptor> itTargets = lTargetDescriptors.iterator();
            int ii = 0;
            while (itTargets.hasNext())
            {
                // Branches are wrapped only when there are several. For two descriptors the lines
                // are "(", first select, ")", "union all (", second select, ")"; a single
                // descriptor is written bare.
                if (sizeTargetDescriptors > 1)
                {
                    if (ii == 0)
                    {
                        results.add("(");
                    } else
                    {
                        results.add("union all (");
                    }
                }
                ii++;
                AQLScoringTargetDescriptor descriptor = itTargets.next();
                String name = (descriptor.getDescs() != null && descriptor.getDescs().length() != 0) ? descriptor.getDescs() : descriptor.getName();
                // Records the emitted name under the descriptor's view so that generateCategories
                // can pick this descriptor's rows out of MatchingTargetDescriptors by Name.
                mapViewNamesToTargetNames.put(descriptor.getViewName(), name);
                // Id is always empty, and the name is escaped because it sits inside a
                // single-quoted AQL literal.
                results.add("select '' as Id, '" + escapeColumn(name) + "' as Name,");
                if (!scoringParameter.isInteractiveScoring() && scoringParameter.isConceptModel())
                {
                    results.add("X1.occ as occ");
                } else
                {
                    results.add("1 as occ");
                }
                List<String> viewNames = new ArrayList<String>();
                // The from list below is built from whatever viewNames holds after this call, in
                // order, with aliases X1, X2 and so on; the match expression uses the same
                // aliases.
                String whereClause = descriptor.getWhereClause(viewNames);
                if (scoringParameter.isInteractiveScoring())
                {
                    StringBuffer bf = new StringBuffer();
                    // Builds nested concatenations. For three views the loop gives
                    // udf.concatLists(udf.concatLists(X1.match, X2.match), X3.match), which is
                    // then wrapped as udf.uniq(...) as match; with one view it is
                    // udf.uniq(X1.match) as match.
                    int nbDescriptors = viewNames.size();
                    bf.append("X1.match");
                    for (int jj = 1; jj < nbDescriptors; jj++)
                    {
                        bf.insert(0, "udf.concatLists(");
                        bf.append(", X");
                        bf.append(jj + 1);
                        bf.append(".match)");
                    }
                    bf.insert(0, "udf.uniq(");
                    bf.append(")");
                    bf.append(" as match");
                    results.add(", " + bf.toString());
                }
                results.add("from");
                // Every alias except the last is followed by a comma, as an AQL from list
                // requires.
                for (int jj = 0; jj < viewNames.size(); jj++)
                {
                    String viewName = viewNames.get(jj);
                    if (jj != viewNames.size() - 1)
                    {
                        results.add(viewName + " X" + (jj + 1) + ",");
                    } else
                    {
                        results.add(viewName + " X" + (jj + 1));
                    }
                }
                results.add("where");
                results.add(whereClause);
                if (sizeTargetDescriptors > 1)
                    results.add(")");
            }
            // One semicolon closes the whole union; the output statement is commented out, so this
            // view is reached only through MatchingTargets.
            results.add(";");
            results.add("-- output view TargetDescriptorsExceptConcepts;");
            results.add("");
        }

        // Generate target descriptors for pure concepts
        int sizeConceptDescriptors = lConceptDescriptors.size();
        if (sizeConceptDescriptors != 0)
        {
            results.add("create dictionary targetConcept");
            results.add("as (");
            Set<String> lDescriptorNames = new HashSet<String>();
            Iterator<AQLScoringTargetDescriptor> itTargets = lConceptDescriptors.iterator();
            int ii = 0;
            while (itTargets.hasNext())
            {
                AQLScoringTargetDescriptor descriptor = itTargets.next();
                List<AQLDescriptor> lDescriptors = descriptor.getDescriptors();
                // The asserts run only with -ea; without them, a non-concept descriptor would fail
                // at the cast below with ClassCastException.
                assert (lDescriptors.size() == 1);
                assert (lDescriptors.get(0) instanceof AQLConceptDescriptor);
                AQLConceptDescriptor subDescriptor = (AQLConceptDescriptor) lDescriptors.get(0);

                String name = subDescriptor.getConcept();
                // A concept named exactly Unreferenced is written under the descriptor's descs
                // text instead.
                if (name.equals("Unreferenced"))
                    name = descriptor.getDescs();

                // Dictionary entries are unique; when a concept repeats, only the first
                // descriptor's view is mapped to it, and later views with that concept get no map
                // entry.
                if (!lDescriptorNames.contains(name))
                {
                    lDescriptorNames.add(name);
                    // The first entry has no leading comma and later ones do, e.g. 'a' then , 'b'.
                    if (ii == 0)
                    {
                        results.add("'" + escapeColumn(name) + "'");
                    } else
                    {
                        results.add(", '" + escapeColumn(name) + "'");
                    }
                    mapViewNamesToTargetNames.put(descriptor.getViewName(), name);
                    ii++;
                }
            }
            results.add(");");
            results.add("");
            results.add("create view TargetConceptDescriptors as");
            // Names are produced by udf.conceptToDescriptor applied to the matched concept name.
            results.add("select '' as Id, udf.conceptToDescriptor(X.Name) as Name,");
            if (!scoringParameter.isInteractiveScoring() && scoringParameter.isConceptModel())
            {
                results.add("X1.occ as occ");
            } else
            {
                results.add("1 as occ");
            }
            if (scoringParameter.isInteractiveScoring())
            {
                results.add(", X.match as match");
            }
            results.add("from MatchingTargets_Concept X");
            results.add("where MatchesDict('targetConcept', X.Name);");
            results.add("");
        }
        results.add("create view MatchingTargets as");
        // Parentheses and union all appear only when both parts exist; otherwise the one existing
        // part is selected bare.
        if (sizeTargetDescriptors != 0 && sizeConceptDescriptors != 0)
            results.add("(");
        if (sizeTargetDescriptors != 0)
            results.add("select * from TargetDescriptorsExceptConcepts");
        if (sizeTargetDescriptors != 0 && sizeConceptDescriptors != 0)
            results.add(") union all (");
        if (sizeConceptDescriptors != 0)
            results.add("select * from TargetConceptDescriptors");
        if (sizeTargetDescriptors != 0 && sizeConceptDescriptors != 0)
            results.add(")");
        results.add(";");
        results.add("output view MatchingTargets;");
        saveAqlInFile(results, path);
    }

    /**
     * Writes op_descriptors.aql by concatenating the AQL text each operator descriptor returns, in
     * the order added, each followed by a blank line; nothing is written when there are none.
     */
    private void generateOpDescriptors()
    {
        if (opDescriptors.size() == 0)
            return;
        String path = scoringOutputDir + "/op_descriptors.aql";
        log.debug("generateOpDescriptors: " + path);
        List<String> results = new ArrayList<String>();
        results.add("module scoring;");
        results.add("");
        results.add("import module concepts;");
        // The tla module is imported only when TLA is applied, and each descriptor is asked for
        // its definition with the same flag.
        if (bApplyTLA)
        {
            results.add("import module tla;");
            results.add("");
        }
        results.add("import module udf;");
        results.add("");
        Iterator<AQLOpDescriptor> it = opDescriptors.iterator();
        while (it.hasNext())
        {
            AQLOpDescriptor descriptor = it.next();
            Iterator<String> itResults = descriptor.getAQLDefinition(bApplyTLA).iterator();
            while (itResults.hasNext())
            {
                results.add(itResults.next());
            }
            results.add("");
        }
        saveAqlInFile(results, path);
    }

    /**
     * Writes base_descriptors.aql: ConceptDescriptors always. Outside the non-interactive concept
     * mode it adds TypeDescriptors, the definitions of used base descriptors, and BaseDescriptors,
     * which unions them all into Name, optional match, and occ rows.
     */
    private void generateBaseDescriptors()
    {
        // Returns early only when there are no base descriptors and TLA applies; without TLA the
        // file is written even when there are no base descriptors.
        if (baseDescriptors.size() == 0 && bApplyTLA)
            return;
        String path = scoringOutputDir + "/base_descriptors.aql";
        log.debug("generateBaseDescriptors: " + path);
        List<String> results = new ArrayList<String>();
        results.add("module scoring;");
        results.add("");
        results.add("import module concepts;");
        results.add("import module udf;");
        // The core module is chosen by language, e.g. language en gives import module core_en;.
        results.add("import module core_" + scoringParameter.getLanguage() + ";");

        if (bApplyTLA)
        {
            results.add("import module pseudoterms;");
            results.add("import module tla;");
            results.add("");
        }
        results.add("");
        // Concept descriptors
        results.add("create view ConceptDescriptors as");
        results.add("select");
        results.add("X.lead as Name,");

        // In non-interactive concept mode the view also carries typeName and groups by lead and
        // typeName, so each lead/type pair gets its own row and count.
        if(!scoringParameter.isInteractiveScoring() && scoringParameter.isConceptModel())
        {
            results.add("X.typeName as typeName,");
        }

        if (getScoringParameter().isInteractiveScoring())
        {
            results.add("List(GetText(X.lead)) as match,");
        }
        results.add("Count(X.lead) as occ");
        // With TLA, pseudo terms are counted together with concepts from the pseudoterms view.
        if (bApplyTLA)
        {
            results.add("from pseudoterms.Final_ConceptsAndPseudoTerms X");
        } else
        {
            results.add("from concepts.Final_Concepts X");
        }
        if(!scoringParameter.isInteractiveScoring() && scoringParameter.isConceptModel())
        {
            results.add("group by X.lead, X.typeName;");
        }
        else
            results.add("group by X.lead;");
        results.add("output view ConceptDescriptors;");
        results.add("");

        // Non-interactive concept models need only concept counts, so the file is saved here with
        // ConceptDescriptors alone.
        if(!scoringParameter.isInteractiveScoring()  && scoringParameter.isConceptModel())
        {
            saveAqlInFile(results, path);
            return;
        }

        // Type descriptors
        results.add("create view TypeDescriptors as");
        results.add("select");
        results.add("X.typeName as Name,");
        if (getScoringParameter().isInteractiveScoring())
        {
            results.add("List(GetText(X.lead)) as match,");
        }

        results.add("Count(X.typeName) as occ");
        if (bApplyTLA)
        {
            results.add("from pseudoterms.Final_ConceptsAndPseudoTerms X");
        } else
            results.add("from concepts.Final_Concepts X");

        results.add("group by X.typeName;");
        // The output statement is commented out, so TypeDescriptors is reached only through
        // BaseDescriptors.
        results.add("-- output view TypeDescriptors;");
        results.add("");

        // Other descriptors
        Iterator<AQLBaseDescriptor> it = baseDescriptors.iterator();
        HashSet<String> names = new HashSet<String>();
        while (it.hasNext())
        {
            AQLBaseDescriptor descriptor = it.next();
            // Descriptors never marked used are not emitted.
            if (!descriptor.isUsed())
                continue;
            // Skip descriptors whose view is the concept or type view
            if (descriptor.getViewName().equalsIgnoreCase("ConceptDescriptors") || descriptor.getViewName().equalsIgnoreCase("TypeDescriptors"))
                continue;
            // Deal with duplicates (same view name)
            if (names.contains(descriptor.getViewName()))
                continue;
            // The first descriptor with a given view name wins; later ones with that name are
            // dropped even if their definition differs.
            names.add(descriptor.getViewName());
            Iterator<String> itResults = descriptor.getAQLDefinition(bApplyTLA).iterator();
            while (itResults.hasNext())
            {
                results.add(itResults.next());
            }
            results.add("");
        }
        // Concat all types
        results.add("create view BaseDescriptors as");
        results.add("(");
        results.add("select * from ConceptDescriptors");
        results.add(")");
        results.add("union all (");
        results.add("select * from TypeDescriptors");
        results.add(")");

        // Iteration follows HashSet order, not the order of baseDescriptors, so the order of union
        // branches can vary. Each branch labels its rows with the view name and drops rows whose
        // occ is 0.
        for (String viewName : names)
        {
            results.add("union all (");
            results.add("select '" + viewName + "'as Name,");
            
            // All union branches need the same columns, so match is added exactly when
            // ConceptDescriptors and TypeDescriptors also carry it, that is, under interactive
            // scoring.
            if (getScoringParameter().isInteractiveScoring())
            {
                results.add("X.match as match,");
            }
            
            results.add("X.occ as occ");
            results.add("from " + viewName + " X");
            results.add("where Not(Equals(X.occ, 0))");
            results.add(")");
        }
        results.add(";");
        results.add("output view BaseDescriptors;");
        saveAqlInFile(results, path);
    }

    /**
     * Writes categories.aql: for each category target with sub-targets, a view that unions the
     * rows of those sub-targets under the category's own id and name. Reads
     * mapViewNamesToTargetNames, so generateTargetDescriptors must run before it.
     */
    private void generateCategories()
    {
        if (!scoringParameter.isInteractiveScoring() && scoringParameter.isConceptModel())
            return;

        String path = scoringOutputDir + "/categories.aql";
        log.debug("generateCategories: " + path);
        List<String> results = new ArrayList<String>();

        results.add("module scoring;");
        results.add("");

        Iterator<AQLTarget> it = targets.iterator();
        while (it.hasNext())
        {
            AQLTarget target = it.next();
            if (target instanceof AQLScoringCategory)
            {
                AQLScoringCategory category = (AQLScoringCategory) target;
                if (category.getSubTargets().size() != 0)
                {
                    results.add("-- Category: " + category.getName());
                    results.add("create view " + category.getViewName());
                    results.add("as");
                    List<AQLTarget> subTargets = category.getSubTargets();
                    // Sub-targets are joined with union all and parenthesized only when there is
                    // more than one.
                    for (int ii = 0; ii < subTargets.size(); ii++)
                    {
                        if (ii != 0)
                        {
                            results.add("union all");
                        }
                        AQLTarget subTarget = subTargets.get(ii);
                        if (subTargets.size() != 1)
                            results.add("(");
                        // A sub-category contributes its own view's rows relabelled with the
                        // parent's id and name, so counts roll up one level per view.
                        if (subTarget instanceof AQLScoringCategory)
                        {
                            results.add("select '" + escapeColumn(category.getId()) + "' as Id, '" + escapeColumn(category.getName()) + "' as Name, X.occ as occ");
                            if (scoringParameter.isInteractiveScoring())
                            {
                                results.add(", X.match as match");
                            }
                            results.add("from " + subTarget.getViewName() + " X");
                        } else if (subTarget instanceof AQLScoringTargetDescriptor)
                        {
                            results.add("select '" + escapeColumn(category.getId()) + "' as Id, '" + escapeColumn(category.getName()) + "' as Name, X.occ as occ");
                            if (scoringParameter.isInteractiveScoring())
                            {
                                results.add(", X.match as match");
                            }
                            results.add("from MatchingTargetDescriptors X");
                            results.add("where Equals(X.Name, '" + escapeColumn(mapViewNamesToTargetNames.get(subTarget.getViewName())) + "')");
                        }
                        if (subTargets.size() != 1)
                            results.add(")");
                    }
                    results.add(";");
                    // The output line is commented out, so category views are reached only through
                    // other views.
                    results.add("-- output view " + category.getViewName() + ";");
                    results.add("");
                }
            }
        }
        saveAqlInFile(results, path);
    }

    /**
     * Check which targets are matching.
     * 
     */
    public void buildMatchingTargets()
    {
        // Both indexes are cleared first, so calling this again after targets change rebuilds them
        // instead of appending.
        lMatchingTargets.clear();
        lSelectedDecriptorTargetIdNames.clear();
        // Get matching targets
        Iterator<AQLTarget> it = targets.iterator();
        while (it.hasNext())
        {
            AQLTarget target = it.next();
            if (target instanceof AQLScoringCategory)
            {
                AQLScoringCategory category = (AQLScoringCategory) target;

                // Only categories accepted by isSelectedCategory that have sub-targets become
                // parents.
                if (category.getSubTargets().size() != 0 && scoringParameter.isSelectedCategory(category.getName()))
                {
                    MatchingTarget parentMatchingTarget = new MatchingTarget(category.getId(), category.getName());
                    if (category.getSubTargets().size() != 0)
                    {
                        List<AQLTarget> subTargets = category.getSubTargets();

                        for (int ii = 0; ii < subTargets.size(); ii++)
                        {
                            AQLTarget subTarget = subTargets.get(ii);
                            // A sub-target that is neither a category nor a target descriptor is
                            // indexed under the empty key.
                            String targetIdName = "";

                            if (subTarget instanceof AQLScoringCategory)
                            {
                                targetIdName = ((AQLScoringCategory) subTarget).getId();
                            } else if (subTarget instanceof AQLScoringTargetDescriptor)
                            {
                                AQLScoringTargetDescriptor descriptor = (AQLScoringTargetDescriptor) subTarget;
                                // Marks the descriptor used and records its key, which is what
                                // later lets generateTargetDescriptors emit it.
                                descriptor.setUsed(true);
                                targetIdName = (descriptor.getDescs() != null && descriptor.getDescs().length() != 0) ? descriptor.getDescs() : descriptor.getName();
                                lSelectedDecriptorTargetIdNames.add(targetIdName);
                            }
                            // Example: category A (id 1) containing category B (id 2), which
                            // contains descriptor foo, gives 2 -> [A] and foo -> [B]; a child
                            // listed by two parents maps to both.
                            if (lMatchingTargets.containsKey(targetIdName))
                            {
                                lMatchingTargets.get(targetIdName).add(parentMatchingTarget);
                            } else
                            {
                                List<MatchingTarget> lParentMatchingTargets = new ArrayList<MatchingTarget>();
                                lParentMatchingTargets.add(parentMatchingTarget);
                                lMatchingTargets.put(targetIdName, lParentMatchingTargets);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the base descriptors whose name is a selected category.
     * 
     * @param baseDescriptors Base descriptors
     * @return
     */
    @Override
    public List<MatchedElement> getNonInteractiveConcepts(Map<String, MatchedElement> baseDescriptors)
    {
        // Keeps the elements whose name passes isSelectedCategory, in the map's value iteration
        // order; an empty map gives an empty list.
        List<MatchedElement> lTargets = new ArrayList<MatchedElement>();
        int ii = 1;
        for (MatchedElement element : baseDescriptors.values())
        {
            if (scoringParameter.isSelectedCategory(element.getName()))
                lTargets.add(element);
        }
        return lTargets;
    }

    /**
     * Evaluate target descriptors interactively
     * 
     * @param baseDescriptors Base descriptors
     * @return
     */
    @Override
    public List<MatchedElement> getTargetDescriptors(Map<String, MatchedElement> baseDescriptors)
    {
        List<MatchedElement> lTargets = new ArrayList<MatchedElement>();
        // Get matching targets
        Iterator<AQLTarget> it = targets.iterator();
        // Tracks descs-or-name keys already emitted; targets are tried in list order, and the
        // first matching descriptor for a key wins, so later matches with that key are ignored
        // together with their sub-matches.
        Set<String> alreadyMatched = new HashSet<String>();
        while (it.hasNext())
        {
            AQLTarget target = it.next();
            if (target instanceof AQLScoringTargetDescriptor)
            {
                List<String> subMatches = new ArrayList<String>();
                AQLScoringTargetDescriptor targetDescriptor = (AQLScoringTargetDescriptor) target;
                // isMatched receives the base descriptors and a fresh list; whatever it leaves in
                // subMatches is copied into the element below.
                if (targetDescriptor.isMatched(baseDescriptors, subMatches))
                {
                    String name = (targetDescriptor.getDescs() != null && targetDescriptor.getDescs().length() != 0) ? targetDescriptor.getDescs() : targetDescriptor.getName();
                    if (!alreadyMatched.contains(name))
                    {
                        alreadyMatched.add(name);
                        // Always built with empty strings around the name and a fixed 1, whatever
                        // isMatched found.
                        MatchedElement element = new MatchedElement("", name, "", 1);
                        Iterator<String> itr = subMatches.iterator();
                        while (itr.hasNext())
                        {
                            element.addMatch(itr.next());
                        }
                        lTargets.add(element);
                    }
                }
            }
        }
        return lTargets;
    }

    /**
     * Get categories from a target descriptor's name
     * 
     * @param descriptorName Target descriptor's name
     * @return
     */
    @Override
    public List<MatchingTarget> getCategoriesFromDescriptor(String descriptorName)
    {
        List<MatchingTarget> lTargets = new ArrayList<MatchingTarget>();
        // Returns an empty list when buildMatchingTargets has not indexed the name, including when
        // it has not run at all.
        addMatchingCategories(descriptorName, lTargets);
        return lTargets;
    }

    /**
     * Walks the reverse index upward. With 2 -> [A] and foo -> [B], a call for foo adds B,
     * recurses on B's id 2 and adds A, giving [B, A]; with lowest-level-only scoring it stops at
     * [B]. There is no deduplication, so a category reached through two paths appears twice.
     */
    private void addMatchingCategories(String targetIdName, List<MatchingTarget> lTargets)
    {
        if (lMatchingTargets.containsKey(targetIdName))
        {
            List<MatchingTarget> list = lMatchingTargets.get(targetIdName);
            Iterator<MatchingTarget> itr = list.iterator();
            while (itr.hasNext())
            {
                MatchingTarget target = itr.next();
                lTargets.add(target);
                if (!scoringParameter.isScoreOnlyLowestLevelCategoryEnabled())
                    addMatchingCategories(target.getId(), lTargets);
            }
        }
    }

    /**
     * Writes matching_targets.aql defining the MatchingTargets view; with no targets nothing is
     * written, and when no target qualifies the file holds only the module header.
     */
    private void generateMatchingTargets()
    {
        if (targets.size() == 0)
            return;
        String path = scoringOutputDir + "/matching_targets.aql";
        log.debug("generateMatchingTargets: " + path);
        List<String> results = new ArrayList<String>();
        results.add("module scoring;");
        results.add("");

        // Non-interactive concept mode: categories are mapped to their concepts through a
        // catIdToName table, and each match gets a type looked up by name.
        if (!scoringParameter.isInteractiveScoring() && scoringParameter.isConceptModel())
        {

            // Counts selected categories with sub-targets; target descriptors are always skipped
            // here because scoring is not interactive in this branch, while other target types are
            // counted.
            Iterator<AQLTarget> it = targets.iterator();
            int nbTargets = 0;
            while (it.hasNext())
            {
                AQLTarget target = it.next();
                if (target instanceof AQLScoringCategory)
                {
                    AQLScoringCategory category = (AQLScoringCategory) target;
                    if (category.getSubTargets().size() == 0 || !scoringParameter.isSelectedCategory(category.getName()))
                        continue;

                } else if (target instanceof AQLScoringTargetDescriptor)
                {
                    if (!scoringParameter.isInteractiveScoring())
                        continue;
                }
                nbTargets++;
            }
            if (nbTargets != 0)
            {
                int ii = 0;
                results.add("create table catIdToName");
                results.add(" (catid Text, name Text) as");
                results.add("values");
                it = targets.iterator();
                while (it.hasNext())
                {
                    AQLTarget target = it.next();
                    AQLScoringCategory category = null;
                    if (target instanceof AQLScoringCategory)
                    {
                        category = (AQLScoringCategory) target;
                        if (category.getSubTargets().size() != 0 && scoringParameter.isSelectedCategory(category.getName()))
                        {

                        } else
                            continue;

                    } else if (target instanceof AQLScoringTargetDescriptor)
                    {
                        continue;
                    }
                    ii++;
                    if (category != null)
                    {
                        // Each category here is expected to hold one target descriptor made of one
                        // concept descriptor, and that concept becomes the table's name column.
                        List<AQLTarget> subTargets = category.getSubTargets();
                        assert (subTargets.size() == 1);
                        AQLTarget subTarget = subTargets.get(0);
                        assert (subTarget instanceof AQLScoringTargetDescriptor);
                        List<AQLDescriptor> lDescriptors = ((AQLScoringTargetDescriptor) subTarget).getDescriptors();
                        assert (lDescriptors.size() == 1);
                        AQLDescriptor conceptDescriptor = lDescriptors.get(0);
                        assert (conceptDescriptor instanceof AQLConceptDescriptor);
                        // Ids come from ii: the first row is ('Cat1', concept), the next ,('Cat2',
                        // concept), and so on in target order.
                        if (ii == 1)
                        {
                            results.add("('Cat" + ii + "'" + ", '" + escapeColumn(((AQLConceptDescriptor) conceptDescriptor).getConcept()) + "')");
                        } else
                        {
                            results.add(",('Cat" + ii + "'" + ", '" + escapeColumn(((AQLConceptDescriptor) conceptDescriptor).getConcept()) + "')");
                        }
                    }
                }
                results.add(";");
                results.add("");

                results.add("create view MatchingTargets_WithoutType");
                results.add("as");
                // Joins on the text of the concept name, so each matched row takes its id from
                // catIdToName.
                results.add("select  C2N.catid as Id, X.Name as Name, X.occ as occ from  MatchingTargets_Concept X, catIdToName C2N  ");
                results.add("where Equals(GetText(X.Name), GetText(C2N.name))");
                results.add(";");
                results.add("--output view MatchingTargets_WithoutType;");
                results.add("");

                results.add("create view MatchingTargets");
                results.add("as");

                // typeName comes from udf.getType over the language's lead type mapping table,
                // e.g. core_en.leadtype_mapping_table_en for language en, with 'Uknwown' passed as
                // the third argument.
                results.add("select X.Id as Id, X.Name as Name, X.occ as occ, udf.getType(core_"
                        +scoringParameter.getLanguage()+".leadtype_mapping_table_"+scoringParameter.getLanguage()+", GetText(X.Name), 'Uknwown') as typeName");
                results.add("from MatchingTargets_WithoutType X");
                results.add(";");
                results.add("output view MatchingTargets;");

            }

        }

        else
        {
            // Other modes count selected non-empty categories and, under interactive scoring,
            // target descriptors too.
            Iterator<AQLTarget> it = targets.iterator();
            int nbTargets = 0;
            while (it.hasNext())
            {
                AQLTarget target = it.next();
                if (target instanceof AQLScoringCategory)
                {
                    AQLScoringCategory category = (AQLScoringCategory) target;
                    if (category.getSubTargets().size() == 0 || !scoringParameter.isSelectedCategory(category.getName()))
                        continue;

                } else if (target instanceof AQLScoringTargetDescriptor)
                {
                    if (!scoringParameter.isInteractiveScoring())
                        continue;
                }
                nbTargets++;
            }
            if (nbTargets != 0)
            {
                int ii = 0;
                results.add("create view MatchingTargets");
                results.add("as");
                it = targets.iterator();
                while (it.hasNext())
                {
                    AQLTarget target = it.next();
                    if (target instanceof AQLScoringCategory)
                    {
                        AQLScoringCategory category = (AQLScoringCategory) target;
                        if (category.getSubTargets().size() != 0 && scoringParameter.isSelectedCategory(category.getName()))
                        {

                        } else
                            continue;

                    } else if (target instanceof AQLScoringTargetDescriptor)
                    {
                        continue;
                    }
                    if (ii != 0)
                        results.add("union all");
                    ii++;
                    // One qualifying target is written bare; several are each parenthesized and
                    // joined by union all, e.g. (select ... from V1 X consolidate on X.Name) union
                    // all (select ... from V2 X consolidate on X.Name).
                    if (nbTargets == 1)
                    {
                        results.add("select X.Id as Id, X.Name as Name, X.occ as occ" + (scoringParameter.isInteractiveScoring() ? ", X.match as match" : "") + "  from "
                                + target.getViewName() + " X consolidate on X.Name");
                    } else
                    {
                        results.add("(select X.Id as Id, X.Name as Name, X.occ as occ" + (scoringParameter.isInteractiveScoring() ? ", X.match as match" : "") + "  from "
                                + target.getViewName() + " X consolidate on X.Name)");
                    }
                }

                // Interactive scoring also unions in every row of MatchingTargetDescriptors, which
                // must then carry the same columns.
                if (scoringParameter.isInteractiveScoring())
                {
                    results.add("union all");
                    results.add("(select * from MatchingTargetDescriptors");
                    results.add(")");
                }
                results.add(";");
                results.add("output view MatchingTargets;");
            }
        }
        saveAqlInFile(results, path);
    }

    /**
     * Creates missing parent directories, then writes each string followed by the platform line
     * separator, encoded in UTF-8. I/O errors are printed and swallowed, so callers cannot tell
     * whether the file was written.
     */
    private static void saveAqlInFile(List<String> aql, String path)
    {
        File file = new File(path);
        File parent = new File(file.getParent());
        parent.mkdirs();
        try
        {
            // FileOutputStream without an append flag truncates any existing file at this path.
            BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
            Iterator<String> it = aql.iterator();
            while (it.hasNext())
            {
                fw.write((String) it.next());
                fw.newLine();
            }
            fw.close();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Create a view name from a descriptor name.
     * 
     * @param name Name of the descriptor
     * @return
     */
    public static String createViewName(String name)
    {
        // Returns whatever ConverterUtil.sanitizeName makes of the name.
        return ConverterUtil.sanitizeName(name);
    }

    /**
     * Escape special characters.
     * 
     * @param name Name of the descriptor
     * @return
     */
    public static String escapeColumn(String name)
    {
        // Prefixes every backslash and single quote with a backslash so the value can sit inside a
        // single-quoted AQL literal: it's becomes it\'s and a\b becomes a\\b; all other characters
        // are copied unchanged, and name must not be null.
        StringBuffer bf = new StringBuffer();
        char c;
        for (int ii = 0; ii < name.length(); ii++)
        {
            c = name.charAt(ii);
            switch (c)
            {
                case '\\':
                case '\'':
                    bf.append('\\');
                    bf.append(c);
                    break;
                default:
                    bf.append(c);
            }
        }

        return bf.toString();
    }

    /**
     * Get the maximum number of pseudo terms slots used.
     * 
     * @return
     */
    public int getMaxSlotsUsed()
    {
        return maxSlotsUsed;
    }

    /**
     * Get the Logger.
     * 
     * @return
     */
    public static Logger getLogger()
    {
        return log;
    }

    /**
     * Add a document to forced-in list.
     * 
     * @param docId Document's id
     * @param id SPSS id
     * @param name SPSS name
     */
    public void addForcedInDocument(String docId, String id, String name)
    {
        // The document's list is created on its first add; adding the same id and name twice
        // stores two entries.
        if (mapForcedIns.containsKey(docId))
        {
            mapForcedIns.get(docId).add(new MatchingTarget(id, name));
        } else
        {
            List<MatchingTarget> docIdForcedIn = new ArrayList<MatchingTarget>();
            mapForcedIns.put(docId, docIdForcedIn);
            docIdForcedIn.add(new MatchingTarget(id, name));
        }
    }

    /**
     * Get the list of forced-in targets for a document.
     * 
     * @param docId Document's id
     * @return
     */
    public List<MatchingTarget> getForcedIns(String docId)
    {
        // Returns the stored list itself, so changes made through it affect later calls, or null
        // for a document with no forced-in entries.
        return mapForcedIns.get(docId);
    }

    /**
     * 
     * Add a document to forced-out list.
     * 
     * @param docId Document's id
     * @param id SPSS id
     * @param name SPSS name
     */
    public void addForcedOutDocument(String docId, String id, String name)
    {
        // Same rules as addForcedInDocument, kept in a separate map.
        if (mapForcedOuts.containsKey(docId))
        {
            mapForcedOuts.get(docId).add(new MatchingTarget(id, name));
        } else
        {
            List<MatchingTarget> docIdForcedOut = new ArrayList<MatchingTarget>();
            mapForcedOuts.put(docId, docIdForcedOut);
            docIdForcedOut.add(new MatchingTarget(id, name));
        }
    }

    /**
     * Get the list of forced-out targets for a document.
     * 
     * @param docId Document's id
     * @return
     */
    public List<MatchingTarget> getForcedOuts(String docId)
    {
        // Returns the stored list itself, or null for a document with no forced-out entries.
        return mapForcedOuts.get(docId);
    }
}
