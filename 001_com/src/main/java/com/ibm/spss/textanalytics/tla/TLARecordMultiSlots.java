/*
 * TLA record that keeps any number of slots in the order they are added.
 */
package com.ibm.spss.textanalytics.tla;

import java.util.ArrayList;
import java.util.List;

public class TLARecordMultiSlots extends TLARecord {

	@Override
	public String toString() {
		return "TLARecordMultiSlots " + super.toString() + " [lslots=" + lslots
				+ "]";
	}

	List<TLASlot> lslots = new ArrayList<TLASlot>();

	public TLARecordMultiSlots(String patternSetName, String name, String smatchedsegment, int beginOffset,
			int endOffset, String outputRank) {
		super(patternSetName, name, smatchedsegment, beginOffset, endOffset, outputRank);
	}
	
	@Override
	public void addSlot(String sterm, String stype, int beginOffset,
			int endOffset) {
		// Ranks follow insertion order and start at 1: the first slot gets 1, the second 2.
		lslots.add(new TLASlot(lslots.size() + 1, sterm, stype, beginOffset,
				endOffset));

	}

	@Override
	public List<TLASlot> getSlots() {
		// Returns the record's own list, so changes made through it change the record.
		return lslots;
	}

}
