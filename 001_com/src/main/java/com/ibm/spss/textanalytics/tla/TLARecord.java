package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.Comparator;
import java.util.List;

public abstract class TLARecord implements TLARecordApi {

	private String patternSetName;

	public static final Comparator<TLARecord> BY_ASCENDING_OFFSETS = new Comparator<TLARecord>() {
		@Override
		public int compare(TLARecord t1, TLARecord t2) {
			return (t1.getOffsetBegin() - t2.getOffsetBegin());
		}
	};

	private String name;
	private String matchedSegment;
	private int beginOffset;
	private int endOffset;
	private String outputRank;

	public TLARecord(String patternSetName, String name, String smatchedsegment, int beginOffset, int endOffset,
			String outputRank) {

		this.setPatternSetName(patternSetName);

		setName(name);
		setMatchedSegment(smatchedsegment);
		setOffsetBegin(beginOffset);
		setOffsetEnd(endOffset);
		setOutputRank(outputRank);
	}

	public String getPatternSetName() {
		return patternSetName;
	}

	@Override
	public String toString() {
		return "TLARecord [patternSetName=" + patternSetName + ", name=" + name
				+ ", matchedSegment=" + matchedSegment + ", beginOffset="
				+ beginOffset + ", endOffset=" + endOffset + ", outputRank="
				+ outputRank + "]";
	}

	public void setPatternSetName(String patternSetName) {
		this.patternSetName = patternSetName;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setMatchedSegment(String segment) {
		matchedSegment = segment;
	}

	@Override
	public String getMatchedSegment() {
		return matchedSegment;
	}

	@Override
	public void setOffsetBegin(int beginOffset) {
		this.beginOffset = beginOffset;
	}

	@Override
	public int getOffsetBegin() {
		return beginOffset;
	}

	@Override
	public void setOffsetEnd(int endOffset) {
		this.endOffset = endOffset;
	}

	@Override
	public String getOutputRank() {
		return outputRank;
	}
	@Override
	public void setOutputRank(String outputRank) {
		this.outputRank = outputRank;
	}

	@Override
	public int getOffsetEnd() {
		return endOffset;
	}

	/**
	 * Returns a TLA pattern concatenating the slot types of the non-null slots.
	 */
	@Override
	public String getTypePattern() {
		String result = "";
		List<TLASlot> lslots = getSlots();

		// 'hack' to atoid computing the type for a possible slot[0] having the
		// offset of the full matched segment.
		int iLastValidSlots = getLastValidSlot(lslots);

		for (int i = 0; i <= iLastValidSlots; i++) {
			if (!result.isEmpty()) {
				result += "_+_";
			}
			result += lslots.get(i).getType();
		}
		return result;
	}

	@Override
	public String getTermPattern() {
		String result = "";
		List<TLASlot> lslots = getSlots();
		// 'hack' to atoid computing the type for a possible slot[0] having the
		// offset of the full matched segment.
		int iLastValidSlots = getLastValidSlot(lslots);

		for (int i = 0; i <= iLastValidSlots; i++) {
			if (!result.isEmpty()) {
				result += "_+_";
			}
			result += lslots.get(i).getTerm();
		}
		return result;
	}

	public int getNbValidSlots() {
		List<TLASlot> lslots = getSlots();
		for (int i = 0; i < lslots.size(); i++) {
			if (lslots.get(i).getType().equalsIgnoreCase("null")) {
				return i;
			}
		}
		return lslots.size();
	}

	private int getLastValidSlot(List<TLASlot> lslots) {
		//	'hack' to atoid computing the type for a possible slot[0] having the
		//	offset of the full matched segment.
		for (int i = lslots.size() - 1; i > 0; i--) {
			if (!lslots.get(i).getType().equalsIgnoreCase("null")) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Returns a fancy term pattern, which consists of the escaped terms of each
	 * non-null slot joined with the char '+' and enclosed in brackets, e.g.
	 * if the term pattern is "cat fight", the fancy term pattern is "[cat+fight]".
	 * A single-slot term is followed by "+.", e.g. "[cat+.]".
	 */
	
	public String getFancyTermPattern_v2(){
		StringBuilder sb = new StringBuilder();
		
		sb.append('[');
		int nbNonNullSlots = 0;
		for (TLASlot slot : getSlots()) {
			if (!slot.getType().equalsIgnoreCase("null")) {
				if(sb.length() != 1){
					sb.append('+');
				}
				sb.append(StringUtil.escape(slot.getTerm(), "!&|+"));
				nbNonNullSlots++;
			}
		}
		if(nbNonNullSlots == 1){	//single-slot term
			sb.append("+.");
		}
		sb.append(']');
		
		return sb.toString();
	}
}
