/*
 * Builds an in-memory tree of SPSSML beans from an XML character stream in one SAX pass:
 * readSPSSML sets up a non-validating parser and feeds it this handler, whose startElement and
 * endElement callbacks dispatch on each element's qualified name. A stack of Object beans tracks
 * the open container elements; each start branch builds a bean, attaches it to the container on
 * top of the stack (chosen by instanceof), and pushes it only when it can hold children, while the
 * end branch pops exactly those. Cross-references such as types, terms, term vectors and concepts
 * are resolved at start time through maps keyed by id or by name, so a referenced element must
 * appear earlier in the document than the reference. Character data is gathered between end tags
 * and is used only when a text element closes.
 */
package com.qualara.rosetta.spssml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends DefaultHandler, so every SAX callback not overridden below keeps its default:
 * recoverable errors reported through error() are ignored, while fatal errors throw a SAXException
 * out of parse.
 */
@Copyright
(
   "\r\n" +
   "\r\n" +
   "Licensed Materials - Property of Example Corp\r\n" +
   "\r\n" +
   "Example Products: Text Analytics\r\n" +
   "\r\n" +
   "(C) Copyright Example Corp. 2003, 2011\r\n" +
   "\r\n" +
   "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" +
   "Schedule Contract with Example Corp.\r\n" +
   "\r\n"
)
public class SPSSMLXercesReader extends DefaultHandler 
{
	// Chooses the key under which types and terms are registered and looked up. IDREF keys both by
	// their id attribute. NAME keys types by their name attribute, keys terms without an l
	// attribute by their form attribute f, and makes td elements resolve terms by that form.
	public enum DescriptorRefMode {IDREF, NAME};
	// Defaults to IDREF. Only the one-argument constructor can choose NAME, and nothing else
	// assigns the field, so the mode stays fixed for the life of the reader.
	private DescriptorRefMode idRefMode = DescriptorRefMode.IDREF;
	
    // SPSSML schema elements
    protected static final String SPSSML_ELEMENT = "spssml";
    // Each constant is compared with the qualified name SAX reports, so an element written with a
    // namespace prefix matches none of them and falls through both dispatch chains with no effect.
    protected static final String TEXTMODEL_ELEMENT = "textModel";
    protected static final String TEXT_SERVICE_ELEMENT = "textService";
    protected static final String TEXTSCORE_ELEMENT = "textScore";
    protected static final String TYPES_ELEMENT = "types";
    protected static final String TYPE_ELEMENT = "type";
    protected static final String DEFGROUP_ELEMENT = "defGroup";
    protected static final String DEF_ELEMENT = "def";
    protected static final String VIEW_ELEMENT = "view";
    protected static final String PARAMETERS_ELEMENT = "parameters";
    protected static final String PARAM_ELEMENT = "param";
    protected static final String VAL_ELEMENT = "val";
    protected static final String LEXGROUP_ELEMENT = "lexGroup";
    protected static final String TM_ELEMENT = "tm";
    protected static final String CT_ELEMENT = "ct";
    protected static final String INDEX_ELEMENT = "index";
    protected static final String FILE_ELEMENT = "file";
    protected static final String DOC_ELEMENT = "doc";
    protected static final String SEG_ELEMENT = "seg";
    protected static final String MATCH_ELEMENT = "match";
    protected static final String R_ELEMENT = "r";
    protected static final String TV_ELEMENT = "tv";
    protected static final String CV_ELEMENT = "cv";
    protected static final String CATV_ELEMENT = "catv";
    protected static final String CATEGORY_ELEMENT = "category";
    protected static final String DESCRIPTORS_ELEMENT = "descriptors";
    protected static final String TD_ELEMENT = "td";
    protected static final String CD_ELEMENT = "cd";
    protected static final String SD_ELEMENT = "sd";
    protected static final String LD_ELEMENT = "ld";
    protected static final String YD_ELEMENT = "yd";
    protected static final String L_ELEMENT = "l";
    protected static final String C_ELEMENT = "c";
    protected static final String T_ELEMENT = "t";
    protected static final String Y_ELEMENT = "y";
    protected static final String REPORT_ELEMENT = "report";
    protected static final String TEXT_ELEMENT = "text";
    protected static final String CLUSTER_ELEMENT = "cluster";
    
    // Temp variables to hold beans and other object during processing
    protected Stack<Object> spssmlStack = new Stack<Object>();
    protected Map<String, SPSSMLTypeBean> types = new HashMap<String, SPSSMLTypeBean>();
    // Holds the text received since the last end tag. endElement sets it back to null after every
    // closing tag, and only the text branch of processEndElement reads it.
    protected StringBuffer charBuffer;

    /**
     * Constructor
     */
    public SPSSMLXercesReader () {
    	// Assigns the same value as the field initializer, so a reader built this way is always in
    	// IDREF mode.
    	idRefMode = DescriptorRefMode.IDREF;
    }
    
    // A null mode behaves like IDREF, because every branch tests only for equality with NAME.
    public SPSSMLXercesReader (DescriptorRefMode idRefMode) {
    	this.idRefMode = idRefMode;
    }
    
    // Root bean supplied by readSPSSML. The spssml start branch pushes it, and textService,
    // textScore and textModel are added to it directly, whatever is on the stack at that moment.
    SPSSMLRawBean bean;
    // From here on, each field holds the bean most recently created for one element kind. The
    // start branch overwrites it on every occurrence; apart from termBean, none is read again
    // after its own branch ends.
    SPSSMLTypesBean typesBean;
    SPSSMLTypeBean typeBean;
    SPSSMLTextModelBean textModelBean;
    SPSSMLViewBean viewBean;
    SPSSMLParametersBean parametersBean;
    SPSSMLParamBean paramBean;
    SPSSMLValBean valBean;
    SPSSMLLexGroupBean lexGroupBean;
    // The l branch reads this field to attach a link to the last tm seen. An l element must
    // therefore follow at least one tm; before that the field is null and the call throws
    // NullPointerException.
    SPSSMLTermBean termBean;
    SPSSMLIndexBean indexBean;
    SPSSMLFileBean fileBean;
    SPSSMLDocBean docBean;
    SPSSMLSegBean segBean;
    SPSSMLTBean tBean;
    SPSSMLCBean cBean;
    SPSSMLYBean yBean;
    SPSSMLRBean rBean;
    SPSSMLTextServiceBean textServiceBean;
    SPSSMLDefGroupBean defGroupBean;
    SPSSMLDefBean defBean;
    SPSSMLTextScoreBean textScoreBean;
    SPSSMLConceptBean conceptBean;
    SPSSMLWildCardDescriptorBean wildCardDescriptorBean;
    SPSSMLConceptDescriptorBean conceptDescriptorBean;
    SPSSMLTermDescriptorBean termDescriptorBean;
    SPSSMLClusterDescriptorBean clusterDescriptorBean;
    SPSSMLTypeDescriptorBean typeDescriptorBean;
    SPSSMLCategoryVectorBean categoryVectorBean;
    SPSSMLReportBean reportBean;
    SPSSMLClusterBean clusterBean;
    SPSSMLMatchBean matchBean;
    SPSSMLConceptVectorBean conceptVectorBean;
    SPSSMLCategoryBean categoryBean;
    SPSSMLDescriptorsBean descriptorsBean;
    SPSSMLTermVectorBean termVectorBean;
    
    // Type registry filled by every type element, keyed by id in IDREF mode and by name in NAME
    // mode. The defGroup types list, the lexGroup type, and the yd and y elements read it, so
    // types must be declared before these references.
    HashMap<String, SPSSMLTypeBean> allTypes = new HashMap<String, SPSSMLTypeBean>();
    HashMap<String, SPSSMLTermBean> allTypesByName = new HashMap<String, SPSSMLTermBean>();

    // Terms keyed by id. It is filled by each tm that has an l attribute and, in IDREF mode, by
    // every tm. The td (IDREF mode), l, t, tv and ct elements and the tm l attribute read it.
    HashMap<String, SPSSMLTermBean> allTerms = new HashMap<String, SPSSMLTermBean>();
    // Filled only in NAME mode, with terms that have no l attribute, keyed by their form f. It is
    // read only by the td branch.
    HashMap<String, SPSSMLTermBean> allTermsByName = new HashMap<String, SPSSMLTermBean>();

    // Term vectors that carry an id, registered when their tv element starts and looked up by the
    // tv attribute of later r elements.
    HashMap<String, SPSSMLTermVectorBean> tvHashMap = new HashMap<String, SPSSMLTermVectorBean>();
    // Concepts that carry an id, registered by ct and read by the c, cd and cv branches. Only
    // concepts defined earlier in the document can be found.
    HashMap<String, SPSSMLConceptBean> ctHashMap = new HashMap<String, SPSSMLConceptBean>();

    int defGroup = -1;
    int categoryGroup = -1;
    boolean isTextService = false;
    boolean isTextScore = false;
    boolean isCatvElement = false;

    /**
     * Read SPSSML XML input and populate an SPSSMLRawBean.
     * 
     * @param characterStream
     * @param bean
     * @throws SPSSMLHelperException
     */
    public void readSPSSML(Reader characterStream, SPSSMLRawBean bean) throws SPSSMLHelperException {
        // The registries and the stack are instance fields and are not cleared here. A second call
        // on the same reader therefore still resolves ids from the first document, and a parse
        // that failed midway leaves its open beans on the stack.
        this.bean = bean;

        // set up the input from the raw file
        InputSource source = new InputSource (characterStream);
        // The input is already a stream of decoded characters, so the declared encoding does not
        // change how those characters are read.
        source.setEncoding ("UTF-8");

        // Asks for the JDK's bundled Xerces implementation by class name through the system class
        // loader. If that class cannot be loaded, newInstance throws FactoryConfigurationError, an
        // Error that none of the catch blocks below handles.
        SAXParserFactory saxFact = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", ClassLoader.getSystemClassLoader());
        // With validation off, a DOCTYPE is not checked against its DTD. The parser may still ask
        // resolveEntity for the DTD while reading the document.
        saxFact.setValidating (false);

        try {
            // A fresh parser is built for every call, so parser state is never shared between
            // documents; only this handler's own fields carry over.
            SAXParser parser = saxFact.newSAXParser();

            // set up properties to restrict loading DTDs from external url
            parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            // Together with the line above, an empty protocol list forbids fetching external DTDs
            // and schemas over any protocol. A parser that does not recognise these properties
            // throws SAXNotRecognizedException, which the SAXException block wraps.
            parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");

            // parse it 
            parser.parse (source, this);
        }
        catch (ParserConfigurationException parserErr) {
            // Each failure is wrapped in SPSSMLHelperException, so callers handle a single checked
            // type.
            throw new SPSSMLHelperException (parserErr);
        }
        catch (SAXException saxerr) {
            // This block also covers malformed XML. Beans are attached to the root as soon as
            // their start tag is seen, so the caller's bean stays filled with everything built
            // before the error.
            throw new SPSSMLHelperException (saxerr);
        }
        catch (IOException e) {
            // Read failures from the caller's Reader are wrapped in the same way.
            throw new SPSSMLHelperException (e);
        }
    }

    
    @Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    	// The dispatch runs before the super call, which is a no-op in DefaultHandler.
    	processStartElement(qName, attributes);
    	super.startElement(uri, localName, qName, attributes);
	}
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
    	// The closing branch runs first so that a text element can still read the characters
    	// gathered for it.
    	processEndElement(qName);
    	// Resetting after every end tag means each element's text starts empty. Characters before
    	// a closing tag are measured only from the previous closing tag, not from the matching
    	// opening tag.
    	charBuffer = null;
    	super.endElement(uri, localName, qName);
    }
    
	// A chain of qName tests in which each branch creates the element's bean, copies every
	// attribute that is present, and attaches the bean to the stack top if that top is a parent
	// type the branch accepts. Only container elements are pushed: spssml, types, textService,
	// textScore, defGroup, def, textModel, view, parameters, param, lexGroup, category,
	// descriptors, index, file, doc, seg, match and cluster. Any push added here needs a matching
	// pop in processEndElement. An unrecognised element is ignored, and peek on an empty stack
	// throws EmptyStackException.
	@SuppressWarnings("deprecation")
	private void processStartElement (String qName, Attributes attributes) {
		if (qName.equals (SPSSML_ELEMENT)) {
			// The root goes on the stack first so that child branches testing for SPSSMLRawBean,
			// such as types, can find it on top.
			spssmlStack.push (bean);

			// These root attributes are stored as raw strings with no conversion; an attribute
			// that is absent leaves the bean's setter uncalled.
			if (attributes.getValue("copyright") != null)                          bean.setCopyright(attributes.getValue("copyright"));
			if (attributes.getValue("applicationName") != null) bean.setApplicationName(attributes.getValue("applicationName"));
			if (attributes.getValue("applicationVersion") != null) bean.setApplicationVersion(attributes.getValue("applicationVersion"));
			if (attributes.getValue("templateName") != null)                 bean.setTemplateName(attributes.getValue("templateName"));
			if (attributes.getValue("sessionId") != null)                               bean.setSessionID(attributes.getValue("sessionId"));
			if (attributes.getValue("sessionHost") != null)                           bean.setSessionHost(attributes.getValue("sessionHost"));
			if (attributes.getValue("sessionPort") != null)                           bean.setSessionPort(attributes.getValue("sessionPort"));
			if (attributes.getValue("statusPort") != null)                             bean.setStatusPort(attributes.getValue("statusPort"));
			if (attributes.getValue("sessionUser") != null)                           bean.setSessionUser(attributes.getValue("sessionUser"));
			if (attributes.getValue("sessionPassword") != null)                   bean.setSessionPassword(attributes.getValue("sessionPassword"));
			if (attributes.getValue("debug") != null)                                           bean.setDebug(attributes.getValue("debug"));
			if (attributes.getValue("lang") != null)                                             bean.setLang(attributes.getValue("lang"));
			if (attributes.getValue("sslEnabled") != null)                                 bean.setSSLEnabled(attributes.getValue("sslEnabled"));
			if (attributes.getValue("extracted") != null)                               bean.setExtracted(attributes.getValue("extracted"));
			if (attributes.getValue("referenceTime") != null)                       bean.setReferenceTime(attributes.getValue("referenceTime"));
			
		} else if (qName.equals (TYPES_ELEMENT)) {
			typesBean = new SPSSMLTypesBean();
			// The numeric attributes across the branches go through Integer.parseInt, so a
			// non-numeric value such as "yes" throws NumberFormatException from the handler.
			if (attributes.getValue("userDefined") != null) typesBean.setUserDefined(Integer.parseInt(attributes.getValue("userDefined")));
			if (attributes.getValue("role") != null) typesBean.setRole(attributes.getValue("role"));

			// types attaches to the root or to a textService. Under any other parent it is not
			// attached at all.
			if (spssmlStack.peek() instanceof SPSSMLRawBean) {
				bean.addTypes (typesBean);
			}else if (spssmlStack.peek() instanceof SPSSMLTextServiceBean) {
				((SPSSMLTextServiceBean)spssmlStack.peek()).addTypes(typesBean);
			}
			// The bean is pushed even when no parent accepted it, so its type children still
			// attach to that detached bean, and the end tag pops it to keep the stack balanced.
			spssmlStack.push (typesBean);
			
		} else if (qName.equals (TYPE_ELEMENT)) {
			typeBean = new SPSSMLTypeBean();
			if (attributes.getValue("id") != null) typeBean.setId(attributes.getValue("id"));
			// Any value other than "0" counts as extracted: "1" and "true" both give true, and an
			// empty string does too.
			if (attributes.getValue("xtr") != null) typeBean.setExtracted(!attributes.getValue("xtr").equalsIgnoreCase("0"));
			if (attributes.getValue("name") != null) typeBean.setName(attributes.getValue("name"));
			if (attributes.getValue("code") != null) typeBean.setCode(attributes.getValue("code"));
			if (attributes.getValue("occ") != null) typeBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("nbD") != null) typeBean.setNbD(Integer.parseInt(attributes.getValue("nbD")));
			// Every 'm' becomes 'n', so poses="mv" is stored as "nv".
			if (attributes.getValue("poses") != null) {
				// Replace 'm' with 'n' in the poses value.
				String poses = attributes.getValue("poses").replaceAll("m", "n");
				typeBean.setPoses(poses);
			}
			if (attributes.getValue("inf") != null) typeBean.setInflected(attributes.getValue("inf"));
			if (attributes.getValue("kwa") != null) typeBean.setKeyWordAnchor(attributes.getValue("kwa"));
			if (attributes.getValue("color") != null) typeBean.setColor(attributes.getValue("color"));
			if (attributes.getValue("minCharsInflect") != null) typeBean.setMinCharsInflect(Integer.parseInt(attributes.getValue("minCharsInflect")));
			if (attributes.getValue("serverId") != null) {
				typeBean.setServerId(attributes.getValue("serverId"));
				typeBean.setServerIdref(attributes.getValue("serverId"));
			}
			if (attributes.getValue("serverIdref") != null) {
				typeBean.setServerIdref(attributes.getValue("serverIdref"));
			}
			// Whatever the two blocks above set, both server fields end up equal to the id
			// attribute, or null when there is none.
			String id = attributes.getValue("id");
			typeBean.setServerId(id);
			typeBean.setServerIdref(id);
			
			// HashMap accepts a null key, so types lacking the key attribute for the current mode
			// share one entry and the last such type wins.
			if ( idRefMode  == DescriptorRefMode.NAME ) {
				String form = attributes.getValue("name");
				allTypes.put(form, typeBean);
			} else {
				allTypes.put(id, typeBean);
			}
			// type is registered in allTypes wherever it appears, but it joins a list only under
			// types. It is not pushed, and its end branch is empty.
			if (spssmlStack.peek() instanceof SPSSMLTypesBean) {
				((SPSSMLTypesBean)spssmlStack.peek()).addType (typeBean);
			}
			
		} else if (qName.equals (TEXT_SERVICE_ELEMENT)) {
			// Always added to the root rather than to the stack top. Pushing it lets the types,
			// defGroup, parameters, lexGroup and report children find it.
			textServiceBean = new SPSSMLTextServiceBean();
			if (attributes.getValue("name") != null) textServiceBean.setName(attributes.getValue("name"));
			bean.addTextService(textServiceBean);
			spssmlStack.push(textServiceBean);
			
		} else if (qName.equals (TEXTSCORE_ELEMENT)) {
			// Also added to the root directly. It is pushed so that its lexGroup and index
			// children can attach.
			textScoreBean = new SPSSMLTextScoreBean();
			bean.addTextScore(textScoreBean);
			spssmlStack.push(textScoreBean);
			
		} else if (qName.equals (DEFGROUP_ELEMENT)) {
			// Registers nothing. It is pushed so that def children and nested defGroups attach to
			// it.
			defGroupBean = new SPSSMLDefGroupBean();
			if (attributes.getValue("name") != null) defGroupBean.setName(attributes.getValue("name"));
			if (attributes.getValue("role") != null) defGroupBean.setRole(attributes.getValue("role"));
			if (attributes.getValue("typesOp") != null) defGroupBean.setTypesOp(attributes.getValue("typesOp"));
			if (attributes.getValue("types") != null) {
				List<SPSSMLTypeBean> l = new ArrayList<SPSSMLTypeBean>();
				String types = attributes.getValue("types");
				// The types attribute is a list of keys separated by single spaces. Two spaces in
				// a row produce an empty token, which is not found, prints an error and adds a
				// null.
				String[] split = types.split (" ");
				for (int i=0; i<split.length; i++) {
					SPSSMLTypeBean tb = allTypes.get(split[i]);
					if (tb == null){
		                System.err.println ("Error: <defGroup> reference type " + split[i] + " which is not defined.");
					}
					// The null result is added as well, which keeps the list aligned with the
					// tokens: types="a b" with only a registered yields [A, null].
					l.add(tb);
				}
				defGroupBean.setTypes(l);
			}
			if (attributes.getValue("lang") != null) defGroupBean.setLang(attributes.getValue("lang"));
			
			// Nesting is allowed: a defGroup inside another defGroup is added to the outer one,
			// and the stack restores the outer group when the inner one closes.
			if (spssmlStack.peek() instanceof SPSSMLTextServiceBean) {
				((SPSSMLTextServiceBean)spssmlStack.peek()).addDefGroup(defGroupBean);
			}else if (spssmlStack.peek() instanceof SPSSMLDefGroupBean) {
				((SPSSMLDefGroupBean)spssmlStack.peek()).addDefGroup(defGroupBean);
			}
			spssmlStack.push(defGroupBean);
			
		} else if (qName.equals (DEF_ELEMENT)) {
			// def attaches only under defGroup. It is pushed so that its val children find it on
			// top.
			defBean = new SPSSMLDefBean();
			if (attributes.getValue("name") != null) defBean.setName(attributes.getValue("name"));
			if (spssmlStack.peek() instanceof SPSSMLDefGroupBean) {
				((SPSSMLDefGroupBean)spssmlStack.peek()).addDef(defBean);
			}
			spssmlStack.push(defBean);
			
		} else if (qName.equals (TEXTMODEL_ELEMENT)) {
			textModelBean = new SPSSMLTextModelBean();
			if (attributes.getValue("role") != null) textModelBean.setRole(attributes.getValue("role"));
			// A missing count leaves the bean's own default in place instead of zero being written
			// explicitly.
			if (attributes.getValue("nbTermsOccTotal") != null) textModelBean.setNbTermsOccTotal(Integer.parseInt(attributes.getValue("nbTermsOccTotal")));
			if (attributes.getValue("nbTermsSeen") != null) textModelBean.setNbTermsSeen(Integer.parseInt(attributes.getValue("nbTermsSeen")));
			if (attributes.getValue("bOntologyLinksAvailable") != null) textModelBean.setOntologyLinksAvailable(Integer.parseInt(attributes.getValue("bOntologyLinksAvailable")));
			bean.addTextModel (textModelBean);
			spssmlStack.push(textModelBean);
			
		} else if (qName.equals (VIEW_ELEMENT)) {
			// The view is installed with setView rather than added, and only under textModel. It
			// is pushed so that param children can attach.
			viewBean = new SPSSMLViewBean();
			if (attributes.getValue("name") != null) viewBean.setName(attributes.getValue("name"));
			if (spssmlStack.peek() instanceof SPSSMLTextModelBean) {
				((SPSSMLTextModelBean)spssmlStack.peek()).setView(viewBean);
			}
			spssmlStack.push(viewBean);
			
		} else if (qName.equals (PARAMETERS_ELEMENT)) {
			// Accepted only under textService; pushing it lets param children attach.
			parametersBean = new SPSSMLParametersBean();
			if (attributes.getValue("name") != null) parametersBean.setName(attributes.getValue("name"));
			if (spssmlStack.peek() instanceof SPSSMLTextServiceBean) {
				((SPSSMLTextServiceBean)spssmlStack.peek()).addParameters(parametersBean);
			}
			spssmlStack.push(parametersBean);
			
		} else if (qName.equals (PARAM_ELEMENT)) {
			// param can sit under parameters or a view. It is pushed so that val children attach
			// to the param and not to its container.
			paramBean = new SPSSMLParamBean();
			if (attributes.getValue("name") != null) paramBean.setName(attributes.getValue("name"));
			if (spssmlStack.peek() instanceof SPSSMLParametersBean) {
				((SPSSMLParametersBean)spssmlStack.peek()).addParam(paramBean);
			}else if (spssmlStack.peek() instanceof SPSSMLViewBean) {
				((SPSSMLViewBean)spssmlStack.peek()).addParam(paramBean);
			}
			spssmlStack.push(paramBean);
			
		} else if (qName.equals (VAL_ELEMENT)) {
			valBean = new SPSSMLValBean();
			// A val without v is created but never attached. val is not pushed, so its end branch
			// does nothing.
			if (attributes.getValue("v") != null) {
				valBean.setV(attributes.getValue("v"));
				
				if (spssmlStack.peek() instanceof SPSSMLDefBean) {
					((SPSSMLDefBean)spssmlStack.peek()).addVal (valBean);
				}else if (spssmlStack.peek() instanceof SPSSMLParamBean) {
					((SPSSMLParamBean)spssmlStack.peek()).addVal (valBean);
				}
			}
		} else if (qName.equals (LEXGROUP_ELEMENT)) {
			// The most widely used container: tm, tv, cv, catv, ct, category, doc and cluster all
			// attach to it while it is on top of the stack.
			lexGroupBean = new SPSSMLLexGroupBean();
			if (attributes.getValue("name") != null) lexGroupBean.setName(attributes.getValue("name"));
			// Both flags are false only for the exact string "0"; any other value, including
			// "false", gives true.
			if (attributes.getValue("userDefined") != null) lexGroupBean.setUserDefined(!attributes.getValue("userDefined").equals("0"));
			if (attributes.getValue("ordered") != null) lexGroupBean.setOrdered(!attributes.getValue("ordered").equals("0"));
			if (attributes.getValue("nbElements") != null) lexGroupBean.setNbElements(Integer.parseInt(attributes.getValue("nbElements")));
			if (attributes.getValue("nbRecursElements") != null) lexGroupBean.setNbRecursElements(Integer.parseInt(attributes.getValue("nbRecursElements")));
			if (attributes.getValue("prop") != null) lexGroupBean.setProp(attributes.getValue("prop"));
			if (attributes.getValue("origin") != null) lexGroupBean.setOrigin(attributes.getValue("origin"));
			if (attributes.getValue("role") != null) lexGroupBean.setRole(attributes.getValue("role"));
			if (attributes.getValue("lang") != null) lexGroupBean.setLang(attributes.getValue("lang"));
			if (attributes.getValue("elem") != null) lexGroupBean.setElem(attributes.getValue("elem"));
			
			if (attributes.getValue("type") != null) {
				lexGroupBean.setType(attributes.getValue("type"));
				String type = attributes.getValue("type");
				// The raw type string is kept, and the resolved bean is also added. An unknown key
				// prints an error and adds null.
				SPSSMLTypeBean tb = allTypes.get(type);
				if (tb == null){
	                System.err.println ("Error: <lexGroup> reference type " + type + " which is not defined.");
				}
				lexGroupBean.addType(tb);
			}
			// Four parents are accepted: textService, textModel, textScore, and cluster, where a
			// cluster can hold nested lexGroups.
			if (spssmlStack.peek() instanceof SPSSMLTextServiceBean) {
				((SPSSMLTextServiceBean)spssmlStack.peek()).addLexGroup(lexGroupBean);
			}else if (spssmlStack.peek() instanceof SPSSMLTextModelBean) {
				((SPSSMLTextModelBean)spssmlStack.peek()).addLexGroup(lexGroupBean);
			}else if (spssmlStack.peek() instanceof SPSSMLTextScoreBean) {
				((SPSSMLTextScoreBean)spssmlStack.peek()).addLexGroup(lexGroupBean);
			}else if (spssmlStack.peek() instanceof SPSSMLClusterBean) {
				((SPSSMLClusterBean)spssmlStack.peek()).addLexGroup(lexGroupBean);
			}
			spssmlStack.push(lexGroupBean);
			
		} else if (qName.equals (CATEGORY_ELEMENT)) {
			// Categories nest under other categories or sit directly under a lexGroup. Pushing
			// lets descriptors and subcategories attach.
			categoryBean = new SPSSMLCategoryBean();
			if (attributes.getValue("name") != null) categoryBean.setName(attributes.getValue("name"));
			if (attributes.getValue("iCode") != null) categoryBean.setCode(attributes.getValue("iCode"));
			if (attributes.getValue("id") != null) categoryBean.setId(attributes.getValue("id"));
			// sel is stored twice, as the original string and as an int. For a non-numeric value
			// the string is set before parseInt throws.
			if (attributes.getValue("sel") != null) {
				categoryBean.setExtendSubCategories(attributes.getValue("sel"));
				categoryBean.setSelected(Integer.parseInt(attributes.getValue("sel")));
			}
			if (attributes.getValue("annotation") != null) categoryBean.setAnnotation(attributes.getValue("annotation"));
			if (attributes.getValue("CreationTime") != null) categoryBean.setCreationTime(attributes.getValue("CreationTime"));
			if (attributes.getValue("modificationTime") != null) categoryBean.setModificationTime(attributes.getValue("modificationTime"));
			if (attributes.getValue("validated") != null) categoryBean.setValidated(Integer.parseInt(attributes.getValue("validated")));
			if (attributes.getValue("userDefinedParent") != null) categoryBean.setUserDefinedParent(Integer.parseInt(attributes.getValue("userDefinedParent")));
			if (attributes.getValue("nbD") != null) categoryBean.setNbD(Integer.parseInt(attributes.getValue("nbD")));
			if (attributes.getValue("label") != null) categoryBean.setLabel(attributes.getValue("label"));
			if (attributes.getValue("displayLabel") != null) categoryBean.setDisplayLabel(Integer.parseInt(attributes.getValue("displayLabel")));
			if (attributes.getValue("docId") != null) categoryBean.setDocId(attributes.getValue("docId"));
			if (attributes.getValue("sort") != null) categoryBean.setSort(attributes.getValue("sort"));
			// The nearest open category is the parent, so closing a category returns later
			// siblings to the outer category.
			if (spssmlStack.peek() instanceof SPSSMLCategoryBean) {
				((SPSSMLCategoryBean)spssmlStack.peek()).addCategory(categoryBean);
			}
			else if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addCategory(categoryBean);
			}
			spssmlStack.push(categoryBean);
			
		} else if (qName.equals (DESCRIPTORS_ELEMENT)) {
			// Groups descriptor children. It nests under a category or under another descriptors
			// element, and the end tag pops it.
			descriptorsBean = new SPSSMLDescriptorsBean();
			if (attributes.getValue("op") != null) descriptorsBean.setOp(attributes.getValue("op"));
			if (attributes.getValue("id") != null) descriptorsBean.setId(attributes.getValue("id"));
			if (attributes.getValue("descs") != null) descriptorsBean.setDescs(attributes.getValue("descs"));
			if (attributes.getValue("nbD") != null) descriptorsBean.setNbD(Integer.parseInt(attributes.getValue("nbD")));
			if (attributes.getValue("xtr") != null) descriptorsBean.setExtracted(!attributes.getValue("xtr").equalsIgnoreCase("0"));
			if (attributes.getValue("validated") != null) descriptorsBean.setValidated(Integer.parseInt(attributes.getValue("validated")));
			if (attributes.getValue("userDefined") != null) descriptorsBean.setUserDefined(Integer.parseInt(attributes.getValue("userDefined")));
			if (attributes.getValue("displayAsRule") != null) descriptorsBean.setDisplayAsRule(Integer.parseInt(attributes.getValue("displayAsRule")));
			if (attributes.getValue("scope") != null) descriptorsBean.setScope(attributes.getValue("scope"));
			// The top level attaches through addDescriptors, while nested groups go through
			// addDescriptor with a true flag, the same flag every td, ld, yd, sd and cd passes to
			// addDescript.
			if (spssmlStack.peek() instanceof SPSSMLCategoryBean) {
				((SPSSMLCategoryBean)spssmlStack.peek()).addDescriptors(descriptorsBean);
			}else if (spssmlStack.peek() instanceof SPSSMLDescriptorsBean) {
				((SPSSMLDescriptorsBean)spssmlStack.peek()).addDescriptor(descriptorsBean, true);
			}
			spssmlStack.push(descriptorsBean);
			
		} else if (qName.equals (TD_ELEMENT)) {
			// td, ld, yd, sd and cd are leaves: they are not pushed, and they attach only when
			// descriptors is on top.
			termDescriptorBean = new SPSSMLTermDescriptorBean();
			if (attributes.getValue("t") != null){
				SPSSMLTermBean tb = null;
				String referenceToTerm = attributes.getValue("t");
				// In NAME mode an unknown form never fails. A new term bean with only f set is
				// created, but it is not registered, so two td elements naming the same unknown
				// form get two separate beans.
				if (  idRefMode  == DescriptorRefMode.NAME ) {
					tb = allTermsByName.get(referenceToTerm);
					if ( tb == null ) {
						tb = new SPSSMLTermBean();
						tb.setF(referenceToTerm);
					}						
				} else {
					// In IDREF mode the term must already be registered by an earlier tm.
					// Otherwise an error is printed and the descriptor keeps a null term.
					tb = allTerms.get(referenceToTerm);
					if (tb == null){
		                System.err.println ("Error: <td> reference term " + referenceToTerm + " which is not defined.");   
					}
				}
				termDescriptorBean.setT (tb);
			}
			if (attributes.getValue("boolStat") != null) termDescriptorBean.setBoolStat(attributes.getValue("boolStat"));
			if (attributes.getValue("unique") != null) termDescriptorBean.setUnique(Integer.parseInt(attributes.getValue("unique")));
			if (attributes.getValue("locked") != null) termDescriptorBean.setLocked(Integer.parseInt(attributes.getValue("locked")));
			if (attributes.getValue("occ") != null) termDescriptorBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("w") != null) termDescriptorBean.setW(Integer.parseInt(attributes.getValue("w")));
			if (spssmlStack.peek() instanceof SPSSMLDescriptorsBean) {
				((SPSSMLDescriptorsBean)spssmlStack.peek()).addDescript(termDescriptorBean, true);
			}     

		} else if (qName.equals (LD_ELEMENT)) {
			// ld reads no reference attribute, only statistics.
			clusterDescriptorBean = new SPSSMLClusterDescriptorBean();
			if (attributes.getValue("boolStat") != null) clusterDescriptorBean.setBoolStat(attributes.getValue("boolStat"));
			if (attributes.getValue("unique") != null) clusterDescriptorBean.setUnique(Integer.parseInt(attributes.getValue("unique")));
			if (attributes.getValue("locked") != null) clusterDescriptorBean.setLocked(Integer.parseInt(attributes.getValue("locked")));
			if (attributes.getValue("occ") != null) clusterDescriptorBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("w") != null) clusterDescriptorBean.setW(Integer.parseInt(attributes.getValue("w")));
			if (spssmlStack.peek() instanceof SPSSMLDescriptorsBean) {
				((SPSSMLDescriptorsBean)spssmlStack.peek()).addDescript(clusterDescriptorBean, true);
			}
			
		} else if (qName.equals (YD_ELEMENT)) {
			// The y value is looked up with the same key as the types registry, so in NAME mode it
			// must be a type name rather than an id.
			typeDescriptorBean = new SPSSMLTypeDescriptorBean();
			if (attributes.getValue("y") != null){
				String typeId = attributes.getValue("y");
				SPSSMLTypeBean tb = allTypes.get(typeId);
				if (tb == null){
	                System.err.println ("Error: <yd> reference type " + typeId + " which is not defined.");
				}
				typeDescriptorBean.setY (tb);
			}
			if (attributes.getValue("boolStat") != null) typeDescriptorBean.setBoolStat(attributes.getValue("boolStat"));
			if (attributes.getValue("unique") != null) typeDescriptorBean.setUnique(Integer.parseInt(attributes.getValue("unique")));
			if (attributes.getValue("locked") != null) typeDescriptorBean.setLocked(Integer.parseInt(attributes.getValue("locked")));
			if (attributes.getValue("occ") != null) typeDescriptorBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("w") != null) typeDescriptorBean.setW(Integer.parseInt(attributes.getValue("w")));
			if (spssmlStack.peek() instanceof SPSSMLDescriptorsBean) {
				((SPSSMLDescriptorsBean)spssmlStack.peek()).addDescript(typeDescriptorBean, true);
			}
			
		} else if (qName.equals (C_ELEMENT)) {
			// An unknown concept id leaves a null concept, and no message is printed. c attaches
			// under seg or match.
			cBean = new SPSSMLCBean();
			if (attributes.getValue("t") != null) cBean.setCt(ctHashMap.get(attributes.getValue("t")));
			if (attributes.getValue("occ") != null) cBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("w") != null) cBean.setW(Integer.parseInt(attributes.getValue("w")));
			if (spssmlStack.peek() instanceof SPSSMLSegBean) {
				((SPSSMLSegBean)spssmlStack.peek()).addC(cBean);
			}else if (spssmlStack.peek() instanceof SPSSMLMatchBean) {
				((SPSSMLMatchBean)spssmlStack.peek()).addC(cBean);
			}
			
		} else if (qName.equals (Y_ELEMENT)) {
			// Resolved through allTypes, with an unknown key giving null. y attaches only under
			// seg.
			yBean = new SPSSMLYBean();
			if (attributes.getValue("y") != null) yBean.setY(allTypes.get(attributes.getValue("y")));
			if (attributes.getValue("occ") != null) yBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("w") != null) yBean.setW(Integer.parseInt(attributes.getValue("w")));
			if (spssmlStack.peek() instanceof SPSSMLSegBean) {
				((SPSSMLSegBean)spssmlStack.peek()).addY(yBean);
			}
			
		} else if (qName.equals (SD_ELEMENT)) {
			// A wildcard descriptor stores its three attributes as plain strings and resolves
			// nothing.
			wildCardDescriptorBean = new SPSSMLWildCardDescriptorBean();
			if (attributes.getValue("s") != null) wildCardDescriptorBean.setS(attributes.getValue("s"));
			if (attributes.getValue("aStar") != null) wildCardDescriptorBean.setAStar(attributes.getValue("aStar"));
			if (attributes.getValue("wStar") != null) wildCardDescriptorBean.setWStar(attributes.getValue("wStar"));
			if (spssmlStack.peek() instanceof SPSSMLDescriptorsBean) {
				((SPSSMLDescriptorsBean)spssmlStack.peek()).addDescript(wildCardDescriptorBean, true);
			}
			
		} else if (qName.equals (CD_ELEMENT)) {
			// The concept must come from an earlier ct with an id; otherwise an error is printed
			// and null is kept.
			conceptDescriptorBean = new SPSSMLConceptDescriptorBean();
			if (attributes.getValue("c") != null) {
				String cptId = attributes.getValue("c");
				SPSSMLConceptBean cb = ctHashMap.get(cptId);
				if (cb == null){
	                System.err.println ("Error: <cd> reference concept " + cptId + " which is not defined.");
				}
				conceptDescriptorBean.setC (cb);
			}
			if (attributes.getValue("boolStat") != null) conceptDescriptorBean.setBoolStat(attributes.getValue("boolStat"));
			if (attributes.getValue("unique") != null) conceptDescriptorBean.setUnique(Integer.parseInt(attributes.getValue("unique")));
			if (attributes.getValue("locked") != null) conceptDescriptorBean.setLocked(Integer.parseInt(attributes.getValue("locked")));
			if (attributes.getValue("occ") != null) conceptDescriptorBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("w") != null) conceptDescriptorBean.setW(Integer.parseInt(attributes.getValue("w")));
			if (spssmlStack.peek() instanceof SPSSMLDescriptorsBean) {
				((SPSSMLDescriptorsBean)spssmlStack.peek()).addDescript(conceptDescriptorBean, true);
			}
			
		} else if (qName.equals (L_ELEMENT)) {
			// <l idref="id_##"/>
			if (attributes.getValue("idref") != null) termBean.setL(allTerms.get(attributes.getValue("idref")));
			
		} else if (qName.equals (TM_ELEMENT)) {
			// tm is not pushed, which is why a following l element reaches it through the termBean
			// field instead of the stack.
			termBean = new SPSSMLTermBean();
			if (attributes.getValue("id") != null) termBean.setId(attributes.getValue("id"));
			if (attributes.getValue("xtr") != null) termBean.setExtracted(!attributes.getValue("xtr").equalsIgnoreCase("0"));
			if (attributes.getValue("f") != null) termBean.setF(attributes.getValue("f"));
			if (attributes.getValue("poses") != null) termBean.setPoses(attributes.getValue("poses"));
			if (attributes.getValue("serverId") != null) {
				termBean.setServerId(attributes.getValue("serverId"));
				termBean.setServerIdref(attributes.getValue("serverId"));
			}
			if (attributes.getValue("serverIdref") != null) {
				termBean.setServerIdref(attributes.getValue("serverIdref"));
			}
			// When id is present it overrides both server fields set from serverId and serverIdref
			// above.
			if (attributes.getValue("id") != null) {
				termBean.setServerId(attributes.getValue("id"));
				termBean.setServerIdref(attributes.getValue("id"));
			}
			if (attributes.getValue("sn") != null) termBean.setSn(Integer.parseInt(attributes.getValue("sn")));
			if (attributes.getValue("occ") != null) termBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("nbD") != null) termBean.setNbD(Integer.parseInt(attributes.getValue("nbD")));
			// The global counts fall back to the local ones parsed just above, so this step must
			// stay after them: occ="5" without gOcc gives gOcc 5.
			if (attributes.getValue("gOcc") != null) termBean.setgOcc(Integer.parseInt(attributes.getValue("gOcc")));
			else                                                termBean.setgOcc(termBean.getOcc());
			if (attributes.getValue("gNbD") != null) termBean.setgNbD(Integer.parseInt(attributes.getValue("gNbD")));
			else                                                termBean.setgNbD(termBean.getNbD());
			if (attributes.getValue("idx") != null) termBean.setIdx(Integer.parseInt(attributes.getValue("idx")));
			if (attributes.getValue("kwa") != null) termBean.setKeyWordAnchor(attributes.getValue("kwa"));
			if (attributes.getValue("inf") != null) termBean.setInflected(attributes.getValue("inf"));

			// A term with an l attribute is always registered by id, whatever the mode, and its
			// link resolves only to a term defined earlier. In NAME mode, <tm id="7" f="x"/> can
			// be found by td t="x" but not by <t t="7">.
			if (attributes.getValue("l") != null){
				termBean.setL(allTerms.get(attributes.getValue("l")));
				String id = attributes.getValue("id");  
				allTerms.put(id, termBean);  
			}else if ( idRefMode  == DescriptorRefMode.NAME ) {
				String form = attributes.getValue("f");
				allTermsByName.put(form, termBean);													
			}else{
				String id = attributes.getValue("id");
				allTerms.put(id, termBean);
			}
			
			// Terms attach only under a lexGroup. Under a lexGroup whose role is exactly
			// "TLA_PSEUDO_TERM", each term is marked as a pseudo term before it is added.
			if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				SPSSMLLexGroupBean lexGroup = (SPSSMLLexGroupBean)spssmlStack.peek();
				if ( "TLA_PSEUDO_TERM".equals(lexGroup.getRole())) {
					termBean.setPseudoTerm(true);
				}
				lexGroup.addTm (termBean);
			}
			
		} else if (qName.equals (TV_ELEMENT)) {
			termVectorBean = new SPSSMLTermVectorBean();
			String terms = attributes.getValue("ts");
			if (terms != null) {
				// Unknown ids are skipped with a message instead of being added as null, so ts="1
				// 2 9" with 9 undefined yields a vector of two terms.
				String[] all = terms.split(" ");
				for (int i=0; i<all.length; i++) {
					SPSSMLTermBean tb = allTerms.get(all[i]);
					if (tb != null) {
						termVectorBean.addTm (tb);
					}else {
						System.err.println ("Error: <tv> reference term " + all[i] + " which is not defined.");
					}
				}
			}
			if (attributes.getValue("arity") != null) termVectorBean.setArity(Integer.parseInt(attributes.getValue("arity")));
			if (attributes.getValue("occ") != null) termVectorBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("nbD") != null) termVectorBean.setNbD(Integer.parseInt(attributes.getValue("nbD")));
			if (attributes.getValue("value") != null) termVectorBean.setValue(Integer.parseInt(attributes.getValue("value")));
			// Only vectors with an id are registered, and only those can be referenced by later r
			// elements.
			if (attributes.getValue("id") != null) {
				String id = attributes.getValue("id");
				termVectorBean.setId(id);
				tvHashMap.put(id, termVectorBean);
			}
			if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addTv(termVectorBean);
			}
			
		} else if (qName.equals (CV_ELEMENT)) {
			// Works like tv but resolves concept ids from ctHashMap. Unknown concepts are skipped
			// with a message, and the vector is never registered.
			conceptVectorBean = new SPSSMLConceptVectorBean();
			String terms = attributes.getValue("cs");
			if (terms != null) {
				String[] all = terms.split(" ");
				for (int i=0; i<all.length; i++) {
					SPSSMLConceptBean cb = ctHashMap.get(all[i]);
					if (cb != null) {
						conceptVectorBean.addCt (cb);
					}else {
						System.err.println ("Error: <cv> reference concept " + all[i] + " which is not defined.");
					}
				}
			}
			if (attributes.getValue("value") != null) conceptVectorBean.setValue(Integer.parseInt(attributes.getValue("value")));
			if (attributes.getValue("occ") != null) conceptVectorBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("arity") != null) conceptVectorBean.setArity(Integer.parseInt(attributes.getValue("arity")));
			if (attributes.getValue("nbD") != null) conceptVectorBean.setNbD(Integer.parseInt(attributes.getValue("nbD")));
			if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addCv(conceptVectorBean);
			}
			
		} else if (qName.equals (CATV_ELEMENT)) {
			// Only the value is read, and the vector attaches under a lexGroup.
			categoryVectorBean = new SPSSMLCategoryVectorBean();
			if (attributes.getValue("value") != null) categoryVectorBean.setValue(Integer.parseInt(attributes.getValue("value")));
			if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addCatv(categoryVectorBean);
			}
			
		} else if (qName.equals (INDEX_ELEMENT)) {
			// Added to a textModel, which can hold several, or set on a textScore, which holds
			// one. It is pushed so that file and match children attach.
			indexBean = new SPSSMLIndexBean();
			if (attributes.getValue("role") != null) indexBean.setRole(attributes.getValue("role"));
			if (attributes.getValue("nbFiles") != null) indexBean.setNbFiles(Integer.parseInt(attributes.getValue("nbFiles")));
			if (attributes.getValue("nbDocsSeen") != null) indexBean.setNbDocsSeen(Integer.parseInt(attributes.getValue("nbDocsSeen")));
			if (attributes.getValue("nbSegsSeen") != null) indexBean.setNbSegsSeen(Integer.parseInt(attributes.getValue("nbSegsSeen")));
			if (attributes.getValue("nbDocsSkipped") != null) indexBean.setNbDocsSkipped(Integer.parseInt(attributes.getValue("nbDocsSkipped")));
			if (attributes.getValue("nbDocsTotal") != null) indexBean.setNbDocsTotal(Integer.parseInt(attributes.getValue("nbDocsTotal")));
			if (attributes.getValue("nbDocsUncategorized") != null) indexBean.setNbDocsUncategorized(Integer.parseInt(attributes.getValue("nbDocsUncategorized")));
			if (attributes.getValue("nbDocsUncategorizable") != null) indexBean.setNbDocsUncategorizable(Integer.parseInt(attributes.getValue("nbDocsUncategorizable")));
			if (spssmlStack.peek() instanceof SPSSMLTextModelBean) {
				((SPSSMLTextModelBean)spssmlStack.peek()).addIndex(indexBean);
			}else if (spssmlStack.peek() instanceof SPSSMLTextScoreBean) {
				((SPSSMLTextScoreBean)spssmlStack.peek()).setIndex(indexBean);
			}
			spssmlStack.push(indexBean);
			
		} else if (qName.equals (FILE_ELEMENT)) {
			// Accepted only under index; pushed so its doc children attach.
			fileBean = new SPSSMLFileBean();
			if (attributes.getValue("nbDocsSkipped") != null) fileBean.setNbDocsSkipped(Integer.parseInt(attributes.getValue("nbDocsSkipped")));
			if (attributes.getValue("path") != null) fileBean.setPath(attributes.getValue("path"));
			if (attributes.getValue("fpath") != null) fileBean.setFpath(attributes.getValue("fpath"));
			if (attributes.getValue("enc") != null) fileBean.setEnc(attributes.getValue("enc"));
			if (spssmlStack.peek() instanceof SPSSMLIndexBean) {
				((SPSSMLIndexBean)spssmlStack.peek()).addFile (fileBean);
			}
			spssmlStack.push(fileBean);
			
		} else if (qName.equals (TEXT_ELEMENT)) {
		} else if (qName.equals (DOC_ELEMENT)) {
			// A doc sits under a file or a lexGroup. It is pushed so that seg children and the
			// closing text element find it on top.
			docBean = new SPSSMLDocBean();
			if (attributes.getValue("id") != null) docBean.setId(attributes.getValue("id"));
			if (attributes.getValue("tPath") != null) docBean.setTpath(attributes.getValue("tPath"));
			if (attributes.getValue("srcLang") != null) docBean.setSrcLang(attributes.getValue("srcLang"));
			if (attributes.getValue("lang") != null) docBean.setLang(attributes.getValue("lang"));
			if (attributes.getValue("extracId") != null) docBean.setExtracId(attributes.getValue("extracId"));
			// The text attribute is only a first value: a text child element calls setText again
			// when it closes and replaces it.
			if (attributes.getValue("text") != null) docBean.setText(attributes.getValue("text"));
			if (attributes.getValue("offset") != null) docBean.setOffset(Integer.parseInt(attributes.getValue("offset")));
			if (attributes.getValue("len") != null) docBean.setLen(Integer.parseInt(attributes.getValue("len")));

			if (attributes.getValue("error") != null) docBean.setError(Integer.parseInt(attributes.getValue("error")));
			// True for "true" in any letter case or for "1" after trimming: " 1" gives true, "yes"
			// gives false.
			if (attributes.getValue("hasNoConcept") != null) docBean.setHasNoConcept(Boolean.parseBoolean(attributes.getValue("hasNoConcept"))|| "1".equals(attributes.getValue("hasNoConcept").trim()));

			if (spssmlStack.peek() instanceof SPSSMLFileBean) {
				((SPSSMLFileBean)spssmlStack.peek()).addDoc(docBean);
			}else if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addDoc(docBean);
			}
			spssmlStack.push(docBean);
			
		} else if (qName.equals (SEG_ELEMENT)) {
			// Accepted only under doc. Pushed so that t, c, y, r and match children attach to it.
			segBean = new SPSSMLSegBean();
			if (attributes.getValue("nbW") != null) segBean.setNbW(Integer.parseInt(attributes.getValue("nbW")));
			if (attributes.getValue("tmOcc") != null) segBean.setTmOcc(Integer.parseInt(attributes.getValue("tmOcc")));
			if (spssmlStack.peek() instanceof SPSSMLDocBean) {
				((SPSSMLDocBean)spssmlStack.peek()).addSeg(segBean);
			}
			spssmlStack.push(segBean);
			
		} else if (qName.equals (MATCH_ELEMENT)) {
			// match hangs under seg or index and is pushed so its t, c and r children attach.
			matchBean = new SPSSMLMatchBean();
			if (attributes.getValue("conf") != null) matchBean.setConf(Integer.parseInt(attributes.getValue("conf")));
			if (attributes.getValue("m") != null) matchBean.setM(attributes.getValue("m"));
			if (attributes.getValue("boolQual") != null) matchBean.setBoolQual(attributes.getValue("boolQual"));
			if (attributes.getValue("nbD") != null) matchBean.setNbD(Integer.parseInt(attributes.getValue("nbD")));
			
			// Uses the same rule as hasNoConcept: "TRUE" and "1" are true, anything else is false.
			if (attributes.getValue("matchesElemDescription") != null) matchBean.setMatchesElemDescription(Boolean.parseBoolean(attributes.getValue("matchesElemDescription")) || "1".equals(attributes.getValue("matchesElemDescription").trim()));

			if (spssmlStack.peek() instanceof SPSSMLSegBean) {
				((SPSSMLSegBean)spssmlStack.peek()).addMatch(matchBean);
			}else if (spssmlStack.peek() instanceof SPSSMLIndexBean) {
				((SPSSMLIndexBean)spssmlStack.peek()).addMatch(matchBean);
			}
			spssmlStack.push(matchBean);
			
		} else if (qName.equals (T_ELEMENT)) {
			// Always looked up in allTerms by id, even in NAME mode. There, terms without an l
			// attribute are not in that map, so the result is null with a message.
			tBean = new SPSSMLTBean();
			if (attributes.getValue("t") != null) {
				String termId = attributes.getValue("t");
				SPSSMLTermBean tb = allTerms.get(termId);
				if (tb == null){
	                System.err.println ("Error: <t> reference term " + termId + " which is not defined.");  
				}
				tBean.setTm(tb);
			}
			if (attributes.getValue("occ") != null) tBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("w") != null) tBean.setW(Integer.parseInt(attributes.getValue("w")));
			if (spssmlStack.peek() instanceof SPSSMLSegBean) {
				((SPSSMLSegBean)spssmlStack.peek()).addT(tBean);
			}else if (spssmlStack.peek() instanceof SPSSMLMatchBean) {
				((SPSSMLMatchBean)spssmlStack.peek()).addT(tBean);
			}
			
		} else if (qName.equals (R_ELEMENT)) {
			// The term vector must have been registered earlier with an id; otherwise an error is
			// printed and null is kept.
			rBean = new SPSSMLRBean();
			if (attributes.getValue("occ") != null) rBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("w") != null) rBean.setW(Integer.parseInt(attributes.getValue("w")));
			if (attributes.getValue("tv") != null) {
				String termId = attributes.getValue("tv");
				SPSSMLTermVectorBean tvb = tvHashMap.get(termId);
				if (tvb == null){
	                System.err.println ("Error: <r> reference term vector " + termId + " which is not defined.");
				}
				rBean.setTv(tvb);
			}
			if (spssmlStack.peek() instanceof SPSSMLSegBean) {
				((SPSSMLSegBean)spssmlStack.peek()).addR(rBean);
			}else if (spssmlStack.peek() instanceof SPSSMLMatchBean) {
				((SPSSMLMatchBean)spssmlStack.peek()).addR(rBean);
			}
			
		} else if (qName.equals (CT_ELEMENT)) {
			// Registered by id here so that later c, cd and cv elements can refer to it. ct is not
			// pushed.
			conceptBean = new SPSSMLConceptBean();
			if (attributes.getValue("name") != null) conceptBean.setName(attributes.getValue("name"));
			if (attributes.getValue("id") != null) {
				conceptBean.setId(attributes.getValue("id"));
				ctHashMap.put(attributes.getValue("id"), conceptBean);
			}
			if (attributes.getValue("ts") != null) {
				String ts = attributes.getValue("ts");
				// Unlike tv, unknown term ids are added as null after the message, so the term
				// list keeps one entry per token.
				String[] split = ts.split(" ");
				for (int i=0; i<split.length; i++) {
					SPSSMLTermBean tb = allTerms.get(split[i]);
					if (tb == null){
		                System.err.println ("Error: <ct> reference term " + split[i] + " which is not defined.");
					}
					conceptBean.addTerm(tb);
				}
			}
			if (attributes.getValue("occ") != null) conceptBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			if (attributes.getValue("nbD") != null) conceptBean.setNbD(Integer.parseInt(attributes.getValue("nbD")));
			if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addCt(conceptBean);
			}
			
		} else if (qName.equals (REPORT_ELEMENT)) {
			// Accepted only under textService. report is not pushed, and its end branch is empty.
			reportBean = new SPSSMLReportBean();
			if (attributes.getValue("name") != null) reportBean.setName(attributes.getValue("name"));
			if (attributes.getValue("cpu") != null) reportBean.setCpu(Integer.parseInt(attributes.getValue("cpu")));
			if (attributes.getValue("value") != null) reportBean.setValue(Integer.parseInt(attributes.getValue("value")));
			if (attributes.getValue("comment") != null) reportBean.setComment(attributes.getValue("comment"));
			if (spssmlStack.peek() instanceof SPSSMLTextServiceBean) {
				((SPSSMLTextServiceBean)spssmlStack.peek()).addReport(reportBean);
			}
			
		} else if (qName.equals (CLUSTER_ELEMENT)) {
			// Pushed so that nested lexGroups attach to this cluster, which in turn attaches under
			// the enclosing lexGroup.
			clusterBean = new SPSSMLClusterBean();
			if (attributes.getValue("name") != null) clusterBean.setName(attributes.getValue("name"));
			if (attributes.getValue("id") != null) clusterBean.setId(attributes.getValue("id"));
			if (attributes.getValue("saturated") != null) clusterBean.setSaturated(!attributes.getValue("saturated").equals("0"));
			if (attributes.getValue("threshold") != null) clusterBean.setThreshold(Integer.parseInt(attributes.getValue("threshold")));
			if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addCluster(clusterBean);
			}
			spssmlStack.push(clusterBean);
			
		}
	}
    
    // Mirrors the start chain. Exactly the elements pushed there are popped here, and the empty
    // branches belong to leaf elements that were never pushed. For well-formed XML this keeps the
    // stack balanced even when a container found no parent.
    private void processEndElement(String qName) {
		if (qName.equals (SPSSML_ELEMENT)) {
			// Popping the root leaves the stack empty once a document closes normally.
			spssmlStack.pop();
			
		} else if (qName.equals (TYPES_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (TYPE_ELEMENT)) {
			
		} else if (qName.equals (TEXT_SERVICE_ELEMENT)) {
			spssmlStack.pop();
		} else if (qName.equals (TEXTSCORE_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (DEFGROUP_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (CATEGORY_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (CV_ELEMENT)) {
			
		} else if (qName.equals (DESCRIPTORS_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (TD_ELEMENT)) {
			
		} else if (qName.equals (LD_ELEMENT)) {
			
		} else if (qName.equals (YD_ELEMENT)) {
			
		} else if (qName.equals (CD_ELEMENT)) {
			
		} else if (qName.equals (DEF_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (TEXTMODEL_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (VIEW_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (PARAMETERS_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (PARAM_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (VAL_ELEMENT)) {
			
		} else if (qName.equals (LEXGROUP_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (TM_ELEMENT)) {
			
		} else if (qName.equals (TV_ELEMENT)) {
			
		} else if (qName.equals (INDEX_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (FILE_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (DOC_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (SEG_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (MATCH_ELEMENT)) {
			spssmlStack.pop();
			
		} else if (qName.equals (T_ELEMENT)) {
			
		} else if (qName.equals (R_ELEMENT)) {
			
		} else if (qName.equals (CT_ELEMENT)) {
			
		} else if (qName.equals (REPORT_ELEMENT)) {
			
		} else if (qName.equals (TEXT_ELEMENT)) {
			// The text is stored only when a doc is on top. Elsewhere, text content is dropped.
			if (spssmlStack.peek() instanceof SPSSMLDocBean) {
				String text = "";
				// With no characters since the last end tag, the buffer is still null and the doc
				// text becomes an empty string.
				if (charBuffer != null)
					text = charBuffer.toString();
				((SPSSMLDocBean)spssmlStack.peek()).setText(text);
			}
			
		} else if (qName.equals (CLUSTER_ELEMENT)) {
			spssmlStack.pop();
			
		}
	}
    
    @Override
	public void characters(char[] ch, int start, int length) throws SAXException {
    	// SAX may split one run of text across several calls. The buffer is created on the first
    	// call after an end tag, and each call then appends to it.
    	if (null == charBuffer) {
            charBuffer = new StringBuffer();
        }
        if ( (length == 1) && ((ch[0] == '\n') || (ch[0] == '\r'))) {
        	super.characters(ch, start, length);
        	return;
        }
        // Whitespace between tags is appended as well. The text read at a closing tag is
        // everything received since the previous closing tag, including indentation before the
        // opening text tag.
        charBuffer.append(ch, start, length);
        super.characters(ch, start, length);
    }
    /**
     * Resolves entities (such as a DTD referenced by the DOCTYPE) from the classpath,
     * using the system id as the resource name. Returns null when no such resource
     * exists, so the parser falls back to its default resolution.
     */
    @Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
		// A null result tells the parser to resolve the entity in its usual way.
		InputSource inputSource = null;
        InputStream resourceStream;

		// getClass() uses the runtime class, so for a subclass a relative system id is looked up
		// in that subclass's package, while a name that starts with '/' is taken from the
		// classpath root.
		resourceStream = getClass().getResourceAsStream(systemId);
        if(resourceStream != null) {
        	inputSource = new InputSource( resourceStream ); 
        }

        // The stream is handed to the parser without being closed here.
        return inputSource;
	}
}
