package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

/**
 * Rewrites social security number separators as hyphens; initialize only records the language,
 * which the switch needs to be non-null.
 */
public class SocialSecurityDigitNormalizer extends NonLingEntityNormalizer {

	SocialSecurityDigitNormalizer(String i_sName,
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
		return 0;
	}

	@Override
	String normalize(String sString) {
		switch (m_language) {
		case en:
			sString = sString.replaceAll(" ", "-");
			break;
		default:
			// Other languages also turn dots into hyphens, so "123 45.6789" becomes "123-45-6789",
			// while English keeps the dot.
			sString = sString.replaceAll(" ", "-");
			sString = sString.replaceAll("\\.", "-");
		}
		return sString;
	}
}
