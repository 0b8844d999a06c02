/*
 * Matches a sequence rule against TLA records. Each item of the rule order becomes a Slot, and a
 * record matches when it has the same number of valid slots and each of its slots matches the Slot
 * at the same position. All matching records are gathered into one MatchedElement.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.tla.TLASlot;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SequenceDescriptor extends BaseDescriptor {

	public SequenceDescriptor(TaxonomyManager taxonomyManager, SPSSMLDescriptorsBean bean) {
		super(taxonomyManager, bean.toUserForm());
		this.bean = bean;
		
		viewName = TaxonomyManager.createViewName("bd_sequence_" + bean.getId() + "_" + baseDescriptorId++);
		
		lSlots = new ArrayList<Slot>();
		Iterator<Object> itObjects = bean.getRuleOrder().iterator();
		while (itObjects.hasNext()) {
			Object obj = itObjects.next();
			Slot slot = null;
			// Items that are neither group nor single descriptor beans get no slot.
			if (obj instanceof SPSSMLDescriptorsBean) {
				SPSSMLDescriptorsBean descriptor = (SPSSMLDescriptorsBean)obj;
				slot = new Slot(taxonomyManager, descriptor);
				lSlots.add(slot);;
			}
			else {
				if (obj instanceof AbstractSPSSMLDescriptorBean) {
					AbstractSPSSMLDescriptorBean descript = (AbstractSPSSMLDescriptorBean)obj;
					slot = new Slot(taxonomyManager, descript);;
					lSlots.add(slot);
				}			
			}
		}
	}
	private boolean isMatched(TLARecord tlaRecord) {
		// A length mismatch fails at once; e.g. a two-slot rule never matches a record with three
		// valid slots.
		if (tlaRecord.getNbValidSlots() != lSlots.size()) {
			return false;
		}
		for (int index = 0; index < lSlots.size(); index++) {
			if (lSlots.get(index).match((TLASlot)tlaRecord.getSlots().get(index)) == false) {
				return false;
			}
		}
		return true;
	}
	@Override
	public void getMatchedElems(ScoringXtrResult xtrResult, List<MatchedElement> lMatchedElems) {
		ArrayList<TLARecord> lTLARecords = xtrResult.getTLARecords();
		MatchedElement element = null;
		for (TLARecord tlaRecord: lTLARecords) {
			if (isMatched(tlaRecord)) {
				// The element is created on the first matching record, so nothing is added when no
				// record matches, and one element collects every matching term pattern.
				if (element == null) {
					element = new MatchedElement(id, viewName, "", 1);
					lMatchedElems.add(element);
				}
				element.addMatch("[" + tlaRecord.getTermPattern() + "]");
			}
		}
	}
	private List<Slot> lSlots;

	private SPSSMLDescriptorsBean bean;

}
