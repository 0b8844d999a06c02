/*
 * Checks the descriptor parser on three points. Each operator must parse into an n-ary tree with
 * the expected Lisp form, print back compactly and reparse to an equal tree. Star positions in a
 * wildcard term must set the matching flags. Malformed inputs must raise DescriptorParseException.
 */
package com.ibm.spss.textanalytics.category;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DescriptorExprTest {

	private final DescriptorParser parser = new DescriptorParser();

	@Test
	void parsesEachOperatorIntoNaryTreeThatRoundTrips() throws Exception {
		// Each row holds the input, the expected Lisp form and the expected compact form. In the
		// fourth row the escaped ampersand stays inside the term "a \& b" and is not read as an
		// operator.
		String[][] cases = {
			{ "a | b | <T>", "(OR a b <T>)", "a|b|<T>" },
			{ "a & !(b | c)", "(AND a (NOT (OR b c)))", "a&!(b|c)" },
			{ "[x + <T> + .]", "(TL (SEQUENCE x <T> .))", "[x+<T>+.]" },
			{ "(a \\& b) | [c & d]", "(OR a \\& b (TL (AND c d)))", "a \\& b|[c&d]" },
		};
		for (String[] c : cases) {
			DescriptorExpr expr = parser.parse(c[0]);
			assertEquals(c[1], expr.toStringAsLisp(), c[0]);
			assertEquals(c[2], expr.toString(), c[0]);
			// The round trip depends on DescriptorExpr equality: reparsing the printed form must
			// rebuild an equal tree.
			assertEquals(expr, parser.parse(expr.toString()), c[0]);
		}
		DescriptorExpr seq = parser.parse("[x + <T> + .]");
		assertTrue(seq.isTL() && seq.getFirstExpression().isSEQ());
		assertEquals(3, seq.getFirstExpression().getNbExpressions());
		// A bracketed sequence that holds a type (<T>) is flagged RULE, while one holding only a
		// term and a dot is flagged CONCEPT_PATTERN.
		assertEquals(DescriptorFlag.RULE, seq.toFlag());
		assertEquals(DescriptorFlag.CONCEPT_PATTERN, parser.parse("[x+.]").toFlag());
		// The only term is negated, so with this argument nothing is returned.
		assertEquals(List.of(), parser.parse("[!a + <T>]").getTermsNonNegatedR(true));
	}

	@Test
	void wildCardFlagsAndFreeForm() throws Exception {
		DescriptorExpr wc = parser.parse("* foot*");
		// A standalone leading star counts as a word-level start star, and a star attached to the
		// end of foot counts as an attached end star. The free form drops both stars.
		assertTrue(wc.isWildCard() && wc.isWStarSTART() && wc.isAStarEND());
		assertFalse(wc.isAStarSTART() || wc.isWStarEND());
		assertEquals("foot", wc.getWildCardFreeForm());
	}

	@Test
	void syntaxErrorsAreRejected() {
		// The rejected inputs are: + outside brackets, an unclosed bracket, a dangling operator,
		// nested brackets, + mixed with & in one bracket, and a term placed next to a group with
		// no operator between them.
		for (String bad : new String[] { "a + b", "[a + b", "a &", "[[a]]", "[a + b & c]", "car (engine)", "(car) engine", "car [engine]" })
			assertThrows(DescriptorParseException.class, () -> parser.parse(bad), bad);
	}
}
