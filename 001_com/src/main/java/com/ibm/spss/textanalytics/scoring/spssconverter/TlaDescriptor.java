/*
 * Matches the TLA records of an extraction result against a list of slots built from an SPSSML
 * descriptor, and reports every matching record under one element. With a descriptors bean whose
 * op is AND, each nested descriptor and descript becomes its own slot. Any other op gives one slot
 * for the whole bean, and an abstract bean also gives a single slot. isMatched requires every slot
 * to be satisfied by the record, and getMatchedElems collects the records that pass.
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

public class TlaDescriptor extends BaseDescriptor{
	
	public TlaDescriptor(TaxonomyManager taxonomyManager){

		super(taxonomyManager,"0");

		this.viewName = TaxonomyManager.NoTLAView;
	}

	public TlaDescriptor(TaxonomyManager taxonomyManager, SPSSMLDescriptorsBean bean){

		super(taxonomyManager, bean.toUserForm());
		this.bean = bean;
		// The view name includes the bean id and the inherited counter baseDescriptorId, which is
		// post-incremented here.
		this.viewName = TaxonomyManager.createViewName("bd_tla_"+bean.getId()+"_"+(baseDescriptorId++));
		initSlots();
	}

	public TlaDescriptor(TaxonomyManager taxonomyManager, AbstractSPSSMLDescriptorBean abstractBean){

		super(taxonomyManager,"0");

		this.abstractBean = abstractBean;
		this.viewName = TaxonomyManager.createViewName("bd_tla_"+(baseDescriptorId++));
		initSlots();
	}

	private void initSlots(){

		this.lSlots = new ArrayList<Slot>();
		if(bean != null){
			// The op is compared case-insensitively, so "and" also splits the bean into one slot
			// per child.
			if(bean.getOp().equalsIgnoreCase("AND")){

				for(Iterator<SPSSMLDescriptorsBean> itDescriptors = bean.getDescriptors().iterator(); itDescriptors.hasNext();){

					SPSSMLDescriptorsBean descriptor = itDescriptors.next();
					Slot slot = new Slot(taxonomyManager, descriptor);
					lSlots.add(slot);
				}

				for(Iterator<AbstractSPSSMLDescriptorBean> itDescripts = bean.getDescripts().iterator(); itDescripts.hasNext();){

					AbstractSPSSMLDescriptorBean descript = itDescripts.next();
					Slot slot = new Slot(taxonomyManager, descript);
					lSlots.add(slot);
				}

			}else{
				Slot slot = new Slot(taxonomyManager, bean);
				lSlots.add(slot);
			}
		}else if(abstractBean != null){
			Slot slot = new Slot(taxonomyManager, abstractBean);
			lSlots.add(slot);
		}
	}

	/**
	 * A slot flagged as NOT passes only if match returns true for every valid record slot; any
	 * other slot needs at least one. Only the first getNbValidSlots slots are read. With zero
	 * valid slots a NOT slot passes and any other slot fails; an empty slot list accepts every
	 * record.
	 */
	private boolean isMatched(TLARecord tlaRecord){

		for(int ii=0;ii<lSlots.size();ii++){

			Slot slot = (Slot)lSlots.get(ii);
			if(slot.isNotOperator()){

				boolean bVerified = true;
				for(int jj= 0;jj<tlaRecord.getNbValidSlots() && bVerified;jj++){

					if(!slot.match((TLASlot)tlaRecord.getSlots().get(jj))){

						bVerified = false;
					}
				}
				if(!bVerified){

					return false;
				}
			}else{

				boolean bVerified = false;
				for(int jj= 0;jj<tlaRecord.getNbValidSlots() && !bVerified;jj++){

					if(slot.match((TLASlot)tlaRecord.getSlots().get(jj))){

						bVerified = true;
					}
				}
				if(!bVerified){

					return false;
				}
			}
		}

		return true;
	}
	
	@Override
	public void getMatchedElems(ScoringXtrResult xtrResult, List<MatchedElement> lMatchedElems){
	
		ArrayList<TLARecord> lTLARecords = xtrResult.getTLARecords();
		MatchedElement element = null;
		for(TLARecord tlaRecord: lTLARecords)
			if(isMatched(tlaRecord)){
	
				if(element == null){
					element = new MatchedElement(id, viewName, "", 1);
					lMatchedElems.add(element);
				}
				element.addMatch("["+tlaRecord.getTermPattern()+"]");
			}
	}
	
	private SPSSMLDescriptorsBean bean = null;
	private AbstractSPSSMLDescriptorBean abstractBean = null;
	private List<Slot> lSlots;

}
