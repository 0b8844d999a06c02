package com.ibm.spss.textanalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum Language {

	de,		
	en,		
	es,		
	fr,		
	it,		
	ja,		
	nl,		
	pt,
	all,   // This is a pseudo-language: used when we don't discriminate against the data's language
	en_fr;

	/**
	 * Convert this language to a readable language name
	 * @return The full language name, for example "German" or "Italian"
	 */
	public String getLanguageName() {
		return getLanguageName(this);
	}

	/**
	 * Convert lang to a readable language name, 
	 * @param lang : the language shortcut
	 * @return The full language name, for example "German" or "Italian"
	 */
	public static String getLanguageName(Language lang) {
		switch(lang) {
		case de: return "German";
		case en: return "English";
		case es: return "Spanish";
		case fr: return "French";
		case it: return "Italian";
		case ja: return "Japanese";
		case nl: return "Dutch";
		case pt: return "Portuguese";		
		case all: return "All";		
		case en_fr: return "English_French";		
		default: return "";
		}
	}
	
	/**
	 * Get the default {@link Locale} {@link Locale#getLanguage() language}
	 * corresponding to this {@link Language} 
	 * @return the locale, or null if no locale was found
	 */
	public Locale getLocale() {
		for (Locale l : Locale.getAvailableLocales()) {
			if (l.getLanguage().equals(this.toString())) {
				if (l.getCountry().isEmpty() && l.getVariant().isEmpty())
					return l;
			}			
		}
		return null;
	}
	
	/**
	 * Get the default {@link Locale} {@link Locale#getLanguage() language}
	 * corresponding to this {@link Language}
	 * @param lang is the language
	 * @return the locale, or null if no locale was found
	 */
	public static Locale getLocale(Language lang) {
		for (Locale l : Locale.getAvailableLocales()) {
			if (l.getLanguage().equals(lang.toString())) {
				if (l.getCountry().isEmpty() && l.getVariant().isEmpty())
					return l;
			}			
		}
		return null;
	}
	
	public List<Locale> getLocales() {
		return getLocales(this);
	}
				
	public static List<Locale> getLocales(Language lang) {
		List<Locale> locales = new ArrayList<Locale>();
		for (Locale l : Locale.getAvailableLocales()) {
			if (l.getLanguage().equals(lang.toString())) {
				locales.add(l);
			}
		}
		return locales;
	}	
	
	/**
	 * Returns the Locale constant corresponding to this language,
	 * or null if there is no such constant for it
	 * @return the {@link Locale} constant
	 */
	public Locale toLocaleConstant() {
		return toLocaleConstant(this);
	}
	
	public static Locale toLocaleConstant(Language lang) {
		switch (lang) {
		case de: return Locale.GERMAN;
		case en: return Locale.US;
		case es: return null;
		case fr: return Locale.FRANCE;
		case it: return Locale.ITALY;
		case ja: return Locale.JAPAN;
		case nl: return null;
		case pt: return null;
		case all: return Locale.US;
		case en_fr: return Locale.US;
		default: return Locale.ROOT;
		}
	}
}
