/*
 * Tests CSVParser row by row on a UTF-8 stream that mixes CRLF and LF line ends. Fields include
 * quoted ones with commas, doubled quotes, an escaped backslash and a line break, as well as empty
 * ones. next returns null after the last row.
 */
package com.ibm.spss.textanalytics.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CSVParserTest {

	@Test
	void readsQuotedAndEmptyFields() throws Exception {
		String csv = "follow,lead\r\n"
				+ "\"a, b\",\"say \"\"hi\"\"\"\r\n"
				+ "x,,\r\n"
				+ "\"c:\\\\dir\",\"two\nlines\"\n"
				+ "caf\u00e9,12,1\n";
		CSVParser parser = new CSVParser();
		parser.open(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
		assertEquals(Arrays.asList("follow", "lead"), parser.next());
		assertEquals(Arrays.asList("a, b", "say \"hi\""), parser.next());
		// A trailing comma yields a final empty field, so x,, gives three values.
		assertEquals(Arrays.asList("x", "", ""), parser.next());
		// The doubled backslash inside quotes becomes one, and the quoted newline stays inside the
		// field.
		assertEquals(Arrays.asList("c:\\dir", "two\nlines"), parser.next());
		assertEquals(Arrays.asList("caf\u00e9", "12", "1"), parser.next());
		assertNull(parser.next());
		parser.close();
	}
}
