/*
 * Turns per-paragraph results from an NTT Data engine into extraction records: keyword results
 * become XtrRecords merged with structured-type matches, and either sense or dependency results
 * become multi-slot TLA records. Each iterator walks the paragraph result list in step with the
 * list of paragraph start offsets. It converts engine offsets and lengths by halving them, then
 * adds the paragraph start to get document positions. Lead terms and types come from maps held by
 * the analyzer's text analyzer: a concept maps to its lead, and the lead can map to a type that
 * replaces the part-of-speech name. Each iterator's hasNext computes and caches the next record,
 * and next only hands it out.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.NonLingRecord;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextApplier;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTypeElem;
import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.tla.TLARecordMultiSlots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XtrResultNttData extends XtrResult {
	private static final Logger log = LogManager.getLogger(XtrResultNttData.class
			.getName());
	/**
	 * Language code copied into every XtrRecord built by the keyword and structured-type
	 * iterators.
	 */
	private String docLang;
	private  StructuredTextApplier structuredTextApplier;
	/**
	 * One engine result per paragraph, read in the same order as lparagraphOffsets, so both lists
	 * must describe the same paragraphs.
	 */
	private List<NttDataEngineResult> lParagraphNttDataEngineResults;
	private DocAnalyzerNttData docAnalyzer;
	/**
	 * Start position of each paragraph in the detagged text, added to every paragraph-relative
	 * engine position.
	 */
	List<Integer> lparagraphOffsets = null;

	public XtrResultNttData(String docLang,
			List<NttDataEngineResult> lParagraphNttDataEngineResults,
			StructuredTextApplier structuredTextApplier,
			DocAnalyzerNttData docAnalyzerNttData) {
		this.docLang = docLang;
		this.structuredTextApplier = structuredTextApplier;
		this.lParagraphNttDataEngineResults = lParagraphNttDataEngineResults;
		this.docAnalyzer = docAnalyzerNttData;
		// With no analyzer there is a single offset 0, so only one paragraph of results can be
		// walked; a second switch would find the offset iterator exhausted.
		if (docAnalyzer  == null) {
			// No NTT Data analyzer, single paragraph starting at 0
			lparagraphOffsets = new ArrayList<Integer>();
			lparagraphOffsets.add(0);
		} else {
			lparagraphOffsets = docAnalyzer.getDetaggedParagraphOffsets();
		}
	}

	@Override
	public Iterator<String> getTokenRecords() {
		return null;
	}

	@Override
	public Iterator<XtrRecordApi> getXtrRecords() {
		return new XtrRecordIterator();
	}

	@Override
	public Iterator<TLARecord> getTLARecords() {
		// Sense records are chosen only when an analyzer exists and its engine has the sense
		// engine activated; every other case, including a null analyzer, yields dependency
		// records.
		if (this.docAnalyzer != null && this.docAnalyzer.getTextAnalyzer().getNttDataEngine().isEngineActivated(NttDataEngine.NTTDataEngine.ENGINE_SENSE)) {
			return new TLASenseRecordIterator();
		} else {
			return new TLADependRecordIterator();
		}
		
	}


	@Override
	public Iterator<XtrRecordApi> getTLAConcepts() {
		
		return null;
	}

	@Override
	public Iterator<NonLingRecord> getNonLingRecords() {
		return null;
	}

	@Override
	public Iterator<String> getSentenceRecords() {
		return null;
	}

	@Override
	public String getDetaggedText() {
		// Without an analyzer there is no document text, so an empty string is returned.
		if (docAnalyzer == null) {
			return "";
		}
		return docAnalyzer.getDocText();
	}

	@Override
	public DocSummary getDocSummary() {
		return null;
	}

	/**
	 * Ignores form and halves len with integer division, so 8 gives 4 and 7 gives 3; callers halve
	 * engine offsets the same way so positions and lengths share one scale.
	 */
	protected static int getRealLength(String form, int len) {
		return len/2;
	}
	
	/**
	 * Returns the lead mapped to concept, or concept itself when there is no follow-to-lead map or
	 * no entry for it.
	 */
	private String getLead(String concept) {
		HashMap<String, String> mapFollowToLead = docAnalyzer.getTextAnalyzer().getFollowLeadMap(); 
		
		if (mapFollowToLead != null) {
			String lead = mapFollowToLead.get(concept);
			if (lead != null)
				return lead;
		}
		return concept;
	}
	
	/**
	 * The type is looked up by the concept's lead, not the concept: if the follow map sends "car"
	 * to "automobile" and the lead map holds "automobile" to "VEHICLE", getType("car", d) returns
	 * "VEHICLE"; otherwise defaultType is returned.
	 */
	private String getType(String concept, String defaultType) {
		String type = null;
		HashMap<String, String> mapleadToType = docAnalyzer.getTextAnalyzer().getLeadTypeMap(); 
		
		if (mapleadToType != null) {
			String lead = getLead(concept);
			type = mapleadToType.get(lead);
			if (type != null)
				return type;
		}
		return defaultType;
	}
	
	
	/**
	 * Merges two position-ordered streams, engine keywords and structured-type elements, emitting
	 * whichever starts first; a structured element wins ties and drops the keywords that start
	 * inside it.
	 */
	public class XtrRecordIterator implements Iterator<XtrRecordApi> {
		Iterator<JNINttDataEngine.KeyWordResult> keyWordResultIt = null; // keyword Iterator
		private Iterator<NttDataEngineResult> lParagraphNttDataEngineResultsIt = null;; // paragraph
																			// iterator
		private Iterator<StructuredTypeElem> structuredTypeElemItr;
		/**
		 * One-record lookahead buffers, one per stream; null means the stream must be read again
		 * on the next hasNext.
		 */
		private XtrRecord xtrRecordStructuredType = null;
		private XtrRecord xtrRecord = null;   // xtrRecord concept previously read;
		/**
		 * Last keyword record emitted, used to skip later keywords that end at or before its end.
		 */
		private XtrRecord previousXtrRecord = null;
		private XtrRecord ouputRecord = null; // last record to be outputed

		/**
		 * True once ouputRecord has been handed out by next, so hasNext must compute a fresh
		 * record.
		 */
		private boolean consumed = true;
		private Iterator<Integer> lparagraphOffsetsIterator = null;
		private Integer paragraphOffsetStart;

		XtrRecordIterator() {
			lparagraphOffsetsIterator = lparagraphOffsets.iterator();
			if (lParagraphNttDataEngineResults != null) {
				lParagraphNttDataEngineResultsIt = lParagraphNttDataEngineResults
						.iterator();
				// Loads the first paragraph's offset and keyword iterator, so the result list must
				// hold at least one entry.
				switchNextParagraphWexResults(); // Need to init keyWordResultIt
			}
			if (structuredTextApplier != null)
				this.structuredTypeElemItr = structuredTextApplier.getTypedElements();

		}

		/**
		 * Advances the offset iterator and the paragraph iterator together, keeping
		 * paragraphOffsetStart matched to the paragraph that keyWordResultIt reads.
		 */
		private void switchNextParagraphWexResults() {
			// switch to next paragraph
			paragraphOffsetStart = lparagraphOffsetsIterator.next();
			NttDataEngineResult paragraphNttDataEngineResult = this.lParagraphNttDataEngineResultsIt
					.next();
			keyWordResultIt = paragraphNttDataEngineResult.getlKeyWordResults()
					.iterator();

		}

		@Override
		public boolean hasNext() {
			// Repeated hasNext calls without next keep returning the cached record instead of
			// advancing.
			if (!consumed) {
				return true;
			}
			if (xtrRecordStructuredType == null) {
				xtrRecordStructuredType = getNextStructuredType();
			}
			if (xtrRecord == null) {
				xtrRecord = getNextXtrRecord();
			}
			
			// Need to decide which one is first -> remove later the other one whose start oveloaps the first..
			if (xtrRecordStructuredType == null && xtrRecord == null) {
				return false;
			} else if (xtrRecordStructuredType == null && xtrRecord != null) {
				ouputRecord = xtrRecord;
				xtrRecord = null;
				consumed = false;
				return true;

			} else if (xtrRecord == null && xtrRecordStructuredType != null) {
				ouputRecord = xtrRecordStructuredType;
				xtrRecordStructuredType = null;
				consumed = false;
				return true;
			} else if (xtrRecord.getOffsetBegin() < xtrRecordStructuredType.getOffsetBegin() ) {
				ouputRecord = xtrRecord;
				xtrRecord = null;
				consumed = false;
				return true;
			} else {
				ouputRecord = xtrRecordStructuredType;
				// Must run before the buffer is cleared because it reads the element's end; with
				// an element spanning 10 to 20, keywords starting at 12 or 20 are dropped and one
				// at 21 is kept.
				shiftXtrRecord(xtrRecordStructuredType.getOffsetEnd());
				xtrRecordStructuredType = null;
				consumed = false;
				return true;
			}
			


		}
		private void shiftXtrRecord(int offsetEnd) {
		    // remove all xtr record that are included in the structured types
			if (xtrRecord == null)
				xtrRecord = getNextXtrRecord();
		    while (xtrRecord != null && xtrRecord.getOffsetBegin() <= xtrRecordStructuredType.getOffsetEnd()) {
		    	xtrRecord = getNextXtrRecord();
		    }
		}

		@Override
		public XtrRecord next() {
			// Does not compute anything, so calling it without hasNext returns the previously
			// output record again.
			consumed = true;
			return ouputRecord;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");

		}

		private XtrRecord getNextXtrRecord() {
			// Null when no paragraph result list was supplied.
			if (keyWordResultIt == null)
				return null;
			// Need to switch to next paragraph ?
			while (!keyWordResultIt.hasNext()
					&& lParagraphNttDataEngineResultsIt.hasNext()) {
				// Skips paragraphs that have no keywords.
				switchNextParagraphWexResults();
			}
			// Also moves past empty paragraphs reached after earlier keywords were consumed.
			while (keyWordResultIt.hasNext() || lParagraphNttDataEngineResultsIt.hasNext()) {
				if (!keyWordResultIt.hasNext()) {
					switchNextParagraphWexResults();
					continue;
				}
				JNINttDataEngine.KeyWordResult keyWordResult = keyWordResultIt.next();
				int realLen = getRealLength(keyWordResult.keyword_disp,
						keyWordResult.keyword_length);

				// Offset 20 and length 6 give begin 10 and end 13, still relative to the paragraph
				// start.
				int beginIndex = keyWordResult.keyword_offset / 2;
				// The overlap test compares the absolute end against the previous record's end: if
				// the previous record ends at 30, a candidate ending at 28 is skipped and one
				// ending at 31 is kept.
				int endIndex = beginIndex + realLen;
				
				
				// Need to manage overlapping
				// If the current distance overlap a previous distance, continue the loop. It works because distance are always sorted according to the starting offset.
				if (previousXtrRecord  == null || previousXtrRecord .getOffsetEnd() < paragraphOffsetStart + endIndex ) {
					// we could output the current match. However, need to check if it matches structured type
					String typeName = null;
					// The sense type part-of-speech string is preferred over the numeric part of
					// speech when present.
					if (keyWordResult.sensetypePoses != null) {
						// TODO replace 2 decimal separated part of speeches by the combination (function)
						typeName = docAnalyzer.getTextAnalyzer().getNttDataTypes().getNameFromPos(keyWordResult.sensetypePoses);
						
					} else {
						int part_of_speech = keyWordResult.keyword_part_of_speech;
						typeName = docAnalyzer.getTextAnalyzer().getNttDataTypes().getNameFromPos(part_of_speech);
					}
					
					//TODO For the moment leadterm = concept, if the user did not decided to
					//fille an optional lead term
					String concept = keyWordResult.keyword_disp;
					String leadterm = null;
					
					// Without a follow map leadterm stays null, so the record's lem is null; with
					// one it is the lead or the concept itself.
					if (docAnalyzer.getTextAnalyzer().getFollowLeadMap() != null) {
						leadterm =  getLead(keyWordResult.keyword_disp);
					}
					
					// A type from the lead-to-type map replaces the part-of-speech name.
					typeName =  getType(keyWordResult.keyword_disp, typeName);

				
					// isValidMatch receives paragraph-relative positions here, while the record
					// stores them with paragraphOffsetStart added.
					if (((structuredTextApplier == null) || structuredTextApplier
							.isValidMatch(beginIndex, endIndex))) {
						// output a keyword
						XtrRecord rec = new XtrRecord();
						// Positions and count are stored as strings; begin and end become absolute
						// by adding the paragraph start.
						rec.init(concept,
								Integer.toString(paragraphOffsetStart + beginIndex),
								Integer.toString(paragraphOffsetStart + endIndex),
								docLang, "1" /* count */, typeName/*tag*/,
								leadterm/* lem */, "0" /* originaltag */, "" /* originallem */);
						rec.setInflected(false);
						// Updated only when a record is emitted, so skipped keywords never move
						// the overlap boundary.
						previousXtrRecord = rec;
						return rec;
					} else {
						// Skip keyword that overlap a structure type.
						continue;
					}
				} else {
					// skip any TLA that overlaps a previous TLA
					continue;
				}



			}
			// Reached once every paragraph's keywords are used up.
			return null;

		}

		/**
		 * Element positions are shifted by the paragraph start that the keyword stream currently
		 * holds, and the form is lower-cased.
		 */
		private XtrRecord getNextStructuredType() {
			if (structuredTypeElemItr != null && structuredTypeElemItr.hasNext()) {
				StructuredTypeElem x = this.structuredTypeElemItr.next();

				XtrRecord rec = new XtrRecord();
				
				rec.init(x.getForm().toLowerCase(), Integer.toString(paragraphOffsetStart+x.getCleansedStart()), Integer.toString(paragraphOffsetStart+x.getCleansedEnd()), docLang, "1", x.getTypeName(), null, "0", "");
				return rec;
				
			} else {
				return null;
			}
		}

	}
	
	/**
	 * Builds one multi-slot record per sense result: the first slot is the sense itself, then one
	 * slot per attached object, all at absolute positions.
	 */
	public class TLASenseRecordIterator implements Iterator<TLARecord> {
		private Iterator<NttDataEngineResult> lParagraphNttDataEngineResultsIt = null;
		Iterator<JNINttDataEngine.SenseResult> senseResultIt = null; // sense Iterator
		TLARecord tlaRecord = null;
		TLARecord previousTlaRecord = null;
		int  currentOffset = 0;
		
		boolean consumed = true;
		private Iterator<Integer> lparagraphOffsetsIterator;
		private Integer paragraphOffsetStart;

		TLASenseRecordIterator() {
			lparagraphOffsetsIterator = lparagraphOffsets.iterator();
			if (lParagraphNttDataEngineResults != null) {
				lParagraphNttDataEngineResultsIt = lParagraphNttDataEngineResults
						.iterator();
				// Loads the first paragraph, so the result list must hold at least one entry.
				switchNextParagraphResults(); // Need to init senseResultIt
			}

		}

		private void switchNextParagraphResults() {
			// switch to next paragraph
			paragraphOffsetStart = lparagraphOffsetsIterator.next();
			NttDataEngineResult paragraphNttDataEngineResult = this.lParagraphNttDataEngineResultsIt
					.next();
			// TODO Test if this paragraph has TLA

			senseResultIt = paragraphNttDataEngineResult.getlSenseResults()
					.iterator();

		}

		@Override
		public boolean hasNext() {
			// No paragraph result list means no records.
			if (senseResultIt == null)
				return false;
			if (!consumed) {
				return true;
			}
			// hasNext does the fetching and caches the record in tlaRecord until next hands it
			// out.
			tlaRecord = getNextTlaRecord();
			if (tlaRecord != null) {
				consumed = false;
				return true;
			} else {
				return false;
			}

		}

		@Override
		public TLARecord next() {
			consumed = true;
			return tlaRecord;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}

		private TLARecord getNextTlaRecord() {
			// Need to switch to next paragraph ?
			while (!senseResultIt.hasNext()
					&& lParagraphNttDataEngineResultsIt.hasNext()) {
				switchNextParagraphResults();
			}
			
			while (senseResultIt.hasNext() || lParagraphNttDataEngineResultsIt.hasNext()) {
				if (!senseResultIt.hasNext()) {
					switchNextParagraphResults();
					continue;
				}
				JNINttDataEngine.SenseResult senseResult = senseResultIt.next();
				int realLen = getRealLength(senseResult.sense_disp,
						senseResult.sense_length);
				
				// Unlike the keyword path, positions are made absolute before they go to
				// isValidMatch.
				int beginIndex = paragraphOffsetStart + senseResult.sense_offset/2;
				int endIndex = paragraphOffsetStart + senseResult.sense_offset/2 + realLen;

				// we could output the current match if it is valid. However, need first to check if it matches structured type
				if (((structuredTextApplier == null) || structuredTextApplier
						.isValidMatch(beginIndex, endIndex))) {
					// A sense with objects gets extra slots; one without objects gets only the
					// sense slot.
					if (senseResult.getObjects().size() > 0) { // concatenate all objects in a list of followers
						// create a multiSlot record
						
						List<JNINttDataEngine.SenseObjectResult> lSenseObjects = senseResult.getObjects();
						Iterator<JNINttDataEngine.SenseObjectResult> x = lSenseObjects.iterator();
						// The type key joins the estimation and sensibility types with "+", so
						// values A and B give "A+B".
						String poses = senseResult.sense_estimation_type + "+" + senseResult.sense_sensibility_type;
						String typeName = docAnalyzer.getTextAnalyzer().getNttDataTypes().getNameFromPos(poses);
						log.debug("Create TLA Slot: poses=" + poses + " typeName="+ typeName + "match="+senseResult.sense_disp);
						// Header and first slot both use the lead and resolved type of sense_disp.
						tlaRecord = new TLARecordMultiSlots("NTTData", getType(senseResult.sense_disp, typeName) , getLead(senseResult.sense_disp),  beginIndex,  endIndex,  "1");
						tlaRecord.addSlot(getLead(senseResult.sense_disp), getType(senseResult.sense_disp, typeName), beginIndex, endIndex);
						while (x.hasNext()) {
							JNINttDataEngine.SenseObjectResult senseObject = x.next();
							int realObjLen = getRealLength(senseObject.object_disp, senseObject.object_length);
						
							// Object positions use the same halving and the same paragraph start
							// as the sense.
							int objectBeginIndex = paragraphOffsetStart + senseObject.object_offset/2;
							int objectEndIndex = paragraphOffsetStart + senseObject.object_offset/2 + realObjLen;
							
							String objectTypeName = docAnalyzer.getTextAnalyzer().getNttDataTypes().getNameFromPos(senseObject.object_part_of_speech);
							tlaRecord.addSlot(getLead(senseObject.object_disp), getType(senseObject.object_disp, objectTypeName), objectBeginIndex, objectEndIndex);
						}
						// Records the end of the emitted sense.
						this.currentOffset = endIndex;
						return tlaRecord;
				
					} else {
						String poses = senseResult.sense_estimation_type + "+" + senseResult.sense_sensibility_type;
						String typeName = docAnalyzer.getTextAnalyzer().getNttDataTypes().getNameFromPos(poses);
						// This local shadows the field, but hasNext stores the returned value in
						// the field anyway.
						TLARecord tlaRecord = new TLARecordMultiSlots("NTTData", getType(senseResult.sense_disp, typeName), getLead(senseResult.sense_disp),  beginIndex,  endIndex,  "1");
						tlaRecord.addSlot(getLead(senseResult.sense_disp), getType(senseResult.sense_disp, typeName), beginIndex, endIndex);
						return tlaRecord;
					}
					

			
				} else {
					// Skip tla that overlap a structure type.
					continue;
				}
						
		}
			// Reached once every paragraph's senses are used up.
			return null;

		}
	}
	
	/**
	 * Same walk as the sense iterator over dependency results: the predicate fills the first slot
	 * and each relative adds a slot.
	 */
	public class TLADependRecordIterator implements Iterator<TLARecord> {
		private Iterator<NttDataEngineResult> lParagraphNttDataEngineResultsIt = null;
		Iterator<JNINttDataEngine.DependResult> dependResultIt = null; // dependency Iterator
		TLARecord tlaRecord = null;
		TLARecord previousTlaRecord = null;
		int  currentOffset = 0;
		
		boolean consumed = true;
		private Iterator<Integer> lparagraphOffsetsIterator;
		private Integer paragraphOffsetStart;

		TLADependRecordIterator() {
			lparagraphOffsetsIterator = lparagraphOffsets.iterator();
			if (lParagraphNttDataEngineResults != null) {
				lParagraphNttDataEngineResultsIt = lParagraphNttDataEngineResults
						.iterator();
				// Loads the first paragraph, so the result list must hold at least one entry.
				switchNextParagraphResults(); // Need to init dependResultIt
			}

		}

		private void switchNextParagraphResults() {
			// switch to next paragraph
			paragraphOffsetStart = lparagraphOffsetsIterator.next();
			NttDataEngineResult paragraphNttDataEngineResult = this.lParagraphNttDataEngineResultsIt
					.next();
				
			dependResultIt = paragraphNttDataEngineResult.getlDependResults()
					.iterator();

		}

		@Override
		public boolean hasNext() {
			// No paragraph result list means no records.
			if (dependResultIt == null)
				return false;
			if (!consumed) {
				return true;
			}
			tlaRecord = getNextTlaRecord();
			if (tlaRecord != null) {
				consumed = false;
				return true;
			} else {
				return false;
			}

		}

		@Override
		public TLARecord next() {
			consumed = true;
			return tlaRecord;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}

		private TLARecord getNextTlaRecord() {
			// Need to switch to next paragraph ?
			while (!dependResultIt.hasNext()
					&& lParagraphNttDataEngineResultsIt.hasNext()) {
				switchNextParagraphResults();
			}
			
			// Keeps switching paragraphs until a dependency is found or all paragraphs are used
			// up.
			while (dependResultIt.hasNext() || lParagraphNttDataEngineResultsIt.hasNext()) {
				if (!dependResultIt.hasNext()) {
					switchNextParagraphResults();
					continue;
				}
				JNINttDataEngine.DependResult dependResult = dependResultIt.next();
				int realLen = getRealLength(dependResult.predicate_disp,
						dependResult.predicate_length);
				
				// Positions are made absolute before they go to isValidMatch.
				int beginIndex = paragraphOffsetStart + dependResult.predicate_offset/2;
				int endIndex = paragraphOffsetStart + dependResult.predicate_offset/2 + realLen;

				// we could output the current match if it is valid. However, need first to check if it matches structured type
				if (((structuredTextApplier == null) || structuredTextApplier
						.isValidMatch(beginIndex, endIndex))) {
					if (dependResult.getRelatives().size() > 0) { // concatenate all relatives in a list of followers
						// create a multiSlot record
						
						List<JNINttDataEngine.DependRelativeResult> lDependRelatives = dependResult.getRelatives();
						Iterator<JNINttDataEngine.DependRelativeResult>x = lDependRelatives.iterator();
						// Here the type comes from the predicate's numeric part of speech, not
						// from a combined key.
						String typeName = docAnalyzer.getTextAnalyzer().getNttDataTypes().getNameFromPos(dependResult.predicate_part_of_speech);
						tlaRecord = new TLARecordMultiSlots("NTTData", getType(dependResult.predicate_disp, typeName), getLead(dependResult.predicate_disp),  beginIndex,  endIndex,  "1");
						tlaRecord.addSlot(getLead(dependResult.predicate_disp), getType(dependResult.predicate_disp, typeName), beginIndex, endIndex);
						while (x.hasNext()) {
							JNINttDataEngine.DependRelativeResult dependRelative = x.next();
							int realRelativeLen = getRealLength(dependRelative.relative_disp, dependRelative.relative_length);
						
							// Relative positions use the same halving and paragraph start as the
							// predicate.
							int relativeBeginIndex = paragraphOffsetStart + dependRelative.relative_offset/2;
							int relativeEndIndex = paragraphOffsetStart + dependRelative.relative_offset/2 + realRelativeLen;
							
							String relativeTypeName = docAnalyzer.getTextAnalyzer().getNttDataTypes().getNameFromPos(dependRelative.relative_part_of_speech);
							tlaRecord.addSlot(getLead(dependRelative.relative_disp), getType(dependRelative.relative_disp, relativeTypeName), relativeBeginIndex, relativeEndIndex);
						}
						// Records the end of the emitted predicate.
						this.currentOffset = endIndex;
						return tlaRecord;
				
					} else {
						String typeName = docAnalyzer.getTextAnalyzer().getNttDataTypes().getNameFromPos(dependResult.predicate_part_of_speech);
						// The local shadows the field; hasNext stores the returned value in it.
						TLARecord tlaRecord = new TLARecordMultiSlots("NTTData", getType(dependResult.predicate_disp, typeName), getLead(dependResult.predicate_disp),  beginIndex,  endIndex,  "1");
						tlaRecord.addSlot(getLead(dependResult.predicate_disp), getType(dependResult.predicate_disp, typeName), beginIndex, endIndex);
						return tlaRecord;
					}
					

			
				} else {
					// Skip tla that overlap a structure type.
					continue;
				}
						
		}
			// Reached once every paragraph's dependencies are used up.
			return null;

		}
	}

}
