/*
 * Contract for one pattern match: a name, the matched text segment with its begin and end offsets,
 * an output rank, the list of slots (term, type, offsets) and the type and term patterns.
 */
package com.ibm.spss.textanalytics.tla;

import java.util.List;

public interface TLARecordApi {

	public abstract void setName(String s);

	public abstract String getName();

	public abstract void setMatchedSegment(String segment);

	public abstract String getMatchedSegment();

	public abstract void addSlot(String sterm, String stype, int beginOffset,
			int endOffset);

	public abstract List<TLASlot> getSlots();

	public abstract void setOffsetBegin(int beginOffset);

	public abstract int getOffsetBegin();

	public abstract void setOffsetEnd(int endOffset);

	public abstract String getOutputRank();

	public abstract void setOutputRank(String outputRank);

	public abstract int getOffsetEnd();

	public abstract String getTypePattern();

	public abstract String getTermPattern();

}
