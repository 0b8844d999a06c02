/*
 * Normalizes a weight expression, such as a number followed by a unit. It finds the unit, cuts it
 * out of the text, normalizes the remaining number through the shared "Digit" normalizer and
 * appends the unit again at the end. The unit is searched first among the written measure words,
 * then among the short symbols, and finally taken as the text after the last space.
 * manageResourceLine fills both tables one line at a time, and initialize clears them before each
 * reload.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WeightMeasureNormalizer extends NonLingEntityNormalizer {

	/**
	 * Measure words grouped by their length. The reverse-order TreeMap makes normalize try the
	 * longest words first.
	 */
	private Map<Integer, List<ValueSymbol>> m_mapMeasures;
	private List<String> m_lSymbols;
	/**
	 * Reset to false on each reload, so normalize sorts the symbol list once, on its first call.
	 */
	private boolean m_bSorted;

	public WeightMeasureNormalizer(String name,
			NonLingEntityNormalizers normalizers, SPSSMLRawBean raw) {
		super(name, normalizers, raw);
		m_mapMeasures = new TreeMap<Integer, List<ValueSymbol>>(Collections.reverseOrder());
		m_lSymbols = new ArrayList<String>();
	}

	public int initialize(Language language) {
		int ret = 0;

		// A negative loadResource result leaves m_bInitialized and m_language as they were, even
		// though the tables have already been cleared.
		if(m_bInitialized && (m_language == language))
			return 0;

		m_mapMeasures.clear();
		m_lSymbols.clear();
		m_bSorted = false;
		if((ret =loadResource(language, m_sName)) >= 0) {
			m_bInitialized = true;
			m_language = language;
		}
		return ret;
	}

	/**
	 * Puts longer strings first and breaks ties in reverse alphabetical order, so "g", "kg" and
	 * "lb" sort as "lb", "kg", "g".
	 */
	class StringLenComparator implements Comparator<String> {

		@Override
		public int compare(String s1, String s2) {
			if(s1.length() < s2.length())
				return 1;
			else if(s1.length() > s2.length())
				return -1;
			return s2.compareTo(s1);
		}	
	}

	String normalize(String sString) throws NonLingNormalizerException {
		if(!m_bSorted) {
			Collections.sort(m_lSymbols, new StringLenComparator());
			m_bSorted = true;
		}

		int pos = 0;
		boolean bFound = false;
		String sMeasure = "";
		// Each map key is the length of its words, so erasing from pos to pos + key removes
		// exactly the matched word. Only that word's first occurrence is taken.
		for(Integer key: m_mapMeasures.keySet()) {
			List<ValueSymbol> valueSymbols = m_mapMeasures.get(key);
			for (ValueSymbol valueSymbol: valueSymbols) {
				if((pos = sString.indexOf(valueSymbol.sValue)) != -1) {
					sMeasure = valueSymbol.sSymbol;
					sString = StringUtil.erase(sString, pos, pos + key);
					bFound = true;
					break;
				}
			}
			if(bFound)
				break;
		}

		if(!bFound) {
			// only the first symbol found is considered
			for (String sSymbol: m_lSymbols) {
				if((pos = sString.indexOf(sSymbol)) != -1) {
					// The symbol must end the string or be followed by a non-letter. In "5 kgs"
					// the symbol "kg" is followed by 's' and is rejected. The break runs either
					// way, so a rejected first hit ends the symbol search.
					if((pos+sSymbol.length() >= sString.length()) ||
							(!Character.isLetter(sString.charAt(pos + sSymbol.length())))) {
						sMeasure = sSymbol;
						sString = StringUtil.erase(sString, pos, pos + sSymbol.length());
						bFound = true;
					}
					break;
				}
			}
		}

		if(!bFound) {
			if((pos = StringUtil.find_last_of(sString, " ")) == -1)
				throw new NonLingNormalizerException("WeightMeasure can't be normalized");
			// The measure keeps its leading space, so "12 stone" splits into "12" and " stone".
			sMeasure = sString.substring(pos);
			sString = StringUtil.erase(sString, pos);
		}

		DigitNormalizer digitNormalizer = (DigitNormalizer)m_normalizers.getNormalizer("Digit");
		if(digitNormalizer.initialize(m_language) >= 0) {
			try {
				sString = digitNormalizer.normalize(sString);
			} catch (NonLingNormalizerException e) {}
			sString += sMeasure;
		} else {
			throw new NonLingNormalizerException("WeightMeasure can't be normalized");
		}

		return sString;
	}

	int manageResourceLine(String sLine) {
		// A line holds a symbol followed by colon-separated measure words. For example, "kg:kilo
		// gram" stores the symbol "kg" plus the words "kilo gram" and "kilo-gram", both of length
		// 9 and both mapped to "kg".
		String[] lSymbols = sLine.split(":");
		m_lSymbols.add(lSymbols[0]);
		for(int i=1; i < lSymbols.length; i++) {
			String sMeasure = lSymbols[i];
			if(!m_mapMeasures.containsKey(sMeasure.length())) {
				List<ValueSymbol> newValueSymbols = new ArrayList<ValueSymbol>();
				m_mapMeasures.put(sMeasure.length(), newValueSymbols);
			}
			List<ValueSymbol> valueSymbols = m_mapMeasures.get(sMeasure.length());
			valueSymbols.add(new ValueSymbol(sMeasure, lSymbols[0]));

			String sHyphenMeasure = sMeasure;
			sHyphenMeasure = sHyphenMeasure.replaceAll(" ", "-");
			// The two strings are equal only when the word has no spaces, so a hyphen variant is
			// added just for multi-word measures.
			if(!sHyphenMeasure.equalsIgnoreCase(sMeasure)) {
				if(!m_mapMeasures.containsKey(sHyphenMeasure.length())) {
					List<ValueSymbol> newValueSymbols = new ArrayList<ValueSymbol>();
					m_mapMeasures.put(sHyphenMeasure.length(), newValueSymbols);
				}
				List<ValueSymbol> hyphenSymbols = m_mapMeasures.get(sHyphenMeasure.length());
				hyphenSymbols.add(new ValueSymbol(sHyphenMeasure, lSymbols[0])); 
			}
		}
		return 0;
	}

}
