/*
 * Reads category-builder settings from an XML parameter document through SAX callbacks and writes
 * them into the CategoryParams, ClusterParams and Types objects passed in. startElement sends each
 * element to a handler. A small state machine limits what is read: type elements are read only
 * before any textService has started or ended, and param/val elements only inside a textService
 * named CLASSIFIER. Single values are written as each val arrives; list values are gathered in a
 * buffer and stored when the param element closes. Once the document ends, postLoadSettings
 * derives defaults and forces related settings to agree.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.TextUnit;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.ClusterParams;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.CategoryParams.CoocMeasure;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.CategoryParams.CoocWindowUnit;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.CategoryParams.CorpusLevel;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.CategoryParams.KindOfDescriptor;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.CategoryParams.Strategy;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.CategoryParams.TypeNameCombination;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that parses and interprets the parameter settings of the category builder.
 */
public class CategoryBuilderParamsHandler extends DefaultHandler {

	private static final Logger logger = LogManager.getLogger(CategoryBuilderParamsHandler.class.getName());
	/**
	 * Target objects are written in place; the handler never replaces them, so the caller reads
	 * its results from the same instances it passed in.
	 */
	private CategoryParams     category           = null;
	private ClusterParams      cluster            = null;
	/**
	 * Shared collection of declared types; handleType adds new types here and sets the colour on
	 * existing ones.
	 */
	private Types              inputTypes         = null;
	/**
	 * Element names the handler recognises; startElement and endElement map the SAX local name
	 * onto one of these constants with valueOf.
	 */
	private enum ElementName {category, cd, def, defGroup, doc, descriptors, file, index, lexGroup, param, parameters, spssml, sd, seg, t, td, textModel, textService, tm, tv, type, types, yd, val, view};
	/**
	 * START until a CLASSIFIER textService opens, IN_CLASSIFIER while inside it, and END once any
	 * textService element closes.
	 */
	private enum State {START, IN_CLASSIFIER, END};
	private State currState = State.START;
	/**
	 * Name of the param element now open; handleVal decides how to read each val from it, and it
	 * keeps its value until the next param element starts.
	 */
	private String currParamName = "";
	/**
	 * Gathers the val strings of multi-valued params; handleParam_END consumes it and swaps in a
	 * fresh list at the end of every param element.
	 */
	private List<String> valBuffer = new ArrayList<String>();
	/**
	 * Every param name read inside the classifier, unknown names included; postLoadSettings uses
	 * it to tell values set in the input from defaults.
	 */
	private Set<String> paramsSeenInInput = new HashSet<String>();

	/**
	 * CategoryBuilderParamsHandler
	 * @param types types read from the input
	 * @param category category parameters to fill
	 * @param cluster cluster parameters to fill
	 */
	public CategoryBuilderParamsHandler(Types types, CategoryParams category, ClusterParams cluster)
	{
		// References are stored as they are, so every later callback changes the caller's objects.
		this.inputTypes = types;
		this.category = category;
		this.cluster = cluster;
	}

	/**
	 * Sends each opening element to its handler; only param, textService, type and val carry data,
	 * and every other recognised element is a container that needs no work.
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

        ElementName elementName;
        try {
        	// valueOf throws for a name outside ElementName, so an unknown element is logged and
        	// skipped instead of stopping the parse.
        	elementName = ElementName.valueOf(localName);
        } catch (IllegalArgumentException e) {
        	logger.error("Error: unknown  element:" + localName);
        	return;
        }
        switch(elementName) {

        case param:
        	handleParam(atts);
        	break;
        case textService:
        	handleTextService(atts);
        	break;
        case type:
        	handleType(atts);
        	break;
        case val:
        	handleVal(atts);
        	break;
        // Structural containers: their content is reached through the child elements handled
        // above.
        case category:										// nothing to handle
        case defGroup:
        case def:
        case descriptors:
        case doc:
        case index:
        case file:
        case lexGroup:
        case parameters:
        case sd:
        case seg:
        case spssml:
        case t:
        case td:
        case textModel:
        case tm:
        case types:
        case tv:
        case yd:
        case view:
        	break;
            default:
                logger.error("Error: unknown  element:" + localName);
                break;
        }
    }

    /**
     * Only two closing tags matter: param, which flushes buffered values, and textService, which
     * ends the classifier section; other names are ignored without logging.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        ElementName elementName;
        try {
        	elementName = ElementName.valueOf(localName);
        } catch (IllegalArgumentException e) {
        	return;
        }
        switch (elementName) {
            // Multi-valued params can only be stored once all their val children are seen, which
            // is known only when the param element closes.
            case param:
                // This needs to be done at the end of each param element

                handleParam_END();
                break;
            // Any textService closing, classifier or not, sets END, so later type elements are no
            // longer read and params are read again only if another CLASSIFIER textService opens.
            case textService:
            	currState = State.END;								// don't read what should exist outside text service
            	break;
            default:
        }

    }

    /**
     * Looks the attribute up with an empty namespace URI; under the SAX Attributes contract a
     * missing attribute gives index -1, and getValue(-1) returns null.
     */
    private String getAttributeValue(Attributes atts, String attributeName) {
	    int i = atts.getIndex("", attributeName);
	    return atts.getValue(i);
    }

    /**
     * Turns the val strings buffered for the param that just closed into list entries on category;
     * params that do not buffer values fall through to the reset at the end.
     */
    private void handleParam_END() {


    	// Excluded names are added, not replaced, so repeated param elements of this name add up.
    	if (this.currParamName.equals("eExcludedCoocTypeName")) {
    		category.eExcludedCoocTypeNames.addAll(valBuffer);
    	}
    	else if (this.currParamName.equals("eAllowedCoocTypeNamePair")) {
    		// Every val of one param element becomes one pair; a second param element of the same
    		// name adds another pair.
    		TypeNameCombination typeNameCombination = new TypeNameCombination(this.valBuffer);

    		if (typeNameCombination != null) {
    			// For example three vals give size 3: the error is logged, the buffer is cleared
    			// early because the reset at the end is skipped, and no pair is stored.
    			if (typeNameCombination.typeNames.size() != 2) {
    				logger.error("Found " + typeNameCombination.typeNames.size() + " type names for parameter eAllowedCoocTypeNamePair: expect only 2 type names");
    				valBuffer = new ArrayList<String>();
    				return;
    			}
    			category.eAllowedCoocTypeNamePairs.add(typeNameCombination);
    		}

    	} else if (this.currParamName.equals("eAllowedTypeNameCombination")) {

    		// Any number of names is accepted here; each name is also recorded in
    		// mentionedInASelectedCombination along with the combination.
    		TypeNameCombination typeNameCombination = new TypeNameCombination(this.valBuffer);
    		if (typeNameCombination != null) {
        		category.mentionedInASelectedCombination.addAll(typeNameCombination.typeNames);
        		category.typeNameCombinations.add(typeNameCombination);
    		}


    	} else if (this.currParamName.equals("eTypeNameCombination")) {

    		TypeNameCombination typeNameCombination = null;

    		// With three or more vals the first becomes the constructor's first argument and names
    		// start at the third, so the second is skipped: vals [A, B, C, D] give (A, [C, D]).
    		// One val [X] gives ("0", [X]); zero or two vals only log an error.
    		if (this.valBuffer.size() >= 3) {
				typeNameCombination = new TypeNameCombination(this.valBuffer.get(0), this.valBuffer.subList(2, this.valBuffer.size()));
    		} else if (this.valBuffer.size() == 1) {
				typeNameCombination = new TypeNameCombination("0", this.valBuffer);
    		} else {
    			logger.error("eTypeNameCombination: parameter has unexpected value count");
    		}
    		if (typeNameCombination != null){
        		category.mentionedInASelectedCombination.addAll(typeNameCombination.typeNames);
        		category.typeNameCombinations.add(typeNameCombination);
    		}

    	}

    	// Runs after every param element, so values from one param never leak into the next.
    	valBuffer = new ArrayList<String>();
    }

    /**
     * Only the name CLASSIFIER opens the section whose params are read; other text services leave
     * the state as it is.
     */
    private void handleTextService(Attributes atts) {

    	String name = getAttributeValue(atts, "name");
    	if (name.equals("CLASSIFIER")) {
    		currState = State.IN_CLASSIFIER;
    	}
    }

    /**
     * Registers a declared type and its colour, reading types only before any textService opens or
     * closes.
     */
    private void handleType(Attributes atts) {

    	// Once IN_CLASSIFIER or END, type elements are ignored.
    	if (currState != State.START)
    		return;

    	String name = getAttributeValue(atts, "name");
    	String color = getAttributeValue(atts, "color");

        // A duplicate name is logged but not skipped: the existing Type is kept and its colour is
        // overwritten by the later element.
        Type type = inputTypes.get(name);
        if (type == null) {
        	type = new Type(name);
        	inputTypes.add(type);
        } else {
        	logger.error("Found more than one <type> element with name: " + name);
        }
        type.setColor(color);
    }

    /**
     * Opens a param: records its name for the following val elements and marks it as seen for
     * postLoadSettings.
     */
    private void handleParam(Attributes atts) {

    	if (currState != State.IN_CLASSIFIER) // don't read what should exist outside text service
    		return;

    	currParamName = getAttributeValue(atts, "name");
    	paramsSeenInInput.add(currParamName);

    }
    /**
     * Reads one value of the current param. Scalar params are written to category or cluster at
     * once, so when a name appears twice the later value wins; list params append to valBuffer for
     * handleParam_END. A badly formed number makes parseInt or parseFloat throw
     * NumberFormatException, and an enum name that does not match makes valueOf throw
     * IllegalArgumentException; neither is caught here, so the parse stops.
     */
    private void handleVal(Attributes atts) {

    	if (currParamName == null || (currState != State.IN_CLASSIFIER)) // don't read what should exist outside text service
    		return;

    	// Every param value is carried in the v attribute of its val element.
    	String sValue = getAttributeValue(atts, "v");

    	if(currParamName.equals("bUsePatterns"))
    		category.bUsePatterns = StringUtil.isTrue(sValue);

    	else if(currParamName.equals("lang") || currParamName.equals("language"))
    		category.language = sValue;

    	else if(currParamName.equals("bWantOntologyInOutput"))
    		category.bWantOntologyInOutput = StringUtil.isTrue(sValue);

    	else if(currParamName.equals("bWantTaxonomyInOutput"))
    		category.bWantTaxonomyInOutput = StringUtil.isTrue(sValue);

    	else if(currParamName.equals("bWantNewCategories"))
    		category.bWantNewCategories = StringUtil.isTrue(sValue);

    	else if(currParamName.equals("bMergeCategories"))
    		category.bMergeCategories = StringUtil.isTrue(sValue);

    	else if(currParamName.equals("bWantClustersInOutput")) // clusters also require co-occurrence links
    		{ category.bWantClustersInOutput = StringUtil.isTrue(sValue);
    		  // Turning clusters on also turns co-occurrence linking on, but false does not turn
    		  // it back off.
    		  if (category.bWantClustersInOutput)
    		      category.bLinkByCooccurrence = true;
    		}

    	else if(currParamName.equals("bStartFromUnused"))
      		category.bStartFromUnused = StringUtil.isTrue(sValue);

    	else if(currParamName.equals("bAllowUnitermDerivation"))
    		category.bAllowUnitermDerivation = StringUtil.isTrue(sValue);

    	else if(currParamName.equals("eKindOfDescriptor")) //string: term - concept - type - document
    		this.setKindOfDescriptor(sValue);

    	else if(currParamName.equals("iCorpusLevel"))
    		this.setCorpusLevel(Integer.parseInt(sValue));										// 1: FILE_LEVEL ; 2: DOC_LEVEL ; 3: SEG_LEVEL ; otherwise AUTO_LEVEL

    	else if(currParamName.equals("iMinNbD"))
    		category.iMinNbD = Integer.parseInt(sValue);

    	else if(currParamName.equals("bComputeTermSimilarity"))
    		category.bComputeTermSimilarity = StringUtil.isTrue(sValue);

    	else if(currParamName.equals("eAllowedCoocTypeNamePair")) {
    		// Both settings are still stored after this message is logged; it is only a warning.
    		if (!category.eExcludedCoocTypeNames.isEmpty()) {
				logger.error("Parameter eAllowedCoocTypeNamePair is incompatible with eExcludedCoocTypeName: use one or the other, but not both");
    		}
    		valBuffer.add(sValue);
    	}

    	else if(currParamName.equals("eExcludedCoocTypeName")) {
    		if (!category.eAllowedCoocTypeNamePairs.isEmpty()) {
				logger.error("Parameter eAllowedCoocTypeNamePair is incompatible with eExcludedCoocTypeName: use one or the other, but not both");
    		}
    		valBuffer.add(sValue);
    	}

    	else if(currParamName.equals("iMinCoocSupport") || currParamName.equals("iMinCoocNbD"))   // two names for the same parameter
    		category.iMinCoocSupport = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMinCoocSupportPercent"))
    		category.iMinCoocSupportPercent = Float.parseFloat(sValue);

    	else if(currParamName.equals("iMaxCoocSupport"))
    		category.iMaxCoocSupport = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMaxCoocSupportPercent"))
    		category.iMaxCoocSupportPercent = Float.parseFloat(sValue);

    	else if(currParamName.equals("eCoocMeasure")) {
    		// The value must match a CoocMeasure constant name exactly, case included.
    		category.eCoocMeasure = CoocMeasure.valueOf(sValue);
    	}

    	else if(currParamName.equals("iMinCoocValue"))
    		category.iMinCoocValue = Integer.parseInt(sValue);

    	else if(currParamName.equals("eCoocTextUnit"))
    		category.eCoocTextUnit = TextUnit.valueOf(sValue);

    	else if(currParamName.equals("eCoocWindowUnit"))
    		category.eCoocWindowUnit = CoocWindowUnit.valueOf(sValue);

    	else if(currParamName.equals("iCoocWindowSize"))
    		category.iCoocWindowSize = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMaxConceptsForCoocs"))
    		category.iMaxConceptsForCoocs = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMinSetCoocSupport"))
    		category.iMinSetCoocSupport = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMaxDescriptorsPerCoocRule"))
    		category.iMaxDescriptorsPerCoocRule = Integer.parseInt(sValue);


        else if(currParamName.equals("iMinDescriptorsPerFlatCat")) {
          }
    	else if(currParamName.equals("iMaxDescriptorsPerFlatCat"))
    		category.iMaxElementsPerCat = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMaxTopLevelCats"))
    		category.iMaxTopLevelCats = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMaxTaxonomyCats"))
    		category.iMaxTaxonomyCats = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMaxCatForAConcept"))
    		category.iMaxCatForADescriptor = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMaxExtension"))
    		category.iMaxExtension = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMaxSearchDistance")) {
    		// Also sets iMinLinkValue and iMaxSteps, so an explicit iMinLinkValue or iMaxSteps
    		// counts only if it comes later in the input; one that comes earlier is overwritten
    		// here.
    		category.iMaxSearchDistance = Integer.parseInt(sValue);
    		// derive the minimum link value and the step count from the search distance
    		if (category.iMaxSearchDistance == 1) {
    			// The table: 1 gives link value 60 and 0 steps, 2 gives 40 and 1, 3 gives 5 and 2,
    			// 4 gives 1 and 4, above 4 gives 0 and 4; zero or negative values leave both
    			// unchanged.
    			category.iMinLinkValue = 60;
    			category.iMaxSteps = 0;
    		} else if (category.iMaxSearchDistance == 2) {
    			category.iMinLinkValue = 40;
    			category.iMaxSteps = 1;
    		} else if (category.iMaxSearchDistance == 3) {
    			category.iMinLinkValue = 5;
    			category.iMaxSteps = 2;
    		}
    		else if ( category.iMaxSearchDistance == 4 ) {
    			category.iMinLinkValue = 1;
    			category.iMaxSteps = 4;
    		} else if (category.iMaxSearchDistance > 4) {
    			category.iMinLinkValue = 0;
    			category.iMaxSteps = 4;
    		}
    	} else if(currParamName.equals("iMaxSteps"))
    		category.iMaxSteps = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMinLinkValue"))
    		category.iMinLinkValue = Integer.parseInt(sValue);

    	else if(currParamName.equals("bEnforceSemanticPriority"))
    		category.bEnforceSemanticPriority = StringUtil.isTrue(sValue);

    	else if(currParamName.equals("iMaxTaxonomyDepth"))
    		category.iMaxTaxonomyDepth = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMaxCatChildren")) {
    		category.iMaxCatChildren = Integer.parseInt(sValue);
    		}
    	else if(currParamName.equals("iMaxClusters"))
    		cluster.iMaxClusters = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMaxClusterElts"))
    		cluster.iMaxClusterElements = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMinClusterElts"))
    		cluster.iMinClusterElements = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMaxInternalLinks"))
    		cluster.iMaxInternalLinks = Integer.parseInt(sValue);
    	else if(currParamName.equals("iMaxExternalLinks"))
    		cluster.iMaxExternalLinks = Integer.parseInt(sValue);

    	else if(currParamName.equals("iMinLinkValueSemantics")) // Obsolete - use iMinLinkValue
    	    logger.error(currParamName + ": Obsolete parameter");

		else if(currParamName.equals("iMaxStepsSemantics")) // same effect as iMaxSteps
			category.iMaxSteps = Integer.parseInt(sValue);

    	else if (currParamName.contains("eKindOfLink")) {																	// ignored

    	} else if(currParamName.equals("bWantTLWeakening"))
    		category.bWantTLWeakening = StringUtil.isTrue(sValue);

    	else if(currParamName.equals("eCreateLinksBy")) {
    		// An empty buffer marks the first value of this param element, so co-occurrence
    		// linking is first reset to the clusters setting and then turned on again only if
    		// Cooccurrence is listed or clusters are wanted.
    		if (valBuffer.isEmpty())
    			category.bLinkByCooccurrence = category.bWantClustersInOutput; // clusters require co-occurrence links
    		// The value is buffered only so the first-value test works; handleParam_END stores
    		// nothing for this name and just clears the buffer.
    		valBuffer.add(sValue);
    		if (sValue.startsWith("Inclusion")) {
    			category.bLinkByInclusion = true;
    		} else if (sValue.startsWith("Semantics")) {
    			category.bLinkBySemantics = true;
    		} else if (sValue.equals("Cooccurrence")) {
    			category.bLinkByCooccurrence = true;
    		} else if (sValue.equals("Derivation")) {
    			category.bLinkByDerivation = true;
    		} else {
    			logger.error(sValue + ": unknown parameter for parameter eCreateLinksBy");
    		}
		}

    	else if(currParamName.equals("eCreateCategoriesBy")) // values: links, docFrequency, occFrequency, clusters
    		setStrategy(sValue);

    	else if(currParamName.equals("sNonClassifiedCatName"))
    		category.sNonClassifiedCatName = sValue;
    	else if(currParamName.equals("bWantNonClassifiedInOutput")) {
    		boolean bWantNonClassifiedInOutput = StringUtil.isTrue(sValue);
            // This overwrites any sNonClassifiedCatName read earlier, so of the two params the
            // later one in the input decides the name.
            category.sNonClassifiedCatName = bWantNonClassifiedInOutput ? "_Other_" : "";

    	} else if(currParamName.equals("sCategoryPrefix"))
    	    logger.error(currParamName + ": Obsolete parameter");

    	else if(currParamName.equals("eExcludedTypeNames")) {
    	    logger.error(currParamName + ": Obsolete parameter");
    	} else if(currParamName.equals("eIncludedTypeNames")) {
    	    logger.error(currParamName + ": Obsolete parameter");
    	} else if(currParamName.equals("eWeakTypeNames")) {
    	    logger.error(currParamName + ": Obsolete parameter");

    	} else if(currParamName.equals("eExcludedTypeNamesSemanticNet")) {
    		// Added one val at a time, so this list grows with every value and is not buffered.
    		category.excludedTypeNamesSemanticNet.add(sValue);

    	} else if(currParamName.equals("eAllowedTypeNameCombination")) {
    		// Buffered here and turned into a TypeNameCombination when the param closes.
    		this.valBuffer.add(sValue);
    	} else if (currParamName.equals("eTypeNameCombination")) {
    		this.valBuffer.add(sValue);

    	} else if(currParamName.equals("bUnusedDescriptorsOnly")) {
    		// ignored
    	} else if(currParamName.equals("bUncategorisedDocumentsOnly")) {
    		// ignored

    	} else if (currParamName.equals("bAllowInferredComponents")) {
    		category.bAllowInferredComponents = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("iMinAttestedCompLength")) {
    		category.iMinAttestedCompLength = Integer.parseInt(sValue);
    	} else if (currParamName.equals("iMinInferredCompLength")) {
    		category.iMinInferredCompLength = Integer.parseInt(sValue);
    	} else if (currParamName.equals("iMaxInferredPercentage")) {
    		category.iMaxInferredPercentage = Integer.parseInt(sValue);
    	} else if (currParamName.equals("iMinInferredCompTerms")) {
    		category.iMinInferredCompTerms = Integer.parseInt(sValue);
    	} else if (currParamName.equals("iMinAttestedCompTerms")) {
    		category.iMinAttestedCompTerms = Integer.parseInt(sValue);
    	} else if (currParamName.equals("iMinAttestedCompNbOcc")) {
    		category.iMinAttestedCompNbOcc = Integer.parseInt(sValue);
    	} else if (currParamName.equals("bIgnoreDiacritics")) {
    		category.bIgnoreDiacritics = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("eInternalCharEncoding")) {
    		// ignored
    	} else if (currParamName.equals("bSimplifyDescriptions")) {
    		category.bSimplifyDescriptions = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("bGeneralizeWStar")) {
    		category.bGeneralizeWStar = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("bGeneralizeTerm2Type")) {
    		category.bGeneralizeTerm2Type = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("bExtendCatsFromName")) {
    		category.bExtendCatsFromName = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("bExtendCatsFromAnnotation")) {
    		category.bExtendCatsFromAnnotation = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("bExtendCatsFromSpe")) {
    		category.bExtendCatsFromSpe = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("bExtendCatsFromGen")) {
    		category.bExtendCatsFromGen = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("bExtendCatsFromCooc")) {
    		category.bExtendCatsFromCooc = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("bExtendCatsFromAssoc")) {
    		category.bExtendCatsFromAssoc = StringUtil.isTrue(sValue);
    		// Also overwrites bExtendCatsFromCooc, so of the two params the later one in the input
    		// decides that flag.
    		category.bExtendCatsFromCooc = category.bExtendCatsFromAssoc;
    	} else if (currParamName.equals("bExtendFromImport")) {
    		category.bExtendFromImport = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("bGeneralizeWStarAggressively")) {
    		category.bGeneralizeWStarAggressively = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("bComputeAndSaveLinksInRepository")) {
    		category.bComputeAndSaveLinksInRepository = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("iMaxLingLinksByConcept")) {
    		category.iMaxLingLinksByConcept = Integer.parseInt(sValue);
    	} else if (currParamName.equals("iMinCoocLinksByConcept")) {
    		category.iMinCoocLinksByConcept = Integer.parseInt(sValue);
    	} else if (currParamName.equals("iMaxCoocLinksByConcept")) {
    		category.iMaxCoocLinksByConcept = Integer.parseInt(sValue);
    	} else if (currParamName.equals("iMaxLingLinksForThisCorpus")) {
    		category.iMaxLingLinksForThisCorpus = Integer.parseInt(sValue);
    	} else if (currParamName.equals("iMaxCoocLinksForThisCorpus")) {
    		category.iMaxCoocLinksForThisCorpus = Integer.parseInt(sValue);
    	} else if (currParamName.equals("iMinElementsPerCat")) {
    		category.iMinElementsPerCat = Integer.parseInt(sValue);
    	} else if (currParamName.equals("iMaxElementsPerCat")) {
    		// Shares its target with iMaxDescriptorsPerFlatCat; the later of the two in the input
    		// wins.
    		category.iMaxElementsPerCat = Integer.parseInt(sValue);
    	} else if (currParamName.equals("bGroupTLsByTopic") ||
    			   currParamName.equals("bGroupTLsByConcept")) {
    		// Two param names set the same flag.
    		category.bGroupTLsByTopic = StringUtil.isTrue(sValue);
    	} else if (currParamName.equals("sTLTopicTypeName")) {
    		category.sTLTopicTypeName = sValue;
    	}

                 // handle unknown parameter
    	else {
	    	// Unknown names are still recorded in paramsSeenInInput by handleParam.
	    	logger.error(currParamName + ": Unknown parameter");
    	}
	}

    /**
     * Defaults can only be derived once every param has been read, which is why they are applied
     * at the end of the document.
     */
    @Override
    public void endDocument() throws SAXException
    {
       super.endDocument();
       postLoadSettings();
        
    }
    /**
     * Derives settings that depend on several params or on whether a param was given at all.
     * Links-in-repository mode forces its strategy and switches. The co-occurrence maximum is kept
     * above the minimum: min 5 and max 3 become max 6. Category limits are then set according to
     * the strategy.
     */
    private void postLoadSettings() {

    	// This mode overrides whatever the input set for these fields, whatever their order in the
    	// document.
    	if (category.bComputeAndSaveLinksInRepository) {
    		category.bWorkWithMinCoocLinksByConcept = true;
    		category.strategy = Strategy.FROM_LINKS;
    		category.eKindOfDescriptor = KindOfDescriptor.TERM;
    		category.bUsePatterns = false;
    		category.bWantTaxonomyInOutput = false;
    		category.bWantNewCategories = false;
    	}


    	// the maximum must stay above the minimum
    	if (category.iMaxCoocLinksByConcept <= category.iMinCoocLinksByConcept)
    		category.iMaxCoocLinksByConcept = category.iMinCoocLinksByConcept + 1;


    	// if eCreateCategoriesBy = "docFrequency" or "occFrequency", we put "eMinCat = 1, eMaxCat = 1",
    	// and lift the category limits if not set in input file
    	if ( category.createCategoriesByFrequency()) {
    		// Per-category limits are forced to one element each, even when the input set other
    		// values.
    		category.iMinElementsPerCat = 1;
    		category.iMaxElementsPerCat = 1;
    		// Top-level and taxonomy limits are lifted only when the input did not name them, so
    		// an explicit value is kept.
    		if (!paramsSeenInInput.contains("iMaxTopLevelCats"))
        		category.iMaxTopLevelCats = 1000000;
    		if (!paramsSeenInInput.contains("iMaxTaxonomyCats"))
	    		category.iMaxTaxonomyCats = 1000000;
    	} else {
    		// Either name counts as set, since iMaxCatForAConcept writes the same field; only when
    		// neither was seen does the limit default to 100.
    		if (!paramsSeenInInput.contains("iMaxCatForADescriptor") &&
    			!paramsSeenInInput.contains("iMaxCatForAConcept"))
    			category.iMaxCatForADescriptor = 100;
    	}
    }

    /**
     * Maps an eCreateCategoriesBy value onto a Strategy; matching is exact and case-sensitive, and
     * an unknown value is logged and leaves the strategy unchanged.
     */
    private void setStrategy(String sValue) {
    	if (sValue.equals("links")) {
    		category.strategy = Strategy.FROM_LINKS;
    	} else if (sValue.equals("docFrequency")) {
    		category.strategy = Strategy.FROM_DOC_FREQUENCY;
    	} else if (sValue.equals("occFrequency")) {
    		category.strategy = Strategy.FROM_OCC_FREQUENCY;
    	} else if (sValue.equals("clusters")) {
    	    category.strategy = Strategy.FROM_BEST_CLUSTERS;
    	} else {
    	    logger.error(sValue + ": unknown value for parameter eCreateCatsFrom");
    	}
    }

    /**
     * Maps the descriptor kind string onto KindOfDescriptor with exact, case-sensitive matching;
     * an unknown value is logged and the previous kind is kept.
     */
    void setKindOfDescriptor(String sValue) {
    	if ( sValue.equals("term") ) {
    		category.eKindOfDescriptor = KindOfDescriptor.TERM;
    	} else if ( sValue.equals("concept") ) {
    		category.eKindOfDescriptor = KindOfDescriptor.CONCEPT;
    	} else if ( sValue.equals("type") ) {
    		category.eKindOfDescriptor = KindOfDescriptor.TYPE;
    	} else if ( sValue.equals("document") ) {
    		category.eKindOfDescriptor = KindOfDescriptor.DOCUMENT;
    	} else {
	        logger.error(sValue + ": unknown value for parameter eKindOfDescriptor");
    	}
    }

    /**
     * Out-of-range values are logged but still stored, because the chain below turns every value
     * other than 1, 2 or 3 into AUTO_LEVEL.
     */
    void setCorpusLevel(int value) {
    	 if ( value < 1 || value > 4) {
	        logger.error(value + ": invalid value for parameter corpusLevel");
    	 }
    	 // For example 4 gives AUTO_LEVEL silently, while 0 or 7 log an error first and then also
    	 // give AUTO_LEVEL.
    	 category.eCorpusLevel = (value == 1) ? CorpusLevel.FILE_LEVEL :
    		                     (value == 2) ? CorpusLevel.DOC_LEVEL  :
    		                     (value == 3) ? CorpusLevel.SEG_LEVEL  : CorpusLevel.AUTO_LEVEL;
    }
}
