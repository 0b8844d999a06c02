package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForIndexer;

import com.ibm.spss.textanalytics.extractor.XtrRecordApi;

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
 * Analyzer of the "content" field of the extractedterm, leadterm and type indexes (ExtractionIndexWriterLucene). The
 * field text is the document; the tokens are the extraction records last given to setXtrRecords, one per record in
 * offset order: its concept (extractedterm), its lead term (leadterm) or its type (type), with the record's offsets
 * and its type name as payload.
 */
public class XtrAnalyzerForIndexer extends Analyzer {

	private final String indexName;
	private List<XtrRecordApi> records = new ArrayList<XtrRecordApi>();

	public XtrAnalyzerForIndexer(String indexName) {
		this.indexName = indexName;
	}

	public void setXtrRecords(Iterator<XtrRecordApi> xtrRecords) {
		records = new ArrayList<XtrRecordApi>();
		xtrRecords.forEachRemaining(records::add);
		records.sort(XtrRecordApi.BY_ASCENDING_OFFSETS);
	}

	/**
	 * @return the number of tokens of the last document
	 */
	public long getTotalElemIndexed() {
		return records.size();
	}

	private String getTerm(XtrRecordApi record) {
		if (indexName.equalsIgnoreCase("type")) {
			return record.getTypeName();
		}
		if (indexName.equalsIgnoreCase("leadterm") && record.getLead() != null) {
			return record.getLead();
		}
		return record.getConcept();
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		return new TokenStreamComponents(new Tokenizer() {
			private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
			private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
			private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
			private Iterator<XtrRecordApi> it;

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
				XtrRecordApi record = it.next();
				termAtt.append(getTerm(record));
				offsetAtt.setOffset(correctOffset(record.getOffsetBegin()), correctOffset(record.getOffsetEnd()));
				payloadAtt.setPayload(new BytesRef(record.getTypeName()));
				return true;
			}
		});
	}
}
