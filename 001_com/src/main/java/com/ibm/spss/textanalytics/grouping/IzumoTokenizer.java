/*
 * Splits text into token strings with a lattice-based NLP analysis function. tokenize maps the
 * language to an ICU locale and finds the default token configuration for that locale. It builds
 * an analysis function from that configuration anew on each call and runs it over a lattice of the
 * text tagged with the locale. The text of every annotation of type "token" is kept.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.icu.util.ULocale;
import com.ibm.nlp.commons.annotation.AnalysisFunctionFactory;
import com.ibm.nlp.commons.annotation.Annotation;
import com.ibm.nlp.commons.annotation.AnnotationLattice;
import com.ibm.nlp.izumo.DefaultConfiguration;
import com.ibm.spss.textanalytics.Language;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public class IzumoTokenizer {
	private static final AnalysisFunctionFactory FACTORY = new AnalysisFunctionFactory();

	public List<String> tokenize(String text, Language lang) {

		List<String> result = new ArrayList<>();
		ULocale locale = LanguageToULocale(lang);
		URL configuration = DefaultConfiguration.find(locale, DefaultConfiguration.Capability.TOKEN);
		try {
			UnaryOperator<AnnotationLattice> function = FACTORY.createAnalysisFunction(configuration.toURI());
		
			Map<String, Object> properties = new HashMap<>();
			properties.put("locale", locale.toString());

			AnnotationLattice lattice = new AnnotationLattice(text, properties);
			
			AnnotationLattice latticeResult = function.apply(lattice);

			for (Annotation a: latticeResult.toList(Annotation.class, annotation -> annotation.type().equals("token"))) {
				result.add(a.text());
			}
		}
		catch(IOException | ReflectiveOperationException | URISyntaxException e) {
			// On any configuration, loading or URI failure the whole input comes back as a single
			// token, so callers still get one entry.
			result.add(text);
		}

		return result;
	}

	private ULocale LanguageToULocale(Language lang) {
		switch(lang) {
		case en:
			return ULocale.ENGLISH;
		case fr:
			return ULocale.FRENCH;
		case de:
			return ULocale.GERMAN;
		case it:
			return ULocale.ITALIAN;
		case ja:
			return ULocale.JAPAN;
		// Languages other than the five listed fall back to English.
		default:
			return ULocale.ENGLISH;
		}
	}

}
