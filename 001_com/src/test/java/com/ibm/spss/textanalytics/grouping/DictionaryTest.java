/*
 * Tests the English Dictionary on tokenizing, componentizing, lemmatizing and go-word lookups,
 * using the morphology data shipped for English. Lookups that depend on go words call loadGoWords
 * first. A French Dictionary cannot be built and throws GrouperException.
 */
package com.ibm.spss.textanalytics.grouping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.spss.textanalytics.Language;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DictionaryTest {

	@Test
	void tokenizesAndComponentizesCompoundTerm() throws Exception {
		Dictionary dict = new Dictionary(Language.en);
		String term = "the price-of john's cafés";
		assertEquals(List.of("the", "price", "of", "john's", "cafés"), dict.tokenize(term));
		// ignorable words dropped, enclitic cut off, diacritics stripped on demand
		assertEquals(List.of("price", "john", "cafes"), dict.componentize(term, true));
		// Separators are replaced by a bar and component forms are kept, which shows where the
		// tokenizer splits. The hyphen and the spaces are separators, while the apostrophe stays
		// inside john's.
		StringBuilder sb = new StringBuilder();
		for (Dictionary.Token token : dict.tokenizeWithSeparators(term))
			sb.append(token.getTokenType() == Dictionary.Token.TokenType.COMPONENT ? token.getForm() : "|");
		assertEquals("the|price|of|john's|cafés", sb.toString());
	}

	@Test
	void findsLemmasRootsAndVariantsFromShippedMorphology() throws Exception {
		Dictionary dict = new Dictionary(Language.en);
		dict.loadGoWords();
		assertEquals("house", dict.getLemma("houses")); // go word candidate chosen over "hous"
		assertEquals("baby", dict.getLemma("babies"));
		assertEquals("man", dict.getLemma("men")); // exception
		assertEquals("news", dict.getLemma("news")); // invariant term
		assertEquals("glass", dict.getLemma("glass")); // invariant suffix
		// Null here means no lemma was found among the loaded go words for this form.
		assertNull(dict.getLemmaInGoWords("price"));
		assertEquals("happy", dict.getRootList("happiness").get(0));
		// The word "of" is dropped and the two nouns swap places. Both the surface form and the
		// lemma of houses give a variant, so there are two terms.
		assertEquals(Set.of("houses price", "house price"), dict.generateVariantTerms("price of houses"));
	}

	@Test
	void goWordsIgnoreDiacriticsUnlessStrict() throws Exception {
		Dictionary dict = new Dictionary(Language.en);
		// The constructor does not load go words.
		assertFalse(dict.goWordsLoaded());
		dict.loadGoWords();
		assertTrue(dict.isGoWord("hóuse"));
		assertFalse(dict.isGoWordStrict("hóuse"));
		assertTrue(dict.isGoWordStrict("house"));
		assertThrows(GrouperException.class, () -> new Dictionary(Language.fr)); // no morphology shipped
	}
}
