/*
 * Normalizes a currency expression in four steps: it finds the currency in the text, removes it,
 * normalizes the remaining amount through the shared "Digit" normalizer, and then puts the
 * currency back as a prefix or a suffix. initialize loads the resource for the current language,
 * which fills a symbol list and a map of currency names grouped by name length. normalize looks
 * for a currency name first, then a bare symbol, then the last space-separated word, and finally a
 * non-numeric tail. If none of these fits, it throws NonLingNormalizerException.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CurrencyNormalizer extends NonLingEntityNormalizer {
	
	// currency symbols in their local format
	// for example : $ for USD
	List<String> m_lSymbols = new ArrayList<String>();
	// list of currencies
	Map<Integer, List<ValueSymbol>> m_mapCurrencies = new TreeMap<Integer, List<ValueSymbol>>(Collections.reverseOrder());
	
	public CurrencyNormalizer(String name, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
		super(name,normalizers,bean);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.NonLingEntityNormalizer#initialize(com.ibm.spss.textanalytics.Language)
	 */
	@Override
	public int initialize(Language language) {
		int ret = 0;
		// Reloading is skipped only when the same language is already loaded. Any other call
		// clears both collections first, so entries from a previous language don't remain.
		if (m_bInitialized && m_language == language) {
			return 0;
		}
		m_lSymbols.clear();
		m_mapCurrencies.clear();
		if ((ret=loadResource(language,m_sName))>=0) {
			m_bInitialized = true;
			m_language = language;
		}
		return ret;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.NonLingEntityNormalizer#normalize(java.lang.String)
	 */
	@Override
	String normalize(String sString) throws NonLingNormalizerException {
		
		int pos = 0;
		boolean bFound = false;
		boolean bSupposed = false;
		String sCurrency = "";
		
		// Look for an exact match of a currency with its value
		// for example : 15 euro
		// this is valid if there is a char separator after euro
		// (for french language we have to analyse cent and centime for example)
		for (Integer valueLen : m_mapCurrencies.keySet()) {
			List<ValueSymbol> valueSymbols = m_mapCurrencies.get(valueLen);
			for (ValueSymbol valueSymbol : valueSymbols) {
				if ((pos = sString.indexOf(valueSymbol.sValue)) != -1) {
					// In French, a "cent" or "cents" that ends the string, or that appears with
					// "centime", is rejected, and shorter names are tried next.
					if (m_language == Language.fr && (valueSymbol.sValue.equalsIgnoreCase("cent") || valueSymbol.sValue.equalsIgnoreCase("cents")) && (pos + valueSymbol.sValue.length() == sString.length() || sString.indexOf("centime") != -1)) {
						bFound = false;
						break;
					}
					if ((pos > 0 && Character.isLetter(sString.charAt(pos-1))) || (pos + valueSymbol.sValue.length() < sString.length() && Character.isLetter(sString.charAt(pos + valueSymbol.sValue.length())))) {
						bFound = false;
					} else {
						sCurrency = valueSymbol.sSymbol;
						sString = StringUtil.erase(sString, pos, pos + valueLen);
						bFound = true;
					}
					// Only the first name found within a length group is tested. A match inside a
					// longer word ends that group.
					break;
				}
			}
			if (bFound) {
				break;
			}
		}
		if (!bFound) {
			// Look for an exact match of a symbol without its value
			// for example : $ 15
			// this is valid if there is a char separator after $
			for (String symbol : m_lSymbols) {
				if ((pos = sString.indexOf(symbol)) != -1) {
					if (pos + symbol.length() < sString.length() && Character.isLetter(sString.charAt(pos + symbol.length()))) {
						// A symbol followed directly by a letter ends the symbol search, so the
						// remaining symbols are not tried.
						break;
					} else {
						sCurrency = symbol;
						sString = StringUtil.erase(sString, pos, pos + symbol.length());
						bFound = true;
						break;
					}
				}
			}
		}
		// With no known currency, the last word is taken as the currency and marked as supposed,
		// which forces suffix placement below.
		if (!bFound && (pos = sString.lastIndexOf(' ')) != -1) {
			sCurrency = sString.substring(pos + 1);
			sString = StringUtil.erase(sString, pos);
			bFound = true;
			bSupposed = true;
		}
		if (!bFound) {
			// Without spaces, the currency must be a non-numeric tail after a leading amount. For
			// example, "15$" splits at 2 into "15" and "$".
			if ((pos = StringUtil.find_first_not_of(sString, "0123456789,.")) == -1) {
				// bad currency
				throw new NonLingNormalizerException("Currency can't be normalized");
			}
			if (pos == 0) {
				// currency doesn't start with a number
				throw new NonLingNormalizerException("Currency cant be normalized");
			}
			if (sString.substring(pos).length() > 1 && m_language != Language.ja) {
				sCurrency = " ";
			}
			sCurrency = sCurrency + sString.substring(pos);
			sString = StringUtil.erase(sString, pos);
			bFound = true;
			bSupposed = true;
		}
		
		sString = sString.replaceAll(" de", "");
		
		DigitNormalizer digitNormalizer = (DigitNormalizer)m_normalizers.getNormalizer("Digit");
		if (digitNormalizer.initialize(m_language) >=0) {
			sString = digitNormalizer.normalize(sString);
			// English prefixes the currency only when it was found in the resource. Otherwise, a
			// currency of up to three characters is appended directly, and a longer one after a
			// space, except in Japanese.
			if (m_language == Language.en && !bSupposed) {
				sString = sCurrency + sString;
			} else {
				if (sCurrency.length() <= 3) {
					sString = sString + sCurrency;
				} else {
					sString = sString + ((m_language == Language.ja)?"":" ") + sCurrency;
				}
			}
		} else {
			throw new NonLingNormalizerException("Currency cant be normalized");
		}
		
		return sString;
	}
	/*
	 * (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.NonLingEntityNormalizer#manageResourceLine(java.lang.String)
	 */
	@Override
	int manageResourceLine(String sLine) {
		// The first colon-separated token is the symbol, and every following token is a name that
		// maps back to that symbol.
		String[] lSymbols = sLine.split(":");
		boolean first = true;
		for (String symbol : lSymbols) {
			if (first) {
				m_lSymbols.add(symbol);
				first = false;
			} else {
				if (!m_mapCurrencies.containsKey(symbol.length())) {
					List<ValueSymbol> lValueSymbols = new ArrayList<ValueSymbol>();
					m_mapCurrencies.put(symbol.length(), lValueSymbols);
				}
				List<ValueSymbol> lValueSymbols = m_mapCurrencies.get(symbol.length());
				lValueSymbols.add(new ValueSymbol(symbol,lSymbols[0]));
			}
		}
		
		return 0;
	}
}
