/*
 * Normalizes corpus words in map/reduce rounds using up to four analyses, each switched on by a
 * flag in params.options: suffix stripping, compound splitting, open-to-solid compound joining and
 * spell correction. Each analysis is an inner class with the same four steps. createInputRecords
 * builds typed records from a word or term. mapRecord gives each record a key that ends in that
 * analysis's flag. reduceRecords processes all records that share a key and reports whether any
 * path was extended. makeLinks turns COMPLETE_PATH records into WordLinks. The outer methods send
 * each record to the analysis that matches its RecordType. All analyses share the dictionary,
 * params and one WordNormalizerHelper.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR.RecordStatus;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR.RecordType;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Normalizer breaks each word into its component morphemes
 * using different approaches: compound analysis, suffix stripping,
 * spell correction.
 */
public class WordNormalizer_MR
{

  /**
   * Used only to warn when a number prefix cannot be cut from a compound remainder in
   * CompoundAnalyserSplit.mapRecord.
   */
  private static final Logger log = LogManager.getLogger(WordNormalizer_MR.class
          .getName());

  /**
   * Shared by all analyses: go-word lookups, diacritic stripping, componentizing of open forms and
   * the set of link morphemes.
   */
  private Dictionary dictionary;

  /**
   * Its options flags decide which analyses create, map, reduce and link records; the default
   * instance is replaced by the constructor.
   */
  private WordNormalizerParams params = new WordNormalizerParams();

  /**
   * Each analysis creates its own helper as an inner instance of this object, so it must exist
   * before any analysis is constructed.
   */
  private WordNormalizerHelper wordNormalizerHelper;

  CompoundAnalyserSplit compoundAnalyserSplit;

  // Compound Analysis from Open to Solid Form
  CompoundAnalyserJoin compoundAnalyser_Join;

  // Remove Suffixes
  SuffixStripper suffixStripper;

  // Spell Corrector
  SpellCorrector spellCorrector;

  /**
   * Uses a default WordNormalizerParams, so the enabled analyses are whatever that default
   * selects.
   */
  public WordNormalizer_MR(Dictionary dictionary)
  {
    this(dictionary, new WordNormalizerParams());
  }

  public WordNormalizer_MR(Dictionary dictionary, WordNormalizerParams params)
  {
    this.dictionary = dictionary;
    this.params = params;
    // This assignment must come before the four analyses are built, because each analysis
    // constructor calls wordNormalizerHelper.new ..., which would throw NullPointerException if
    // the helper were still null.
    this.wordNormalizerHelper = new WordNormalizerHelper(this.dictionary,
            this.params);
    this.compoundAnalyserSplit = new CompoundAnalyserSplit();
    this.compoundAnalyser_Join = new CompoundAnalyserJoin();
    this.suffixStripper = new SuffixStripper();
    this.spellCorrector = new SpellCorrector();
  }

  /**
   * With ignoreDiacritics the dictionary's isGoWord is used; otherwise isGoWordStrict is used.
   * SuffixStripper uses this to decide whether a key with no WORD record can still act as a word.
   */
  public boolean isDictionaryWord(boolean ignoreDiacritics, String word)
  {
    return ignoreDiacritics ? dictionary.isGoWord(word) : dictionary
            .isGoWordStrict(word);
  }

  /**
   * Links solid compounds to their open forms. Each term is copied once per key from
   * helper.generateKeys, so forms that share a key meet in the same reduce group. There
   * helper.compareCompounds returns the solid/open pairs, and each pair becomes a COMPLETE_PATH
   * record.
   */
  class CompoundAnalyserJoin
  {
    // the key flag is used to avoid problems where keys are words in a
    // compound analyser.
    // The flag is added to the key before the records are sent to the
    // reducers.
    static final String keyFlag = "_CJ";

    /**
     * Supplies the key generation, the candidate selection and the solid/open comparison.
     */
    WordNormalizerHelper.CompoundAnalyserJoinHelper helper;

    public CompoundAnalyserJoin()
    {
      this.helper = wordNormalizerHelper.new CompoundAnalyserJoinHelper();
    }

    /**
     * Ignores records of other types. A single input may produce several output records, one for
     * each generated key.
     */
    public void mapRecord(WordNormalizerRecord_MR inputRecord,
            List<WordNormalizerRecord_MR> outputRecords)
    {
      if (inputRecord.getRecordType() != RecordType.COMPOUND_ANALYSER_JOIN)
        return;

      // Finished pairs are forwarded as they are, so results from earlier rounds are not lost or
      // re-keyed.
      if (inputRecord.getRecordStatus() == WordNormalizerRecord_MR.RecordStatus.COMPLETE_PATH)
      {
        outputRecords.add(inputRecord);
        return;
      }

      String termForm = inputRecord.getSourceWord();
      for (String key : helper.generateKeys(termForm))
      {
        // A new copy is made for each key, so the records sent to different keys do not share
        // state.
        WordNormalizerRecord_MR outputRecord = makeMapRecord(inputRecord, key);
        outputRecords.add(outputRecord);
      }
    }

    private WordNormalizerRecord_MR makeMapRecord(
            WordNormalizerRecord_MR inputRecord, String key)
    {
      WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(
              inputRecord);
      // The _CJ suffix keeps this analysis's groups apart from those of the others. For example,
      // the generated key abc becomes abc_CJ.
      r.setKey(key + keyFlag);
      r.setRecordType(RecordType.COMPOUND_ANALYSER_JOIN);
      return r;
    }

    /**
     * Find pairs of solid and open compound forms
     */
    public boolean reduceRecords(List<WordNormalizerRecord_MR> records,
            List<WordNormalizerRecord_MR> outputRecords)
    {
      // A group with no record or only one record cannot hold a pair, so it yields nothing.
      if (records.size() <= 1)
        return false;

      List<String> compoundTerms = new ArrayList<String>();
      String key = null;
      for (WordNormalizerRecord_MR r : records)
      {
        if (r.getRecordType() != RecordType.COMPOUND_ANALYSER_JOIN)
          continue;

        if (r.getRecordStatus() == WordNormalizerRecord_MR.RecordStatus.COMPLETE_PATH)
        {
          outputRecords.add(r);
          continue;
        }

        String termForm = r.getSourceWord();
        compoundTerms.add(termForm);
        // The key is taken from the first record that is not complete and still carries the _CJ
        // flag when passed to compareCompounds. If every record was complete, the key stays null
        // and the term list is empty.
        if (key == null)
          key = r.getKey();
      } // for records

      Set<WordLink> solidToOpenPairs = helper.compareCompounds(compoundTerms,
              key);

      for (WordLink solidToOpenPair : solidToOpenPairs)
      {
        // The solid form becomes the source. The open form is the target, which makeLinks later
        // reads back as the first path item.
        WordNormalizerRecord_MR out = new WordNormalizerRecord_MR(
                solidToOpenPair.getSourceForm(),
                solidToOpenPair.getTargetForm(),
                WordNormalizerRecord_MR.RecordStatus.COMPLETE_PATH);
        out.setRecordType(RecordType.COMPOUND_ANALYSER_JOIN);
        outputRecords.add(out);
      } // for created solidToOpenPairRecords

      // Returns false even when pairs were found, so the outer reduceRecords never sees this
      // analysis as having extended anything.
      return false;
    }

    /**
     * A term enters the join analysis only if the helper returns a non-null candidate. The record
     * stores that returned form, which may differ from the term given.
     */
    protected void createInputRecords(String term, long nbOcc, boolean isTerm,
            List<WordNormalizerRecord_MR> records)
    {
      // maybe strip accents here
      String term0 = helper.selectAndMaybeStripCandidate(term);
      if (term0 != null)
      {
        WordNormalizerRecord_MR record = new WordNormalizerRecord_MR();
        record.setSourceWord(term0);
        record.setNbOcc(nbOcc);
        record.setIsTerm(isTerm);
        record.setRecordType(RecordType.COMPOUND_ANALYSER_JOIN);
        record.setRecordStatus(WordNormalizerRecord_MR.RecordStatus.WORD);
        records.add(record);
      }
    }

    /**
     * Splits the open form through dictionary.componentize and joins the components with single
     * spaces. For example, components [x, y] give the target x y on a HAS_COMPONENTS_JOIN link
     * from the solid form.
     */
    public void makeLinks(WordNormalizerRecord_MR r, List<WordLink> componentLinks)
    {
      assert (r.getRecordType() == RecordType.COMPOUND_ANALYSER_JOIN);
      String solidForm = r.getSourceWord();
      String openForm = r.getPath().get(0);
      List<String> components = dictionary.componentize(openForm, false);
      String targetForm = StringUtil.join(components, ' ');
      componentLinks.add(new WordLink(solidForm, LinkType.HAS_COMPONENTS_JOIN,
              targetForm));
    }

  }

  /**
   * Groups words by a fuzzy key so that likely misspellings of a word meet in one reducer, where
   * helper.findLinks chooses misspelling-to-correct-form links.
   */
  class SpellCorrector
  {
    private WordNormalizerHelper.SpellCorrectorHelper helper;

    static final String keyFlag = "_SC";

    public SpellCorrector()
    {
      this.helper = wordNormalizerHelper.new SpellCorrectorHelper();
    }

    /**
     * The helper filters by the word, its occurrence count and its term flag; rejected words get
     * no spell-correction record.
     */
    protected void createInputRecords(String word, long nbOcc, boolean isTerm,
            List<WordNormalizerRecord_MR> records)
    {

      if (helper.isCandidateWord(word, nbOcc, isTerm))
      {
        WordNormalizerRecord_MR wordRec = new WordNormalizerRecord_MR();
        wordRec.setSourceWord(word);
        wordRec.setNbOcc(nbOcc);
        wordRec.setIsTerm(isTerm);
        wordRec.setRecordType(RecordType.SPELL_CORRECTOR);
        wordRec.setRecordStatus(WordNormalizerRecord_MR.RecordStatus.WORD);
        records.add(wordRec);
      }
    }

    public void mapRecord(WordNormalizerRecord_MR r,
            List<WordNormalizerRecord_MR> outputRecords)
    {
      if (r.getRecordType() != RecordType.SPELL_CORRECTOR)
        return;

      if (r.getRecordStatus() == WordNormalizerRecord_MR.RecordStatus.COMPLETE_PATH)
      {
        outputRecords.add(r);
        return;
      }

      // The record is changed in place rather than copied. If the fuzzy key is empty, the word is
      // not emitted and joins no group.
      String fuzzyKey = helper.makeFuzzyKey(r.getSourceWord());
      if (!fuzzyKey.isEmpty())
      {
        r.setKey(fuzzyKey + keyFlag);
        outputRecords.add(r);
      }
    }

    public boolean reduceRecords(List<WordNormalizerRecord_MR> inputRecords,
            List<WordNormalizerRecord_MR> outputRecords)
    {
      // A null group is accepted and yields nothing.
      if (inputRecords == null)
        return false;

      List<Word> allWordsWithSameKey = new ArrayList<Word>();

      for (WordNormalizerRecord_MR r : inputRecords)
      {
        if (r.getRecordType() != RecordType.SPELL_CORRECTOR)
          continue;

        if (r.getRecordStatus() == WordNormalizerRecord_MR.RecordStatus.COMPLETE_PATH)
        {
          outputRecords.add(r);
        }
        else
        {
          // Only the word, its count and its term flag are passed to findLinks; keys and paths are
          // dropped.
          Word component = new Word(r.getSourceWord(), r.getNbOcc(),
                  r.isTerm());
          allWordsWithSameKey.add(component);
        }
      }

      // Comparing needs at least two words. Complete records were already forwarded above, so
      // returning here does not lose them.
      if (allWordsWithSameKey.size() <= 1)
        return false;

      // Each link becomes a COMPLETE_PATH record whose single path item is the correct form. Like
      // the join analysis, this method always returns false.
      for (WordLink link : helper.findLinks(allWordsWithSameKey))
      {
        WordNormalizerRecord_MR outputRecord = new WordNormalizerRecord_MR(
                link.getSourceForm(), link.getTargetForm(),
                WordNormalizerRecord_MR.RecordStatus.COMPLETE_PATH);
        outputRecord.setRecordType(RecordType.SPELL_CORRECTOR);
        outputRecords.add(outputRecord);
      }

      return false;
    }

    public boolean reduce_HANDLE_DIACRITICS(List<String> records,
            List<String> outputRecords)
    {
      return false;
    }

    /**
     * Expects exactly one path item, the corrected form. The link reads source MISSPELLING_OF
     * target.
     */
    public void makeLinks(WordNormalizerRecord_MR r, List<WordLink> componentLinks)
    {
      assert (r.getRecordType() == RecordType.SPELL_CORRECTOR);
      assert (r.getPathLength() == 1);
      String targetForm = r.getPath().get(0);
      componentLinks.add(new WordLink(r.getSourceWord(), LinkType.MISSPELLING_OF,
              targetForm));
    }

  }

  /**
   * Map/Reduce framework for stripping suffixes.
   */
  class SuffixStripper
  {
    /**
     * Walks deinflection chains. A word's targets are its one-step deinflected forms. An active
     * path is keyed by its last target, so it meets that target's WORD record, and the reducer
     * extends it with that word's own targets. A path becomes complete when the word has no
     * targets, when it would loop, or when it cannot be deinflected further.
     */
    private WordNormalizerHelper.SuffixStripperHelper helper;

    static final String keyFlag = "_CL";

    public SuffixStripper()
    {
      this.helper = wordNormalizerHelper.new SuffixStripperHelper();
    }

    /**
     * Precondition: the record is still INIT. The targets are stored on the word record, because
     * the reducer later reads them back through getTargets when extending paths that arrive at
     * this word.
     */
    private List<WordNormalizerRecord_MR> createActiveEdgesFromWord(
            WordNormalizerRecord_MR wordRecord, String strippedWord)
    {
      assert (wordRecord.getRecordStatus() == RecordStatus.INIT);
      List<WordNormalizerRecord_MR> activePaths = new ArrayList<WordNormalizerRecord_MR>();
      String word = wordRecord.getSourceWord();

      // Get the targets for a word. A target word carries a flag; "_R" marks
      // a root form target.
      List<String> targets = helper.getTargetsWithFlags(word);
      wordRecord.setTargetsList(targets);

      for (String target : targets)
      {
        WordNormalizerRecord_MR path = new WordNormalizerRecord_MR(
                strippedWord, target, RecordStatus.ACTIVE_PATH);
        path.setRecordType(RecordType.SUFFIX_STRIPPER);

        // The flag is removed so that the key equals the plain target word plus _CL, which is the
        // key that word's own WORD record gets in mapRecord.
        String key = WordNormalizerHelper.stripPathFlag(target);
        path.setKey(key + keyFlag);
        activePaths.add(path);
      }
      return activePaths;
    }

    /**
     * Create one {@code WordNormalizerRecord_MR} per leaf word.
     */
    protected void createInputRecords(String word, long nbOcc, boolean isTerm,
            List<WordNormalizerRecord_MR> records)
    {

      // Words seen fewer than MIN_NBOCC times take no part in suffix stripping.
      if (nbOcc < helper.getParams().getMIN_NBOCC())
        return;

      // Starts with an empty path; the path is filled only on the active records made from this
      // word in mapRecord.
      WordNormalizerRecord_MR wordRecord = new WordNormalizerRecord_MR(word,
              nbOcc, Collections.<String> emptyList());
      wordRecord.setRecordType(RecordType.SUFFIX_STRIPPER);
      wordRecord.setRecordStatus(RecordStatus.INIT);
      wordRecord.setIsTerm(isTerm);
      records.add(wordRecord);

    }

    public void mapRecord(WordNormalizerRecord_MR r,
            List<WordNormalizerRecord_MR> outputRecords)
    {
      if (r.getRecordType() != RecordType.SUFFIX_STRIPPER)
        return;

      RecordStatus status = r.getRecordStatus();

      // A status that sets no key leaves the key empty, and such a record is not emitted.
      String key = "";
      switch (status)
      {
      case INIT:
        // fall through
      case WORD:
        // fall through
      case COMPLETE_PATH:
        // Words and complete paths are keyed by their own source word. As a result, all finished
        // analyses of one word land in that word's reducer, where only the longest is kept.
        key = r.getSourceWord();
        break;
      case ACTIVE_PATH:
        // An active path goes to the reducer of its last target with the flag removed, where that
        // target's WORD record supplies the next step.
        key = WordNormalizerHelper.stripPathFlag(r.peekFromPath());
        break;
      default:
        break;
      }

      if (!key.isEmpty())
      {
        r.setKey(key + keyFlag);

        // after emitting a word map record, also emit active path a firsts step
        // in the suffix stripping
        if (status == RecordStatus.INIT)
        {
          // INIT is handled only once. The word's active edges are emitted, and the record then
          // becomes WORD, so later rounds only re-key it. The reducer relies on never seeing INIT.
          String wordForm = r.getSourceWord();
          if (helper.getParams().isIGNORE_DIACRITICS())
            wordForm = dictionary.stripDiacritics(wordForm);

          // With IGNORE_DIACRITICS the edges take the stripped form as their source, which matches
          // the key the word record is given below.
          List<WordNormalizerRecord_MR> activeEdges = createActiveEdgesFromWord(
                  r, wordForm);
          for (WordNormalizerRecord_MR activeEdge : activeEdges)
          {
            // fix the sourceWord to be wordForm, as for normal word nodes
            activeEdge.setSourceWord(wordForm);
            outputRecords.add(activeEdge);
          }
          if (helper.getParams().isIGNORE_DIACRITICS())
          {
            r.setSourceWord(wordForm);
            // The key was set above from the unstripped word, so it must be set again once the
            // source changes.
            r.setKey(wordForm + keyFlag);
          }
          r.setRecordStatus(RecordStatus.WORD);
        }

        outputRecords.add(r);
      }
    }

    public boolean reduceRecords(List<WordNormalizerRecord_MR> inputRecords,
            List<WordNormalizerRecord_MR> outputRecords)
    {

      // Becomes true whenever an incoming path was completed, extended or dropped in this group.
      boolean reduced = false;

      if (inputRecords == null)
        return false;

      Set<WordNormalizerRecord_MR> incoming = new HashSet<WordNormalizerRecord_MR>();
      Set<WordNormalizerRecord_MR> activeOutgoing = new HashSet<WordNormalizerRecord_MR>();
      Set<WordNormalizerRecord_MR> completeOutgoing = new HashSet<WordNormalizerRecord_MR>();
      Set<WordNormalizerRecord_MR> words = new HashSet<WordNormalizerRecord_MR>();

      // keyWithoutFlag is the same for all inputRecords, so enough to take one
      String keyWithoutFlag = null;
      // Active paths are either incoming (to be extended here) or outgoing.
      for (WordNormalizerRecord_MR r : inputRecords)
      {
        if (r.getRecordType() != RecordType.SUFFIX_STRIPPER)
          continue;

        RecordStatus status = r.getRecordStatus();

        assert (status != RecordStatus.INIT); // because mapRecord emits the
                                                 // initial status as WORD, and
                                                 // don't emit INIT

        String key = r.getKey();
        // Every suffix-stripper key ends in _CL, so cutting its three characters gives the word.
        // For example, walked_CL gives walked.
        if (keyWithoutFlag == null)
          keyWithoutFlag = key.substring(0, key.length() - keyFlag.length());

        if (status == RecordStatus.WORD)
        {
          words.add(r);
          continue;
        }

        if (status == RecordStatus.ACTIVE_PATH)
        {
          // A path counts as incoming (to be extended here) when its source differs from this
          // key's word, or when it is a one-step path. A longer path that has come back to its own
          // source word, or one longer than MAX_PATH_LENGTH, is set aside and not extended.
          boolean isIncoming = !(r.getSourceWord().equals(keyWithoutFlag))
                  || (r.getPathLength() == 1);
          if ((!isIncoming)
                  || (r.getPathLength() > helper.getParams()
                          .getMAX_PATH_LENGTH()))
            activeOutgoing.add(r);
          else
            incoming.add(r);

          continue;
        }

        if (status == RecordStatus.COMPLETE_PATH)
        {
          completeOutgoing.add(r);
          continue;
        }
      } // for paths and words

      // With USE_GO_WORDS, a key that is a dictionary word can stand in for a missing WORD record.
      final String goWord = helper.getParams().isUSE_GO_WORDS()
              && isDictionaryWord(helper.getParams().IGNORE_DIACRITICS,
                      keyWithoutFlag) ? keyWithoutFlag : null;

      // no word for this key: complete the incoming paths without their last
      // step
      if (words.isEmpty() && goWord == null)
      {
        // No word exists for the last step, so that step is removed. For example, a path [walk,
        // wal] with no record for wal becomes the complete path [walk]. A path that becomes empty
        // is dropped but still counts as reduced. Returning here skips the selection of complete
        // paths below.
        for (WordNormalizerRecord_MR pr : incoming)
        {
          WordNormalizerRecord_MR completedRecord = new WordNormalizerRecord_MR(pr);
          completedRecord.popFromPath();
          if (!completedRecord.getPath().isEmpty())
          {
            completedRecord.setRecordStatus(RecordStatus.COMPLETE_PATH);
            outputRecords.add(completedRecord);
          }
          reduced = true;
        }
        return reduced;
      }

      for (WordNormalizerRecord_MR word : words)
      {
        // Words are re-emitted so they are present to extend paths in the next round.
        outputRecords.add(word);
      }

      if (!incoming.isEmpty())
      {
        if (words.isEmpty() && goWord != null)
        {
          // A go word has no corpus record, so its targets are looked up directly and the path
          // receives an occurrence count of 0.
          List<String> targets = helper.getTargetsWithFlags(goWord);
          final int goWordNbOcc = 0;
          if (extendFromTargets(targets, incoming, goWordNbOcc, outputRecords))
            reduced = true;
        }
        else
          for (WordNormalizerRecord_MR word : words)
          {
            // These are the targets stored on the WORD record when it left INIT. A group may hold
            // several words, for example when diacritics were stripped.
            List<String> targets = word.getTargets();
            if (extendFromTargets(targets, incoming, word.getNbOcc(),
                    outputRecords))
              reduced = true;
          }
      }

      // pass the longest successfully deinflected path, but not the less than
      // maximally deinflected
      if (completeOutgoing.size() > 0)
      {
        // All complete paths in this group share one source word. Only the longest is passed on;
        // among ties, the one that happens to sort first wins.
        WordNormalizerRecord_MR longestPath = null;
        if (completeOutgoing.size() == 1)
          longestPath = completeOutgoing.iterator().next();
        else
        {
          List<WordNormalizerRecord_MR> sortedCompleteOutgoing = new ArrayList<WordNormalizerRecord_MR>(
                  completeOutgoing);
          Collections.sort(sortedCompleteOutgoing,
                  WordNormalizerRecord_MR.BY_DECREASING_PATH_LENGTH);
          longestPath = sortedCompleteOutgoing.get(0);
        }
        outputRecords.add(longestPath);
      }

      return reduced;
    }

    /**
     * Compares with the flags removed on both sides, so walk and a flagged walk count as the same
     * word when loops are detected.
     */
    private boolean pathContainsWord(List<String> pathItems,
            String wordWithoutFlags)
    {
      for (String pathItem : pathItems)
      {
        String pathItemWithoutFlags = WordNormalizerHelper.stripPathFlag(pathItem);
        if (pathItemWithoutFlags.equals(wordWithoutFlags))
          return true;
      }
      return false;
    }

    @SuppressWarnings("unused")
    private Set<String> getPathItemsWithoutFlags(List<String> pathItems)
    {
      Set<String> pathItemsWithoutFlags = new HashSet<String>(
              pathItems.size());

      for (String pathItem : pathItems)
      {
        String pathItemWithoutFlags = WordNormalizerHelper.stripPathFlag(pathItem);
        pathItemsWithoutFlags.add(pathItemWithoutFlags);
      }
      return pathItemsWithoutFlags;
    }

    /**
     * @param targets
     *          output by the word
     * @return true iff records were processed that did not end up in paths
     *         unchanged
     */
    private boolean extendFromTargets(List<String> targets,
            Set<WordNormalizerRecord_MR> incoming, long nbOcc,
            List<WordNormalizerRecord_MR> outputRecords)
    {
      boolean reduced = false;

      // Word has no target, complete the paths
      if (targets.isEmpty())
      {
        // The word has no targets, so deinflection ends here. The incoming records themselves are
        // changed and completed rather than copied.
        for (WordNormalizerRecord_MR ir : incoming)
        {
          ir.setNbOcc(nbOcc);
          ir.setRecordStatus(RecordStatus.COMPLETE_PATH);
          outputRecords.add(ir);
          reduced = true;
        }
        return reduced;
      }

      for (String targetWordWithFlag : targets)
      {
        // Empty entries in the target list are ignored.
        if (targetWordWithFlag.isEmpty())
          continue;

        // Only an _R flag marks a root form. Any other target is treated as a base form.
        boolean isRootFormTarget = targetWordWithFlag.endsWith("_R");
        boolean isBaseFormTarget = !isRootFormTarget;

        // strip flags for comparisons
        String targetWord = WordNormalizerHelper.stripPathFlag(targetWordWithFlag);

        for (WordNormalizerRecord_MR ir : incoming)
        {
          List<String> irPath = ir.getPath();
          // A target equal to the path's source would lead back to where the path began, so this
          // pair yields no record.
          if (targetWord.equals(ir.getSourceWord()))
            continue;

          // A copy is made because the same incoming path may be extended by several targets in
          // this loop.
          WordNormalizerRecord_MR irCopy = new WordNormalizerRecord_MR(ir);
          // Add a target only to an incoming path iff:
          // (1) the path does not already contain it,
          // AND one of the following is true:
          // (2) it is a root form target
          // OR (3) the path can still be deinflected
          if (pathContainsWord(irPath, targetWord)
                  || !(isRootFormTarget || helper.canDeinflectWord(ir
                          .getPath())))
          {
            // The path is completed without the target when the target is already on the path (a
            // loop), or when the target is not a root and the helper says the path can no longer
            // be deinflected.
            irCopy.setNbOcc(nbOcc);
            irCopy.setRecordStatus(RecordStatus.COMPLETE_PATH);
          }
          else
          {
            irCopy.setNbOcc(nbOcc);
            // The flagged target is pushed, so the next round keys the copy by this target, and
            // the flag is kept for root detection.
            irCopy.pushToPath(targetWordWithFlag);
          }
          outputRecords.add(irCopy);
          reduced = true;
        } // for irCopies
      } // for targetsCopy

      return reduced;
    }

    /**
     * Turning the source and its deinflection path into links is left entirely to the helper.
     */
    public void makeLinks(WordNormalizerRecord_MR r, List<WordLink> componentLinks)
    {
      helper.makeLinks(r.getSourceWord(), r.getPath(), componentLinks);
    }

  }

  /**
   * MR computation of the most likely compounds
   */
  class CompoundAnalyserSplit
  {
    /**
     * An active edge holds a candidate compound as its source, the components found so far in its
     * path, and the part still to analyse in its targets string. Word records and remainders are
     * keyed through helper.makeKey, so a reducer sees the words that share a key with an edge's
     * remainder. It then extends the edge with each word that begins that remainder.
     */
    public WordNormalizerHelper.CompoundAnalyserSplitHelper helper = null;

    // the key flag is used to avoid problems where keys are words in a
    // compound analyser.
    // The flag is added to the key before the records are sent to the
    // reducers.
    static final String keyFlag = "_CS";

    public CompoundAnalyserSplit()
    {
      this.helper = wordNormalizerHelper.new CompoundAnalyserSplitHelper();
    }

    protected void createInputRecords(String word, long nbOcc, boolean isTerm,
            List<WordNormalizerRecord_MR> records)
    {
      // Words the helper rules out as both component and compound produce no record.
      if (!helper.isCandidateComponentOrCompound(word))
        return;

      boolean longEnoughToBeACompound = helper
              .isLongEnoughToBeACompound(word);

      // Words too short to be compounds are kept only as components, and only when they occur at
      // least MIN_COMPONENT_NBOCC times.
      if ((!longEnoughToBeACompound)
              && (nbOcc < helper.getParams().MIN_COMPONENT_NBOCC))
        return;

      // all candidate components or compounds which are not too rare are
      // complete leaves
      WordNormalizerRecord_MR completeEdge = new WordNormalizerRecord_MR();
      // The stripped form replaces the word for both records and for the compound check below.
      if (helper.getParams().IGNORE_DIACRITICS)
        word = dictionary.stripDiacritics(word);
      completeEdge.setSourceWord(word);
      completeEdge.setNbOcc(nbOcc);
      completeEdge.setIsTerm(isTerm);
      completeEdge.setRecordType(RecordType.COMPOUND_ANALYSER_SPLIT);
      completeEdge
              .setRecordStatus(WordNormalizerRecord_MR.RecordStatus.WORD);
      records.add(completeEdge);

      // candidate compounds are also active edges
      if (helper.isCandidateCompound(word, nbOcc, isTerm))
      {
        WordNormalizerRecord_MR activeEdge = new WordNormalizerRecord_MR();
        activeEdge.setSourceWord(word);

        // Targets accommodate the suffix beyond the current prefix.
        // For the active records of compounds, the Target string is to be
        // analyzed
        // For the complete path records, the Target is a component
        activeEdge.setTargetsString(word);
        activeEdge.setRecordType(RecordType.COMPOUND_ANALYSER_SPLIT);
        activeEdge.setRecordStatus(RecordStatus.ACTIVE_PATH);
        records.add(activeEdge);
      }
    }

    public void mapRecord(WordNormalizerRecord_MR r,
            List<WordNormalizerRecord_MR> outputRecords)
    {
      if (r.getRecordType() != RecordType.COMPOUND_ANALYSER_SPLIT)
        return;

      String affix = "";

      String word = r.getSourceWord();
      RecordStatus status = r.getRecordStatus();

      if (status == WordNormalizerRecord_MR.RecordStatus.WORD)
      {
        // A WORD record is keyed only while it is still a candidate; otherwise its affix stays
        // empty and it is dropped.
        if (helper.isCandidateComponentOrCompound(word))
          affix = word;
      }
      else if (r.getRecordStatus() == RecordStatus.ACTIVE_PATH)
      {

        affix = r.getTargetsString();
        if (affix.isEmpty())
          r.setRecordStatus(WordNormalizerRecord_MR.RecordStatus.COMPLETE_PATH);
        else
        {
          // When the helper finds a non-empty number prefix where the remainder starts in the
          // word, and the remainder is longer than it, the prefix becomes its own component and is
          // cut off the front of the remainder.
          final int affixStartIndex = word.indexOf(affix);
          if (affixStartIndex > -1)
          {
            String number = helper.getNumberPrefix(word, affixStartIndex);
            if ((number != null) && (!number.isEmpty())
                    && affix.length() > number.length())
            {
              r.pushToPath(number);
              try
              {
                affix = affix.substring(number.length());
              }
              catch (StringIndexOutOfBoundsException e)
              {
                log.warn("StringIndexOutOfBoundsException affix= "
                        + affix + " number=" + number + " word=" + word);
              }
              if (affix.isEmpty())
              {
                r.setRecordStatus(RecordStatus.COMPLETE_PATH);
                affix = r.getSourceWord();
              }
              else
                r.setTargetsString(affix);
            }
          }
        }
      }
      // just pass through complete paths marked as words to be grouped under
      // the word, to be picked up in the reducer
      else if (r.getRecordStatus() == RecordStatus.COMPLETE_PATH)
      {
        // Complete paths are keyed by their source word, so all analyses of one compound meet in
        // one reducer, where the best one is chosen.
        affix = word;
      }

      if (!affix.isEmpty())
      {
        // The helper may return a null key; the record is then dropped.
        final String key = helper.makeKey(affix);
        if (key != null)
        {
          r.setKey(key + keyFlag);
          outputRecords.add(r);
        }
      }
    }

    /**
     * @param records
     *          records sharing the same key
     * @return true iff some active paths were extended
     */
    public boolean reduceRecords(List<WordNormalizerRecord_MR> records,
            List<WordNormalizerRecord_MR> outputRecords)
    {
      // In each group, WORD records are passed on, complete paths are reduced to one best analysis
      // per source word, and each active edge is extended by every candidate component that begins
      // its remainder. The method returns true only if an edge was extended.
      boolean reduced = false;

      if (records == null || records.isEmpty())
        return false;

      List<WordNormalizerRecord_MR> completeEdges = new ArrayList<WordNormalizerRecord_MR>();
      List<WordNormalizerRecord_MR> activeEdges = new ArrayList<WordNormalizerRecord_MR>();

      for (WordNormalizerRecord_MR r : records)
      {

        RecordType type = r.getRecordType();

        if (type != RecordType.COMPOUND_ANALYSER_SPLIT)
          continue;

        RecordStatus status = r.getRecordStatus();
        if ((status == RecordStatus.COMPLETE_PATH)
                || (status == RecordStatus.WORD))
        {
          completeEdges.add(r);
          if (status == RecordStatus.WORD)
            // to pick up words around uncommon components if compounds had
            // previously been pruned
            outputRecords.add(r);
        }
        else
          activeEdges.add(r);
      }

      //
      // group the complete paths by source word and keep the best analysis
      // of each
      //
      Map<String, Set<WordNormalizerRecord_MR>> sourceWord2completeEdge = new HashMap<String, Set<WordNormalizerRecord_MR>>();
      for (WordNormalizerRecord_MR completeEdge : completeEdges)
      {
        // Plain words serve only as candidate components here. They are not analyses to choose
        // between.
        if (completeEdge.getRecordStatus() == RecordStatus.WORD)
          continue;

        String sourceWord = completeEdge.getSourceWord();
        Set<WordNormalizerRecord_MR> alternatives = sourceWord2completeEdge
                .get(sourceWord);
        if (alternatives == null)
        {
          alternatives = new HashSet<WordNormalizerRecord_MR>();
          sourceWord2completeEdge.put(sourceWord, alternatives);
        }
        alternatives.add(completeEdge);
      }

      for (Set<WordNormalizerRecord_MR> analyses : sourceWord2completeEdge
              .values())
      {
        // Exactly one analysis per compound leaves this group, so earlier alternatives do not
        // build up from round to round.
        WordNormalizerRecord_MR bestAnalysis = selectBestCompletedEdge(analyses);
        outputRecords.add(bestAnalysis);
      }

      //
      // Extend each active edge by the components its remaining suffix
      // starts with.
      //
      for (WordNormalizerRecord_MR activeEdge : activeEdges)
      {
        String prefix = activeEdge.getSourceWord();

        // Edges that already have the maximum number of components are not extended further and
        // are not re-emitted.
        if (activeEdge.getPathLength() >= helper.getMaxNbComponents())
          continue;

        boolean isCompound = prefix.equals(activeEdge.getTargetsString());
        // Only an edge that has not been split yet is checked here. When the option forbids it, a
        // compound that is itself a dictionary word is left whole.
        if (isCompound && !helper.getParams().COMPOUNDS_MAY_BE_DICTIONARY_WORDS)
        {
          // compounds that are dictionary words, which should not be split up
          if (helper.isDictionaryWord(activeEdge.getTargetsString()))
            continue;
        }

        // Handle link morphemes at the head of the remaining suffix.
        List<WordNormalizerRecord_MR> linkMorphemesOut = new ArrayList<WordNormalizerRecord_MR>();
        // Link-morpheme edges are added alongside the component extensions below, not instead of
        // them.
        reduce_HandleLinkMorphemes(activeEdge, linkMorphemesOut);
        for (WordNormalizerRecord_MR linkMorphemeOut : linkMorphemesOut)
          outputRecords.add(linkMorphemeOut);

        for (WordNormalizerRecord_MR completeEdge : completeEdges)
        {
          String word = completeEdge.getSourceWord();
          int wordLen = word.length();
          // Complete paths are also in this list; only entries the helper accepts as components
          // are tried as the next piece.
          if (!helper.isCandidateComponent(word, completeEdge.getNbOcc(),
                  completeEdge.isTerm()))
            continue;

          if (!activeEdge.getTargetsString().startsWith(word))
            continue;

          // This skips the case where the candidate is the whole compound itself, which would make
          // a one-component path repeating the word.
          if (word.equals(activeEdge.getTargetsString())
                  && word.equals(activeEdge.getSourceWord()))
            // avoid adding the same word twice to the path
            continue;

          // For example, the remainder bookshelf with the component book leaves shelf to analyse.
          String suffix = activeEdge.getTargetsString().substring(wordLen);

          // to prevent a too short leftover, e.g.
          // pedestrian -> pedestri + an
          // tranquillity -> tranquill + it
          // component + leftover
          if (!suffix.isEmpty())
            if ((suffix.length() < helper.getParams().MIN_COMPONENT_LENGTH)
                    && (helper.getNumberPrefix(suffix, 0).length() != suffix
                            .length()))
              continue;

          // The copy keeps the original edge unchanged, so each matching component produces its
          // own alternative. The edge becomes complete once nothing is left.
          WordNormalizerRecord_MR predictedEdge = new WordNormalizerRecord_MR(
                  activeEdge);
          predictedEdge.pushToPath(word);
          predictedEdge.setTargetsString(suffix);
          predictedEdge
                  .setRecordStatus(suffix.isEmpty() ? RecordStatus.COMPLETE_PATH
                          : RecordStatus.ACTIVE_PATH);
          outputRecords.add(predictedEdge);
          reduced = true;
        }
      }
      return reduced;
    }

    /**
     * Sorting by decreasing path length and then taking the last entry returns the analysis with
     * the fewest components. For example, between analyses with 3 and 2 components, the
     * 2-component one wins; ties depend on the set's order.
     */
    WordNormalizerRecord_MR selectBestCompletedEdge(
            Set<WordNormalizerRecord_MR> completedEdges)
    {
      if (completedEdges.size() == 1)
        return completedEdges.iterator().next();

      List<WordNormalizerRecord_MR> sortedCompleteEdges = new ArrayList<WordNormalizerRecord_MR>(
              completedEdges);

      Collections.sort(sortedCompleteEdges,
              WordNormalizerRecord_MR.BY_DECREASING_PATH_LENGTH);

      // take the path with fewest components
      WordNormalizerRecord_MR shortestPath = sortedCompleteEdges
              .get(sortedCompleteEdges.size() - 1);

      return shortestPath;
    }

    /**
     * Links the compound to its components joined by single spaces. For example, the path [book,
     * shelf] gives the target book shelf.
     */
    public void makeLinks(WordNormalizerRecord_MR r, List<WordLink> componentLinks)
    {
      String sourceForm = r.getSourceWord();

      // the path holds the components of the compound
      List<String> path = r.getPath();
      final String targetForm = StringUtil.join(path, ' ');
      componentLinks.add(new WordLink(sourceForm,
              LinkType.HAS_COMPONENTS_SPLIT, targetForm));
    }

    /**
     * Adds an edge that takes a link morpheme off the front of the remainder. This happens only
     * after at least one component, only when something follows the morpheme, and only when no
     * component so far is itself a link morpheme.
     */
    private void reduce_HandleLinkMorphemes(WordNormalizerRecord_MR activeEdge,
            List<WordNormalizerRecord_MR> outputRecords)
    {
      final Set<String> linkMorphemes = dictionary.getLinkMorphemes();
      if (linkMorphemes.isEmpty())
        return;

      String suffix = activeEdge.getTargetsString();
      List<String> componentsSoFar = activeEdge.getPath();
      if (componentsSoFar.isEmpty())
        return;

      for (String linkMorpheme : linkMorphemes)
        if (suffix.startsWith(linkMorpheme))
        {
          final int morphemeLen = linkMorpheme.length();
          if (suffix.equals(linkMorpheme))
            continue;

          // retainAll keeps only the components that are link morphemes, so an empty result means
          // none has been used yet.
          componentsSoFar.retainAll(linkMorphemes);
          if (componentsSoFar.isEmpty())
          {
            WordNormalizerRecord_MR predictedEdge = new WordNormalizerRecord_MR(
                    activeEdge);
            predictedEdge.pushToPath(linkMorpheme);
            predictedEdge.setTargetsString(activeEdge.getTargetsString()
                    .substring(morphemeLen));
            outputRecords.add(predictedEdge);
          } // if no linkMorphemes found yet
        } // for linkMorphemes
    }

    private void calculateMinNbOcc(int totalNbOccForCorpus)
    {
      WordNormalizerParams.CompoundAnalyserSplitParams params = helper
              .getParams();
      // Thresholds scale with corpus size and are truncated, with a floor of 2. For example, 10000
      // × 0.0001 gives 1, which is raised to 2.
      params.MIN_COMPONENT_NBOCC = (int) (totalNbOccForCorpus * params.MIN_COMPONENT_FREQ);
      if (params.MIN_COMPONENT_NBOCC < 2)
        params.MIN_COMPONENT_NBOCC = 2;

      params.MIN_COMPOUND_NBOCC = (int) (totalNbOccForCorpus * params.MIN_COMPOUND_FREQ);
      if (params.MIN_COMPOUND_NBOCC < 2)
        params.MIN_COMPOUND_NBOCC = 2;
    }
  } // CompoundAnalyser

  /**
   * Generates {@link WordNormalizerRecord_MR}s to send to mappers.
   */
  public void createInputRecords(String word, long nbOcc, boolean isTerm,
          List<WordNormalizerRecord_MR> inputRecords)
  {
    /**
     * Use Map/Reduce framework for stripping suffixes
     */
    if (params.options.suffixStripper)
      suffixStripper.createInputRecords(word, nbOcc, isTerm, inputRecords);

    /**
     * compute most likely compounds
     */
    if (params.options.compoundAnalyser_Split)
      compoundAnalyserSplit.createInputRecords(word, nbOcc, isTerm,
              inputRecords);

    /**
     * Group words that have spelling errors
     */
    if (params.options.spellCorrector)
      spellCorrector.createInputRecords(word, nbOcc, isTerm, inputRecords);
  }

  /**
   * Only the term list feeds the join analysis; the other three analyses take words from the
   * global word list through createInputRecords.
   */
  public void createInputRecordsFromTermList(String word, long nbOcc,
          boolean isTerm, List<WordNormalizerRecord_MR> inputRecords)
  {
    /**
     * Compound Analysis from Open to Solid Form
     */
    if (params.options.compoundAnalyser_Join)
      compoundAnalyser_Join.createInputRecords(word, nbOcc, isTerm,
              inputRecords);
  }

  /**
   * True when any analysis that reads single words is enabled.
   */
  public boolean doLoadGlobalWordList()
  {
    return params.options.compoundAnalyser_Split
            || params.options.spellCorrector || params.options.suffixStripper;
  }

  /**
   * Only the join analysis needs the term list.
   */
  public boolean doLoadTermList()
  {
    return params.options.compoundAnalyser_Join;
  }

  /**
   * Every enabled analysis receives the whole group and skips records of other types. Distinct key
   * flags keep the groups apart. The result is true if any analysis reports extending a path,
   * which only splitting and suffix stripping can do.
   */
  public boolean reduceRecords(
          List<WordNormalizerRecord_MR> sameKeyInputRecords,
          List<WordNormalizerRecord_MR> outputRecords)
  {
    boolean reduced = false;

    if (params.options.spellCorrector
            && spellCorrector.reduceRecords(sameKeyInputRecords, outputRecords))
      reduced = true;

    if (params.options.compoundAnalyser_Join
            && compoundAnalyser_Join.reduceRecords(sameKeyInputRecords,
                    outputRecords))
      reduced = true;

    if (params.options.compoundAnalyser_Split
            && compoundAnalyserSplit.reduceRecords(sameKeyInputRecords,
                    outputRecords))
      reduced = true;

    if (params.options.suffixStripper
            && suffixStripper.reduceRecords(sameKeyInputRecords, outputRecords))
      reduced = true;

    return reduced;
  }

  /**
   * @return the {@link WordLink}s made from a completed WordNormalizerRecord_MR
   */
  public List<WordLink> makeLinks(WordNormalizerRecord_MR outputRecord)
  {
    List<WordLink> wordLinks = new ArrayList<WordLink>();

    // Only finished records yield links; any other record gives an empty list.
    if (outputRecord.getRecordStatus() == RecordStatus.COMPLETE_PATH)
    {
      RecordType type = outputRecord.getRecordType();
      if (params.options.spellCorrector
              && type == RecordType.SPELL_CORRECTOR)
        spellCorrector.makeLinks(outputRecord, wordLinks);

      if (params.options.compoundAnalyser_Split
              && type == RecordType.COMPOUND_ANALYSER_SPLIT)
        compoundAnalyserSplit.makeLinks(outputRecord, wordLinks);

      if (params.options.compoundAnalyser_Join
              && type == RecordType.COMPOUND_ANALYSER_JOIN)
        compoundAnalyser_Join.makeLinks(outputRecord, wordLinks);

      if (params.options.suffixStripper
              && type == RecordType.SUFFIX_STRIPPER)
        suffixStripper.makeLinks(outputRecord, wordLinks);

    }
    return wordLinks;
  }

  /**
   * @return the {@link WordLink}s made from a list of WordNormalizerRecord_MR
   */
  public List<WordLink> makeLinks(List<WordNormalizerRecord_MR> outputRecords)
  {
    // Concatenates the links of every record; records that are not complete add nothing.
    List<WordLink> wordLinks = new ArrayList<WordLink>();
    // for each record in the block
    for (WordNormalizerRecord_MR r : outputRecords)
    {
      wordLinks.addAll(makeLinks(r));
    }
    return wordLinks;
  }

  public WordNormalizerParams getParams()
  {
    return params;
  }

  /**
   * Replaces the options checked by the dispatch methods of this class.
   */
  public void setParams(WordNormalizerParams params)
  {
    this.params = params;
  }

  /**
   * Returns how many records this call added. For example, a list of size 5 before and 8 after
   * gives 3; a record of a disabled or unknown type adds 0.
   */
  public int mapRecord(WordNormalizerRecord_MR r,
          List<WordNormalizerRecord_MR> outputRecords)
  {
    int nbOutputRecords0 = outputRecords.size();

    if (params.options.spellCorrector
            && (r.getRecordType()) == RecordType.SPELL_CORRECTOR)
      spellCorrector.mapRecord(r, outputRecords);

    if (params.options.compoundAnalyser_Join
            && r.getRecordType() == RecordType.COMPOUND_ANALYSER_JOIN)
      compoundAnalyser_Join.mapRecord(r, outputRecords);

    if (params.options.compoundAnalyser_Split
            && r.getRecordType() == RecordType.COMPOUND_ANALYSER_SPLIT)
      compoundAnalyserSplit.mapRecord(r, outputRecords);

    if (params.options.suffixStripper
            && r.getRecordType() == RecordType.SUFFIX_STRIPPER)
      suffixStripper.mapRecord(r, outputRecords);

    return outputRecords.size() - nbOutputRecords0;
  }

}
