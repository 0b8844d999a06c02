/*
 * Base class for normalizers of one kind of non-linguistic entity. Each instance keeps its name,
 * the registry that built it and the SPSSML bean it reads resources from. loadResource walks the
 * bean's text services and, for each NONLING_NORM def group of the Extractor service that matches
 * the language, passes every value of the def named sName to the subclass's manageResourceLine.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLValBean;

abstract public class NonLingEntityNormalizer {
	
	NonLingEntityNormalizer(String name, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean)
	{
		m_normalizers = normalizers;
		m_bean = bean;
		m_sName = name;
		m_bInitialized = false;
		m_language = Language.all;
	}
	
	public abstract int initialize(Language language);
	
	abstract String normalize(String nonling) throws NonLingNormalizerException;
	int loadResource(Language language, String sName)
	{
		for (Object textServiceObj : m_bean.getTextServices())
		{
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean)textServiceObj;
			if (textServiceBean.getName().equalsIgnoreCase("Extractor"))
			{
				for (Object defGroupObj : textServiceBean.getDefGroups())
				{
					SPSSMLDefGroupBean defGroupBean = (SPSSMLDefGroupBean) defGroupObj;
					// A group matches when its lang equals the language name, ignoring case, or
					// when its lang is empty and the requested language is Language.all. Names are
					// also compared ignoring case.
					if (defGroupBean.getRole().equalsIgnoreCase("NONLING_NORM")
							&& (defGroupBean.getLang().equalsIgnoreCase(language.toString())
									|| (defGroupBean.getLang().equalsIgnoreCase("") && language == Language.all) ) )
					{
						for (Object defsObj : defGroupBean.getDefs()) {
							SPSSMLDefBean defBean = (SPSSMLDefBean) defsObj;
							String name = defBean.getName();
							if (name.equalsIgnoreCase(sName)) {
								for (Object valsObj : defBean.getVals()) {
									SPSSMLValBean valBean = (SPSSMLValBean) valsObj;
									String exp = valBean.getV();
									manageResourceLine(exp);
								}
							}
						}
					}
				}
			}
		}
		// Returns 0 whether or not anything matched, so callers cannot tell from the result
		// whether any line was loaded.
		return 0;
	}

	abstract  int manageResourceLine(String line);


	protected Language m_language;
	protected boolean m_bInitialized;
	protected String m_sName;
	protected SPSSMLRawBean m_bean;
	protected NonLingEntityNormalizers m_normalizers;
	
}
