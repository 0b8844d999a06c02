/*
 * These tests check that Adder's methods join a word or a span's text on either side with a
 * separator. A null side is dropped without a separator, and two nulls give "".
 */
package ta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.avatar.algebra.datamodel.Span;
import com.ibm.avatar.algebra.datamodel.Text;

import java.util.List;

import org.junit.jupiter.api.Test;

class AdderTest {

	@Test
	void wordsAreJoinedAndNullSidesDropped() {
		Adder a = new Adder();
		// Over "a fast car", offsets 2 to 6 cover "fast" and offsets 7 to 10 cover "car".
		Span fast = new Span(new Text("a fast car", null), 2, 6);
		Span car = new Span(new Text("a fast car", null), 7, 10);
		// udf.addWordToStringLeft(udf.addWordToStringLeft('<*>', GetText(X.c), ' '), '<*>', ' ') of TlaPattern
		assertEquals(List.of("<*> car <*>", "car", "very", ""), List.of(a.addWordToStringLeft(a.addWordToStringLeft("<*>",
				"car", " "), "<*>", " "), a.addWordToStringLeft(null, "car", "_"), a.addWordToStringLeft("very", null, "_"),
				a.addWordToStringLeft(null, null, "_")));
		// addWordLeft puts the word before the span's text with a space, so "very" and "fast" give
		// "very fast".
		assertEquals(List.of("very fast", "car", "very", ""), List.of(a.addWordLeft("very", fast), a.addWordLeft(null, car),
				a.addWordLeft("very", null), a.addWordLeft(null, null)));
		// addWordRight puts the word after the span's text, so "fast" and "car" give "fast car".
		assertEquals(List.of("fast car", "fast", "car", ""), List.of(a.addWordRight(fast, "car"), a.addWordRight(fast, null),
				a.addWordRight(null, "car"), a.addWordRight(null, null)));
		// addSpanRight joins both spans' texts in argument order.
		assertEquals(List.of("fast car", "car", "fast", ""), List.of(a.addSpanRight(fast, car), a.addSpanRight(null, car),
				a.addSpanRight(fast, null), a.addSpanRight(null, null)));
	}
}
