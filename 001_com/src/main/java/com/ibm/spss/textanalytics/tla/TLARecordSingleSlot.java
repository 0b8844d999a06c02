/*
 * TLA record that holds at most one slot.
 */
package com.ibm.spss.textanalytics.tla;

import java.util.ArrayList;
import java.util.List;

public class TLARecordSingleSlot extends TLARecord {

	TLASlot slot;

	public TLARecordSingleSlot(String patternSetName, String name, String smatchedsegment, int beginOffset,
			int endOffset, String outputRank) {
		super(patternSetName, name, smatchedsegment, beginOffset, endOffset, outputRank);
		
	}
	
	@Override
	public void addSlot(String sterm, String stype, int beginOffset,
			int endOffset) {
		// Each call replaces the previous slot, so the rank is always 1.
		slot=new TLASlot(1,sterm, stype, beginOffset, endOffset);
	}

	@Override
	public List<TLASlot> getSlots() {
		// A new list is built on each call; if addSlot never ran, it holds a single null.
		ArrayList<TLASlot> result=new ArrayList<TLASlot>();
		result.add(slot);
		return result;
	}


}
