/*
 * Normalizes a number entity whose text ends in a space-separated trailing part. It keeps that
 * tail as it is, passes the text before it through the shared "Digit" normalizer, and appends the
 * tail again. No resource lines are kept, so initialize only records the language and marks the
 * normalizer ready.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

public class NumberBasedNormalizer extends NonLingEntityNormalizer {

	public NumberBasedNormalizer(String i_sName,
			NonLingEntityNormalizers i_normalizers, SPSSMLRawBean la) {
		super(i_sName, i_normalizers, la);
	}

	@Override
	int manageResourceLine(String sLine) {
		return 0;
	}

	@Override
	public int initialize(Language language) {
		m_language = language;
		m_bInitialized = true;
		return 0;
	}

	@Override
	String normalize(String sString) throws NonLingNormalizerException {
		int pos = 0;
		// Text with no space is rejected with an exception rather than returned unchanged.
		if ((pos = StringUtil.find_last_of(sString, " ")) != -1) {
			// Because substring starts at pos, sValue keeps the space itself, so it separates the
			// digits from the tail when re-appended.
			String sValue = sString.substring(pos);
			sString = StringUtil.erase(sString, pos);

			DigitNormalizer digitNormalizer = (DigitNormalizer) m_normalizers
					.getNormalizer("Digit");
			// The Digit normalizer is initialized on every call with this normalizer's language,
			// so initialize must have run first to set m_language.
			if (digitNormalizer.initialize(m_language) >= 0) {
				sString = digitNormalizer.normalize(sString, true);
				sString += sValue;
				// TODO : Manage other languages
			} else {
				throw new NonLingNormalizerException(
						"Percent cant be normalized");
			}
		} else {
			throw new NonLingNormalizerException("Number cant be normalized");
		}

		return sString;
	}
}
