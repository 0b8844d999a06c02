/*
 * Collects keyword, dependency and sense results from JNINttDataEngine, then rewrites the keyword
 * list from them. Callers fill the three lists through the add methods, then call
 * updateKeyWordResult with an engine and a mode. That call indexes the keywords by offset and
 * merges them in offset order with either the sense results or the dependency results, and the
 * merged list replaces the stored keyword list. The second updateKeyWordResult applies user-forced
 * part-of-speech values to whatever keyword list is current. The getters hand out the internal
 * lists themselves, so changes made through them affect this object.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.ibm.spss.textanalytics.extractor.nttdata.JNINttDataEngine.DependRelativeResult;
import com.ibm.spss.textanalytics.extractor.nttdata.JNINttDataEngine.DependResult;
import com.ibm.spss.textanalytics.extractor.nttdata.JNINttDataEngine.KeyWordResult;
import com.ibm.spss.textanalytics.extractor.nttdata.JNINttDataEngine.SenseObjectResult;
import com.ibm.spss.textanalytics.extractor.nttdata.JNINttDataEngine.SenseResult;
import com.ibm.spss.textanalytics.extractor.nttdata.NttDataEngine.NTTDataEngine;

public class NttDataEngineResult {

    private static final Logger log = LogManager.getLogger(NttDataEngineResult.class.getName());

    private List<KeyWordResult> lKeyWordResults = new ArrayList<KeyWordResult>();

    private List<DependResult> lDependResults = new ArrayList<DependResult>();

    private List<SenseResult> lSenseResults = new ArrayList<SenseResult>();

    public void addlKeyWordResult(KeyWordResult result) {
        this.lKeyWordResults.add(result);
    }

    public void addDependResult(DependResult result) {
        this.lDependResults.add(result);
    }

    public void addSenseResult(SenseResult result) {
        this.lSenseResults.add(result);
    }

    /**
     * Returns the live list, not a copy; once a merge replaces the field, a list fetched earlier
     * is no longer the one this object holds.
     */
    public List<KeyWordResult> getlKeyWordResults() {
        return this.lKeyWordResults;
    }

    public List<DependResult> getlDependResults() {
        return this.lDependResults;
    }

    public List<SenseResult> getlSenseResults() {
        return this.lSenseResults;
    }

    public List<SenseResult> getlSenseResultsSorted() {
        return this.lSenseResults;
    }

    @Override
    public String toString() {
        return "NttDataEngineResult [lKeyWordResults=" + this.lKeyWordResults + ", lDependResults=" + this.lDependResults + ", lSenseResults="
                + this.lSenseResults + "]";
    }

    public void updateKeyWordResult(JNINttDataEngine jniEngines, NTTDataEngine mode) {

        // reorder keywords by offsets
        TreeMap<Integer, KeyWordResult> mapOffsetToKeyWord = new TreeMap<Integer, KeyWordResult>();
        // Keywords that share an offset collapse to one entry, the last one iterated, because
        // TreeMap.put replaces the earlier value; the map's ascending key order drives the merge.
        Iterator<KeyWordResult> keywordIt = this.lKeyWordResults.iterator();
        while (keywordIt.hasNext()) {
            KeyWordResult keyword = keywordIt.next();
            mapOffsetToKeyWord.put(keyword.keyword_offset, keyword);
        }

        // Any mode other than ENGINE_SENSE takes the dependency merge.
        if (mode.equals(NTTDataEngine.ENGINE_SENSE))
            updateKeyWordResultWithSense(jniEngines, mapOffsetToKeyWord);
        else
            updateKeyWordResultWithDepend(jniEngines, mapOffsetToKeyWord);
    }

    private void updateKeyWordResultWithSense(JNINttDataEngine jniEngines, TreeMap<Integer, KeyWordResult> mapOffsetToKeyWord) {

        List<KeyWordResult> lKeyWordResultsMerged = new ArrayList<KeyWordResult>();

        // reorder objects by offsets
        TreeMap<Integer, Object> mapOffsetToSenseResult = new TreeMap<Integer, Object>();
        // Each SenseResult is put unconditionally at its own offset, while an object is put only
        // where no entry exists yet, so a sense offset beats an object at the same offset
        // whichever was seen first; of two senses at one offset, the later is kept.
        Iterator<SenseResult> senseIt = this.lSenseResults.iterator();
        while (senseIt.hasNext()) {
            SenseResult sense = senseIt.next();
            mapOffsetToSenseResult.put(sense.sense_offset, sense);
            Iterator<SenseObjectResult> objectIt = sense.getObjects().iterator();
            while (objectIt.hasNext()) {
                SenseObjectResult senseObjectResult = objectIt.next();
                if (!mapOffsetToSenseResult.containsKey(senseObjectResult.object_offset)) // keep predominant sense only
                    mapOffsetToSenseResult.put(senseObjectResult.object_offset, senseObjectResult);
            }
        }

        // Two-pointer merge over the ascending offsets of both maps; endOfSenseOffset is the end
        // of the last SenseResult span emitted. Example: keywords at 0, 5 and 7, a sense at 5 with
        // length 6, and an object at 20. Keyword 0 is added; keyword 5 matches, is updated with
        // the sense and sets the end to 11; keyword 7 is dropped because 11 > 7; the object at 20
        // becomes a new keyword.
        Iterator<Integer> keywordOffsetIt = mapOffsetToKeyWord.keySet().iterator();
        Iterator<Integer> senseOffsetIt = mapOffsetToSenseResult.keySet().iterator();
        Integer endOfSenseOffset = 0;

        Integer keywordOffset = doShift(keywordOffsetIt); // return next() or Integer.MAX_VALUE if NoSuchElement
        Integer senseOffset = doShift(senseOffsetIt);

        // Integer.MAX_VALUE marks an exhausted iterator, so the loop runs until both iterators are
        // drained; a real offset equal to Integer.MAX_VALUE would be taken as exhausted and never
        // merged.
        while (keywordOffset < Integer.MAX_VALUE || senseOffset < Integer.MAX_VALUE) {

            log.debug("keywordOffset=" + keywordOffset + " senseOffset=" + senseOffset + " endOfSenseOffset=" + endOfSenseOffset);
            // CASE 1
            if (keywordOffset.intValue() == senseOffset.intValue()) {// add common keyword
                KeyWordResult keyword = mapOffsetToKeyWord.get(keywordOffset);
                Object sense = mapOffsetToSenseResult.get(senseOffset);
                keyword.update(sense);
                lKeyWordResultsMerged.add(keyword);
                log.debug("add common keyword/sense=" + keyword);

                // Only a top-level SenseResult has a span that suppresses later keywords; a match
                // on a SenseObjectResult leaves endOfSenseOffset unchanged.
                if (sense instanceof SenseResult) {
                    final SenseResult realSenseObject = (SenseResult) sense;
                    endOfSenseOffset = realSenseObject.sense_offset + realSenseObject.sense_length;
                }
                keywordOffset = doShift(keywordOffsetIt);
                senseOffset = doShift(senseOffsetIt);
                continue;
            }

            // CASE 2 and 3
            if (keywordOffset < senseOffset) { // CASE 2
                // The keyword is kept only if it starts at or after the end of the last emitted
                // sense span; otherwise it lies inside that span and is skipped, though the
                // keyword iterator still advances.
                if (endOfSenseOffset <= keywordOffset) {// add keyword
                    KeyWordResult keyword = mapOffsetToKeyWord.get(keywordOffset);
                    lKeyWordResultsMerged.add(keyword);
                    log.debug("add keyword=" + keyword);
                }
                keywordOffset = doShift(keywordOffsetIt);
                continue;
            }
            // CASE 3
            // add sense as keyword
            Object sense = mapOffsetToSenseResult.get(senseOffset);
            // Reached when the sense offset is lower, including after all keywords are used up;
            // the new keyword is an inner instance of the engine and is filled by update from the
            // sense or the object.
            KeyWordResult newKeyWord = jniEngines.new KeyWordResult();
            newKeyWord.update(sense);
            lKeyWordResultsMerged.add(newKeyWord);
            log.debug("add sense as keyword=" + newKeyWord);
            if (sense instanceof SenseResult) {
                final SenseResult realSenseObject = (SenseResult) sense;
                endOfSenseOffset = realSenseObject.sense_offset + realSenseObject.sense_length;
            }
            senseOffset = doShift(senseOffsetIt);

        }
        this.lKeyWordResults = lKeyWordResultsMerged;
    }

    /**
     * Gives the next offset, or Integer.MAX_VALUE once the iterator is empty, so the merge loops
     * can compare offsets without hasNext checks.
     */
    private Integer doShift(Iterator<Integer> offsetIt) {
        Integer offset = Integer.MAX_VALUE;
        if (offsetIt.hasNext())
            offset = offsetIt.next();
        return offset;
    }

    private void updateKeyWordResultWithDepend(JNINttDataEngine jniEngines, TreeMap<Integer, KeyWordResult> mapOffsetToKeyWord) {

        List<KeyWordResult> lKeyWordResultsMerged = new ArrayList<KeyWordResult>();
        // Predicates and relatives are both put unconditionally, so when two share an offset the
        // one iterated last is kept, unlike the sense merge, which protects existing entries.
        TreeMap<Integer, Object> mapOffsetToDependResult = new TreeMap<Integer, Object>();
        Iterator<DependResult> dependIt = this.lDependResults.iterator();
        while (dependIt.hasNext()) {
            DependResult depend = dependIt.next();
            mapOffsetToDependResult.put(depend.predicate_offset, depend);
            Iterator<DependRelativeResult> objectIt = depend.getRelatives().iterator();
            while (objectIt.hasNext()) {
                DependRelativeResult dependRelativeResult = objectIt.next();
                mapOffsetToDependResult.put(dependRelativeResult.relative_offset, dependRelativeResult);
            }
        }

        // Same merge as the sense version, with a DependResult's predicate span (offset plus
        // length) in the role of the sense span; relatives never move endOfDependOffset.
        Iterator<Integer> keywordOffsetIt = mapOffsetToKeyWord.keySet().iterator();
        Iterator<Integer> dependOffsetIt = mapOffsetToDependResult.keySet().iterator();
        Integer endOfDependOffset = 0;

        Integer keywordOffset = doShift(keywordOffsetIt); // return next() or Integer.MAX_VALUE if NoSuchElement
        Integer dependOffset = doShift(dependOffsetIt);

        while (keywordOffset < Integer.MAX_VALUE || dependOffset < Integer.MAX_VALUE) {

            log.debug("keywordOffset=" + keywordOffset + " senseOffset=" + dependOffset + " endOfSenseOffset=" + endOfDependOffset);
            // CASE 1
            if (keywordOffset.intValue() == dependOffset.intValue()) {// add common keyword
                KeyWordResult keyword = mapOffsetToKeyWord.get(keywordOffset);
                Object depend = mapOffsetToDependResult.get(dependOffset);
                keyword.update(depend);
                lKeyWordResultsMerged.add(keyword);
                log.debug("add common keyword/depend=" + keyword);

                if (depend instanceof DependResult) {
                    final DependResult realSenseObject = (DependResult) depend;
                    endOfDependOffset = realSenseObject.predicate_offset + realSenseObject.predicate_length;
                }
                keywordOffset = doShift(keywordOffsetIt);
                dependOffset = doShift(dependOffsetIt);
                continue;
            }

            // CASE 2 and 3
            if (keywordOffset < dependOffset) { // CASE 2
                if (endOfDependOffset <= keywordOffset) {// add keyword
                    KeyWordResult keyword = mapOffsetToKeyWord.get(keywordOffset);
                    lKeyWordResultsMerged.add(keyword);
                    log.debug("add keyword=" + keyword);
                }
                keywordOffset = doShift(keywordOffsetIt);
                continue;
            }
            // CASE 3
            // add depend as keyword
            Object depend = mapOffsetToDependResult.get(dependOffset);
            KeyWordResult newKeyWord = jniEngines.new KeyWordResult();
            newKeyWord.update(depend);
            lKeyWordResultsMerged.add(newKeyWord);
            log.debug("add depend as keyword=" + newKeyWord);
            if (depend instanceof DependResult) {
                final DependResult realSenseObject = (DependResult) depend;
                endOfDependOffset = realSenseObject.predicate_offset + realSenseObject.predicate_length;
            }
            dependOffset = doShift(dependOffsetIt);

        }
        this.lKeyWordResults = lKeyWordResultsMerged;

    }

    /**
     * Overrides the part of speech of each current keyword whose keyword_disp is a key in the
     * user-forced type map and sets isupdate; other keywords are left as they are. It works on
     * whatever list is current, so a call after a merge also reaches keywords created from senses
     * or dependencies.
     */
    public void updateKeyWordResult(TextAnalyzerNttData textAnalyzerNttData) {
        Map<String, Integer> keywordToType = textAnalyzerNttData.getUserForcedTypes();
        for (KeyWordResult keyword : this.lKeyWordResults) {
            Integer pos = keywordToType.get(keyword.keyword_disp);
            if (pos != null) {
                keyword.keyword_part_of_speech = pos;
                keyword.isupdate = true;
            }
        }
    }
}
