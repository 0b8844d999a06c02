/*
 * Reads an SPSSML resource file with SAX and feeds selected entries into a Dictionary.
 * startElement dispatches on the element name. A lexGroup sets the role, language and type in the
 * shared State. Each tm inside that group adds its f attribute according to the role, and the
 * closing lexGroup flushes collected fuzzy-exclude pairs and substitution keywords before clearing
 * per-group values. A type element named Person records its id, so a later lexGroup whose type
 * attribute matches is marked as the person type and its TYPE_TERM forms become person names; type
 * declarations must therefore come before the groups that refer to them.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.utils.MorphoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DictionaryUserResourceLoadHandler extends DefaultHandler  {

	private static final Logger log = LogManager.getLogger(DictionaryUserResourceLoadHandler.class.getName()); 

	private enum ElementName { def, defGroup, lexGroup, parameters, param,
		spssml, textModel, textService, tm, tv, type, types, val, view }

	private enum Role { ABBREVIATION, DYNAMIC_POS_PATTERNS, EXCLUDED_EXTRACT_TERM, FORCED_TYPE_TERM,
		FUZZY_EXCLUDE_TERMS, LINK_TERMS, LINKS, MACRO,
		NONLING_NORM, NONLINGUISTIC_ENTITIES, PATTERN, PATTERN_SET,
		PATTERN_SETS, PoS, REGEX, SUBSTITUTION_KEYWORD, SYNONYM_TERMS, TLA, TYPE_TERM, EMPTY }

	/**
	 * These flags decide which roles may contribute go words: by default only abbreviations, while
	 * type terms and parts of speech need their setters called before loading.
	 */
	private boolean add_type_term_to_gowords = false;
	private boolean add_pos_to_gowords = false;
	private boolean add_abbreviation_to_gowords = true;

	public boolean isAddTypeTermToGoWords() {
		return add_type_term_to_gowords;
	}
	public void setAddTypeTermToGoWords(boolean addTypeTermToGoWords) {
		this.add_type_term_to_gowords = addTypeTermToGoWords;
	}
	public boolean isAddPoSToGoWords() {
		return add_pos_to_gowords;
	}
	public void setAddPoSToGoWords(boolean addPoSToGoWords) {
		this.add_pos_to_gowords = addPoSToGoWords;
	}
	public boolean isAddAbbreviationToGoWords() {
		return add_abbreviation_to_gowords;
	}
	public void setAddAbbreviationToGoWords(boolean addAbbreviationToGoWords) {
		this.add_abbreviation_to_gowords = addAbbreviationToGoWords;
	}

	public static final String PERSON_TYPE = "Person";
	/**
	 * Id of the Person type from the type declarations; stays empty until a type named Person is
	 * seen.
	 */
	private String personTypeId = "";

	/**
	 * Parse state for the lexGroup being read. srcVal, trgVal, type and tms are reset at each
	 * closing lexGroup but lang is not, so a lexGroup without a lang attribute keeps the previous
	 * group's language.
	 */
	private class State {
		LinkType linkType = null;
		Role role = null;
		String srcVal = null; 
		String trgVal = null;
		Map <String, String> id2name = new HashMap <String, String>();
		List<String> tms = new ArrayList<String>();
		String lang = null;
		String type = null;
	}
	private State state = new State();

	private Dictionary dit;


	public DictionaryUserResourceLoadHandler(Dictionary dit) {
		this.dit = dit;
	}



	public void loadFromSpssml(InputStream spssmlStream) throws GrouperException {
		BufferedReader reader=null;
		try {
			// The parser gets a character reader, so input is decoded as UTF-8 whatever encoding
			// the XML declaration names.
			reader = new BufferedReader(new InputStreamReader(spssmlStream,"UTF-8"));
			SAXParserFactory spf = SAXParserFactory.newInstance(
					"com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", ClassLoader.getSystemClassLoader());
        	SAXParser saxParser  = spf.newSAXParser();
        	// disallow access to external DTDs and schemas
        	saxParser.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        	saxParser.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
			XMLReader xmlReader = saxParser.getXMLReader();
			// This handler receives the events, so startElement, endElement and the handle methods
			// all run inside parse before it returns.
			xmlReader.setContentHandler(this);
			xmlReader.parse(new InputSource(reader));    		
		} catch (ParserConfigurationException parserErr) {
			throw new GrouperException (parserErr);
		} catch (SAXException saxerr) {
			throw new GrouperException (saxerr);
		} catch (IOException e) {
			throw new GrouperException(e);
		} finally {
			if ( reader!=null ) {
				try {
					reader.close();
				} catch (IOException e) {
					throw new GrouperException(e);
				}
			}
		}

	}


	@Override
	public void startDocument() throws SAXException {

	}


	@Override
	public void endDocument() throws SAXException {

	}


	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Without namespace awareness localName can be empty, so the qualified name is used. A
		// name not in ElementName makes valueOf throw IllegalArgumentException, which aborts the
		// parse.
		String name = localName.isEmpty() ? qName : localName;
		switch (ElementName.valueOf(name)) {
		case def:				break;
		case defGroup:			break;
		case lexGroup:			handleLexGroup(atts); 					
		break;
		case parameters:		break;
		case param:				break;
		case spssml:			int iLang = atts.getIndex( "", "lang");
		String lang = atts.getValue(iLang);
		// Checked only when assertions are enabled: the file's lang must equal the dictionary
		// language's string form.
		assert (lang.equals(dit.getLanguage().toString()));
		break;
		case textModel:			break;
		case textService:		break;
		case tm:				handleTm(atts); break;
		case tv:				break;
		case type:				handleType(atts); break;
		case types:				break;
		case val:				break;
		default:				log.warn("Error: unhandled element in spssml: "+name);
		break;
		}
	}


	@Override
	public void endElement(String namespaceURI, String localName,
			String qName) throws SAXException {
		String name = localName.isEmpty() ? qName : localName;
		switch (ElementName.valueOf(name)) {
		case lexGroup:			handleLexGroup_END(); break;
		default:				break;
		}
	}


	private void handleLexGroup(Attributes atts) {
		int iRole = atts.getIndex( "", "role");
		// A missing role becomes EMPTY, which falls to the default branch in both handleTm and
		// handleLexGroup_END; an unknown role name makes Role.valueOf throw.
		if ( iRole==-1 ) {
			state.role = Role.EMPTY;
			log.warn("Lexgroup has missing role attribute" + atts);
		}
		else {
			String roleName = atts.getValue (iRole);			
			state.role = Role.valueOf(roleName);
		}

		int iLang = atts.getIndex( "", "lang");
		if ( iLang != -1 ) {
			String lang = atts.getValue (iLang);
			state.lang = lang;
		}

		int iId = atts.getIndex( "", "type");
		// Only a type id equal to the recorded Person id sets state.type; any other id leaves it
		// null from the last reset.
		if ( iId != -1 ) {
			String typeId = atts.getValue (iId);
			if (personTypeId != null) {
				if ( typeId.equals(personTypeId))
					state.type = PERSON_TYPE;
			}

		}
	}


	/**
	 * Accepts a missing language, the wildcard "all", or an exact match with the dictionary
	 * language's string form.
	 */
	private boolean languageIsOk(String langCode) {
		if ( langCode == null || langCode.equals("all") || langCode.equals(dit.getLanguage().toString()) )
			return true;
		return false;
	}


	private void handleLexGroup_END() {
		switch (state.role) {
		case FUZZY_EXCLUDE_TERMS:  
			assert(state.srcVal != null && state.trgVal != null); 
			dit.addFuzzyExclude(state.srcVal, state.trgVal);
			break;

		case SUBSTITUTION_KEYWORD:
			// Keywords gathered from the group's tm elements reach the dictionary only when the
			// group closes.
			dit.getUserOptionalElements().addAll(state.tms);
			break;

		default:
			break;
		}
		state.tms.clear();
		state.srcVal = null;
		state.trgVal = null;
		state.type = null;
	}


	private void handleType(Attributes atts) {
		int iName= atts.getIndex( "", "name");
		String name = atts.getValue (iName);
		// Only the Person type's id is kept; every other type declaration is ignored.
		if (name.equals(PERSON_TYPE)) {
			int iId = atts.getIndex( "", "id");
			String id = atts.getValue (iId);
			personTypeId = id;
		}

	}

	private void handleTm(Attributes atts) {
		int iF = atts.getIndex( "", "f");
		String form = atts.getValue (iF);
		// A tm without an f attribute contributes nothing, since SAX getValue returns null for
		// index -1.
		if ( form == null )
			return;

		switch (state.role) {
		case FUZZY_EXCLUDE_TERMS: 
			// The first form is the source and every later form in the same group overwrites the
			// target, e.g. tm forms a, b, c give the pair (a, c).
			if ( state.srcVal == null )
				state.srcVal = form;
			else state.trgVal = form;
			break;

		case SUBSTITUTION_KEYWORD:
			state.tms.add (form);
			break;

		case ABBREVIATION:
			// Go words take only separator-free forms, with the role's flag on and a language that
			// passes languageIsOk.
			if ( MorphoUtils.isSeparatorFree(form)  &&  isAddAbbreviationToGoWords() && languageIsOk(state.lang))
				dit.addGoWord(form);
			break;

		case TYPE_TERM:
			if ( MorphoUtils.isSeparatorFree(form)  &&  isAddTypeTermToGoWords() && languageIsOk(state.lang))
				dit.addGoWord(form);
			// Person names are added independently of the go-word conditions above.
			if ( state.type != null  &&  state.type.equals(PERSON_TYPE))
				dit.addPersonName(form);
			break;

		case PoS:
			if ( MorphoUtils.isSeparatorFree(form)  &&  isAddPoSToGoWords() && languageIsOk(state.lang))
				dit.addGoWord(form);
			break;

		default:
			break;
		}

	}



}
