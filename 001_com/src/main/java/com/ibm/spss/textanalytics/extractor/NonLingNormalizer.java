/*
 * Combines two normalizations: rule-based normalization of non-linguistic entities through a
 * NonLingEntityNormalizers registry, and rewriting of concepts using pairs of original and
 * normalized forms for one language. initFromSPSSML must run before normalizeNonLing.
 * initFromNormalizedPairs must run before normalizeConcept can change anything. reset clears only
 * the pairs.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NonLingNormalizer {

	private Map<String, NormalizedNonLing> mapOrigToNormalized;
	private NonLingEntityNormalizers normalizers;

	public NonLingNormalizer() {
		this.mapOrigToNormalized = new HashMap<String, NormalizedNonLing>();
	}


	public void initFromSPSSML(SPSSMLRawBean bean) {
		this.normalizers = new NonLingEntityNormalizers(bean);
	}


	/**
	 * A later pair with the same original form replaces an earlier one, and pairs for other
	 * languages are skipped.
	 */
	public void initFromNormalizedPairs(Iterable<NormalizedNonLing> normalizedNonLings, Language lang) {
		for (NormalizedNonLing normalizedNonLing : normalizedNonLings) {
			if (normalizedNonLing.getLang() == lang) {
				this.mapOrigToNormalized.put(normalizedNonLing.getOriginalForm(), normalizedNonLing);
			}
		}
	}


	/**
	 * Calls use the registry one at a time. Any exception is wrapped, including the
	 * NullPointerException raised when initFromSPSSML was never called.
	 */
	public synchronized String normalizeNonLing(String nonling, String typeName, Language lang) throws NonLingNormalizerException {
		try {
			return this.normalizers.normalize(nonling, typeName, lang);
		} catch (Exception e) {
			throw new NonLingNormalizerException(e);
		}
	}


	/**
	 * Walks the ordered sub-word sequences and emits each one unless the next sequence is its
	 * prefix. A mapped sequence is replaced by its normalized entry, and sequences are then
	 * skipped until one equals the rest of the concept after the match.
	 */
	public String normalizeConcept(String concept) {
		String result = "";

		List<String> subSequences = MorphoUtils.createOrderedSubWordSequences(concept);
		String remains = null;
		String previous = subSequences.get(0);

		int current_pos = 0;
		for (String subSequence : subSequences) {
			if (remains != null) {
				if (remains.equals(subSequence)) {
					previous = null;
					remains = null;
				} else {
					continue;
				}
			}
			if (previous != null) {
				if (!previous.startsWith(subSequence)) {  // Check if we have something interesting for previous
					if (!result.isEmpty()) {
						result += " ";
					}
					result += previous;
					current_pos += previous.length();
				}
			}

			if (mapOrigToNormalized.containsKey(subSequence)) {
				if (!result.isEmpty()) {
					result += " ";
				}
				// Appends the NormalizedNonLing object itself, so its string form decides the
				// text.
				result += mapOrigToNormalized.get(subSequence);  // Use normalized variant

				int pos = concept.indexOf(subSequence, current_pos);  // Check if it is the end of the string

				if (pos + subSequence.length() < concept.length()) {
					remains=concept.substring(pos + subSequence.length() + 1);
				} else {
					remains = "";
				}

			}
			previous = subSequence;
		}

		if (remains == null) {
			if (!result.isEmpty()) {
				result += " ";
			}
			result += previous;
		}

		return result;
	}


	public void reset() {
		this.mapOrigToNormalized.clear();
	}
}
