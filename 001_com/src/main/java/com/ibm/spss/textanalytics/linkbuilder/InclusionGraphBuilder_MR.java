/*
 * Builds term inclusion links with a two-pass map, shuffle and reduce run held in memory. map_v2
 * keys each term record by each of its normalized components, and shuffle sorts and groups those
 * pairs by key. reduce_v2 then links every term whose component set contains another's, writing
 * HAS_SPE links and building generic-to-specific trees, and derives a wildcarded generalized form
 * for each top term. The second shuffle regroups those (term, generalized form) records by term,
 * keeps only the most general forms and writes HAS_GENERALIZE links. The link writer must be open
 * before the first shuffle, because links are written during reduction.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.AStar;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class InclusionGraphBuilder_MR {
    /**
     * Read by testMapReduceWithExtraction to decide whether the second pass that keeps only the
     * most general forms runs.
     */
    public static final boolean USE_MINIMALIZATION_STEP = true;
    /**
     * When true, testMapReduceWithExtraction replaces the context's link writer with a
     * Lucene-backed one before mapping.
     */
    public static final boolean WRITE_LINKS = true;

    /**
     * One record passed between the map, shuffle and reduce stages; shuffle sorts and groups
     * records by key alone.
     */
    static class KeyValuePair {
        String key, val;
        public KeyValuePair(String key, String val) {
            this.key = key;
            this.val = val;
        }
    }

    /**
     * Result of generalizeAStarAndWStar: the in-word wildcard side (AStar) and the word-level
     * wildcard side (WStar) for one top term.
     */
    private static class StarPair {
        AStar aStar;
        WStar wStar;

        StarPair(AStar aStar, WStar wStar) {
            this.aStar = aStar;
            this.wStar = wStar;
        }
    }
    /**
     * Term key made of components joined by '='; the String constructor and toString are inverse
     * as long as no component contains '='.
     */
    static class TermComponentKey implements Iterable<String> {
        static final char KEY_SEPARATOR = '=';
        static final String KEY_SEPARATOR_STRING = "=";
        List<String> components;

        /**
         * Copies the set in its iteration order, so a TreeSet gives sorted components and equal
         * sets give equal keys.
         */
        public TermComponentKey(Set<String> components) {
            this.components = new ArrayList<String>(components);
        }

        public TermComponentKey(String key) {
            // String.split takes a regex, but '=' has no special meaning, so this splits on each
            // literal '='; trailing empty components are dropped by split.
            String[] items = key.split(KEY_SEPARATOR_STRING);
            this.components = Arrays.asList(items);
        }

        public int size() {
            return components.size();
        }
        @Override
        public Iterator<String> iterator() {
            return components.iterator();
        }

        @Override
        public String toString() {
            // Joins with the separator only between items, e.g. [egg, hen] gives "egg=hen".
            StringBuilder sb = new StringBuilder();
            for (int i=0;i<components.size();i++) {
                if (i>0) {
                    sb.append(KEY_SEPARATOR);
                }
                sb.append(components.get(i));
            }
            return sb.toString();
        }
    }

    /**
     * Supplies the parameters, dictionary, language, unknown type name and link writer used
     * throughout.
     */
    private LinkBuildContext context = null;
    /**
     * May be null, in which case inclusion and generalization links are not written but reduce
     * output is still produced.
     */
    private LinkWriter linkWriter = null;
    /**
     * Source of the subset bit vectors used by generateSubTermKeys.
     */
    private InclusionSubsetVectorManager subsetVectorManager = null;
    private String unknownTypeName = null;
    /**
     * Separates the term form from its type name in map input records and in reduce_v2 values.
     */
    public static final String RECORD_FIELD_SEPARATOR = "\t";

    /**
     * Optional; when set, componentize uses it instead of the context dictionary.
     */
    private TermNormalizer termNormalizer = null;

    public InclusionGraphBuilder_MR(LinkBuildContext context) throws StorageException {
        this.context = context;
        this.linkWriter = context.getTermLinkWriter();
        this.subsetVectorManager = new InclusionSubsetVectorManager();
        this.unknownTypeName = context.getUnknownTypeName();

    }


    /**
     * Must be called before map_v2 and the shuffles to have any effect, since components are
     * computed while mapping and reducing.
     */
    public void setTermNormalizer(TermNormalizer termNormalizer) {
        this.termNormalizer = termNormalizer;
    }

     /**
      * Inclusion forest keyed by term form: each generic maps to the specifics directly linked
      * under it, and all specifics are also kept in one set so tops can be found.
      */
     private class Trees {
          Map<String,List<String>> term2specifics; // not reflexive
          Set<String> specifics;

          Trees()
          {
              term2specifics = new HashMap<String,List<String>>();
              specifics = new HashSet<String>();
          }

          /**
           * Appending without a duplicate check means a specific linked twice under one generic
           * appears twice in its list.
           */
          void addLink(String generic, String specific)
          {
              List<String> specifics = term2specifics.get(generic);
              if (specifics==null)
              {
                  specifics = new ArrayList<String>();
                  term2specifics.put(generic, specifics);
              }
              specifics.add(specific);
              this.specifics.add(specific);
          }

          List<String> getSpecifics(String generic)
          {
              List<String> specifics = term2specifics.get(generic);
              // Returns the shared list itself, not a copy, when the generic has specifics.
              return specifics==null?Collections.<String>emptyList():specifics;
          }

          /**
           * A top is a term that has specifics but is never itself a specific; terms with no links
           * at all are never tops.
           */
          Set<String> getTops()
          {
              Set<String> tops = new HashSet<String>();
              for (String generic:term2specifics.keySet())
              {
                  if (!specifics.contains(generic))
                  {
                      tops.add(generic);
                  }
              }

              return tops;
          }


         /**
          * Collects every descendant by depth-first recursion; e.g. links a→b and b→c give {b, c}
          * for a. The result never holds the generic itself unless a chain of links leads back to
          * it.
          */
         Set<String> getSpecificsR(String generic) {
              Set<String> specificsR = new HashSet<String>();

              for (String specific: getSpecifics(generic))
              {
                  specificsR.add(specific);
                  specificsR.addAll(getSpecificsR(specific));
              }
              return specificsR;
         }
     }

    /**
     *
     * @param key : e.g. "egg=hen"
     * @return all subkeys obtained by dropping one or more components at a time
     */
    private List<TermComponentKey> generateSubTermKeys(TermComponentKey key) {
        // For key "egg=hen" (2 components), this asks for subset vectors of size index 1, skips
        // index 0 and keeps only non-empty subsets.
        List<TermComponentKey> subTermKeys = new ArrayList<TermComponentKey>();

        int nbComps = key.size();

        // get all the subset vectors for (N-1)-components
        // Note that 2 of those subset vectors correspond to empty/full set, which should obviously be excluded !
        List<List<Boolean>> bitVectors = subsetVectorManager.getSubsetVector(nbComps-1);

        // Each bit vector marks which components of the key go into the subset, matched by
        // position in the key's iteration order.
        for (int k=1;k<bitVectors.size();k++) { // do NOT include 1st item, as it reflects the empty set
            List<Boolean> bitVector = bitVectors.get(k);
            // A TreeSet gives the subset components a sorted order, so equal subsets produce the
            // same key string.
            TreeSet<String> termCompSubset = new TreeSet<String>();
            int i=0;
            for (String termComp:key) {
                if (bitVector.get(i)) {
                    termCompSubset.add(termComp);
                }
                i++;
            }
            if (!termCompSubset.isEmpty()) {
                TermComponentKey subTermKey = new TermComponentKey(termCompSubset);
                subTermKeys.add(subTermKey);
            }
        }

        return subTermKeys;

    }
    /**
     * Reduces one component group: every value is a term record that shares the component
     * keyString. Each inclusion pair is found within the group, and the derived (term, generalized
     * form) records are appended to outputRecords.
     */
    public void reduce_v2(String keyString, List<String> inputValues, List<KeyValuePair> outputRecords) {
        boolean enforceTypeIdentity = context.getParams().isEnforceTypeIdentity();

        List<TermWithComps> allTerms = new ArrayList<TermWithComps>(inputValues.size());
        Map<String,List<TermWithComps>> type2terms = new HashMap<String,List<TermWithComps>>();

        for (String termWithType:inputValues) {
            String[] fields = termWithType.split(RECORD_FIELD_SEPARATOR);
            String termForm = fields[0];
            // A record with no type field, e.g. "eggs\t" split on a tab gives one field because
            // split drops trailing empty strings, falls back to the context's unknown type name.
            String typeName = fields.length==2?fields[1]:context.getUnknownTypeName();
            TermWithComps term = new TermWithComps(termForm, typeName);
            // With type identity enforced, terms are bucketed by type so that only terms of the
            // same type can be linked.
            if (enforceTypeIdentity) {
                List<TermWithComps> termList = type2terms.get(typeName);
                if (termList==null) {
                    termList = new ArrayList<TermWithComps>();
                    type2terms.put(typeName,termList);
                }
                termList.add(term);
            }
            else
            {
                allTerms.add(term);
            }
        }

        // Actually assemble 'trees' of terms when "include" relation is verified

        // --> map generic -> [specifics]
        Trees genSpecTrees = new Trees();

        if (enforceTypeIdentity) {
            for (String type:type2terms.keySet()) {
                linkTerms(type2terms.get(type),genSpecTrees);
            }
        } else {
            linkTerms(allTerms,genSpecTrees);
        }

        // We can now generate 'compound' generalized terms
        // --> from all specifics of each "top" term

        reduce_GENERALIZE_v2(genSpecTrees,outputRecords);
    }

    /**
     * Links each term to its nearest generics within the list, both writing HAS_SPE links and
     * recording them in genSpecTrees. Terms are first sorted by ascending component count; then,
     * for each term, earlier terms are scanned from the nearest index downward. A generic with
     * fewer components is linked only if no generic already linked to this specific contains it,
     * so only the closest level is kept.
     */
    private void linkTerms(List<TermWithComps> allTerms, Trees genSpecTrees) {
        List<TermWithComps> terms = allTerms;
        // sort terms, in order of increasing nb of components
        Collections.sort(allTerms,BY_ASCENDING_NB_COMPS);

        for (int i=1;i<terms.size(); i++) {  // look which generics we can find
            // among terms having less or as many components
            TermWithComps specTerm = terms.get(i);
            int speNbComps = specTerm.getNbComps();

            Set<TermWithComps> includers = new HashSet<TermWithComps>();

            // Scanning downward visits terms with more components first. For example, with
            // specific {a,b,c} and earlier terms {a,b} then {a}, {a,b} is linked first and then
            // blocks {a}, because {a,b} includes {a}.
            for (int j=i-1;j>=0;j--) {
                TermWithComps genTerm = terms.get(j);
                int genNbComps = genTerm.getNbComps();

                // Inclusion is a component-set superset test, so with equal counts it means the
                // two component sets are identical.
                if (specTerm.includes(genTerm)) // means generic covers ALL possible values from 'specific'
                {
                    // Same component count and inclusion means identical component sets: the link
                    // is always written, with no includer check.
                    if (genNbComps==speNbComps) {
                        // only write 'neighbors'
                        if (linkWriter!=null) {
                            try {
                                this.linkWriter.write(genTerm.form, genTerm.typeName, LinkType.HAS_SPE, -1, -1, specTerm.form, specTerm.typeName);
                            } catch (StorageException e) {
                                // A failed write is only printed; the tree link below is still
                                // added, so the generalization output does not depend on the
                                // writer.
                                e.printStackTrace();
                            }
                        }
                        genSpecTrees.addLink(genTerm.form, specTerm.form);
                        // add "genTerm" to the list of includers
                        includers.add(genTerm);

                        // genTerm has the same number of components as specTerm:
                        // drop the term at index i from the list of terms still to compare
                        if (terms.get(i) == specTerm) {
                            // The specific is removed from a fresh copy of the list. Stepping i
                            // back makes the outer loop's i++ land on the term that moved into its
                            // place, and later specifics then never see the removed duplicate as a
                            // generic.
                            List<TermWithComps> prefix = new ArrayList<TermWithComps>(terms.subList(0, i));
                            List<TermWithComps> suffix = terms.subList(i + 1, terms.size());
                            prefix.addAll(suffix);
                            terms = prefix;
                            i--;
                        }
                    }
                    else if (genNbComps<speNbComps) {

                        // Checks whether any generic already linked to this specific covers
                        // genTerm; if one does, genTerm is only an indirect generic and is
                        // skipped.
                        boolean included = false;
                        for (TermWithComps includer:includers) {
                            if (includer.includes(genTerm)) {
                                included = true;
                                break;
                            }
                        }
                        if (!included) {
                            // only write 'neighbors'
                            if (linkWriter!=null) {
                                try {
                                    this.linkWriter.write(genTerm.form, genTerm.typeName, LinkType.HAS_SPE, -1, -1, specTerm.form, specTerm.typeName);
                                } catch (StorageException e) {
                                    e.printStackTrace();
                                }
                            }
                            genSpecTrees.addLink(genTerm.form, specTerm.form);
                            // add "genTerm" to the list of includers
                            includers.add(genTerm);

                        }
                    }
                }
            }
        }
    }

    /**
     * Second-pass reducer: keyString is a term and inputValues are the generalized forms proposed
     * for it by the first pass. Only the forms the descriptor helper judges most general for the
     * context language are kept, each emitted and written as a HAS_GENERALIZE link.
     */
    public void reduce_ENSURE_MOST_GENERAL_FORMS(String keyString, List<String> inputValues, List<KeyValuePair> outputRecords) {
        for (String mostGeneralForm: WildcardTermDescriptor.findMostGeneralDescriptorStrings(inputValues,context.getLanguage())) {
            outputRecords.add(new KeyValuePair(keyString, mostGeneralForm));
            if(linkWriter!=null) {
                try {
                    linkWriter.write(keyString, LinkType.HAS_GENERALIZE, -1, -1, mostGeneralForm);
                } catch (StorageException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * @param trees : genericTerm --> [specific terms]
     * @param outputRecords : output queue
     */
    private void reduce_GENERALIZE_v2(Trees trees, List<KeyValuePair> outputRecords) {
        // for each top term:
        //     get its specifics and generalize words

        for (String topTerm:trees.getTops()) {
                // Filled by generalizeAStarAndWStar with descendants that do not contain the top
                // term or add nothing around it.
                Set<String> notGeneralizable = new HashSet<String>();
                Set<String> specificsR = trees.getSpecificsR(topTerm);

                 StarPair pair = generalizeAStarAndWStar(specificsR,topTerm,notGeneralizable);
                 AStar aStar = pair.aStar;
                 WStar wStar = pair.wStar;

                if (wStar!=WStar.NEITHER || aStar!=AStar.NEITHER)
                 {
                    // map every generalizable term to the generalized form of the top term
                    Set<String> matchingTerms = new HashSet<String>(specificsR);
                    matchingTerms.add(topTerm);
                    // The top term stays in the output unless it also appears among its own
                    // descendants, since only then is it put in notGeneralizable.
                    matchingTerms.removeAll(notGeneralizable);



                    // The in-word wildcard is applied first and the word-level wildcard wraps that
                    // result, so both can decorate the same top term.
                    String aStarredTerm = AStar.wrap(aStar, topTerm);
                    String generalizedTerm = WStar.wrap(wStar, aStarredTerm);
                    for (String matchingTerm: matchingTerms) {
                         outputRecords.add(new KeyValuePair(matchingTerm, generalizedTerm));
                    }
                }
        }
    }

    /**
     * Writes HAS_GENERALIZE links from flagged records: each value holds a WStar flag and an AStar
     * flag as tab-separated fields. Processing stops at the first value whose WStar flag contains
     * "NEVER", and the returned count is the number of values whose WStar flag is exactly NEITHER.
     */
    private int generalizeTerms(String genTerm, List<String> values, String type, LinkWriterLucene linkWriterLucene)
                throws StorageException
    {
        int nbNonGeneralizedTerms = 0;

        for (String value:values) {
            String[] fields = value.split(RECORD_FIELD_SEPARATOR);
            String wFlag = fields[0];
            String aFlag = fields[1];
            String matches = fields[1];

            if (wFlag.contains("NEVER")) // means we hit a "NEVER" link
            {
                break;
            }

            String aStarredTerm = AStar.wrap(AStar.valueOf(aFlag), genTerm);
            String completelyGeneralTerm =  WStar.wrap(WStar.valueOf(wFlag), aStarredTerm);
            // Expects a bracketed, comma-separated list: the first and last characters are
            // stripped and the rest is split, e.g. "[a, b]" gives "a" and " b", which trim below
            // turns into "b".
            String[] lmatches = matches.substring(1, matches.length()-1).split(",");

            for (String match: lmatches) {
                linkWriterLucene.write(match.trim(),type,LinkType.HAS_GENERALIZE,completelyGeneralTerm,type);
            }
            if (wFlag.equals("NEITHER")) {
                nbNonGeneralizedTerms++;
            }
        }
        return nbNonGeneralizedTerms;

    }

    /**
     * Combines the dictionary's extension side for each descendant: a LEFT and a RIGHT seen in any
     * order, or any BOTH, return BOTH at once. Descendants the dictionary rates NEITHER are
     * recorded as not generalizable, so an early return leaves that set covering only the
     * descendants seen so far.
     */
    private WStar generalizeAggressivelyWStar(Set<String> specificsR, String topTerm, Set<String> notGeneralizableSpecifics) {
        WStar newStar;
        WStar currwstar=WStar.NEITHER;

          for (String specTerm:specificsR)
          {
              try {
                  newStar = this.context.getDictionary().extendsTerm(specTerm, topTerm);
                  if (newStar==WStar.NEITHER) {
                      notGeneralizableSpecifics.add(specTerm);
                  } else if (newStar==WStar.BOTH) {
                        return WStar.BOTH;
                  } else if (newStar==WStar.LEFT && currwstar==WStar.RIGHT) {
                        return WStar.BOTH;
                  }
                  else if (newStar==WStar.RIGHT && currwstar==WStar.LEFT) {
                        return WStar.BOTH;
                  }

                  else {
                        currwstar = newStar;
                      }
              } catch (LinkBuilderException e) {
                  e.printStackTrace();
              }
          }
        return currwstar;
    }

    /**
     * Single-word variant of the in-word wildcard choice: descendants that contain a space, and
     * the top term itself, are ignored. Text added after the top gives RIGHT and text added before
     * gives LEFT; e.g. top "nurse" with "nursing" gives RIGHT.
     */
    static AStar generalizeAStar(Set<String> specificsR, String topTerm, Set<String> notGeneralized) {
         AStar currwstar = AStar.NEITHER;
          for (String specTerm:specificsR)
          {
              if (specTerm.equals(topTerm) || specTerm.indexOf(' ')>-1)
              {
                  // NOOP
              }
              else {
                  AStar newStar;
                  // The order of tests matters: a form that both starts and ends with the top term
                  // counts as RIGHT, and only a form containing it strictly inside counts as BOTH.
                  if (specTerm.startsWith(topTerm)) {
                      newStar = AStar.RIGHT;
                  }
                  else if (specTerm.endsWith(topTerm)) {
                      newStar = AStar.LEFT;
                  }
                  else if (specTerm.contains(topTerm)){
                      newStar = AStar.BOTH;
                  }
                  else {
                      newStar = AStar.NEITHER;
                  }

                  if (newStar==AStar.NEITHER) {
                      notGeneralized.add(specTerm);
                  }
                  else if (newStar==AStar.BOTH) {
                        return AStar.BOTH;
                  } else if (newStar==AStar.LEFT && currwstar==AStar.RIGHT) {
                        return AStar.BOTH;
                  }
                  else if (newStar==AStar.RIGHT && currwstar==AStar.LEFT) {
                        return AStar.BOTH;
                  }

                  else {
                        currwstar = newStar;
                      }
              }
          }
        return currwstar;

    }

    /**
     * Decides, from where each descendant adds text around the first occurrence of the top term,
     * which wildcards the top should carry. Text joined by a space is a word-level extension
     * (WStar), and text glued on without one is an in-word extension (AStar). With top "nurse" and
     * {"nursing", "nurses", "nurse jordan", "nurse nursing"}, the first two give AStar RIGHT and
     * the last two give WStar RIGHT, so the result is (RIGHT, RIGHT) with nothing marked not
     * generalizable.
     */
    static StarPair generalizeAStarAndWStar(Set<String> specificsR, String topTerm, Set<String> notGeneralized) {
        AStar currAStar = AStar.NEITHER;
        WStar currWStar = WStar.NEITHER;
        for (String specTerm:specificsR)
          {
              AStar newAStar = AStar.NEITHER;
              WStar newWStar = WStar.NEITHER;
              // A descendant equal to the top adds nothing and is marked not generalizable.
              if (specTerm.equals(topTerm))
              {
                  notGeneralized.add(specTerm);
              }
              else {
                  // Only the first occurrence is used, so for "nurse nursing" the suffix is "
                  // nursing" and the later match inside "nursing" is ignored.
                  int idx = specTerm.indexOf(topTerm);
                  if (idx==-1) {
                      notGeneralized.add(specTerm);
                      continue;
                  }
                  String suffix = specTerm.substring(idx + topTerm.length());
                  String prefix = specTerm.substring(0,idx);

                  // Word-level and in-word sides are decided separately per side, e.g. "a nursey"
                  // with top "nurse" gives WStar LEFT and AStar RIGHT.
                  if (!prefix.isEmpty()) { // means something was prepended to topTerm
                      if (prefix.endsWith(" ")) {
                          newWStar = WStar.LEFT;
                      }
                      else {
                          newAStar = AStar.LEFT;
                      }
                  }
                  if (!suffix.isEmpty()) {
                      if (suffix.startsWith(" ")) {
                          newWStar = newWStar==WStar.LEFT?WStar.BOTH:WStar.RIGHT;
                      }
                      else {
                          newAStar = newAStar==AStar.LEFT?AStar.BOTH:AStar.RIGHT;
                      }
                  }
                  // Once BOTH is reached the accumulator is left alone; otherwise LEFT plus RIGHT
                  // in either order gives BOTH, and a repeat of the same side keeps it.
                  if (newAStar!=AStar.NEITHER && currAStar!=AStar.BOTH)
                  {
                      if (currAStar == AStar.NEITHER) {
                          currAStar = newAStar;
                      }
                      else if (currAStar == AStar.LEFT && newAStar==AStar.RIGHT) {
                          currAStar = AStar.BOTH;
                      }
                      else if (currAStar == AStar.RIGHT && newAStar==AStar.LEFT) {
                          currAStar = AStar.BOTH;
                      }
                      else {
                          currAStar = newAStar;
                      }
                  }
                  if (newWStar!=WStar.NEITHER && currWStar!=WStar.BOTH)
                  {
                      if (currWStar == WStar.NEITHER) {
                          currWStar = newWStar;
                      }
                      else if (currWStar == WStar.LEFT && newWStar==WStar.RIGHT) {
                          currWStar = WStar.BOTH;
                      }
                      else if (currWStar == WStar.RIGHT && newWStar==WStar.LEFT) {
                          currWStar = WStar.BOTH;
                      }
                      else {
                          currWStar = newWStar;
                      }
                  }
                  // A descendant that contains the top but adds nothing on either side is also not
                  // generalizable; this happens only when it equals the top, which is caught
                  // above.
                  if (newAStar==AStar.NEITHER && newWStar==WStar.NEITHER) {
                      notGeneralized.add(specTerm);
                  }
              }
          }
        return new StarPair(currAStar,currWStar);

    }

    /**
     * Same decision as the static String version but over TermWithComps forms, and without
     * recording which descendants are not generalizable.
     */
    AStar generalizeAStar(Set<TermWithComps> specificsR, TermWithComps topTerm)
    {
        AStar currwstar = AStar.NEITHER;
          String topTermForm = topTerm.form;
          for (TermWithComps specTerm:specificsR)
          {
              String specTermForm = specTerm.form;
              if (specTermForm.equals(topTermForm) || specTermForm.indexOf(' ')>-1)
              {
                  // NOOP
              }
              else {
                  AStar newStar;
                  if (specTermForm.startsWith(topTermForm)) {
                      newStar = AStar.RIGHT;
                  }
                  else if (specTermForm.endsWith(topTermForm)) {
                      newStar = AStar.LEFT;
                  }
                  else if (specTermForm.contains(topTermForm)){
                      newStar = AStar.BOTH;
                  }
                  else {
                      newStar = AStar.NEITHER;
                  }

                  if (newStar==AStar.NEITHER) {
                      // NOOP
                  }
                  else if (newStar==AStar.BOTH) {
                        return AStar.BOTH;
                  } else if (newStar==AStar.LEFT && currwstar==AStar.RIGHT) {
                        return AStar.BOTH;
                  }
                  else if (newStar==AStar.RIGHT && currwstar==AStar.LEFT) {
                        return AStar.BOTH;
                  }

                  else {
                        currwstar = newStar;
                      }
              }
          }
        return currwstar;

    }
    /**
     * First pass: groups mapped (component, term record) pairs and runs reduce_v2 on each group.
     */
    public void shuffle_FIRST_STEP(List<KeyValuePair> mapOutput, List<KeyValuePair> reduceOutput) {
        shuffle(true,mapOutput,reduceOutput);
    }

    /**
     * Second pass: groups first-pass (term, generalized form) records by term and keeps the most
     * general forms.
     */
    public void shuffle_SECOND_STEP(List<KeyValuePair> mapOutput, List<KeyValuePair> reduceOutput) {
        shuffle(false,mapOutput,reduceOutput);
    }

    /**
     * Emulates a shuffle stage: the map output is sorted in place by key, so equal keys become
     * adjacent, and each run of equal keys is handed to the chosen reducer as one value list.
     * Values keep their input order within a key, because the list sort is stable.
     */
    private void shuffle(boolean firstMRStep, List<KeyValuePair> mapOutput, List<KeyValuePair> reduceOutput) {
        Collections.sort(mapOutput, new Comparator<KeyValuePair>() {
            @Override
            public int compare(KeyValuePair arg0, KeyValuePair arg1) {
                return arg0.key.compareTo(arg1.key);
            }
        });

        String lastKey = "";

        List<String> values = new ArrayList<String>();
        for (KeyValuePair pair:mapOutput)
        {
            String key = pair.key;
            // The size check keeps the first record from flushing an empty group; a group is
            // flushed only when the key changes.
            if (!key.equals(lastKey) && values.size()>0)
            {
                if (firstMRStep) {
                    reduce_v2(lastKey,values,reduceOutput);
                }
                else {
                    reduce_ENSURE_MOST_GENERAL_FORMS(lastKey,values,reduceOutput);

                }
                values = new ArrayList<String>();
            }
            lastKey = key;
            values.add(pair.val);
        }

        // Flushes the last group, which no key change follows; an empty map output produces no
        // reducer call.
        if (values.size()>0) {
            if (firstMRStep) {
                reduce_v2(lastKey, values, reduceOutput);
            } else {
                reduce_ENSURE_MOST_GENERAL_FORMS(lastKey, values, reduceOutput);

            }
        }
    }

    /**
     * Emits one (component, record) pair per normalized component, so any two terms that share a
     * component meet in that component's reduce group. An inclusion pair therefore meets once for
     * each component of the generic.
     */
    public void map_v2(Iterator<String> it, List<KeyValuePair> output) {
        while (it.hasNext()) {
            String termWithType = it.next();
            String[] fields = termWithType.split(RECORD_FIELD_SEPARATOR);
            String term = fields[0];
            String typeName = "Unknown";
            if (fields.length==2)
            {
                typeName = fields[1];
            }
            Set<String> comps = null;
            try {
                comps = this.componentize(term,typeName);
            } catch (LinkBuilderException e) {
                e.printStackTrace();
            }
            // Terms whose componentization failed, or that have more than 7 components, produce no
            // map output and take no part in linking.
            if (comps!=null && comps.size()<=7) // skip terms with too many components
            {
                for (String comp:comps)
                {
                    output.add(new KeyValuePair(comp, termWithType));
                }
            }
        }

    }


    /**
     * Orders by component count and then by form length, e.g. "eggs" (1 comp) before "boiled eggs"
     * before "hard-boiled eggs" when the latter two have equal counts.
     */
    static final Comparator<TermWithComps> BY_ASCENDING_NB_COMPS = new Comparator<TermWithComps>() {
        public int compare(TermWithComps arg0, TermWithComps arg1) {
            int s1 = arg0.getNbComps();
            int s2 = arg1.getNbComps();
            if (s1<s2) {
                return -1;
            }
            else if (s1 > s2) {
                return 1;
            }
            else {
                int l1 = arg0.form.length();
                int l2 = arg1.form.length();
                return l1<l2?-1:l1>l2?1:0;
            }
        }
    };

    /**
     * A term with its type and its sorted normalized components; inclusion between terms is
     * decided on these components only.
     */
    private class TermWithComps {
        String form=null, typeName = null;
        TreeSet<String> components;
        Set<String> myIgnorableComponents = Collections.emptySet();

        TermWithComps(final String termform, final String typeName) {
            this.form = termform;
            this.typeName = typeName;
            // If componentization throws, the error is printed and components stays null.
            try {
                this.components = componentize(termform,typeName);
            } catch (LinkBuilderException e) {
                e.printStackTrace();
            }
        }

        int getNbComps() {
            return components.size();
        }

        public String toString() {
            return form;
        }
        /**
         * True when this term's components are a superset of genTerm's, i.e. genTerm is at least
         * as generic.
         */
        public boolean includes(TermWithComps genTerm) {
            return this.components.containsAll(genTerm.components);
        }
    }

    /**
     * Runs both passes over a fixed list of sample terms typed with the literal "Unknown"; the
     * reduce outputs stay local, so only links written through linkWriter remain.
     */
    public void testMapReduce() {
        String[] sampleTerms = {
                "grilled chicken",
                "quality of grilled chicken",
                "chicken korma",
                "chicken",
                "quality of cheese",
                "hard-boiled eggs",
                "regular hard-boiled eggs",
                "eggs",
                "boiled eggs",
                "eggs benedict",
        };
        List<String> terms = new ArrayList<String>();
        for  (String term:sampleTerms)
        {
            terms.add(makeMapInputRecord(term,"Unknown"));
        }

        List<KeyValuePair> mapOutput = new ArrayList<KeyValuePair>();
        List<KeyValuePair> reduceOutput = new ArrayList<KeyValuePair>();
        this.map_v2(terms.iterator(), mapOutput);
        this.shuffle_FIRST_STEP(mapOutput, reduceOutput);

        List<KeyValuePair> secondReduceOutput = new ArrayList<KeyValuePair>();
        this.shuffle_SECOND_STEP(reduceOutput,secondReduceOutput);
    }

    /**
     * A type equal to the context's unknown type name is written as an empty type field, which
     * reduce_v2 maps back to the unknown type name.
     */
    private String makeMapInputRecord(String term, String termType) {
        String typeName = termType.equals(unknownTypeName)?"":termType;
        return term+RECORD_FIELD_SEPARATOR+typeName;
    }

    /**
     * Returns the term's components as a sorted set; only the normalizer path is asked to include
     * derived forms, while the dictionary path receives just the diacritics flag.
     */
    private TreeSet<String> componentize(String termForm, String termTypeName) throws LinkBuilderException {
        // VERY IMPORTANT
        // ****************
        // SHOULD INCLUDE ALL TERM 'COMPONENTS' --> both literal AND DERIVATION !!!!
        // ****************
        boolean useDerivation = true;
        boolean stripDiacritics = false;
        if (this.termNormalizer!=null) {
            return this.termNormalizer.getNormalizedComponentsAsTreeSet(termForm, termTypeName, useDerivation, stripDiacritics);
        } else {
            return new TreeSet<String>(this.context.getDictionary().componentize(termForm, stripDiacritics));
        }
    }

    /**
     * Runs the full pipeline on the lead terms of the stored extraction: only terms with a
     * non-null, allowed type are kept, and a set removes duplicate records. The link writer is
     * swapped and opened before mapping so that the first shuffle can write links, and it is
     * closed only after both passes.
     */
    public void testMapReduceWithExtraction(String storageDir, String linkDirName) throws StorageException {
        ExtractionReader extractionReader = context.getExtractionReader();
        extractionReader.open();

        Iterator<TermInfo> leadTermIterator = extractionReader.getLeadTermInfos();
        Set<String> terms = new HashSet<String>();
        while (leadTermIterator.hasNext()) {
            TermInfo termInfo = leadTermIterator.next();
            String type = termInfo.getType();
            if (type!=null && context.getParams().isAllowedTypeName(type))
            {
                String leadTermForm = termInfo.getForm();
                terms.add(makeMapInputRecord(leadTermForm,type));
            }
        }

        List<KeyValuePair> mapOutput = new ArrayList<KeyValuePair>();

        if (WRITE_LINKS) {
            this.context.setTermLinkWriter(new LinkWriterLucene(storageDir,linkDirName));
            this.linkWriter = context.getTermLinkWriter();
            this.linkWriter.open();
        }
        this.map_v2(terms.iterator(), mapOutput);

        List<KeyValuePair> reduceOutput = new ArrayList<KeyValuePair>();
        this.shuffle_FIRST_STEP(mapOutput, reduceOutput);

        List<KeyValuePair> secondReduceOutput = new ArrayList<KeyValuePair>();
        if (USE_MINIMALIZATION_STEP) {
            this.shuffle_SECOND_STEP(reduceOutput,secondReduceOutput);
        }
        // Closing through the context covers whichever writer the context holds, including one it
        // supplied when WRITE_LINKS is false.
        context.getTermLinkWriter().close();

    }


    /**
     * Demonstration entry point: prints the wildcard choice for a small sample, then runs the
     * pipeline on stored extraction data, with a dictionary-backed normalizer when
     * USE_TERM_NORMALIZER is set.
     */
    public static void main(String[] args) throws GrouperException {
        Set<String> specifics = new HashSet<String>();
        specifics.add("nursing");
        specifics.add("nurses");
        specifics.add("nurse jordan");
        specifics.add("nurse nursing");
        String topTerm = "nurse";

        final Set<String> notGeneralizable = new HashSet<String>();

        StarPair pair = InclusionGraphBuilder_MR.generalizeAStarAndWStar(specifics, topTerm, notGeneralizable);

        String aStarredTerm = AStar.wrap(pair.aStar, topTerm);
        String generalizedTerm =  WStar.wrap(pair.wStar, aStarredTerm);

        System.out.println(topTerm + " --> " + generalizedTerm);
        System.out.println("Not generalizable:"+notGeneralizable);


        boolean doUnitTest = false;

        final String STORAGE_DIR = "/Applications/IBM/SPSS/Modeler/18.2.1/SPSSModeler.app/Contents/tmp/7539/af/taEnvir/repositories/ta_session_c0a8012f478bd3a70000017313ad2b268000";
        final String  linkDirName = "link_JDOE_TEST";

        final boolean USE_TERM_NORMALIZER = true;
        try {

            LinkBuildContext context = new LinkBuildContext(STORAGE_DIR,  Language.en);
            InclusionGraphBuilder_MR tia = new InclusionGraphBuilder_MR(context);

            if (USE_TERM_NORMALIZER) {
                Dictionary dict = new Dictionary(Language.en);
                TermNormalizer tn = new TermNormalizer(dict);
                tia.setTermNormalizer(tn);
            }
            // With doUnitTest false, the extraction-based run is chosen and testMapReduce is not
            // reached.
            if (doUnitTest) {
                tia.testMapReduce();
            }
            else {
                tia.testMapReduceWithExtraction(STORAGE_DIR,linkDirName);

            }
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }


}
