package com.ibm.spss.textanalytics.tla.lucene.AnalyzerForIndexer;

import com.ibm.spss.textanalytics.tla.TLARecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;

/**
 * Analyzer of the "content" field of the termpattern, leadtermpattern and typepattern indexes (TLAIndexWriterLucene).
 * The field text is the document; the tokens are the TLA records last given to setTlaRecords, one per record in offset
 * order: its type pattern (typepattern) or its term pattern, with the record's offsets and the payload
 * "patternSetName : name : outputRank : typePattern" that the readers split on " : ".
 */
public class TlaAnalyzerForIndexer extends Analyzer {

	private final String indexName;
	private List<TLARecord> records = new ArrayList<TLARecord>();

	public TlaAnalyzerForIndexer(String indexName) {
		this.indexName = indexName;
	}

	public void setTlaRecords(Iterator<TLARecord> tlaRecords) {
		records = new ArrayList<TLARecord>();
		tlaRecords.forEachRemaining(records::add);
		records.sort(TLARecord.BY_ASCENDING_OFFSETS);
	}

	/**
	 * @return the number of tokens of the last document
	 */
	public int getTotalElemIndexed() {
		return records.size();
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		return new TokenStreamComponents(new Tokenizer() {
			private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
			private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
			private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
			private Iterator<TLARecord> it;

			@Override
			public void reset() throws IOException {
				super.reset();
				it = records.iterator();
			}

			@Override
			public boolean incrementToken() {
				if (!it.hasNext()) {
					return false;
				}
				clearAttributes();
				TLARecord record = it.next();
				String typePattern = record.getTypePattern();
				termAtt.append(indexName.equalsIgnoreCase("typepattern") ? typePattern : record.getTermPattern());
				offsetAtt.setOffset(correctOffset(record.getOffsetBegin()), correctOffset(record.getOffsetEnd()));
				payloadAtt.setPayload(new BytesRef(record.getPatternSetName() + " : " + record.getName() + " : "
						+ record.getOutputRank() + " : " + typePattern));
				return true;
			}
		});
	}
}
