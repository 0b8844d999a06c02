/*
 * Parses an SPSSML category document with SAX and rebuilds it as a tree of Category_MR objects,
 * while also collecting document ids flagged as complete or important. A loadFromSpssml overload
 * creates a pseudo root, then the parser calls startElement, characters and endElement, which
 * dispatch by element name to the handle methods. The field currentCategory acts as a cursor: a
 * category start tag attaches a new child under it and moves down, and the matching end tag moves
 * back up. Results are read afterwards through getImportedCategories,
 * getImportedCategoriesAsCategorMR and getFlaggedDocIds, so those calls must follow a load.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.docflag.DocFlagAPI;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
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

public class CategoryImportSPSSMLHandler extends DefaultHandler {
	/**
	 * Thrown by loadFromSpssml when the spssml element gives an application version below 18, or
	 * one the version pattern does not match.
	 */
	public class SPSSMLFormatException extends Exception{	}

	private static final Logger log = LogManager.getLogger(CategoryImportSPSSMLHandler.class.getName());
    
	/**
	 * Group 1 holds the two-digit major version, and the optional second group allows one
	 * separator character and one or two more digits; 17.0 gives major 17, while 9.0 does not
	 * match at all.
	 */
	static Pattern versionPattern = Pattern.compile("([0-9][0-9])(.[0-9][0-9]?)?");
	/**
	 * Serves as the SAXException message that carries a legacy-version rejection out of the
	 * parser, where loadFromSpssml compares the message text to turn it into
	 * SPSSMLFormatException.
	 */
	public static final String LEGACY_FORMAT = "LEGACY_FORMAT";
	
	/**
	 * Constants must be spelled exactly like the element names, because startElement and
	 * endElement map names with valueOf; any other element raises IllegalArgumentException and is
	 * logged and ignored.
	 */
	private enum ElementName {
		category, def, defGroup, descriptors, doc, lexGroup, parameters, param, spssml, textModel, textService, tm, tv, type, types, val, view
	}
	
    /**
     * Matched against the lexGroup role attribute with valueOf, so attribute values must use these
     * exact upper-case spellings.
     */
    private enum Role {
	    TAXONOMY, TLA, TYPE_TERM, XT_FOLLOW_TERMS, XT_LEAD_TERMS, ABBREVIATION, DOC_FLAGS_COMPLETE, DOC_FLAGS_IMPORTANT, NONE
    }

	/**
	 * Null until a load starts; getImportedCategories and getImportedCategoriesAsCategorMR return
	 * an empty list while it is still null.
	 */
	private Category_MR currentCategory = null;
		
	// Buffer the XML characters until the end tag.
	private String characters = "";

	// Import options
	private CategoryBuilderAPI.ImportCategoriesConfig importParams;

	/**
	 * Both flag sets gather ids from every lexGroup with the matching role and are never cleared
	 * in this class, so ids from several groups, or from several loads on one handler, are merged.
	 */
	private Set<String> docsFlaggedAsComplete =  new HashSet<String>();
	private Set<String> docsFlaggedAsImportant =  new HashSet<String>();
	/**
	 * Ids of doc elements seen in the current lexGroup; cleared when a lexGroup starts and moved
	 * into a flag set when a flagged group ends.
	 */
	private Set<String> currentDocIds =  new HashSet<String>();

    /**
     * Roles other than TAXONOMY and the two doc-flag roles leave this unchanged, which is normally
     * NONE from the previous group end.
     */
    private Role currentRole = Role.NONE;
    
	/**
	 * Constructor 
	 */
	public CategoryImportSPSSMLHandler(CategoryBuilderAPI.ImportCategoriesConfig importParams) throws CategoryAPIException {
		this.importParams = importParams;
	}
	
	/**
	 * Load an SPSSML stream (UTF-8) into the handler.
	 */
	public void loadFromSpssml(InputStream spssmlStream) throws CategoryAPIException, SPSSMLFormatException {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(spssmlStream, "UTF-8"));
			loadFromSpssml(reader);
		} catch (UnsupportedEncodingException e) {
			// Won't get here cause UTF-8 is supported
			  log.debug("loadFromSpssml: "+e.getMessage());
			  e.printStackTrace();
		}
	}
	/**
	 * Make the pseudo RootCategory
	 */
	private void makeRoot() {
		// The pseudo root does not come from the document; top-level categories become its
		// children, and both getters assert its id before returning those children.
		currentCategory = new Category_MR("RootCategory");
		currentCategory.setId("__ROOT__");
	}
	
	/**
	 * Load an SPSSML string into the handler.
	 */
	public void loadFromSpssml(String spssmlString) throws CategoryAPIException, SPSSMLFormatException {
		BufferedReader reader = new BufferedReader (new StringReader (spssmlString));
		loadFromSpssml(reader);
	}
	
	/**
	 * Load SPSSML from a reader into the handler. The reader is closed afterwards.
	 */
	public void loadFromSpssml(BufferedReader reader) throws CategoryAPIException, SPSSMLFormatException {
		// Each load starts a fresh tree, so categories from an earlier load on this handler are
		// dropped, while the doc-flag sets are kept.
		makeRoot();
		// non-validating parser with external DTD and schema access disabled
		try {
 			// A fixed factory class is requested through the system class loader instead of the
 			// default lookup, so parsing needs that class to be present in the runtime.
 			SAXParserFactory spf = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", ClassLoader.getSystemClassLoader());
			SAXParser saxParser = spf.newSAXParser();
			saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, ""); 
			saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(this); 
			xmlReader.parse(new InputSource(reader));
		} catch (ParserConfigurationException parserErr) {
			throw new CategoryAPIException(parserErr);
		} catch (SAXException saxerr) {
			// Only the message thrown in startElement for old versions maps to
			// SPSSMLFormatException; every other SAX failure is wrapped as CategoryAPIException.
			if (saxerr.getMessage().equals(LEGACY_FORMAT)) {
				throw new SPSSMLFormatException();
			}
			
			throw new CategoryAPIException(saxerr);
		} catch (IOException e) {
			throw new CategoryAPIException(e);
		} catch (Exception e) {
			throw new CategoryAPIException(e);
		} finally {
			// The reader is closed even when parsing failed, so callers cannot reuse it after any
			// overload returns.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					throw new CategoryAPIException(e);
				}
			}
		}
	}

	/**
	 * Start document event method. Reset the set of category ids seen.
	 * 
	 * @throws SAXException
	 *             On any error occur
	 */
	@Override
	public void startDocument() throws SAXException {
		// Resetting here limits the duplicate-id set to one parse.
		catUIDsAlreadySeen = new HashSet<String>();
	}

	/**
	 * End document event method. Nothing to do.
	 * 
	 * @throws SAXException
	 *             Should never happen
	 */
	@Override
	public void endDocument() throws SAXException {
		return;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one text node in several chunks, so text is appended and only read when
		// descriptors ends; text outside descriptors also lands here until the next descriptors
		// start clears it.
		characters += new String(ch, start, length);
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Without namespace processing localName can be empty, so the qualified name is used
		// instead.
		String name = localName.isEmpty() ? qName : localName;
		try {
			// Unknown element names make valueOf throw IllegalArgumentException, as does an
			// unknown role inside handleLexGroup; both reach the catch below, which logs them and
			// skips the element.
			ElementName elementName = ElementName.valueOf(name);
			switch (elementName) {
				case category: 		handleCategory(atts);	break;
				case descriptors:	handleDescriptors(atts);	break;
				case doc:			handleDoc(atts);			break;
				case lexGroup: 		handleLexGroup(atts);		break;
				case spssml: {
					// Reject documents written by application versions before 18
					int iApplicationVersion = atts.getIndex("","applicationVersion");
					String applicationVersion = atts.getValue(iApplicationVersion);
					boolean legacy = false;
					// Example: applicationVersion 17.0 matches with group 1 equal to 17, so the
					// document is rejected; 20.0 passes; a value such as 9 does not match and is
					// also treated as legacy.
					Matcher m = versionPattern.matcher(applicationVersion);
					if (m.matches()) {
						String v = m.group(1);
						if (Integer.parseInt(v)<18) {
							legacy = true;
						}
					}
					else {
						legacy = true;
					}
					if (legacy) {
						throw new SAXException(CategoryImportSPSSMLHandler.LEGACY_FORMAT);
					}
					int iLang = atts.getIndex("","lang");
					String lang = atts.getValue(iLang);
				}
			default: 		break;
			}
		} catch (IllegalArgumentException e) {
			// Ignore what we cannot handle.
			log.error(e);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String name = localName.isEmpty() ? qName : localName;
		ElementName elementName = null;
		try {
			elementName = ElementName.valueOf(name);
		} catch (IllegalArgumentException e) {
			// Ignore what we cannot handle.
			log.error(e);
			return;
		}
		switch (elementName) {
		// Only elements with work to do at their end are listed; doc and spssml need nothing here.
		case category: 		handleCategory_END();	break;
		case descriptors:	handleDescriptors_END();break;
		case lexGroup: 		handleLexGroup_END();	break;
		default : break;
		}
	}

	private void handleLexGroup(Attributes atts) {
	    // inside taxonomy, memory is reset between lexGroups, but complete/important docids need to go in
	    // their own lists to be handled after processing
	    currentDocIds.clear();
		
		int iRole = atts.getIndex("","role");
		String roleName = atts.getValue(iRole);
		
		int iLang = atts.getIndex("","lang");
		String lang = atts.getValue(iLang);

		// An unknown role makes valueOf throw after currentDocIds was already cleared;
		// startElement logs the exception and the group keeps the previous role.
		if (Role.valueOf(roleName) == Role.TAXONOMY) {
		    this.currentRole = Role.TAXONOMY;
		    handleTaxonomy(atts);
		}
		else if (Role.valueOf(roleName) == Role.DOC_FLAGS_COMPLETE) {
		    this.currentRole = Role.DOC_FLAGS_COMPLETE;
		}
		else if (Role.valueOf(roleName) == Role.DOC_FLAGS_IMPORTANT) {
		    this.currentRole = Role.DOC_FLAGS_IMPORTANT;
		}
	}
	
	private void handleDoc(Attributes atts) {
		// Ids are collected under any role, but only a DOC_FLAGS_COMPLETE or DOC_FLAGS_IMPORTANT
		// group keeps them when it ends; otherwise they are cleared at the next lexGroup start.
		int iDocId = atts.getIndex("","id");
		String docId = atts.getValue(iDocId);
		// put doc id into list
		this.currentDocIds.add(docId);
	}

	private void handleTaxonomy(Attributes atts) {
		int ipageNum = atts.getIndex("","pageNum");
		String pageNum = atts.getValue(ipageNum);
		int iperPage = atts.getIndex("","perPage");
		String perPage = atts.getValue(iperPage);
		int ilastPage = atts.getIndex("","lastPage");
		String lastPage = atts.getValue(ilastPage);
	}
	
	/**
	 * Filled by handleCategory with every id seen; add returning false marks a duplicate, which
	 * leaves the category unchanged.
	 */
	private Set<String> catUIDsAlreadySeen = new HashSet<String>();
    
	/**
	 * Missing attributes fall back to an empty string, and empty values are not copied onto the
	 * category. The code value comes from the attribute named iCode.
	 */
	private void handleCategory(Attributes atts) {
		String name = "";
		int iName = atts.getIndex("","name");
		if (iName>-1) {
			name = atts.getValue(iName);
		}
		String id = "";
		int iid = atts.getIndex("","id");
		if (iid>-1) {
			id = atts.getValue(iid);
		}
		String code = "";
		int iCode = atts.getIndex("","iCode");
		if (iCode>-1) {
			code = atts.getValue(iCode);
		}
		String annotation = "";
		int iAnnotation = atts.getIndex("","annotation");
		if (iAnnotation>-1) {
			annotation = atts.getValue(iAnnotation);
		}
		int iLabel = atts.getIndex("","label");
		// Construct a new category and add it into the temporary taxonomy
		Category_MR parent = currentCategory;
		currentCategory = new Category_MR(name);
		if (id != null) {
			// duplicate ids are tolerated
			if (!catUIDsAlreadySeen.add(id)) {
			}
		    currentCategory.setId(id);
		}
		parent.addSubcat(currentCategory);
		if (!annotation.isEmpty()) {
			currentCategory.setAnnotation(annotation);
		}
		if (iLabel>-1 && !atts.getValue(iLabel).isEmpty()) {
			currentCategory.setLabel(atts.getValue(iLabel));
		}
		if (!code.isEmpty()) {
		    // code key, not label
			currentCategory.setCode(code);
		}
	    // id key, not label
		String docId = "";
		int iDocId = atts.getIndex("","docId");
		if (iDocId>-1) {
			docId = atts.getValue(iDocId);
		}
	    // sort key, not label
		String sort = "";
		int iSort = atts.getIndex("","sort");
		if (iSort>-1) {
			sort = atts.getValue(iSort);
		}
		if (docId != null && !docId.isEmpty()) {
			currentCategory.setDocId(docId);
		}
		if (sort != null && !sort.isEmpty()) {
			currentCategory.setSort(sort);
		}
	}

	/**
	 * Walk up to the parent category
	 */
	private void handleCategory_END() {
		// Relies on getParent returning the category this one was added under by addSubcat; once
		// the outermost category ends, the cursor is back at the pseudo root.
		currentCategory = currentCategory.getParent();
	}

	private void handleDescriptors(Attributes atts) {
		// Clearing at the start drops any text buffered from earlier elements.
		characters = "";
	}
	
	private void handleDescriptors_END() {
		// convert buffered characters into descriptors
		List<String> descriptors = StringUtil.splitWithEscape(characters, ',');
		try {
			currentCategory.setDescriptors(descriptors);
		} catch (DescriptorParseException e) {
			log.error(e);
		}
		characters = "";
	}
	
	private void handleLexGroup_END() {
		// Example: a DOC_FLAGS_COMPLETE group holding doc ids d1 and d2 adds both to
		// docsFlaggedAsComplete; for a TAXONOMY group the ids stay in currentDocIds until the next
		// lexGroup starts.
		if (currentRole == Role.DOC_FLAGS_COMPLETE) {
		    this.docsFlaggedAsComplete.addAll(this.currentDocIds);
		    this.currentDocIds.clear();
		}
		else if (currentRole == Role.DOC_FLAGS_IMPORTANT) {
		    this.docsFlaggedAsImportant.addAll(this.currentDocIds);
		    this.currentDocIds.clear();
		}
		this.currentRole = Role.NONE;
	}
	
	/**
	 * Returns the handler's own sets, not copies, so changes made by the caller show up here too;
	 * any other flag gets an empty set.
	 */
	public Set<String> getFlaggedDocIds(DocFlagAPI.DocFlags docFlag) {
		if (docFlag == DocFlagAPI.DocFlags.COMPLETE) {
			return this.docsFlaggedAsComplete;
		}
		if (docFlag == DocFlagAPI.DocFlags.IMPORTANT) {
			return this.docsFlaggedAsImportant;
		}
		return Collections.emptySet();
	}
	
	/**
	 * Get the imported categories. This method <b>must</b> be called only after the input spssml has been parsed
	 */
	public List<CategoryInfo> getImportedCategories() {
	    List<CategoryInfo> importedCategories = new ArrayList<CategoryInfo>();
	    if (currentCategory == null) {
	    	return importedCategories;
	    }
	    // Holds once every category start tag has met its end tag, since the cursor then walks
	    // back up to the root.
	    assert currentCategory.getId().equals("__ROOT__");
		for (Category_MR category : currentCategory.getSubcats()) {
			// Only direct children of the root are converted here, with no force-in/out filtering,
			// unlike getImportedCategoriesAsCategorMR.
			CategoryInfo topLevelCat = category.toCategoryInfo();
			importedCategories.add(topLevelCat);
		}
		return importedCategories;
	}
	
	public List<Category_MR> getImportedCategoriesAsCategorMR() {
	    List<Category_MR> importedCategories = new ArrayList<Category_MR>();
	    if (currentCategory == null) {
	    	return importedCategories;
	    }
		assert currentCategory.getId().equals("__ROOT__");
		for (Category_MR category : currentCategory.getSubcats()) {
			// The filter looks only at top-level categories; subcategories are not checked by this
			// loop.
			if (!importParams.isIncludeForceInsOuts() && category.isForceInOrOut()) {
				// Skip force-in/force-out categories unless requested
				continue;
			}
			importedCategories.add(category);
		}
		return importedCategories;
	}
	
    
}
