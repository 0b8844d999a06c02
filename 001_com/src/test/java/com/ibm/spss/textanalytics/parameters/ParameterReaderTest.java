/*
 * Tests that ParameterReader reads text-service parameters both from the example SPSSML resource
 * and from a properties stream. It also tests that ExtractionSettingsHelper reads the same SPSSML
 * file. A properties key without a service prefix is filed under DEFAULT_TEXT_SERVICE_NAME.
 */
package com.ibm.spss.textanalytics.parameters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.ibm.spss.textanalytics.testutil.ExtractedStorage;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ParameterReaderTest {

	/** the example resource's EXTRACTOR parameters, read as SPSSML and as properties */
	@Test
	void readsTheParametersOfATextService() throws Exception {
		String spssml = ExtractedStorage.example().resolve("resource.xml").toString();
		ParameterReader reader = new ParameterReader();
		reader.loadFromSPSSML(spssml);
		Parameters parameters = reader.getParametersForTextService("EXTRACTOR");
		assertEquals("en", parameters.getValue("Language"));
		// getValueAsInteger converts the stored text to an Integer, while getValue returns it as a
		// string.
		assertEquals(Integer.valueOf(1), parameters.getValueAsInteger("FrequencyThresHold"));

		// Language carries the EXTRACTOR prefix and MaxWordLength has none, so the two land under
		// different services.
		reader.loadFromProperties(new ByteArrayInputStream("EXTRACTOR.Language=en\nMaxWordLength=12".getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("en", reader.getParametersForTextService("EXTRACTOR").getValue("Language"));
		assertEquals("12", reader.getParametersForTextService(reader.DEFAULT_TEXT_SERVICE_NAME).getValue("MaxWordLength"));

		ExtractionSettingsHelper helper = new ExtractionSettingsHelper();
		helper.loadFromSpssml(new FileInputStream(spssml));
		// The helper returns the parameter as the string "1", not as a number.
		assertEquals("1", helper.getParam(ExtractionSettingsHelper.ParamName.ExtractUniterms));
	}
}
