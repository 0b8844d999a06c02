/*
 * Reads scoring settings from a parsed SPSSML bean through static helpers. Two helpers walk text
 * services, then named parameter groups, then params, and return the first matching param's value
 * or a fixed default. The other two serialize the whole bean to text and test for a marker
 * substring, so a match can come from anywhere in the output.
 */
package com.ibm.spss.textanalytics.scoring;

import com.qualara.rosetta.spssml.SPSSMLParamBean;
import com.qualara.rosetta.spssml.SPSSMLParametersBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;

import java.util.Iterator;

public class SPSSScoringUtils {
	/**
	 * Only the first Language param inside an EXTRACTOR service's DocumentSettings group counts;
	 * later matches are ignored.
	 */
	public static String getLanguage(SPSSMLRawBean bean) 	{
		Iterator _i = bean.getTextServices().iterator();
		while (_i.hasNext()) {
			SPSSMLTextServiceBean _ts = (SPSSMLTextServiceBean)_i.next();
			if (!_ts.getName().equals("EXTRACTOR"))
				continue;
			Iterator _j = _ts.getParameterss().iterator();
			while (_j.hasNext()) {
				SPSSMLParametersBean _p = (SPSSMLParametersBean)_j.next();
				if (!_p.getName().equals("DocumentSettings"))
					continue;
				Iterator _k = _p.getParams().iterator();
				while (_k.hasNext()) {
					SPSSMLParamBean _d = (SPSSMLParamBean)_k.next();
					if (_d.getName().equals("Language"))
							return _d.getVal();
					
				}						
			}
		}
		// Reached when no such param exists, including when the bean has no text services.
		return new String("en");
	}//end getLanguage
	

	public static boolean getApplyTLA(SPSSMLRawBean bean) 	{
		Iterator _i = bean.getTextServices().iterator();
		while (_i.hasNext()) {
			SPSSMLTextServiceBean _ts = (SPSSMLTextServiceBean)_i.next();
			if (!_ts.getName().equals("EXTRACTOR"))
				continue;
			Iterator _j = _ts.getParameterss().iterator();
			while (_j.hasNext()) {
				SPSSMLParametersBean _p = (SPSSMLParametersBean)_j.next();
				if (!_p.getName().equals("IndexationSettings"))
					continue;
				Iterator _k = _p.getParams().iterator();
				while (_k.hasNext()) {
					SPSSMLParamBean _d = (SPSSMLParamBean)_k.next();
					// True only for the exact value "1"; values like "0", "true" or " 1" give
					// false.
					if (_d.getName().equals("ApplyTLA"))
							return _d.getVal().compareTo("1") == 0;
					
				}						
			}
		}
		return false;	
	}//end getApplyTLA
	

	public static Boolean hasTaxonomyTLADescriptors(SPSSMLRawBean bean){	
		StringBuffer buf = new StringBuffer();
		// Writing serializes the whole bean, so the search below sees every attribute, not just
		// one section.
		bean.write(buf);
		
		if(buf.indexOf ("op=\"TL\"") != -1)
			return true;
		else 
			return false;	
	}//end hasTaxonomyTLADescriptors
        
        public static Boolean hasTLADefinitions(SPSSMLRawBean bean){	
		StringBuffer buf = new StringBuffer();
		bean.write(buf);
		
		if(buf.indexOf ("role=\"TLA\"") != -1)
			return true;
		else 
			return false;	
	}
	
}//end class
