/*
 * Normalizes a quantity written with a unit word. The text before the first "unit" is passed
 * through the shared "Digit" normalizer and given the fixed suffix " units". The resource named
 * after this normalizer is reloaded only when not yet initialized or when the language changes. A
 * successful load also records the language that normalize passes to the Digit normalizer.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

public class UnitNormalizer extends NonLingEntityNormalizer {

	public UnitNormalizer(String sName, NonLingEntityNormalizers normalizers,
			SPSSMLRawBean bean) {
		super(sName, normalizers, bean);
	}

	@Override
	int manageResourceLine(String sLine) {
		return 0;
	}

	@Override
	public int initialize(Language language) {
		int ret = 0;
		if (!m_bInitialized || m_language != language) {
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

		// Unlike the other entity normalizers, text without "unit" is returned unchanged instead
		// of raising an exception.
		if ((pos = sString.indexOf("unit")) != -1) {
			// The unit word and anything after it are dropped, so any spelling such as "unit" or
			// "units" is replaced by the single suffix appended below.
			sString = StringUtil.erase(sString, pos);

			DigitNormalizer digitNormalizer = (DigitNormalizer) m_normalizers
					.getNormalizer("Digit");

			if (digitNormalizer.initialize(m_language) >= 0) {
				sString = digitNormalizer.normalize(sString, true);
				sString += " units";
				// TODO : Manage other languages
			} else {
				throw new NonLingNormalizerException(
						"Unit cant be normalized");
			}
		}

		return sString;
	}
}
