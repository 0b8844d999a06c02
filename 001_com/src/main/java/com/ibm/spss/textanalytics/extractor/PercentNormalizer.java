/*
 * Normalizes a percentage entity by finding its percent marker and digit-normalizing the rest. The
 * marker is rewritten to one canonical symbol. Resource lines loaded per language fill two tables:
 * canonical symbols, and variant spellings mapped to their symbol. normalize strips trailing
 * hyphens and removes the first marker it finds, variants first and then symbols. It passes the
 * remainder through the shared "Digit" normalizer and appends the canonical symbol.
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

public class PercentNormalizer extends NonLingEntityNormalizer {

	/**
	 * Reverse key order tries a longer variant before any shorter variant that is its prefix,
	 * since the longer one sorts higher.
	 */
	private Map<String, String> m_mapPercents = new TreeMap<String, String>(
			Collections.reverseOrder());
	private List<String> m_lSymbols = new ArrayList<String>();

	public PercentNormalizer(String sName, NonLingEntityNormalizers normalizers,
			SPSSMLRawBean bean) {
		super(sName, normalizers, bean);
	}

	@Override
	int manageResourceLine(String sLine) {

		// The first field is the canonical symbol and each later field is a variant mapped to it;
		// a line "%:percent:pct" adds "%" and maps both words to "%". A variant repeated on a
		// later line takes that line's symbol.
		String[] lSymbols = sLine.split(":");
		boolean first = true;

		for (String symbol : lSymbols) {
			if (first) {
				m_lSymbols.add(symbol);
				first = false;
			} else {
				m_mapPercents.put(symbol, lSymbols[0]);
			}

		}

		return 0;
	}

	@Override
	public int initialize(Language language) {
		int ret = 0;
		// The tables are cleared before reloading so entries from a previously loaded language do
		// not remain.
		if (!m_bInitialized || m_language != language) {
			m_mapPercents.clear();
			m_lSymbols.clear();
			if ((ret = loadResource(language, m_sName)) >= 0) {
				m_bInitialized = true;
				m_language = language;
			}
		}

		return ret;
	}

	@Override
	String normalize(String sString) throws NonLingNormalizerException {
		int pos = 0;
		boolean bFound = false;
		String sPercent = "";

		sString = sString.replaceAll("-+$", "");

		// Only the first matching variant is removed; its canonical symbol becomes the suffix.
		for (String key : m_mapPercents.keySet()) {
			if ((pos = sString.indexOf(key)) != -1) {
				sPercent = m_mapPercents.get(key);
				sString = StringUtil.erase(sString, pos, pos + key.length());
				bFound = true;
				break;
			}
		}

		if (!bFound) {
			// Canonical symbols are tried only when no variant matched, and a match is appended
			// back as itself.
			for (String symbol : m_lSymbols) {
				if ((pos = sString.indexOf(symbol)) != -1) {
					sPercent = symbol;
					sString = StringUtil.erase(sString, pos,
							pos + symbol.length());
					bFound = true;
					break;
				}
			}
		}

		if (bFound) {
			DigitNormalizer digitNormalizer = (DigitNormalizer) m_normalizers
					.getNormalizer("Digit");
			if (digitNormalizer.initialize(m_language) >= 0) {
				sString = digitNormalizer.normalize(sString, true);
				sString += sPercent;
				// TODO : Manage other languages
			} else {
				throw new NonLingNormalizerException(
						"Percent cant be normalized");
			}
		} else {
			throw new NonLingNormalizerException("Percent cant be normalized");
		}

		return sString;
	}

}
