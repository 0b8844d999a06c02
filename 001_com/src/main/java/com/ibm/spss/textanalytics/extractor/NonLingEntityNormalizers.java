/*
 * Registry that maps entity type names to normalizer instances, all built eagerly from one SPSSML
 * bean and each given a reference back to this registry. normalize looks up the type, initializes
 * its normalizer for the language and delegates to it. An unknown type or a negative initialize
 * result returns the input unchanged.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.HashMap;
import java.util.Map;

public class NonLingEntityNormalizers {
	
	public NonLingEntityNormalizers(SPSSMLRawBean bean)
	{
		m_lNormalizers = new HashMap<String,NonLingEntityNormalizer>();
		m_lNormalizers.put("url", new URLNormalizer("url", this, bean));
		m_lNormalizers.put("PhoneNumber", new PhoneNumberNormalizer("PhoneNumber", this, bean));
		m_lNormalizers.put("SocialSecurityNumber", new SocialSecurityDigitNormalizer("SocialSecurityNumber", this, bean));		
		m_lNormalizers.put("Digit", new DigitNormalizer("Digit", this, bean));
		m_lNormalizers.put("Currency", new CurrencyNormalizer("Currency", this, bean));
		m_lNormalizers.put("Percent", new PercentNormalizer("Percent", this, bean));
		m_lNormalizers.put("Delay", new DelayNormalizer("Delay", this, bean));
		// Period gets its own DelayNormalizer instance, so it loads resources under the name
		// Period.
		m_lNormalizers.put("Period", new DelayNormalizer("Period", this, bean)); // reuse the Delay normalizer
		m_lNormalizers.put("Weights-Measures", new WeightMeasureNormalizer("Weights-Measures", this, bean));
		// Both spellings of the key are registered, each with its own instance.
		m_lNormalizers.put("Weights_Measures", new WeightMeasureNormalizer("Weights_Measures", this, bean)); // reuse the weights-measures normalizer
		m_lNormalizers.put("Date", new DateNormalizer("Date", this, bean));
		m_lNormalizers.put("Time", new TimeNormalizer("Time", this, bean));
		m_lNormalizers.put("Units", new UnitNormalizer("Units", this, bean));
		
	}
	
	public String normalize(String sNonling, String sName, Language language) throws NonLingNormalizerException
	{
		//compute the nonling only if the normalizer exists
		NonLingEntityNormalizer normalizer = getNormalizer(sName);
		// initialize runs on every call, so any once-only setup is up to the subclass. Lookup is
		// case sensitive, so "digit" finds nothing and the text comes back as given.
		if (normalizer != null && normalizer.initialize(language) >= 0)
			return normalizer.normalize(sNonling);
		else
			return sNonling;
	}

	/**
	 * Returns null for names that are not registered.
	 */
	public NonLingEntityNormalizer getNormalizer(String sName)
	{
		return m_lNormalizers.get(sName);
	}

	
	private Map<String,NonLingEntityNormalizer> m_lNormalizers;
}
