/*
 * Holds one extracted term (its form, type, document and term frequencies, following terms, text
 * offsets, display color and two category flags) and moves it to and from JSON through JSONObject.
 * Unset counts and offsets keep -1 and the flags keep false. toJSONObject drops those optional
 * keys, and the JSONObject constructor assigns only the keys that are present, so absent keys
 * leave the defaults. Several static comparators give other orderings for term lists, and
 * TypeComparator and TermInfoConceptComparator share the static usCollator.
 */
package com.ibm.spss.textanalytics;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TermInfo implements Serializable, JSONable, Comparable<TermInfo> {

	private static final long serialVersionUID = -3471826947161018424L;
	protected String form;
	/**
	 * -1 marks a value not yet known; toJSONObject skips termFreq_LeadTerm and both offsets while
	 * they are -1, but always writes docFreq and termFreq.
	 */
	protected int docFreq = -1;
	protected long termFreq = -1;
	protected long termFreq_LeadTerm = -1;
	protected String type;
	private List<String> followTerms;
	private int startOffset = -1;
	private int endOffset = -1;
	private String color = "#000000";
	private boolean descriptor = false;
	private boolean inCategoryRule = false;


	/**
	 * PRIMARY strength makes the collator ignore case and accent differences, so "Apple" and
	 * "apple" compare equal and the comparators fall through to their next key.
	 */
	static Collator usCollator = Collator.getInstance(Locale.US);
	static {
		usCollator.setStrength(Collator.PRIMARY);
	}

	/**
	 * followTerms stays null here; getFollowTerms turns that into an empty list.
	 */
	public TermInfo() {
	}

	public TermInfo(String concept, String type, int docFreq, long termFreq) {
		this.form = concept;
		this.type = type;
		this.docFreq = docFreq;
		this.setTermFreq(termFreq);
		this.followTerms = new ArrayList<String>();
	}

	public TermInfo(String concept, String type, int docFreq, long termFreq,
			List<String> followTerms) {
		this.form = concept;
		this.type = type;
		this.docFreq = docFreq;
		this.setTermFreq(termFreq);
		this.followTerms = followTerms;
	}

	public TermInfo(String concept, String type, int docFreq, long termFreq,
			int startOffset, int endOffset) {
		this.form = concept;
		this.type = type;
		this.docFreq = docFreq;
		this.setTermFreq(termFreq);
		this.followTerms = new ArrayList<String>();
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/**
	 * JSON integers are expected as Long and narrowed with intValue for the int fields; a key
	 * holding another type raises ClassCastException.
	 */
	public TermInfo(JSONObject obj) {

		Object form = obj.get("form");
		if (form != null) {
			this.form = (String) form;
		}
		Object type = obj.get("type");
		if (type != null) {
			this.type = (String) type;
		}
		Object docFreq = obj.get("docFreq");
		if (docFreq != null) {
			this.docFreq = ((Long) docFreq).intValue();
		}
		Object termFreq = obj.get("termFreq");
		if (termFreq != null) {
			this.termFreq = (Long) termFreq;
		}
		Object termFreq_LeadTerm = obj.get("termFreq_LeadTerm");
		if (termFreq_LeadTerm != null) {
			this.termFreq_LeadTerm = (Long) termFreq_LeadTerm;
		}

		JSONArray followTermsArray = (JSONArray) obj.get("followTerms");
		if (followTermsArray != null) {
			List<String> l = new ArrayList<String>();
			for (Object follow : followTermsArray) {
				l.add((String) follow);
			}
			setFollowTerms(l);
		}
		Object startOffset = obj.get("startOffset");
		if (startOffset != null) {
			this.startOffset = ((Long) startOffset).intValue();
		}
		Object endOffset = obj.get("endOffset");
		if (endOffset != null) {
			this.endOffset = ((Long) endOffset).intValue();
		}
		Object descriptor = obj.get("descriptor");
		if (descriptor != null) {
			this.descriptor = (Boolean) descriptor;
		}
		Object inCategoryRule = obj.get("inCategoryRule");
		if (inCategoryRule != null) {
			this.inCategoryRule = (Boolean) inCategoryRule;
		}
	}

	public boolean isDescriptor() {
		return this.descriptor;
	}

	public void setDescriptor(boolean descriptor) {
		this.descriptor = descriptor;
	}

	public boolean isInCategoryRule() {
		return inCategoryRule;
	}

	public void setInCategoryRule(boolean inCategoryRule) {
		this.inCategoryRule = inCategoryRule;
	}

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	/**
	 * A null argument is stored as "Unknown", unlike the constructors, which assign type as given.
	 */
	public void setType(String type) {
		if (type == null) {
			this.type = "Unknown";
		} else {
			this.type = type;
		}
	}

	public String getType() {
		return type;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getDocFreq() {
		return docFreq;
	}

	public void setDocFreq(int docFreq) {
		this.docFreq = docFreq;
	}

	public void setTermFreq(long termFreq) {
		this.termFreq = termFreq;
	}

	public long getTermFreq() {
		return termFreq;
	}

	public void setTermFreq_LeadTerm(long termFreq_LeadTerm) {
		this.termFreq_LeadTerm = termFreq_LeadTerm;
	}

	public long getTermFreq_LeadTerm() {
		return termFreq_LeadTerm;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	/**
	 * Returns an unmodifiable empty list when none was set; otherwise the stored list itself, so
	 * edits through it change this term.
	 */
	public List<String> getFollowTerms() {
		return followTerms == null ? Collections.<String> emptyList()
				: followTerms;
	}

	public void setFollowTerms(List<String> followTerms) {
		this.followTerms = followTerms;
	}

	/**
	 * Uses matches, so the pattern must cover the whole form or type;
	 * TopMostFreqConfig.getSearchPattern wraps non-entire searches in ^.* and .*$ to make this a
	 * substring test.
	 */
	public boolean matchesSearchPattern(Pattern searchPattern) {
		Matcher m1 = searchPattern.matcher(form);
		Matcher m2 = searchPattern.matcher(type);

		return m1.matches() || m2.matches();
	}

	@Override
	public String toString() {
		return "TermInfo [form=" + form + ", docFreq=" + docFreq + ", termFreq="
				+ termFreq + ", type=" + type + ", followTerms="
				+ followTerms + ", startOffset=" + startOffset
				+ ", endOffset=" + endOffset + ", descriptor=" + descriptor
				+ ", inCategoryRule=" + inCategoryRule + "]";
	}

	/**
	 * Natural order puts higher docFreq first: 5 against 3 gives 3 - 5 = -2, so the 5 sorts ahead.
	 * Ties fall to a case-sensitive comparison of form, or of type when this term's form is null
	 * or empty.
	 */
	public int compareTo(TermInfo o) {
		int freqDiff = o.docFreq - this.docFreq;
		if (freqDiff != 0) {
			return freqDiff;
		}

		if (this.form==null || this.form.isEmpty())
			return type.compareTo(o.type);
		else
			return this.form.compareTo(o.form);
	}

	public static final Comparator<TermInfo> TermFreqComparator = new TermInfoTermFreqComparator();
	public static final Comparator<TermInfo> DocFreqComparator = new TermInfoDocFreqComparator();

	/**
	 * Ascending by type, then by form, both through usCollator, then higher docFreq first.
	 */
	public static final Comparator<TermInfo> TypeComparator = new Comparator<TermInfo>() {
		public int compare(TermInfo term1, TermInfo term2) {

			int diff = usCollator.compare(term1.getType(), term2.getType());
			if (diff != 0) {
				return diff;
			}
			diff = usCollator.compare(term1.getForm(), term2.getForm());
			if (diff != 0) {
				return diff;
			}
			return term2.docFreq - term1.docFreq;
		}
	};

	public static final Comparator<TermInfo> ConceptComparator = new TermInfoConceptComparator();

	/**
	 * Scores each term 0 to 2, one point each for descriptor and inCategoryRule, and sorts higher
	 * scores first, so a term with both flags (2) precedes one with only descriptor (1). Ties go
	 * to form ascending, then type descending, then higher docFreq first.
	 */
	public static final Comparator<TermInfo> InCategoryComparator = new Comparator<TermInfo>() {
		public int compare(TermInfo term1, TermInfo term2) {
			int val1 = term1.isDescriptor() ? 1 : 0;
			val1 += term1.isInCategoryRule() ? 1 : 0;
			int val2 = term2.isDescriptor() ? 1 : 0;
			val2 += term2.isInCategoryRule() ? 1 : 0;
			int valDiff = val2 - val1;
			if (valDiff != 0) {
				return valDiff;
			}
			valDiff = term1.getForm().compareTo(term2.getForm());
			if (valDiff != 0) {
				return valDiff;
			}
			valDiff = term2.type.compareTo(term1.type);
			if (valDiff != 0) {
				return valDiff;
			}
			valDiff = term2.docFreq - term1.docFreq;
			return valDiff;
		}
	};

	/**
	 * Ascending by startOffset, so terms whose offset is still -1 come before positioned ones.
	 */
	public static final Comparator<TermInfo> StartOffsetComparator = new Comparator<TermInfo>() {
		@Override
		public int compare(TermInfo o1, TermInfo o2) {
			return o1.startOffset - o2.startOffset;
		}

	};

	@Override
	public JSONable fromJSON(Object o) {
		return new TermInfo((JSONObject) o);
	}

	/**
	 * On IOException the trace is printed and null is returned instead of throwing, so callers
	 * must check for null.
	 */
	@Override
	public String toJSON() {
		boolean formatted = false;
		try {
			JSONObject obj = (JSONObject) this.toJSONObject();
			return obj.serialize(formatted);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Object toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("form", form);
		json.put("docFreq", docFreq);
		json.put("termFreq", termFreq);
		if (termFreq_LeadTerm > -1) {
			json.put("termFreq_LeadTerm", termFreq_LeadTerm);
		}
		json.put("type", type);
		json.put("color", color);
		// A null or empty list writes no key; the JSON constructor then leaves followTerms null,
		// which getFollowTerms reports as empty.
		if (followTerms != null && !followTerms.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("followTerms", array);
			for (String follow : followTerms) {
				array.add(follow);
			}
		}
		if (startOffset > -1) {
			json.put("startOffset", startOffset);
		}
		if (endOffset > -1) {
			json.put("endOffset", endOffset);
		}
		// The flags are written only when true; on reading, a missing key leaves the false
		// default, so both values survive a round trip.
		if (descriptor) {
			json.put("descriptor", descriptor);
		}
		if (inCategoryRule) {
			json.put("inCategoryRule", inCategoryRule);
		}
		return json;
	}

}
