/*
 * These tests check XMLUtils' escaping of markup characters and its tag writers. The writers
 * append to one shared StringBuilder in call order, and changeEmptyTagXML rewrites empty tags that
 * have already been written.
 */
package com.ibm.spss.textanalytics.utils;

import static com.ibm.spss.textanalytics.utils.XMLUtils.changeEmptyTagXML;
import static com.ibm.spss.textanalytics.utils.XMLUtils.emptyTagXML;
import static com.ibm.spss.textanalytics.utils.XMLUtils.endTagXML;
import static com.ibm.spss.textanalytics.utils.XMLUtils.startTagXML;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XMLUtilsTest {

	@Test
	void encodesMarkupCharacters() {
		// All five markup characters become entities; the apostrophe becomes the numeric form
		// &#39;.
		assertEquals("AT&amp;T &lt;b&gt; &quot;x&quot; it&#39;s", XMLUtils.encodeHTMLCharacters("AT&T <b> \"x\" it's"));
		assertEquals("r&amp;d", SPSSMLUtils.encodeHTMLCharacters("r&d"));
	}

	@Test
	void writesTagsWithEscapedAttributesAndLeavesOutEmptyOnes() {
		StringBuilder sb = new StringBuilder();
		// Attributes follow the tag name as name/value pairs, and pairs with an empty or null
		// value are dropped, so annotation and label do not appear.
		startTagXML(sb, "category", "name", "a<b", "annotation", "", "label", null, "id", "7");
		emptyTagXML(sb, "tm", "f", "at&t");
		endTagXML(sb, "category");
		assertEquals("<category name=\"a&lt;b\" id=\"7\"><tm f=\"at&amp;t\"/></category>", sb.toString());
	}

	@Test
	void changeEmptyTagXMLReplacesEveryMatchingEmptyTag() {
		StringBuilder sb = new StringBuilder();
		emptyTagXML(sb, "td", "t", "12");
		emptyTagXML(sb, "td", "t", "123");
		// Only tags whose t value is exactly "12" are replaced, so the "123" tag stays, and the
		// new value "r&d" is escaped to "r&amp;d".
		emptyTagXML(sb, "td", "t", "12");
		assertEquals("<sd s=\"r&amp;d\"/><td t=\"123\"/><sd s=\"r&amp;d\"/>",
				changeEmptyTagXML(sb, "td", "t", "12", "sd", "s", "r&d").toString());
	}
}
