package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;

/**
 * A non-linguistic entity form with its normalized form, for one language. toString() gives the normalized form
 * (NonLingNormalizer.normalizeConcept concatenates it).
 */
public class NormalizedNonLing {

	private final String originalForm;
	private final String normalizedForm;
	private final Language lang;

	public NormalizedNonLing(String originalForm, String normalizedForm, Language lang) {
		this.originalForm = originalForm;
		this.normalizedForm = normalizedForm;
		this.lang = lang;
	}

	public String getOriginalForm() {
		return originalForm;
	}

	public Language getLang() {
		return lang;
	}

	@Override
	public String toString() {
		return normalizedForm;
	}
}
