package com.ibm.spss.textanalytics.extractor.systemt;

import com.ibm.avatar.algebra.datamodel.AbstractTupleSchema;
import com.ibm.avatar.algebra.datamodel.FieldGetter;
import com.ibm.avatar.algebra.datamodel.FieldType;
import com.ibm.avatar.algebra.datamodel.Span;
import com.ibm.avatar.algebra.datamodel.TLIter;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.DocAnalyzer;
import com.ibm.spss.textanalytics.extractor.NonLingRecord;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextApplier;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTypeElem;
import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.synorules.SynoRuleResult;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.tla.TLARecordMultiSlots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extraction Results from System T
 *
 */
public class XtrResultSystemT extends XtrResult {

   
	/** Log4j logger. */
	private static final Logger log = LogManager.getLogger(XtrResultSystemT.class.getName());

	/**
	 * Matches runs of one or more control or whitespace characters. Each run is replaced by a
	 * single space.
	 */
	final private Pattern patternStripBlanks = Pattern.compile("[\\p{Cntrl}\\p{Space}]+");

	/** Result from AQL extractor 
	key: of map is annotation_module.output_view
	**/
	Map<String, List<TupleList>> results = null;  // if null, then error

	/**
	 * Decides which offset ranges are valid matches and supplies structured typed elements. The
	 * iterators dereference it without a null check.
	 */
	StructuredTextApplier structuredTextApplier = null;
	
	DocAnalyzer docAnalyzer = null;
	
	/** Doc language **/
	String docLang = null;
	
	/** positions in characters from the detagged the documents paragraphs **/
	List<Integer>lparagraphOffsets = null;
		
	
	/**
	 * Constructor. 
	 */
	public XtrResultSystemT(String docLang,
			                 final Map<String, List<TupleList>> lresults,
			                 StructuredTextApplier structuredTextApplier,
			                 DocAnalyzer docAnalyzer
			                 
			                 ) {
		this.docLang = docLang;
		this.results = lresults;
		this.structuredTextApplier = structuredTextApplier;
		this.docAnalyzer = docAnalyzer;
		
		// Detagged paragraph offsets in characters
		lparagraphOffsets = this.docAnalyzer.getDetaggedParagraphOffsets();
	}
	
	/** True when the concepts view also contains pseudo terms **/
	private boolean bXtrRecordsWithPseudoTerm = false;
	/**
	 * Leaves results null, so every record getter returns an empty iterator and getDocSummary()
	 * returns an empty summary.
	 */
	public XtrResultSystemT() {
		
	}
	/**
	 * Returns an iterator which iterates over XtrRecord. 
	 * @return Iterator<XtrRecord> 
	 */
	@Override
	public Iterator<XtrRecordApi>getXtrRecords() {
		// A null results map marks an extraction error. An empty iterator is returned instead of
		// one that would fail on the missing map.
		if (this.results == null)  {
			ArrayList<XtrRecordApi> lempty = new ArrayList<>();
			return lempty.iterator();
		}
		return  new XtrRecordIterator();
	}
	
	@Override
	public Iterator<TLARecord> getTLARecords() {
		if (this.results == null)  {
			ArrayList<TLARecord> lempty = new ArrayList<TLARecord>();
			return lempty.iterator();
		}
		return  new TLARecordIterator();
	}
	
	@Override
	public Iterator<XtrRecordApi> getTLAConcepts() {
		if (this.results == null)  {
			ArrayList<XtrRecordApi> lempty = new ArrayList<>();
			return lempty.iterator();
		}
		return  new TLAConceptsIterator();
	}

	/**
	 * Returns an iterator which iterates over non lingware things patterns results. 
	 * @return Iterator<NonLingRecord> 
	 */
	@Override
	public Iterator<NonLingRecord> getNonLingRecords() {
		if (this.results == null)  {
			ArrayList<NonLingRecord> lempty = new ArrayList<NonLingRecord>();
			return lempty.iterator();
		}
		return  new NonLingRecordIterator();
	}

	/**
	 * Returns an iterator which iterates over tokens
	 * @return Iterator<String> 
	 */
	@Override
	public Iterator<String> getTokenRecords() {
		if (this.results == null)  {
			ArrayList<String> lempty = new ArrayList<String>();
			return lempty.iterator();
		}
		return  new TokenRecordIterator();
	}
	
	
	/**
	 * Returns an iterator which iterates over sentences
	 * @return Iterator<String> 
	 */
	@Override
	public Iterator<String> getSentenceRecords() {
		if (this.results == null)  {
			ArrayList<String> lempty = new ArrayList<String>();
			return lempty.iterator();
		}
		return  new SentenceIterator();
	}
	
	/**
	 * Returns a DocSummary object which contains informations over different aspects
	 * of a document: length of sentences in the document
	 * @return XtrResult.DocSummary
	 */
	@Override
	public DocSummary getDocSummary() {
		DocSummary result = new DocSummary();
		// With no results the summary keeps the defaults set by DocSummary.
		if (this.results == null)  {
			return result;
		}
		int len;
		for (Iterator<String> sentenceIt = this.getSentenceRecords(); sentenceIt.hasNext();) {
			String sentence = sentenceIt.next();
			len = sentence.length();
			result.nbSentences++;
			// TODO: check 5
			if (len < 5)
				result.nbVerySmallSentences++;
			// TODO: check 5000
			if (len > 5000)
				result.nbVeryBigSentences++;
			result.maxLen = (len > result.maxLen) ? len : result.maxLen;
			result.minLen = (len < result.minLen) ? len : result.minLen;
			// avgLen holds the running sum until it is divided below.
			result.avgLen += len;
		}
		// The guard avoids dividing by zero when the document has no sentences.
		if (result.nbSentences > 0)
			result.avgLen = result.avgLen / result.nbSentences;

		return result;
	}

	/**
	* Iterates on concepts
	*
	*/
	public class XtrRecordIterator implements Iterator<XtrRecordApi> {

		/** List of tupLists, each one is associated to think output view from system T  **/
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator = null;
		/** Current tuples result, associated to one (detagged) paragraaph **/
		private TupleList tups = null;
		/** Current iterator on tuples result, for a given paragraph **/
		private TLIter itr = null;
		/** Current Schema, for a given paragraph **/
		private AbstractTupleSchema schema = null;
		
		Iterator<StructuredTypeElem> structuredTypeElemItr = null;
		
		/** To stroe current Xtr record **/
		XtrRecord xtrRecord = null;
		/** To stroe current Xtr record for a structured type **/
		XtrRecord xtrRecordStructuredType = null;
		/** The record to return on call of  next() method **/
		XtrRecord ouputRecord = null;
		/**
		 * Starts as true so the first hasNext() fetches a record. next() returns whatever
		 * hasNext() last buffered and does not advance by itself, so callers must call hasNext()
		 * before every next().
		 */
		boolean consumed = true;
		
		
		/** List of paragraph offsets start in *chars**/
		private Iterator<Integer> lparagraphOffsetsIterator = null;
		
		/** current offset start of the paragraph **/
		private Integer paragraphOffsetStart;
		
		// ----------- construction --------------
		
		XtrRecordIterator() {		
			// --------  Concepts --------
			// 2 different case
			//    - pseudotems were done (took precedance), concepts+pseudotems view is returned
			//    - pseudotems were not done, concepts is returned
			ltups = results.get("pseudoterms.Final_ConceptsAndPseudoTerms");
			// The pseudo-term view takes precedence. The flag set here is read by
			// getNextXtrRecord() to choose which field carries the offsets.
			if (ltups == null) {
				ltups = results.get("concepts.Final_Concepts");
				bXtrRecordsWithPseudoTerm = false;
			} else {
				bXtrRecordsWithPseudoTerm = true;
			}
			
			
			lparagraphOffsetsIterator = lparagraphOffsets.iterator();
			
			// A view present in the results must hold at least one tuple list, since the first
			// paragraph is loaded here with next().
			if (ltups != null) {
				// get list of tuples, for each paragraph
				ltupsIterator = ltups.iterator();
				// Set current tupList(detagged paragraph) and associated iterator
				switchNextParagraphResults();
			}
			
			// -------- processStructured types
			structuredTypeElemItr = XtrResultSystemT.this.structuredTextApplier.getTypedElements();
			
		}

		/**
		 * Set current tupList(detagged paragraph) and associated iterator
		 */
		private void  switchNextParagraphResults() {
			// Tuple lists and paragraph offsets advance in lockstep, so the nth tuple list is read
			// against the nth detagged paragraph start. The offsets list must hold at least as
			// many entries as the view has tuple lists.
			tups = ltupsIterator.next();
			
			paragraphOffsetStart = lparagraphOffsetsIterator.next();

			schema = tups.getSchema();
			itr = tups.iterator();
		}
		
		//-----------  get concepts -----------------
		@Override
		public boolean hasNext() {

			// make sure xtrRecord is not consumed
			if (consumed == false) {
				return true;
			}
			
			// Search next structured type
			if (xtrRecordStructuredType == null) {
				xtrRecordStructuredType = getNextStructuredType();
			}
			
			// search next standard concept
			if (xtrRecord == null) {
				xtrRecord = getNextXtrRecord();
			}
			
			
			if ((xtrRecordStructuredType == null) && (xtrRecord == null)) {
				// consumed, for sure
				return false;
			}

			if (xtrRecordStructuredType == null) {
				ouputRecord = xtrRecord;
				xtrRecord = null;
				consumed = false;
				return true;				
			}
			
			if (xtrRecord == null) {
				ouputRecord = xtrRecordStructuredType;
				xtrRecordStructuredType = null;
				consumed = false;
				return true;				
			}

			// At this stage, both records are not null
			// record with the smallest offset is returned
			
			if (xtrRecord.getOffsetBegin() < xtrRecordStructuredType.getOffsetBegin()  ) {
				ouputRecord = xtrRecord;
				xtrRecord = null;
			} 
			else {
				ouputRecord = xtrRecordStructuredType;
				xtrRecordStructuredType = null;
			}
			
			consumed = false;
			return true;				
			
		}
		/**
		 * Returns next concept 
		 * 
		 */
		@Override
		public XtrRecord next() {
			consumed = true;
			return ouputRecord;				
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}
		
		/**
		 *  Returns Next concept 
		 *  @return next concept or null if document end
		 */
		private XtrRecord getNextXtrRecord() {
			if (ltupsIterator == null)
				return null;
				
			// Skips paragraphs whose tuple list is empty, so itr points at a paragraph with tuples
			// when one remains.
			while ((itr == null || itr.hasNext() == false) && ltupsIterator.hasNext()) {
				// Set current tupList(detagged paragraph) and associated iterator
				switchNextParagraphResults();
			}
				
			if (itr == null)
				return null;
				
			while (itr.hasNext() || ltupsIterator.hasNext()) {
				if (itr.hasNext() == false) {
					// Set current tupList(detagged paragraph) and associated iterator
					switchNextParagraphResults();
					continue;
				}
				Tuple tup = itr.next();
				/** Accessor for the field named concept **/
				FieldGetter<Span> conceptAccessor = schema.spanAcc("concept");
				
				String concept = conceptAccessor.getVal(tup).getText();
				int beginOffset;
				int endOffset;
			
				// With the pseudo-term view the position comes from the "span" field rather than
				// from the concept span.
				if (bXtrRecordsWithPseudoTerm) {
					FieldGetter<Span> spanConceptAccessor = schema.spanAcc("span");
					if ((spanConceptAccessor != null) && (spanConceptAccessor.getVal(tup))   != null) {
						// Span offsets are relative to their paragraph and are shifted to document
						// offsets. For example, a paragraph starting at 120 with a span 5..9 gives
						// 125..129.
						beginOffset = paragraphOffsetStart + spanConceptAccessor.getVal(tup).getBegin();
						endOffset =  paragraphOffsetStart +  spanConceptAccessor.getVal(tup).getEnd();
					}
					else {
						// Without a span the record gets a zero-length position at the paragraph
						// start.
						beginOffset = paragraphOffsetStart +  0;
						endOffset = paragraphOffsetStart +  0;
					}
				}
				else {
					beginOffset = paragraphOffsetStart + conceptAccessor.getVal(tup).getBegin();
					endOffset =  paragraphOffsetStart +   conceptAccessor.getVal(tup).getEnd();
				}
				FieldGetter<Text> typeNameAccessor = schema.textAcc("typeName");
				String typeName =  typeNameAccessor.getVal(tup).getText();
				

				// Optional fields. isInflected defaults to "0", so setInflected() receives false,
				// and lead stays null when the view lacks these columns.
				String isInflected = "0";
				if (schema.containsField("isInflected")) {
					FieldGetter<Text> isInflectedAccessor = schema.textAcc("isInflected");
					isInflected =  isInflectedAccessor.getVal(tup).getText();
				}
				
				String leadterm = null;
				if (schema.containsField("lead")) {
					FieldGetter<Text> leadAccessor = schema.textAcc("lead");
					leadterm =  leadAccessor.getVal(tup).getText();
				}
				
				// Abritrary limit to  100 characters
				concept = patternStripBlanks.matcher(concept).replaceAll(" ").toLowerCase();
				// Truncation runs after blanks are collapsed and the text is lowercased. For
				// example, a 130-character concept keeps only its first 100 characters.
				if (concept.length() > 100)
					concept = concept.substring(0, 100);
				SynoRuleResult result = null;
				// Matches rejected by the structured-text applier are dropped and the loop goes on
				// to the next tuple. A null return therefore means no accepted concept remains in
				// any paragraph.
				if (structuredTextApplier.isValidMatch(beginOffset, endOffset)) {
					XtrRecord rec = new XtrRecord();
					rec.init(concept, Integer.toString(beginOffset), Integer.toString(endOffset),
							docLang, "1", typeName, 
							leadterm, (result != null && result.isFullySubstitued) ? "1" : "0",
							"");
					rec.setInflected(isInflected.equals("1") );
					return rec;
				}
			}
			return null;
		}
		
		/**
		 *  Returns Next structured type, if any
		 *  @return next Xtr record of a typed element or null if none
		 */
		private XtrRecord  getNextStructuredType() {
			if (structuredTypeElemItr.hasNext()) {
				StructuredTypeElem x = structuredTypeElemItr.next();
				
				XtrRecord rec = new XtrRecord();
				// Structured-type offsets come from the applier as they are. No paragraph offset
				// is added to them, unlike concept offsets.
				rec.init(x.getForm().toLowerCase(), Integer.toString(x.getCleansedStart()),
						Integer.toString(x.getCleansedEnd()),
						docLang, "1", x.getTypeName(), 
						null, "0",
						"");
				return rec;
			}
			return null;
		}	
	}
	
	/**
	*  Iterates on the TLA records
	*
	*/
	public class TLARecordIterator implements Iterator<TLARecord> {

		/** List of tupLists, each one is associated to think output view from system T  **/
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator = null;
		/** Current tuples result, associated to one (detagged) paragraaph **/
		TupleList tups = null;
		/** Current iterator on tuples result, for a given paragraph **/
		TLIter itr = null;
		/** Current Schema, for a given paragraph **/
		AbstractTupleSchema schema = null;
		
		/** To stroe current Xtr record **/
		TLARecord tlaRecord = null;
		boolean consumed = false;
		
		/** List of paragraphs offsets start in *chars**/
		private Iterator<Integer> lparagraphOffsetsIterator;
		
		/** current paragraph offset start in *chars**/
		private Integer paragraphOffsetStart;
		
		// ----------- construction --------------
		
		TLARecordIterator() {		
			ltups = results.get("tla.Final_Tlas");
			
			lparagraphOffsetsIterator = lparagraphOffsets.iterator();
			
			if (ltups != null) {
				// get list of tuples, for each paragraph
				ltupsIterator = ltups.iterator();
				// Set current tupList(detagged paragraph) and associated iterator
				switchNextParagraphResults();
			}
		}
		
		/**
		 * Set current tupList(detagged paragraph) and associated iterator
		 */
		private void  switchNextParagraphResults() {
			tups = ltupsIterator.next();
			
			paragraphOffsetStart = lparagraphOffsetsIterator.next();

			schema = tups.getSchema();
			itr = tups.iterator();
		}

		@Override
		public boolean hasNext() {
			// The computed record is kept until next() marks it consumed, so repeated hasNext()
			// calls do not skip tuples.
			if (tlaRecord != null && consumed == false) {
				return true; // already cumputed so far (iterator was not moved)
			}
			if (ltups == null)
				return false;
			
			// Position on the next paragraph 
			while ((itr == null || itr.hasNext() == false) && ltupsIterator.hasNext()) {
				// Set current tupList(detagged paragraph) and associated iterator
				switchNextParagraphResults();
			}
			
			// no more results
			if (itr == null)
				return false;
				
			while (itr.hasNext() || ltupsIterator.hasNext()) {
				if (itr.hasNext() == false) {
					// Set current tupList(detagged paragraph) and associated iterator
					switchNextParagraphResults();
					continue;
				}
				Tuple tup = itr.next();
				FieldGetter<Span> spanAccessor = 
						schema.spanAcc("pattern_val");
				
				String val = spanAccessor.getVal(tup).getText();
				int beginOffset =  paragraphOffsetStart + spanAccessor.getVal(tup).getBegin();
				int endOffset = paragraphOffsetStart +  spanAccessor.getVal(tup).getEnd();
				
				FieldGetter<Text> textAccessor = 
						schema.textAcc("patternSetName");
				String patternSetName =  textAccessor.getVal(tup).getText();
				
				textAccessor = 
						schema.textAcc("patternName");
				String name =  textAccessor.getVal(tup).getText();
				
				textAccessor = 
						schema.textAcc("outputRank");
				String rank =  textAccessor.getVal(tup).getText();
								
				// TLA matches rejected by the applier are skipped, and the loop keeps searching
				// later tuples and paragraphs.
				if (structuredTextApplier.isValidMatch(beginOffset, endOffset)) {
					tlaRecord = new TLARecordMultiSlots(patternSetName, name, val,
							beginOffset, endOffset, rank);
					
					// check concepts nullity
					for (int i = 1; i <= 6; i++) {
						FieldType x = schema.getFieldTypeByName("concept" + Integer.toString(i));

						// Slot defaults are the string "Null" with offsets -1. Text-typed concept
						// fields never carry offsets, so their slots keep -1.
						String concept = "Null";
						beginOffset = -1;
						endOffset = -1;
						
						if (x.getIsSpan()) {
							spanAccessor = schema.spanAcc("concept" + Integer.toString(i));
							if (spanAccessor.getVal(tup) != null) {
								concept = spanAccessor.getVal(tup).getText();
								beginOffset = paragraphOffsetStart + spanAccessor.getVal(tup).getBegin();
								endOffset = paragraphOffsetStart + spanAccessor.getVal(tup).getEnd();
							}
						}
						else {
							textAccessor = schema.textAcc("concept" + Integer.toString(i));
							if (textAccessor.getVal(tup) != null) {
								concept =  textAccessor.getVal(tup).getText();
							}
						}
						if (concept != null) {
							concept = patternStripBlanks.matcher(concept).replaceAll(" ");
						}

						// if Null, then try for multi words concepts
						// and if null then returns Null
						if (concept.startsWith("@")) {
							FieldGetter<Span> spanAnyAccessor = schema.spanAcc("span_concept" + Integer.toString(i));
							if (spanAnyAccessor.getVal(tup) != null) {
								concept = spanAnyAccessor.getVal(tup).getText();
								//for multi words concepts use offsets
								beginOffset = paragraphOffsetStart + spanAnyAccessor.getVal(tup).getBegin();
								endOffset = paragraphOffsetStart + spanAnyAccessor.getVal(tup).getEnd();
							}
							textAccessor = schema.textAcc("span_type" + Integer.toString(i));
						}
						else {
							textAccessor = schema.textAcc("type" + Integer.toString(i));
						}
						
						String type = "Null";
						if (textAccessor.getVal(tup) != null) {
							type =  textAccessor.getVal(tup).getText();
						}

						tlaRecord.addSlot(concept, type, beginOffset, endOffset);
					}
					
					consumed = false;
					return true;
				}
			}		

			// Reached only when every paragraph is exhausted without an accepted match.
			return false;
		}


		/**
		 * Returns next TLA
		 */
		@Override
		public TLARecord  next() {
			// Returns the record buffered by hasNext(). Calling next() again without hasNext()
			// returns the same record.
			consumed = true;
			return tlaRecord;
		}
		

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}
	}

	/**
	* Iterates on non lingware things  patterns results
	*
	*/
	public class NonLingRecordIterator implements Iterator<NonLingRecord> {

		/** List of tupLists, each one is associated to think output view from system T  **/
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator;
		/** Current tuples result, associated to one (detagged) paragraaph **/
		TupleList tups = null;
		/** Current iterator on tuples result, for a given paragraph **/
		TLIter itr = null;
		/** Current Schema, for a given paragraph **/
		AbstractTupleSchema schema = null;

		/** List of paragraphs offsets start in *chars**/
		private Iterator<Integer> lparagraphOffsetsIterator = null;		
		/** current paragraph offset start in *chars**/
		private Integer paragraphOffsetStart;
		
		// ----------- construction --------------
		NonLingRecordIterator() {		
			ltups = results.get("nonlings.Nonling");
			
			lparagraphOffsetsIterator = lparagraphOffsets.iterator();
			
			if (ltups != null) {
				// get list of tuples, for each paragraph
				ltupsIterator = ltups.iterator();
				// Set current tupList(detagged paragraph) and associated iterator
				switchNextParagraphResults();
			}
			
		}
		
		/**
		 * Set current tupList(detagged paragraph) and associated iterator
		 */
		private void  switchNextParagraphResults() {
			tups = ltupsIterator.next();
			
			paragraphOffsetStart = lparagraphOffsetsIterator.next();

			schema = tups.getSchema();
			itr = tups.iterator();
		}


		//-----------  get nonlingwares words patterns -----------------
		@Override
		public boolean hasNext() {
			// Position on the next paragraph 
			while ((itr == null || itr.hasNext() == false) && ltupsIterator != null && ltupsIterator.hasNext()) {
				// Set current tupList(detagged paragraph) and associated iterator
				switchNextParagraphResults();
			}
			
			// no more results
			if (itr == null)
				return false;
			
			return itr.hasNext();
		}

		/**
		 * Returns next nonlingwares concept
		 */
		@Override
		public NonLingRecord next() {
			// Assumes hasNext() has just returned true. hasNext() is what moves itr past empty
			// paragraphs.
			Tuple tup = itr.next();

			/** Accessor for the field named concept **/
			FieldGetter<Span> conceptAccessor = schema.spanAcc("concept");

			String nonling = conceptAccessor.getVal(tup).getText();
			// Offsets are made document-relative by adding the paragraph start, then passed on as
			// strings.
			String beginOffset = Integer.toString(
													paragraphOffsetStart + 
													conceptAccessor.getVal(tup).getBegin());
			String endOffset =  Integer.toString(
													paragraphOffsetStart + 
													conceptAccessor.getVal(tup).getEnd());
			
			FieldGetter<Text> typeNameAccessor = schema.textAcc("typeName");
			String typeName =  typeNameAccessor.getVal(tup).getText();
			
			nonling = patternStripBlanks.matcher(nonling).replaceAll(" ").toLowerCase();

			NonLingRecord nonlingRecord = new NonLingRecord();
			nonlingRecord.init(nonling, beginOffset, endOffset,  docLang, typeName);
			return nonlingRecord;	
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}
	}


	/**
	*  Iterates over the token records
	*/
	public class TokenRecordIterator implements Iterator<String> {

		/** List of tupLists, each one is associated to think output view from system T  **/
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator;
		/** Current tuples result, associated to one (detagged) paragraaph **/
		TupleList tups = null;
		/** Current iterator on tuples result, for a given paragraph **/
		TLIter itr = null;
		/** Current Schema, for a given paragraph **/
		AbstractTupleSchema schema = null;

		// ----------- construction --------------
		TokenRecordIterator() {		
			// Tokens and sentences are returned as bare text, so no paragraph offsets are tracked
			// for these views.
			ltups = results.get("lw_tokens.Tokens");
			
			if (ltups != null) {
				// get list of tuples, for each paragraph
				ltupsIterator = ltups.iterator();
				// Set current tupList(detagged paragraph) and associated iterator
				tups = ltupsIterator.next();

				schema = tups.getSchema();
				itr = tups.iterator();
			}
			
		}


		@Override
		public boolean hasNext() {
			// Position on the next paragraph 
			while ((itr == null || itr.hasNext() == false) && ltupsIterator != null && ltupsIterator.hasNext()) {
				// Set current tupList(detagged paragraph) and associated iterator
				tups = ltupsIterator.next();

				schema = tups.getSchema();
				itr = tups.iterator();
			}
			
			// no more results
			if (itr == null)
				return false;
			
			return itr.hasNext();
		}

		/**
		 * Returns next token
		 */
		@Override
		public String next() {
			Tuple tup = itr.next();
			
			/** Accessor for a token field **/
			FieldGetter<Span> accessor = schema.spanAcc("tok");
			String tok = accessor.getVal(tup).getText();

			return tok;	
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}
			
	}
	
	/**
	*  Iterates over all sentences
	*
	*/
	public class SentenceIterator implements Iterator<String> {

		/** List of tupLists, each one is associated to think output view from system T  **/
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator;
		/** Current tuples result, associated to one (detagged) paragraaph **/
		TupleList tups = null;
		/** Current iterator on tuples result, for a given paragraph **/
		TLIter itr = null;
		/** Current Schema, for a given paragraph **/
		AbstractTupleSchema schema = null;

		// ----------- construction --------------
		SentenceIterator() {		
			// Sentences are always read from the English sentence view, whatever docLang is.
			ltups = results.get("sentence_en.Sentences_en");
			
			if (ltups != null) {
				// get list of tuples, for each paragraph
				ltupsIterator = ltups.iterator();
				// Set current tupList(detagged paragraph) and associated iterator
				tups = ltupsIterator.next();

				schema = tups.getSchema();
				itr = tups.iterator();
			}
			
		}


		@Override
		public boolean hasNext() {
			// Position on the next paragraph 
			while ((itr == null || itr.hasNext() == false) && ltupsIterator != null && ltupsIterator.hasNext()) {
				// Set current tupList(detagged paragraph) and associated iterator
				tups = ltupsIterator.next();

				schema = tups.getSchema();
				itr = tups.iterator();
			}
			
			// no more results
			if (itr == null)
				return false;
			
			return itr.hasNext();
		}

		/**
		 * Returns next sentence
		 */
		@Override
		public String next() {
			Tuple tup = itr.next();
			
			/** Accessor for a sentence field **/
			FieldGetter<Span> accessor = schema.spanAcc("sentence");
			String tok = accessor.getVal(tup).getText();

			return tok;	
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}
			
	}
	
	/**
	*  Iterates on TLA concepts
	*
	*/
	public class TLAConceptsIterator implements Iterator<XtrRecordApi> {

		/** List of tupLists, each one is associated to think output view from system T  **/
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator = null;
		/** Current tuples result, associated to one (detagged) paragraaph **/
		TupleList tups = null;
		/** Current iterator on tuples result, for a given paragraph **/
		TLIter itr = null;
		/** Current Schema, for a given paragraph **/
		AbstractTupleSchema schema = null;
		/** All concepts as map **/
		Map<String, String> mapConcepts = new HashMap<>();
		private Iterator<Map.Entry<String, String>> itMapConcepts = null;
				
		// ----------- construction --------------
		TLAConceptsIterator() {		
			ltups = results.get("tla.Final_Tlas");
			if (ltups != null) {
				ltupsIterator = ltups.iterator();
			
				while (ltupsIterator.hasNext()) {
					//for each paragraph 
					// move to next paragraph
					tups = ltupsIterator.next();
					schema = tups.getSchema();
					itr = tups.iterator();
					if (itr == null) // empty
						continue;
				
					while (itr.hasNext()) {
						Tuple tup = itr.next();
						
						// check concepts nullity
						for (int i = 1; i < 6; i++) {
							FieldType x = schema.getFieldTypeByName("concept" + Integer.toString(i));
								
							// A concept field whose value is null is collected under the key
							// "<empty>".
							String concept = "<empty>"; // empty
							if (x.getIsSpan()) {
								FieldGetter<Span> spanAccessor = 
										schema.spanAcc("concept" + Integer.toString(i));
								if (spanAccessor.getVal(tup) != null) {
									concept = spanAccessor.getVal(tup).getText();
								}
							}
							else {
								FieldGetter<Text> textAccessor = 
										schema.textAcc("concept" + Integer.toString(i));
								if (textAccessor.getVal(tup) != null) {
									concept = textAccessor.getVal(tup).getText();
								}
							}
							if (concept != null) {
								concept = patternStripBlanks.matcher(concept).replaceAll(" ").toLowerCase();
							}

							FieldGetter<Text> textAccessor = schema.textAcc("type" + Integer.toString(i));
							String type = "Undef";
							if (textAccessor.getVal(tup) != null) {
								type =  textAccessor.getVal(tup).getText();
							}
							
							if (concept != null) {
								// Keys are normalized concepts, so duplicates collapse: the last
								// type seen for a concept wins. HashMap iteration gives no
								// particular order.
								mapConcepts.put(concept, type);
							}
						}
					}
				}
				itMapConcepts = mapConcepts.entrySet().iterator();
			}
		}


		@Override
		public boolean hasNext() {
			// Null when the view is absent, in which case no concepts are returned.
			if (itMapConcepts == null)
				return false;
			return itMapConcepts.hasNext();
		}

		/**
		 * Returns next Term
		 */
		@Override
		public XtrRecordApi  next() {
			Map.Entry<String, String>  conceptAndType = itMapConcepts.next();
			XtrRecord result = new XtrRecord();
			result.setConcept(conceptAndType.getKey());
			result.setTypeName(conceptAndType.getValue());
			result.setLang(docLang);
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}
			
	}

	@Override
	public String getDetaggedText() {
		// Without an analyzer the detagged text is reported as empty rather than null.
		if (docAnalyzer == null) 
			return "";
		return docAnalyzer.getDocText();
		
	}

}
