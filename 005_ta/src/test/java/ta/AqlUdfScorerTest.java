/*
 * These tests check AqlUdfScorer's list functions on ScalarLists of Text, which list builds and
 * texts reads back. The same tests also check its string helpers for TLA matches, cleaning and
 * escaping descriptors.
 */
package ta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.avatar.algebra.datamodel.FieldType;
import com.ibm.avatar.algebra.datamodel.ScalarList;
import com.ibm.avatar.algebra.datamodel.Text;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AqlUdfScorerTest {

	private static ScalarList<Text> list(String... matches) {
		// The list is filled with Text values that carry no language.
		ScalarList<Text> list = ScalarList.makeScalarListFromType(FieldType.TEXT_TYPE);
		for (String match : matches)
			list.add(new Text(match, null));
		return list;
	}

	private static List<String> texts(ScalarList<?> list) {
		List<String> texts = new ArrayList<String>();
		for (Object text : list)
			texts.add(((Text) text).getText());
		return texts;
	}

	@Test
	void listsMergeWithoutDuplicatesAndConceptsBecomeMatches() {
		// The expected results show uniq keeps each value's first position: [car],[bike],[car]
		// plus [bike],[car_+_fast] gives [car],[bike],[car_+_fast].
		AqlUdfScorer scorer = new AqlUdfScorer();
		// udf.uniq(udf.concatLists(X1.match, X2.match)) of AQLOpDescriptor
		assertEquals(List.of("[car]", "[bike]", "[car_+_fast]"),
				texts(scorer.uniq(scorer.concatLists(list("[car]", "[bike]", "[car]"), list("[bike]", "[car_+_fast]")))));
		assertEquals(List.of("[car]"), texts(scorer.uniq(list("[car]", "[car]"))));
		// emptyList gives an empty list even for a non-empty input.
		assertEquals(List.of(), texts(scorer.emptyList(list("[car]"))));
		// Only the non-null concepts are joined, by "_+_" inside brackets; "Null", "NULL" and null
		// are skipped.
		assertEquals("[car_+_fast]", scorer.getTlaMatch("car", "fast", "Null", null, "NULL", null));
		// clean drops the <*> markers, turns the tab and newline into one space, trims and
		// lowercases, while "Null" is returned unchanged.
		assertEquals(List.of("fast car", "Null"), List.of(scorer.clean(" <*>Fast\t\nCar<*> "), scorer.clean("Null")));
		// Each of & ( ) + ! | gets a backslash before it, and spaces stay as they are.
		assertEquals("r\\&d \\(lab\\) \\+ a\\!\\|b", scorer.conceptToDescriptor("r&d (lab) + a!|b"));
	}
}
