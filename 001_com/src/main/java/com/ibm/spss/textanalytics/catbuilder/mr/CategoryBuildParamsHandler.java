/*
 * Parses an SPSSML document with SAX and fills three outputs: the caller's CategoryParams from
 * classifier param/val pairs, the caller's Types from type elements, and a tree of extractor beans
 * published in extractorServiceBean. A small state machine driven by textService elements decides
 * which handlers act: types are read only in START, params only in IN_CLASSIFIER, and extractor
 * beans only in IN_EXTRACTOR. The bean fields hold the currently open parent of each kind, so a
 * child element attaches to the last parent opened, and endElement clears them. When the document
 * ends, postLoadSettings adjusts limits for the frequency strategies.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLValBean;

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
 *   To decode classifier parameters and extractor resources from SPSSML
 */
public class CategoryBuildParamsHandler extends DefaultHandler
{
    private static final Logger logger = LogManager.getLogger(CategoryBuildParamsHandler.class.getName());
    /**
     * Supplied by the caller and changed in place as classifier values are read; the caller reads
     * the results after parsing.
     */
    private CategoryBuilderAPI.CategoryParams categoryParams;
    /**
     * The initial empty instance is always replaced by the constructor argument, so new types are
     * added to the caller's collection.
     */
    private Types inputTypes = new Types();

    /**
     * Constants are matched against the element local name with valueOf, so each name must match
     * the element's spelling and case exactly; a name with no constant is logged in startElement
     * and silently skipped in endElement.
     */
    private enum ElementName
    {
        category,
        cd,
        def,
        defGroup,
        doc,
        descriptors,
        file,
        index,
        lexGroup,
        param,
        parameters,
        spssml,
        sd,
        seg,
        t,
        td,
        textModel,
        textService,
        tm,
        tv,
        type,
        types,
        yd,
        val,
        view
    };

    /**
     * START holds until the first textService opens; closing any textService moves to END, after
     * which params, types and extractor elements are all ignored unless another textService opens.
     */
    private enum State
    {
        START,IN_CLASSIFIER,IN_EXTRACTOR,END
    };

    private State currState = State.START;

    /**
     * Name of the most recently opened classifier param; each val is interpreted against it. It
     * starts empty and is not cleared when the param closes, so a later val still applies to the
     * last param while in IN_CLASSIFIER.
     */
    private String currParamName = "";

    /**
     * Accumulates the values of eAllowedTypeNameCombination and eTypeNameCombination in document
     * order, across all occurrences; nothing here clears it.
     */
    private List<String> valBuffer = new ArrayList<String>();

    /**
     * Records every param name opened in the classifier section, even one with no val, so
     * postLoadSettings can tell whether iMaxTopLevelCats was given explicitly.
     */
    private Set<String> paramsSeenInInput = new HashSet<String>();

    //extractor text service bean kept once its element is closed
    public SPSSMLTextServiceBean extractorServiceBean = null;

    /**
     * Both arguments are stored as references, so parsing fills the caller's objects directly
     * rather than copies.
     */
    public CategoryBuildParamsHandler(Types types, CategoryBuilderAPI.CategoryParams categoryParams)
    {
        this.inputTypes = types;
        this.categoryParams = categoryParams;
    }

    /**
     * Dispatches on the local name only; the namespace and qName are ignored. Elements with no
     * work to do are listed as empty cases, so they are neither handled nor logged as unknown.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

        ElementName elementName;
        try {
            elementName = ElementName.valueOf(localName);
        } catch (IllegalArgumentException e) {
            logger.error("Error: unknown  element:" + localName);
            return;
        }
        switch (elementName)
        {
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

            case defGroup:
                handleDefGroup(atts);
                break;
            case def:
                handleDef(atts);
                break;
            case lexGroup :
                handleLexGroup(atts);
                break;
            case spssml:
                handleSpssml(atts);
                break;
            case tm:
                handleTerm(atts);
                break;
            case category:
               break;
            case descriptors:
                break;
            case doc:
                break;
            case index:
                break;
            case file:
                break;
            case parameters:
                break;
            case sd:
                break;
            case seg:
                break;
            case t:
                break;
            case td:
                break;
            case textModel:
                break;
            case types:
                break;
            case tv:
                break;
            case yd:
                break;
            case view:
               break;
            default:
               logger.error("Error: unknown  element:" + localName);
        }
    }


    /**
     * Closing an element clears the matching current bean, so later children are not attached to a
     * parent that has already closed.
     */
    @Override
    public void endElement(String namespaceURI,
                String localName,String qName) throws SAXException
    {
        ElementName elementName;
        try {
            elementName = ElementName.valueOf(localName);
        } catch (IllegalArgumentException e) {
            return;
        }
        switch (elementName)
        {
            case param:
                handleParam_END();
                break;

            case textService:
                // Closing a classifier textService leaves spssmlTextServiceBean null, so
                // extractorServiceBean keeps whatever extractor bean was published earlier.
                currState = State.END;
                if (spssmlTextServiceBean != null)
                   extractorServiceBean = spssmlTextServiceBean;
                spssmlTextServiceBean = null;
                break;
            case defGroup:
                defGroupBean = null;
                break;
            case def:
               defBean = null;
                break;

            case lexGroup :
               lexGroupBean = null;
                break;
            case tm:
               termBean = null;
               break;
            default:
               break;
        }
    }


    /**
     * Looks the attribute up with an empty namespace URI. For an absent attribute getIndex returns
     * -1, and getValue(-1) returns null, which is why callers test for null.
     */
    private String getAttributeValue(Attributes atts, String attributeName) {
        int i = (atts.getIndex("", attributeName));
        return atts.getValue(i);
    }

    /**
     * Does nothing, so closing a param has no effect on currParamName.
     */
    private void handleParam_END()
    {

    }

    /**
     * Any name other than CLASSIFIER or EXTRACTOR leaves the state and the current text service
     * bean unchanged.
     */
    private void handleTextService(Attributes attributes) {

        String name = getAttributeValue(attributes,"name");
        if (name.equals("CLASSIFIER"))
        {
            currState = State.IN_CLASSIFIER;
        }
        else if (name.equals("EXTRACTOR"))
        {
            currState = State.IN_EXTRACTOR;
            spssmlTextServiceBean = new SPSSMLTextServiceBean();
            spssmlTextServiceBean.setName(name);
        }
    }

    /**
     * Types are read only before the first textService opens. A repeated name reuses the existing
     * Type and logs an error, and the later color overwrites the earlier one: for example,
     * name="A" color="red" followed by name="A" color="blue" leaves one Type A colored blue.
     */
    private void handleType(Attributes atts) {

        if (currState != State.START)
            return;

        String name = getAttributeValue(atts,"name");
        String color = getAttributeValue(atts,"color");
        Type type = inputTypes.get(name);
        if (type == null)
        {
            type = new Type(name);
            inputTypes.add(type);
        }
        else
        {
           logger.error("Found more than one <type> element with name: " + name);
        }
        type.setColor(color);
    }

    /**
     * Current open bean of each kind. Child handlers attach to these, and valBean keeps only the
     * last val that was created.
     */
    SPSSMLDefGroupBean defGroupBean = null;
    SPSSMLLexGroupBean lexGroupBean = null;
    SPSSMLTermBean termBean = null;
    SPSSMLTextServiceBean spssmlTextServiceBean = null;
    SPSSMLDefBean defBean = null;
    SPSSMLValBean valBean = null;


    /**
     * Def groups are built only when the spssml lang is "ja" and the parser is inside the
     * extractor; otherwise defGroupBean stays null, and the defs inside are skipped as well.
     */
    private void handleDefGroup(Attributes attributes) {

        if (! lang.equals("ja"))
            return;

        if (currState != State.IN_EXTRACTOR)
            return;

        defGroupBean = new SPSSMLDefGroupBean();

         // Each attribute is copied only when present, so a missing one leaves the bean's default
         // value.
         if (getAttributeValue(attributes,"name")!=null)
             defGroupBean.setName(getAttributeValue(attributes,"name"));

         if (getAttributeValue(attributes,"role")!=null)
            defGroupBean.setRole(getAttributeValue(attributes,"role"));

         if (getAttributeValue(attributes,"lang")!=null)
            defGroupBean.setLang(getAttributeValue(attributes,"lang"));

         if (spssmlTextServiceBean!=null)
            spssmlTextServiceBean.addDefGroup(defGroupBean);

    }

     /**
      * Only groups whose role is EXCLUDED_EXTRACT_TERM are built. For any other role lexGroupBean
      * stays null, as cleared by the previous lexGroup close, so the tm children are created but
      * not attached.
      */
     private void handleLexGroup(Attributes attributes) {


            if (currState != State.IN_EXTRACTOR)
                return;

            String role = getAttributeValue(attributes,"role");

            if (role !=null && role.equals("EXCLUDED_EXTRACT_TERM")) {

                lexGroupBean = new SPSSMLLexGroupBean();
                if (getAttributeValue(attributes,"name")!=null)
                      lexGroupBean.setName(getAttributeValue(attributes,"name"));

                 lexGroupBean.setRole(role);

                 if (getAttributeValue(attributes,"lang")!=null)
                 lexGroupBean.setLang(getAttributeValue(attributes,"lang"));

                 if (spssmlTextServiceBean!=null)
                    spssmlTextServiceBean.addLexGroup(lexGroupBean);
            }

    }


    /**
     * Subject to the same language and state gates as def groups; a def is attached only when a
     * def group is open.
     */
    private void handleDef(Attributes attributes) {

        if (! lang.equals("ja"))
            return;

        if (currState != State.IN_EXTRACTOR)
            return;

        defBean = new SPSSMLDefBean();

        if (getAttributeValue(attributes,"name") !=null)
            defBean.setName(getAttributeValue(attributes,"name"));

        if (defGroupBean != null)
           defGroupBean.addDef(defBean);

    }

        /**
         * Defaults to "en" until the spssml element supplies a lang, so only elements handled
         * after it see the new value.
         */
        private String lang = "en";

        private void   handleSpssml(Attributes attributes)
        {

            if (attributes.getValue("lang") !=null)
               lang = getAttributeValue(attributes,"lang");
        }

        /**
         * Only params inside the classifier text service are recorded; all others are ignored
         * along with their vals.
         */
        private void   handleParam(Attributes atts) {

            if (currState != State.IN_CLASSIFIER)
                return;

            currParamName = getAttributeValue(atts,"name");
            paramsSeenInInput.add(currParamName);
        }


        /**
         * A term is attached only when an excluded-term lex group is open; otherwise the bean is
         * created and then dropped.
         */
        private void handleTerm(Attributes attributes) {

            if (currState != State.IN_EXTRACTOR)
                return;

            termBean = new SPSSMLTermBean();
            if (getAttributeValue(attributes,"f") !=null)
                termBean.setF(getAttributeValue(attributes,"f"));

            if (lexGroupBean != null)
               lexGroupBean.addTm(termBean);

    }


    /**
     * Serves two sections: in the extractor it builds value beans, and in the classifier it
     * interprets v according to currParamName.
     */
    private void   handleVal(Attributes atts)
    {
        if (currState == State.IN_EXTRACTOR)
        {
            valBean = new SPSSMLValBean();
            // A val without v is not attached to the open def.
            if (getAttributeValue(atts,"v") !=null) {
                valBean.setV(getAttributeValue(atts,"v"));

                if (defBean != null)
                   defBean.addVal(valBean);
            }

                // Returning here keeps extractor vals out of the classifier branch below.
                return;
        }
        // Before any param is opened, currParamName is "", which matches no name, so the val
        // reaches the final branch and logs ": Unknown parameter".
        if (currParamName != null && currState == State.IN_CLASSIFIER){

            String sValue = getAttributeValue(atts,"v");

                if (currParamName.equals("bUsePatterns")) {
                    categoryParams.setUsePatterns(StringUtil.isTrue(sValue));
                }
                else if (currParamName.equals("lang") || currParamName.equals("language")) {
                    categoryParams.setLanguage(Language.valueOf(sValue));
                }
                else if (currParamName.equals("iMinNbD")) {
                    // A non-numeric v makes Integer.parseInt throw NumberFormatException, which
                    // propagates out of the handler; the same holds for every integer parameter
                    // below.
                    categoryParams.setMinNbD(Integer.parseInt(sValue));
                }
                else if (currParamName.equals("bComputeTermSimilarity")) {
                    ;//ignored
                }
                else if (currParamName.equals("eAllowedCoocTypeNamePair")) {
                    ;//ignored
                }
                else if (currParamName.equals("iMaxDescriptorsPerFlatCat")) {
                    // This and iMaxElementsPerCat set the same limit, so whichever val appears
                    // later in the document wins.
                    categoryParams.setMaxElementsPerCat(Integer.parseInt(sValue));
                }
                else if (currParamName.equals("iMaxTopLevelCats")) {
                    categoryParams.setMaxTopLevelCats(Integer.parseInt(sValue));
                }
                else if (currParamName.equals("iMaxTaxonomyCats")) {
                    ; //ignored
                }
                else if (currParamName.equals("iMaxCatForAConcept")) {
                    ;
                }
                else if (currParamName.equals("iMaxExtension")) {
                    ;//ignored
                }
                else if (currParamName.equals("iMaxSearchDistance")) {
                    ;//ignored
                }
                else if (currParamName.equals("iMaxSteps")) {
                    ;//ignored
                }
                else if (currParamName.equals("iMinLinkValue")) {
                    ;//ignored
                }
                else if (currParamName.equals("bEnforceSemanticPriority")) {
                    ;//ignored
                }
                else if (currParamName.equals("iMaxTaxonomyDepth")) {
                    categoryParams.setMaxDepth(Integer.parseInt(sValue));
                }
                else if (currParamName.equals("iMaxCatChildren")) {
                    ;//ignored
                }
                else if (currParamName.equals("eCreateLinksBy")) {

                        // Inclusion and Semantics are matched by prefix, while Cooccurrence and
                        // Derivation must match exactly. The setters only ever set true, so the
                        // vals "Inclusion" and then "Semantics" enable both algorithms.
                        if (sValue.startsWith("Inclusion"))
                            categoryParams.setInclusionAlgorithm(true);

                        else if (sValue.startsWith("Semantics"))
                            categoryParams.setSemanticsAlgorithm(true);

                        else if (sValue.equals("Cooccurrence"))
                            ;//ignored
                        else if (sValue.equals("Derivation"))
                            ;//ignored
                        else
                            logger.error(sValue + ": unknown parameter for parameter eCreateLinksBy");

                }
                else if  (currParamName.equals("eCreateCategoriesBy")) {
                    setStrategy(sValue);
                }
                else if (currParamName.equals("sNonClassifiedCatName")) {
                    categoryParams.setNonClassifiedCatName(sValue);
                }
                else if (currParamName.equals("bWantNonClassifiedInOutput"))
                    ;//not used
                else if (currParamName.equals("sCategoryPrefix")) {
                   logger.error(currParamName + ": Obsolete parameter");
                }
                else if (currParamName.equals("eExcludedTypeNames")) {
                    logger.error(currParamName + ": Obsolete parameter");
                }
                else if (currParamName.equals("eIncludedTypeNames")) {
                    logger.error(currParamName + ": Obsolete parameter");
                }
                else if (currParamName.equals("eWeakTypeNames")) {
                    logger.error(currParamName + ": Obsolete parameter");
                }
                else if (currParamName.equals("eExcludedTypeNamesSemanticNet")) {
                //ignored
                }
                else if (currParamName.equals("eAllowedTypeNameCombination")) {
                    // Values for both combination parameters go into the same buffer, without
                    // recording which parameter supplied each one.
                    valBuffer.add(sValue);
                }
                else if (currParamName.equals("eTypeNameCombination")) {
                    valBuffer.add(sValue);
                }
                else if (currParamName.equals("bUnusedDescriptorsOnly") ||
                            currParamName.equals("bUncategorisedDocumentsOnly") ||
                            currParamName.equals("bAllowInferredComponents") ||
                            currParamName.equals("iMinAttestedCompLength") ||
                            currParamName.equals("iMinInferredCompLength") ||
                            currParamName.equals("iMaxInferredPercentage") ||
                            currParamName.equals("iMinInferredCompTerms") ||
                            currParamName.equals("iMinAttestedCompTerms") ||
                            currParamName.equals("iMinAttestedCompNbOcc")) {
                ; //ignored
                }
                else if (currParamName.equals("bIgnoreDiacritics")) {
                    //ignored
                }
                else if (currParamName.equals("eInternalCharEncoding")) {
                    ;//ignored
                }
               else if (currParamName.equals("bSimplifyDescriptions")) {
                    ;//ignored
                }
                else if (currParamName.equals("bGeneralizeWStar")) {
                    categoryParams.setGeneralizeWStar(StringUtil.isTrue(sValue));
                }
                else if (currParamName.equals("bGeneralizeTerm2Type")) {
                    categoryParams.setGeneralizeTerm2Type(StringUtil.isTrue(sValue));
                }
                else if (currParamName.equals("bExtendCatsFromName") ||
                            currParamName.equals("bExtendCatsFromAnnotation") || currParamName.equals("bExtendCatsFromSpe") ||
                            currParamName.equals("bExtendCatsFromGen") || currParamName.equals("bExtendCatsFromCooc") ||
                            currParamName.equals("bExtendCatsFromAssoc") || currParamName.equals("bExtendFromImport")) {
                    ;//ignored
                }
                else if (currParamName.equals("bGeneralizeWStarAggressively")) {
                    ;//ignored
                }
                else if (currParamName.equals("bComputeAndSaveLinksInRepository")) {
                    ;//ignored
                }
                else if (currParamName.equals("iMaxLingLinksByConcept") ||
                            currParamName.equals("iMinCoocLinksByConcept") || currParamName.equals("iMaxCoocLinksByConcept") ||
                            currParamName.equals("iMaxLingLinksForThisCorpus") ||
                            currParamName.equals("iMaxCoocLinksForThisCorpus")) {
                    ;//ignored
                }
                else if (currParamName.equals("iMinElementsPerCat")) {
                    // Under a frequency strategy this value is overwritten with 1 when the
                    // document ends.
                    categoryParams.setMinElementsPerCat(Integer.parseInt(sValue));
                }
                else if (currParamName.equals("iMaxElementsPerCat")) {
                     categoryParams.setMaxElementsPerCat(Integer.parseInt(sValue));
                }
                else if (currParamName.equals("bGroupTLsByTopic") ||
                           currParamName.equals("bGroupTLsByConcept") || currParamName.equals("sTLTopicTypeName")) {
                ;//ignored
                }
                else
                    logger.error(currParamName + ": Unknown parameter");
        }
    }

    /**
     * Running the adjustments after the whole document means they win regardless of where the
     * strategy and limit params appeared.
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        postLoadSettings();
    }

    /**
     * Under a frequency strategy, min and max elements per category are both forced to 1,
     * replacing any values read from the input. The top-level cap is raised to 1000000 only when
     * no iMaxTopLevelCats param was opened. For example, a document with strategy docFrequency and
     * iMaxTopLevelCats=20 keeps 20, while one without that param gets 1000000.
     */
    private void postLoadSettings(){

        if(categoryParams.createCategoriesByFrequency()){

            categoryParams.setMaxElementsPerCat(1);
            categoryParams.setMinElementsPerCat(1);

            //unless max top level cats set in loaded parameters, set very high
            if(!paramsSeenInInput.contains("iMaxTopLevelCats")){
                categoryParams.setMaxTopLevelCats(1000000);
            }

        }

    }

    /**
     *
     * @param sValue - expected one of "links", "docFrequency" or "occFrequency"
     */
    private void setStrategy(String sValue){
       // Matching is exact and case-sensitive; an unrecognised value is logged and leaves the
       // previously set strategy unchanged.
       if (sValue.equals("links"))
           categoryParams.setStrategy(CategoryBuilderAPI.CategoryParams.Strategy.FROM_LINKS);
       else if (sValue.equals("docFrequency")) {
           categoryParams.setStrategy(CategoryBuilderAPI.CategoryParams.Strategy.FROM_DOC_FREQUENCY);
       }
       else if (sValue.equals("occFrequency")) {
           categoryParams.setStrategy(CategoryBuilderAPI.CategoryParams.Strategy.FROM_OCC_FREQUENCY);
       }
       else
           logger.error(sValue + ": unknown value for parameter eCreateCatsFrom");
    }

    /**
     * Accepts the value and does nothing with it.
     */
    void setKindOfDescriptor(String sValue) {
    }
    /**
     * Accepts the value and does nothing with it.
     */
    void setCorpusLevel(int value) {
    }

}
