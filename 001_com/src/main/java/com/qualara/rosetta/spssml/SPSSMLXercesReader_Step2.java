/*
 * Turns SAX events from an SPSSML document into a tree of SPSSML beans rooted at the inherited
 * bean, using the inherited spssmlStack to track the open parent. Each start tag creates a bean,
 * copies the attributes that are present and links the bean to a parent. Only tags that can hold
 * children are pushed, and endElement pops exactly those tags. References by id are resolved at
 * start time through allTypes, allTerms, ctHashMap and tvHashMap, so a referenced item must appear
 * earlier in the document. A tm tag is built into a bean only when its id is in the set given to
 * the constructor.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Reader : Build beans
 *
 */
public class SPSSMLXercesReader_Step2 extends SPSSMLXercesReader{
	
	/**
	 * Replaced by the constructor's argument, so the HashSet created here is never the one
	 * consulted during parsing; the constructor keeps the caller's set by reference, not as a
	 * copy.
	 */
	private Set<String> categoryDescriptorIds = new HashSet<String>();
	
	/**
	 * Returns the very set the constructor received, so a caller that changes it also changes
	 * which later tm tags are built.
	 */
	public Set<String> getCategoryDescriptorIds() {
		return categoryDescriptorIds;
	}

	
	/**
	 * The set must be filled before parsing starts, because every tm start tag with an id consults
	 * it; a null set would make the first such tag throw NullPointerException at contains.
	 */
	public SPSSMLXercesReader_Step2(Set<String> categoryDescriptorIds) {
		this.categoryDescriptorIds = categoryDescriptorIds;
	}

	/**
	 * Matching uses qName alone, so a prefixed tag such as ns:text matches no branch and is
	 * ignored.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
		processEndElement(qName);
		
		// Cleared only after processEndElement has run, because the text branch reads the buffer
		// there; the next element's end handling then does not see characters left over from this
		// one.
		charBuffer = null;
	}

	/**
	 * Undoes the pushes made by processStartElement, so the stack top always stays the current
	 * open parent. Tags that were pushed at start are popped here. Tags that never reach the stack
	 * (cv, td, ld, yd, cd, val, tm, tv, t, r, ct, report) return without popping. A tag handled at
	 * start but not listed here, such as type, c, y, sd, l or catv, falls through every test and
	 * leaves the stack as it is. If a pushed tag had no pop here, every later sibling would attach
	 * to the wrong parent.
	 */
	private void processEndElement(String qName) {
		// Popping the root empties the stack for a balanced document; the finished tree is still
		// reachable through bean.
		if (qName.equals("spssml")){
			spssmlStack.pop();
			return;
		}
		
		// Each container tag pushed exactly one bean at its start, so one pop restores its parent
		// as the top.
		if (qName.equals("types")){
			spssmlStack.pop();
			return;
		}
		
		
		//*** TEXT SERVICE ***
		if (qName.equals("textService")){
			spssmlStack.pop();
			return;
		}
		
		
		//*** TEXT SCORE ***
		if (qName.equals("textScore")){
			spssmlStack.pop();
			return;
		}
		
		//*** DEF GROUP ***
		if (qName.equals("defGroup")){
			spssmlStack.pop();
			return;
		}
		
		
		// ** CATEGORY ***
		if (qName.equals("category")){
			
			// Nested categories push one bean per level, so each end tag returns the top to the
			// enclosing category or lexGroup.
			spssmlStack.pop();
			return;

		}
		
		// *** CONCEPT VECTOR ***
		if (qName.equals("cv")){
			// cv is attached to its lexGroup at start but never pushed, so a pop here would remove
			// the lexGroup itself.
			return;
		}
		
		
		// DESCRIPTORS
		if (qName.equals("descriptors")){
			// Inner descriptors push their own bean, so this pop returns the top to the outer
			// descriptors or to the category.
			spssmlStack.pop();
			return;
		}
		
		// TERM DESCRIPTOR
		if (qName.equals("td")){
			// td, ld, yd and cd are leaf descriptors. They are added straight to the enclosing
			// descriptors bean and never pushed, so their end tags pop nothing.
			return;
		}
		
		//*** CLUSTERS DESCRIPTOR ***
		if (qName.equals("ld")){
			return;
		}
		
		//*** type DESCRIPTOR ***
		if (qName.equals("yd")){
			return;
		}
		
		//*** concept DESCRIPTOR ***
		if (qName.equals("cd")){
			return;
		}
		
		
		//***DEF***
		if (qName.equals("def")){
			// def was pushed only so that its val children could reach it through peek; popping it
			// makes the defGroup the top again.
			spssmlStack.pop();
			return;
		}
		
		//*** TEXT MODEL ***
		if (qName.equals("textModel")){
			spssmlStack.pop();
			return;
		}
	
		//*** VIEW ***
		if (qName.equals("view")){
			spssmlStack.pop();
			return;
		}
		
		
		//**PARAMETERS**
		if (qName.equals("parameters")){
			spssmlStack.pop();
			return;
		}
		
		
		//**PARAM**
		if (qName.equals("param")){
			// param was pushed so that its val tags attach to it; the pop returns the top to the
			// parameters or view bean.
			spssmlStack.pop();
			return;
		}
		
		//**VAL**
		if (qName.equals("val")){
			// val is never pushed, so the top is still the def or param that owns it.
			return;
		}
		
		
		//**LEX GROUP**
		if (qName.equals("lexGroup")){
			// The lexGroup was pushed so that its terms, vectors, concepts, categories and
			// clusters could attach to it.
			spssmlStack.pop();
			return;
		}
		
		
		//** Terms ***
		if (qName.equals("tm")){
			// tm is never pushed, even when a term bean is built. termBean is also left unchanged
			// here, so a later l tag still targets the bean from the last tm start.
			return;
		}
		
		//** TermVector ***
		if (qName.equals("tv")){
			return;
		}
		
		//*** INDEX ***
		if (qName.equals("index")){
			spssmlStack.pop();
			return;
		}
		
		//*** FILE ***
		if (qName.equals("file")){
			spssmlStack.pop();
			return;
		}
		
		//*** DOC ***
		if (qName.equals("doc")){
			spssmlStack.pop();
			return;
		}
		
		//*** SEG ***
		if (qName.equals("seg")){
			spssmlStack.pop();
			return;
		}
		
		//*** MATCH ***
		if (qName.equals("match")){
			spssmlStack.pop();
			return;
		}
		
		//** t ***
		if (qName.equals("t")){
			// t, r and ct are leaves added at their start to the seg, match or lexGroup on top, so
			// their end tags pop nothing.
			return;
		}
		
		//** r ***
		if (qName.equals("r")){
			return;
		}

		//*** concept ***
		if (qName.equals("ct")){
			return;
		}
		
		//*** REPORT ***
		if (qName.equals("report")){
			// report is linked to its textService at start and never pushed.
			return;
		}
		
		//*** TEXT ***
		if (qName.equals("text")){
			// text is not pushed, so the top is a doc bean only when text is a direct child of
			// doc; anywhere else the collected characters are dropped. The value replaces any text
			// that the doc tag's text attribute set earlier.
			if (spssmlStack.peek() instanceof SPSSMLDocBean) {
				String text = "";
				// A null buffer gives the doc an empty string instead of a NullPointerException
				// from toString.
				if (charBuffer != null) {
					text = charBuffer.toString();
					
				}
				
				((SPSSMLDocBean)spssmlStack.peek()).setText(text);
			}
			return;
		}
		
		//*** CLUSTER ***
		if (qName.equals("cluster")){
			// cluster was pushed so that lexGroup tags inside it attach to the cluster.
			spssmlStack.pop();
			return;
		}
	}
	

	/**
	 * Passes only qName on; uri and localName are ignored. Integer.parseInt throws
	 * NumberFormatException on a non-numeric attribute such as occ="x". That exception is
	 * unchecked, is not caught here and passes out of this method.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		processStartElement(qName, attributes);
	}
	

	/**
	 * Handles one start tag as a chain of qName tests. Each branch creates the bean, copies the
	 * attributes that are present and links the bean to a parent, usually the stack top when its
	 * type is one the tag accepts. If that type check fails, a container bean is still pushed. Its
	 * children then attach to it even though it belongs to no tree. Unknown tags pass every test
	 * and are ignored.
	 */
	private void processStartElement(String qName, Attributes attributes) {
		
		if (qName.equals("spssml")){
			// The root is the inherited bean rather than a new one. Pushing it first makes it the
			// parent that the top-level types tag checks for.
			spssmlStack.push(bean);
			// Every attribute is copied only when present, so an absent one leaves the bean's
			// existing value untouched; the same pattern runs through all branches below.
			if (attributes.getValue("copyright") != null) {
				bean.setCopyright(attributes.getValue("copyright"));
			}
			
			if (attributes.getValue("applicationName") != null) {
				bean.setApplicationName(attributes.getValue("applicationName")); 
			}
			
			if (attributes.getValue("applicationVersion") != null) {
				bean.setApplicationVersion(attributes.getValue("applicationVersion")); 
			}
			
			if (attributes.getValue("templateName") != null) {
				 bean.setTemplateName(attributes.getValue("templateName")); 
			}
			
			if (attributes.getValue("sessionId") != null) {
				bean.setSessionID(attributes.getValue("sessionId")); 
			}
			
			if (attributes.getValue("sessionHost") != null) {
				bean.setSessionHost(attributes.getValue("sessionHost")); 
			}
			
			if (attributes.getValue("sessionPort") != null) {
				bean.setSessionPort(attributes.getValue("sessionPort")); 
			}
			
			if (attributes.getValue("statusPort") != null) {
				bean.setStatusPort(attributes.getValue("statusPort"));  
			}
			
			if (attributes.getValue("sessionUser") != null) {
				bean.setSessionUser(attributes.getValue("sessionUser")); 
			}
		
			if (attributes.getValue("sessionPassword") != null) {
				bean.setSessionPassword(attributes.getValue("sessionPassword"));
			}
		
			if (attributes.getValue("debug") != null) {
				bean.setDebug(attributes.getValue("debug")); 
			}
			
			if (attributes.getValue("lang") != null) {
				bean.setLang(attributes.getValue("lang")); 
			}
			
			if (attributes.getValue("sslEnabled") != null) {
				bean.setSSLEnabled(attributes.getValue("sslEnabled")); 
			}
			
			if (attributes.getValue("extracted") != null) {
				bean.setExtracted(attributes.getValue("extracted")); 
			}
			
			if (attributes.getValue("referenceTime") != null) {
				bean.setReferenceTime(attributes.getValue("referenceTime")); 
			}
			
			return;
		}
		
		//**TYPES**
		if (qName.equals("types")){
			
			
			typesBean = new SPSSMLTypesBean();
			
			if (attributes.getValue("userDefined") != null) {
				typesBean.setUserDefined(Integer.parseInt(attributes.getValue("userDefined"))); 
			}
			
			if (attributes.getValue("role") != null) {
				typesBean.setRole(attributes.getValue("role")); 
			}
			
			//types has a parent as rawBean or TextServiveBean
			
			if (spssmlStack.peek() instanceof SPSSMLRawBean) {
				// Adds to the root bean directly rather than to the peeked object. A types tag
				// under anything other than a raw or text service bean is pushed but linked
				// nowhere.
				bean.addTypes(typesBean);
			} else if (spssmlStack.peek() instanceof SPSSMLTextServiceBean) {
				((SPSSMLTextServiceBean)spssmlStack.peek()).addTypes(typesBean);
			}
			
			
			// Pushed so that the type tags inside can find their types bean with peek.
			spssmlStack.push(typesBean);
			
			
			return;
		}
		
		//**TYPE**
		if (qName.equals("type")){
			
			
			typeBean = new SPSSMLTypeBean();
			
			if (attributes.getValue("id") != null) {
				typeBean.setId(attributes.getValue("id")); 
			}
			
			if (attributes.getValue("xtr") != null) {
				// Any xtr value other than 0, compared ignoring case, marks the type as extracted:
				// xtr="1" gives true and xtr="0" gives false.
				typeBean.setExtracted(!attributes.getValue("xtr").equalsIgnoreCase("0"));
			}
			
			if (attributes.getValue("name") != null) {
				typeBean.setName(attributes.getValue("name")); 
			}
			
			if (attributes.getValue("code") != null) {
				typeBean.setCode(attributes.getValue("code")); 
			}
			
			if (attributes.getValue("occ") != null) {
				typeBean.setOcc(Integer.parseInt(attributes.getValue("occ"))); 
			}
			
			if (attributes.getValue("nbD") != null) {
				typeBean.setNbD(Integer.parseInt(attributes.getValue("nbD"))); 
			}
			
			if (attributes.getValue("poses") != null) {
				typeBean.setPoses(attributes.getValue("poses"));
			}
			
			if (attributes.getValue("kwa") != null) {
				typeBean.setKeyWordAnchor(attributes.getValue("kwa")); 
			}
			
			if (attributes.getValue("color") != null) {
				typeBean.setColor(attributes.getValue("color")); 
			}
			
			if (attributes.getValue("minCharsInflect") != null) {
				typeBean.setMinCharsInflect(Integer.parseInt(attributes.getValue("minCharsInflect"))); 
			}
			
			if (attributes.getValue("serverId") != null) {
				// serverId fills both fields and serverIdref then overrides the ref, but the
				// assignments from id below overwrite both again.
				typeBean.setServerId(attributes.getValue("serverId"));
				typeBean.setServerIdref(attributes.getValue("serverId"));
			}
			
			if (attributes.getValue("serverIdref") != null) {
				typeBean.setServerIdref(attributes.getValue("serverIdref"));
			}
			
			// Both fields end equal to the id attribute, and are null when id is absent. With
			// id="7", serverId="s" and serverIdref="r", both serverId and serverIdref end as "7".
			// The bean is then stored in allTypes under that id, where defGroup, lexGroup, yd and
			// y tags look it up.
			String id = attributes.getValue("id");
			typeBean.setServerId(id);
			typeBean.setServerIdref(id);
			
			//add to our list of types
			allTypes.put(id, typeBean);
			
			
			//should be parent of stack types bean
			if (spssmlStack.peek() instanceof SPSSMLTypesBean) {
				((SPSSMLTypesBean)spssmlStack.peek()).addType(typeBean);
			}
			
			
			
			// type is not pushed, and its end tag matches no branch in processEndElement, so the
			// top stays on the types bean for the next sibling.
			return;
		}
		
		//***TEXTSERVICE***
		if (qName.equals("textService")){
			
			
			textServiceBean = new SPSSMLTextServiceBean();
			
			if (attributes.getValue("name") != null) {
				textServiceBean.setName(attributes.getValue("name")); 
			}
			
			// A textService always attaches to the root bean, whatever the stack top is. It is
			// then pushed so its types, defGroup, parameters, lexGroup and report children reach
			// it.
			bean.addTextService(textServiceBean);
			spssmlStack.push(textServiceBean);
			
			
			return;
		}
		
		//** TEXTSCORE ***
		if (qName.equals("textScore")){
			
			
			textScoreBean = new SPSSMLTextScoreBean();
			
			
			// textScore also always goes to the root; it is pushed so the lexGroup and index tags
			// inside it can find it.
			bean.addTextScore(textScoreBean);
			spssmlStack.push(textScoreBean);
			
			
			return;
		}
		
		//**DEF GROUP ***
		if (qName.equals("defGroup")){
			
			
			defGroupBean = new SPSSMLDefGroupBean();
			
			if (attributes.getValue("name") != null) {
				defGroupBean.setName(attributes.getValue("name")); 
			}
			
			if (attributes.getValue("role") != null) {
				defGroupBean.setRole(attributes.getValue("role")); 
			}
			
			if (attributes.getValue("typesOp") != null) {
				defGroupBean.setTypesOp(attributes.getValue("typesOp")); 
			}
			
			if (attributes.getValue("types") != null) {
				List<SPSSMLTypeBean> l = new ArrayList<SPSSMLTypeBean>();
				
				String types = attributes.getValue("types");
				// types is a list of type ids separated by single spaces, resolved against
				// allTypes now, so each type must appear earlier in the document than this
				// defGroup.
				String[] split = types.split(" ");
				for(int i = 0; i < split.length; i++) {
					SPSSMLTypeBean tb = allTypes.get(split[i]);
					// An unknown id is reported on standard error and still added as null, so the
					// list keeps one entry per token: types="1 2 9" with 9 undefined gives [type
					// 1, type 2, null].
					if(tb == null){
						System.err.println("Error: <defGroup> reference type "+split[i]+" which is not defined.");
					}
					l.add(tb);
				}
				
				defGroupBean.setTypes(l);			
			}
			
			if (attributes.getValue("lang") != null) {
				defGroupBean.setLang(attributes.getValue("lang")); 
			}
			
			// A defGroup can sit under a textService or nest in another defGroup, and it is pushed
			// either way so that its defs and sub-groups attach to it.
			if (spssmlStack.peek() instanceof SPSSMLTextServiceBean) {
				((SPSSMLTextServiceBean)spssmlStack.peek()).addDefGroup(defGroupBean);
			}
			else if (spssmlStack.peek() instanceof SPSSMLDefGroupBean) {
				((SPSSMLDefGroupBean)spssmlStack.peek()).addDefGroup(defGroupBean);
			}
			
			spssmlStack.push(defGroupBean);
			
			
			return;
		}
		
		//**DEF**
		if (qName.equals("def")){
			
			
			defBean = new SPSSMLDefBean();
			
			if (attributes.getValue("name") != null) {
				defBean.setName(attributes.getValue("name")); 
			}
			
			// def attaches only to a defGroup on top, and it is pushed so that its val tags reach
			// it.
			if (spssmlStack.peek() instanceof SPSSMLDefGroupBean){
				((SPSSMLDefGroupBean)spssmlStack.peek()).addDef(defBean);
			}
			
			spssmlStack.push(defBean);
			
			
			return;
		}
		
		//**TEXTMODEL**
		if (qName.equals("textModel")){
			textModelBean = new SPSSMLTextModelBean();
			
			if (attributes.getValue("role") != null) {
				textModelBean.setRole(attributes.getValue("role")); 
			}
			
			if (attributes.getValue("nbTermsOccTotal") != null) {
				textModelBean.setNbTermsOccTotal(Integer.parseInt(attributes.getValue("nbTermsOccTotal"))); 
			}
			
			if (attributes.getValue("nbTermsSeen") != null) {
				textModelBean.setNbTermsSeen(Integer.parseInt(attributes.getValue("nbTermsSeen"))); 
			}
			
			if (attributes.getValue("bOntologyLinksAvailable") != null) {
				textModelBean.setOntologyLinksAvailable(Integer.parseInt(attributes.getValue("bOntologyLinksAvailable"))); 
			}
			
			// textModel always goes to the root and is pushed so that view, lexGroup and index
			// tags find it on top.
			bean.addTextModel(textModelBean);
			
			spssmlStack.push(textModelBean);
			
			return;
		}
		
		
		// A view is linked only under a textModel, through setView; it is pushed so that its param
		// tags attach to it.
		if (qName.equals("view")){
			viewBean = new SPSSMLViewBean();
			
			if (attributes.getValue("name") != null) {
				viewBean.setName(attributes.getValue("name")); 
			}
			
			// With any other top the view stays unlinked but is still pushed.
			if (spssmlStack.peek() instanceof SPSSMLTextModelBean) {
				((SPSSMLTextModelBean)spssmlStack.peek()).setView(viewBean);
			}
			
			spssmlStack.push(viewBean);
			
			return;
		}
		
		//** PARAMETERS **
		if (qName.equals("parameters")){
			parametersBean = new SPSSMLParametersBean();
			
			if (attributes.getValue("name") != null) {
				parametersBean.setName(attributes.getValue("name")); 
			}
			
			// parameters attaches only to a textService and is pushed for its param children.
			if (spssmlStack.peek() instanceof SPSSMLTextServiceBean) {
				((SPSSMLTextServiceBean)spssmlStack.peek()).addParameters(parametersBean);
			}
			
			spssmlStack.push(parametersBean);
			
			return;
		}
		
		//**PARAM**
		if (qName.equals("param")){
			
			
			paramBean = new SPSSMLParamBean();
			
			if (attributes.getValue("name") != null) {
				paramBean.setName(attributes.getValue("name")); 
			}
			
			// param accepts two parents, a parameters bean or a view bean, tested in that order.
			if (spssmlStack.peek() instanceof SPSSMLParametersBean) {
				((SPSSMLParametersBean)spssmlStack.peek()).addParam(paramBean);
			}
			else if (spssmlStack.peek() instanceof SPSSMLViewBean) {
				((SPSSMLViewBean)spssmlStack.peek()).addParam(paramBean);
			}
			
			spssmlStack.push(paramBean);
			
			return;
		}
		
		//** VAL ***
		if (qName.equals("val")){
			
			
			valBean = new SPSSMLValBean();
			
			// Only a val with a v attribute is attached to a def or param. Without v the new bean
			// is dropped, and val is never pushed in either case.
			if (attributes.getValue("v") != null) {
				valBean.setV(attributes.getValue("v"));
				
				if (spssmlStack.peek() instanceof SPSSMLDefBean) {
					((SPSSMLDefBean)spssmlStack.peek()).addVal(valBean);
				} 
				else if (spssmlStack.peek() instanceof SPSSMLParamBean) {
					((SPSSMLParamBean)spssmlStack.peek()).addVal(valBean);
				}
			}
			
			
			return;
		}
		
		//**LEXGROUP**
		if (qName.equals("lexGroup")){
			
			
			lexGroupBean = new SPSSMLLexGroupBean();
			
			if (attributes.getValue("name") != null) {
				lexGroupBean.setName(attributes.getValue("name")); 
			}
			
			if (attributes.getValue("userDefined") != null) {
				// userDefined and ordered are compared exactly with "0": "0" gives false and any
				// other present value, such as "1", gives true.
				lexGroupBean.setUserDefined(!attributes.getValue("userDefined").equals("0"));
			}
			
			if (attributes.getValue("ordered") != null) {
				lexGroupBean.setOrdered(!attributes.getValue("ordered").equals("0"));
			}
			
			if (attributes.getValue("nbElements") != null) {
				lexGroupBean.setNbElements(Integer.parseInt(attributes.getValue("nbElements"))); 
			}
			
			if (attributes.getValue("prop") != null) {
				lexGroupBean.setProp(attributes.getValue("prop")); 
			}
			
			if (attributes.getValue("origin") != null) {
				lexGroupBean.setOrigin(attributes.getValue("origin")); 
			}
			
			if (attributes.getValue("role") != null) {
				lexGroupBean.setRole(attributes.getValue("role")); 
			}
			
			if (attributes.getValue("lang") != null) {
				lexGroupBean.setLang(attributes.getValue("lang")); 
			}
			
			if (attributes.getValue("elem") != null) {
				lexGroupBean.setElem(attributes.getValue("elem")); 
			}
			
			
			// The type id is resolved at once, so the type must come before the lexGroup. An
			// unknown id is reported, and addType still receives null.
			if (attributes.getValue("type") != null) {
				lexGroupBean.setType(attributes.getValue("type")); 
				String type = attributes.getValue("type");
				SPSSMLTypeBean tb = allTypes.get(type);
				if(tb == null){
					System.err.println("Error: <lexGroup> reference type "+type+" which is not defined.");
				}
				lexGroupBean.addType(tb);
			}
			
			// A lexGroup can hang under a textService, textModel, textScore or cluster. The tests
			// run in that order and the first match wins.
			if (spssmlStack.peek() instanceof SPSSMLTextServiceBean) {
				((SPSSMLTextServiceBean)spssmlStack.peek()).addLexGroup(lexGroupBean);
			} 
			else if (spssmlStack.peek() instanceof SPSSMLTextModelBean) {
				((SPSSMLTextModelBean)spssmlStack.peek()).addLexGroup(lexGroupBean);
			} 
			else if (spssmlStack.peek() instanceof SPSSMLTextScoreBean) {
				((SPSSMLTextScoreBean)spssmlStack.peek()).addLexGroup(lexGroupBean);
			} 
			else if (spssmlStack.peek() instanceof SPSSMLClusterBean) {
				((SPSSMLClusterBean)spssmlStack.peek()).addLexGroup(lexGroupBean);
			} 
			
			
			// Pushed so that its tm, tv, cv, catv, ct, category and cluster children attach to it.
			spssmlStack.push(lexGroupBean);
			
			return;
		}
		
		//*** CATEGORY ***
		if (qName.equals("category")){
			
			
			categoryBean = new SPSSMLCategoryBean();
			
			if (attributes.getValue("name") != null) {
				categoryBean.setName(attributes.getValue("name")); 
			}
			
			if (attributes.getValue("iCode") != null) {
				categoryBean.setCode(attributes.getValue("iCode")); 
			}
			
			if (attributes.getValue("id") != null) {
				categoryBean.setId(attributes.getValue("id")); 
			}
			
			if (attributes.getValue("sel") != null) {
				categoryBean.setExtendSubCategories(attributes.getValue("sel")); 
			}
			
			if (attributes.getValue("annotation") != null) {
				categoryBean.setAnnotation(attributes.getValue("annotation")); 
			}
			
			// CreationTime is spelled with a capital C here, unlike modificationTime; the XML must
			// use that exact spelling for the value to be copied.
			if (attributes.getValue("CreationTime") != null) {
				categoryBean.setCreationTime(attributes.getValue("CreationTime")); 
			}
			
			if (attributes.getValue("modificationTime") != null) {
				categoryBean.setModificationTime(attributes.getValue("modificationTime")); 
			}
			
			if (attributes.getValue("validated") != null) {
				categoryBean.setValidated(Integer.parseInt(attributes.getValue("validated"))); 
			}
			
			if (attributes.getValue("userDefinedParent") != null) {
				categoryBean.setUserDefinedParent(Integer.parseInt(attributes.getValue("userDefinedParent"))); 
			}
			
			if (attributes.getValue("nbD") != null) {
				categoryBean.setNbD(Integer.parseInt(attributes.getValue("nbD"))); 
			}
			
			if (attributes.getValue("label") != null) {
				categoryBean.setLabel(attributes.getValue("label")); 
			}
			
			if (attributes.getValue("displayLabel") != null) {
				categoryBean.setDisplayLabel(Integer.parseInt(attributes.getValue("displayLabel"))); 
			}
			
			// Categories nest. A category inside another becomes its child; otherwise it attaches
			// to the enclosing lexGroup.
			if (spssmlStack.peek() instanceof SPSSMLCategoryBean) {
				((SPSSMLCategoryBean)spssmlStack.peek()).addCategory(categoryBean);
			} 
			else if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addCategory(categoryBean);
			} 
			
			
			
			spssmlStack.push(categoryBean);
			
			return;
		}
		
		//*** DESCRIPTORS ***
		if (qName.equals("descriptors")){
			
			
			descriptorsBean = new SPSSMLDescriptorsBean();
			
			if (attributes.getValue("op") != null) {
				descriptorsBean.setOp(attributes.getValue("op")); 
			}
			
			if (attributes.getValue("id") != null) {
				descriptorsBean.setId(attributes.getValue("id")); 
			}
			
			if (attributes.getValue("nbD") != null) {
				descriptorsBean.setNbD(Integer.parseInt(attributes.getValue("nbD"))); 
			}
			
			if (attributes.getValue("xtr") != null) {
				// Same xtr rule as for types: any value other than 0, ignoring case, means
				// extracted.
				descriptorsBean.setExtracted(!attributes.getValue("xtr").equalsIgnoreCase("0"));
			}
			
			if (attributes.getValue("validated") != null) {
				descriptorsBean.setValidated(Integer.parseInt(attributes.getValue("validated"))); 
			}
			
			if (attributes.getValue("userDefined") != null) {
				descriptorsBean.setUserDefined(Integer.parseInt(attributes.getValue("userDefined"))); 
			}
			
			if (attributes.getValue("displayAsRule") != null) {
				descriptorsBean.setDisplayAsRule(Integer.parseInt(attributes.getValue("displayAsRule"))); 
			}
			
			if (attributes.getValue("scope") != null) {
				descriptorsBean.setScope(attributes.getValue("scope")); 
			}
			
			// Descriptors nest like categories. An inner descriptors bean is added with
			// addDescriptor, while the leaf descriptors below use addDescript, both with true as
			// the second argument.
			if (spssmlStack.peek() instanceof SPSSMLCategoryBean) {
				((SPSSMLCategoryBean)spssmlStack.peek()).addDescriptors(descriptorsBean);
			} 
			else if (spssmlStack.peek() instanceof SPSSMLDescriptorsBean) {
				((SPSSMLDescriptorsBean)spssmlStack.peek()).addDescriptor(descriptorsBean, true);
			} 
			
			
			spssmlStack.push(descriptorsBean);
			
			return;
		}
		
		//**** TERMDESCRIPTOR ***
		if (qName.equals("td")){
			
			
			termDescriptorBean = new SPSSMLTermDescriptorBean();
			

			// t is looked up in allTerms, which holds only terms built from earlier tm tags whose
			// id was in categoryDescriptorIds. Any other id yields an error line and a null term
			// on the descriptor.
			if (attributes.getValue("t") != null) {
				String termId = attributes.getValue("t");
				SPSSMLTermBean tb = allTerms.get(termId);
				if(tb == null){
					System.err.println("Error: <td> reference term "+termId+" which is not defined.");
				}
				termDescriptorBean.setT(tb);
			}
			
			if (attributes.getValue("boolStat") != null) {
				termDescriptorBean.setBoolStat(attributes.getValue("boolStat")); 
			}
			
			if (attributes.getValue("unique") != null) {
				termDescriptorBean.setUnique(Integer.parseInt(attributes.getValue("unique"))); 
			}
			
			if (attributes.getValue("locked") != null) {
				termDescriptorBean.setLocked(Integer.parseInt(attributes.getValue("locked"))); 
			}
			
			if (attributes.getValue("occ") != null) {
				termDescriptorBean.setOcc(Integer.parseInt(attributes.getValue("occ"))); 
			}
			
			if (attributes.getValue("w") != null) {
				termDescriptorBean.setW(Integer.parseInt(attributes.getValue("w"))); 
			}
			
			// td is not pushed; it goes to the descriptors bean on top, and its end tag changes
			// nothing.
			if (spssmlStack.peek() instanceof SPSSMLDescriptorsBean) {
				((SPSSMLDescriptorsBean)spssmlStack.peek()).addDescript(termDescriptorBean, true);
			} 
			
			
			return;
		}
		
		//**** CLUSTERDSCRIPTOR ***
		if (qName.equals("ld")){
			
			
			// ld refers to nothing by id; it only carries its flags and counts and is added to the
			// descriptors on top.
			clusterDescriptorBean = new SPSSMLClusterDescriptorBean();
			
			if (attributes.getValue("boolStat") != null) {
				clusterDescriptorBean.setBoolStat(attributes.getValue("boolStat")); 
			}
			
			if (attributes.getValue("unique") != null) {
				clusterDescriptorBean.setUnique(Integer.parseInt(attributes.getValue("unique"))); 
			}
			
			if (attributes.getValue("locked") != null) {
				clusterDescriptorBean.setLocked(Integer.parseInt(attributes.getValue("locked"))); 
			}
			
			if (attributes.getValue("occ") != null) {
				clusterDescriptorBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			}
			
			if (attributes.getValue("w") != null) {
				clusterDescriptorBean.setW(Integer.parseInt(attributes.getValue("w")));
			}
			if (spssmlStack.peek() instanceof SPSSMLDescriptorsBean) {
				((SPSSMLDescriptorsBean)spssmlStack.peek()).addDescript(clusterDescriptorBean, true);
			} 
			
			
			return;
		}
		
		//**** TypeDSCRIPTOR ***
		if (qName.equals("yd")){
			
			
			typeDescriptorBean = new SPSSMLTypeDescriptorBean();
			
			// y is resolved through allTypes like other type references. An unknown or
			// later-defined type is reported and stored as null.
			if (attributes.getValue("y") != null) {
				String typeId = attributes.getValue("y");
				SPSSMLTypeBean tb = allTypes.get(typeId);
				if(tb == null){
					System.err.println("Error: <yd> reference type "+typeId+" which is not defined.");
				}
				typeDescriptorBean.setY(tb);
			}
			
			if (attributes.getValue("boolStat") != null) {
				typeDescriptorBean.setBoolStat(attributes.getValue("boolStat")); 
			}
			
			if (attributes.getValue("unique") != null) {
				typeDescriptorBean.setUnique(Integer.parseInt(attributes.getValue("unique"))); 
			}
			
			if (attributes.getValue("locked") != null) {
				typeDescriptorBean.setLocked(Integer.parseInt(attributes.getValue("locked"))); 
			}
			
			if (attributes.getValue("occ") != null) {
				typeDescriptorBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			}
			
			if (attributes.getValue("w") != null) {
				typeDescriptorBean.setW(Integer.parseInt(attributes.getValue("w")));
			}
			if (spssmlStack.peek() instanceof SPSSMLDescriptorsBean) {
				((SPSSMLDescriptorsBean)spssmlStack.peek()).addDescript(typeDescriptorBean, true);
			} 
					
			return;
		}
		
		//** C **
		if (qName.equals("c")){
			
			
			cBean = new SPSSMLCBean();
			
			if (attributes.getValue("t") != null) {
				// The concept is taken from ctHashMap with no error report, so an unknown or
				// not-yet-seen concept id silently leaves ct null.
				cBean.setCt(ctHashMap.get(attributes.getValue("t")));
			}
			
			if (attributes.getValue("occ") != null) {
				cBean.setOcc(Integer.parseInt(attributes.getValue("occ"))); 
			}
			
			if (attributes.getValue("w") != null) {
				cBean.setW(Integer.parseInt(attributes.getValue("w"))); 
			}
			
			// c belongs to a seg or a match; with any other top the bean is dropped.
			if (spssmlStack.peek() instanceof SPSSMLSegBean) {
				((SPSSMLSegBean)spssmlStack.peek()).addC(cBean);
			} 
			else if (spssmlStack.peek() instanceof SPSSMLMatchBean) {
				((SPSSMLMatchBean)spssmlStack.peek()).addC(cBean);
			}
			
			return;
		}
		
		//** Y **
		if (qName.equals("y")){
			
			
			yBean = new SPSSMLYBean();
			
			if (attributes.getValue("y") != null) {
				// Resolved through allTypes with no error report; an unknown id stores null.
				yBean.setY(allTypes.get(attributes.getValue("y")));
			}
			
			if (attributes.getValue("occ") != null) {
				yBean.setOcc(Integer.parseInt(attributes.getValue("occ"))); 
			}
			
			if (attributes.getValue("w") != null) {
				yBean.setW(Integer.parseInt(attributes.getValue("w"))); 
			}
			
			if (spssmlStack.peek() instanceof SPSSMLSegBean) {
				((SPSSMLSegBean)spssmlStack.peek()).addY(yBean);
			}
			
			return;
		}
		
		//**** WildCardDSCRIPTOR ***
		if (qName.equals("sd")){
			
			
			// sd values are copied as plain strings with no lookup, and the bean is added to the
			// descriptors on top.
			wildCardDescriptorBean = new SPSSMLWildCardDescriptorBean();
			
			if (attributes.getValue("s") != null) {
				wildCardDescriptorBean.setS(attributes.getValue("s")); 
			}
			
			if (attributes.getValue("aStar") != null) {
				wildCardDescriptorBean.setAStar(attributes.getValue("aStar")); 
			}
			
			if (attributes.getValue("wStar") != null) {
				wildCardDescriptorBean.setWStar(attributes.getValue("wStar")); 
			}
			
			if (spssmlStack.peek() instanceof SPSSMLDescriptorsBean) {
				((SPSSMLDescriptorsBean)spssmlStack.peek()).addDescript(wildCardDescriptorBean, true);
			} 
			
			return;
		}
		
		//**** ConceptDSCRIPTOR ***
		if (qName.equals("cd")){
			
			
			conceptDescriptorBean = new SPSSMLConceptDescriptorBean();
		
			// Concepts come from ctHashMap, which ct tags fill, so the ct must appear before this
			// cd or null is stored after an error line.
			if (attributes.getValue("c") != null) {
				String cptId = attributes.getValue("c");
				SPSSMLConceptBean cb = ctHashMap.get(cptId);
				if(cb == null){
					System.err.println("Error: <cd> reference concept "+cptId+" which is not defined.");
				}
				conceptDescriptorBean.setC(cb);
			}
			
			if (attributes.getValue("boolStat") != null) {
				conceptDescriptorBean.setBoolStat(attributes.getValue("boolStat")); 
			}
			
			if (attributes.getValue("unique") != null) {
				conceptDescriptorBean.setUnique(Integer.parseInt(attributes.getValue("unique"))); 
			}
			
			if (attributes.getValue("locked") != null) {
				conceptDescriptorBean.setLocked(Integer.parseInt(attributes.getValue("locked"))); 
			}
			
			if (attributes.getValue("occ") != null) {
				conceptDescriptorBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
			}
			
			if (attributes.getValue("w") != null) {
				conceptDescriptorBean.setW(Integer.parseInt(attributes.getValue("w")));
			}
			if (spssmlStack.peek() instanceof SPSSMLDescriptorsBean) {
				((SPSSMLDescriptorsBean)spssmlStack.peek()).addDescript(conceptDescriptorBean, true);
			} 
					
			return;
		}
		
		// termBean holds the bean from the last tm start, or null when that tm was filtered out,
		// in which case the link is skipped. The idref is looked up in allTerms, so a target that
		// is absent or not yet built gives a null link.
		if (qName.equals("l")){
			
			if (termBean != null && attributes.getValue("idref") != null) {
				termBean.setL(allTerms.get(attributes.getValue("idref")));
			}
			
			return;
		}
		 
		// This branch has no return, so control continues through the remaining tests, none of
		// which match tm.
		if (qName.equals("tm")) {
			
			// only terms referenced by category descriptors are built
			String termId = attributes.getValue("id");
			// Null ids are excluded before contains runs, so a tm without an id never builds a
			// bean.
			boolean isReferencedTerm = termId != null && categoryDescriptorIds.contains(termId);
			if (isReferencedTerm) {			
				termBean = new SPSSMLTermBean();
				// id is known to be non-null inside this branch, so this test and the id test
				// further down always pass.
				if (attributes.getValue("id") != null) {
					termBean.setId(attributes.getValue("id"));
				}
				if (attributes.getValue("xtr") != null) {
					termBean.setExtracted(!attributes.getValue("xtr").equalsIgnoreCase("0"));
				}
				if (attributes.getValue("f") != null) {
					termBean.setF(attributes.getValue("f"));
				}
				if (attributes.getValue("poses") != null) {
					termBean.setPoses(attributes.getValue("poses"));
				}
				// As with types, the id block below overwrites serverId and serverIdref, so both
				// end as the term id.
				if (attributes.getValue("serverId") != null) {
					termBean.setServerId(attributes.getValue("serverId"));
					termBean.setServerIdref(attributes.getValue("serverId"));
				}
				if (attributes.getValue("serverIdref") != null) {
					termBean.setServerIdref(attributes.getValue("serverIdref"));
				}
				if (attributes.getValue("id") != null) {
					termBean.setServerId(attributes.getValue("id"));
					termBean.setServerIdref(attributes.getValue("id"));
				}
				if (attributes.getValue("sn") != null) {
					termBean.setSn(Integer.parseInt(attributes.getValue("sn")));
				}
				if (attributes.getValue("occ") != null) {
					termBean.setOcc(Integer.parseInt(attributes.getValue("occ")));
				}
				if (attributes.getValue("nbD") != null) {
					termBean.setNbD(Integer.parseInt(attributes.getValue("nbD")));
				}
				// Without gOcc the value falls back to occ as already parsed: occ="5" and no gOcc
				// gives gOcc 5. gNbD falls back to nbD the same way, so these lines must stay
				// after the occ and nbD parsing.
				if (attributes.getValue("gOcc") != null) {
					termBean.setgOcc(Integer.parseInt(attributes.getValue("gOcc")));
				} else {
					termBean.setgOcc(termBean.getOcc());
				}
				if (attributes.getValue("gNbD") != null) {
					termBean.setgNbD(Integer.parseInt(attributes.getValue("gNbD")));
				} else {
					termBean.setgNbD(termBean.getNbD());
				}
				if (attributes.getValue("idx") != null) {
					termBean.setIdx(Integer.parseInt(attributes.getValue("idx")));
				}

				// l links to an earlier term by id and is resolved before this term is stored, so
				// a term never links to itself and a later-defined target gives null. Both
				// branches store the term in allTerms under its id.
				if (attributes.getValue("l") != null) {

					termBean.setL(allTerms.get(attributes.getValue("l")));
					String id = attributes.getValue("id");
					allTerms.put(id, termBean);
				} else {
					String id = attributes.getValue("id");
					allTerms.put(id, termBean);
				}

				// Only a lexGroup on top receives the term; in any case it is already in allTerms
				// for the td, tv, t and ct lookups that follow.
				if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
					((SPSSMLLexGroupBean) spssmlStack.peek()).addTm(termBean);
				}
			} else {
				// Setting termBean to null keeps a following l tag from attaching to a term built
				// earlier.
				termBean = null;
			}
		}
		
		
		
		//**TERMVECTOR**
		if (qName.equals("tv")){
			
			
			termVectorBean = new SPSSMLTermVectorBean();
			
			// ts lists term ids separated by single spaces. Unlike ct and defGroup, unknown ids
			// are reported and skipped: ts="3 4" with only 3 built gives a vector with one term.
			String terms = attributes.getValue("ts");
			if(terms != null) {
				String[] all = terms.split(" ");
				for(int i = 0; i < all.length; i++) {
					SPSSMLTermBean tb = allTerms.get(all[i]);
					if(tb != null) {
						termVectorBean.addTm(tb);
					} else {
						System.err.println("Error: <tv> reference term "+all[i]+" which is not defined.");
					}
				}
			}
						
			if (attributes.getValue("arity") != null) {
				termVectorBean.setArity(Integer.parseInt(attributes.getValue("arity"))); 
			}
			
			if (attributes.getValue("occ") != null) {
				termVectorBean.setOcc(Integer.parseInt(attributes.getValue("occ"))); 
			}
			
			if (attributes.getValue("nbD") != null) {
				termVectorBean.setNbD(Integer.parseInt(attributes.getValue("nbD"))); 
			}
			
			if (attributes.getValue("value") != null) {
				termVectorBean.setValue(Integer.parseInt(attributes.getValue("value"))); 
			}
			
			// Only vectors with an id enter tvHashMap, where r tags find them; a vector without an
			// id cannot be referenced.
			if (attributes.getValue("id") != null) {
				String id = attributes.getValue("id");
				termVectorBean.setId(id);
				tvHashMap.put(id, termVectorBean);
			}
			
			if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addTv(termVectorBean);
			} 
			
			
			return;
		}
		
		
		//**CV**
		if (qName.equals("cv")){
			
			
			conceptVectorBean = new SPSSMLConceptVectorBean();
			
			// cs lists concept ids resolved in ctHashMap. Unknown ones are reported and skipped,
			// so each ct must come before the cv that names it.
			String terms = attributes.getValue("cs");
			if(terms != null) {
				String[] all = terms.split(" ");
				for(int i = 0; i < all.length; i++) {
					SPSSMLConceptBean cb = ctHashMap.get(all[i]);
					if(cb != null) {
						conceptVectorBean.addCt(cb);
					} else {
						System.err.println("Error: <cv> reference concept "+all[i]+" which is not defined.");
					}
				}
			}
			
			
			if (attributes.getValue("value") != null) {
				conceptVectorBean.setValue(Integer.parseInt(attributes.getValue("value"))); 
			}
			
			if (attributes.getValue("occ") != null) {
				conceptVectorBean.setOcc(Integer.parseInt(attributes.getValue("occ"))); 
			}
			
			if (attributes.getValue("arity") != null) {
				conceptVectorBean.setArity(Integer.parseInt(attributes.getValue("arity"))); 
			}
			
			if (attributes.getValue("nbD") != null) {
				conceptVectorBean.setNbD(Integer.parseInt(attributes.getValue("nbD"))); 
			}
			
			if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addCv(conceptVectorBean);
			} 
			
			
			return;
		}
		
		
		//**CATV**
		if (qName.equals("catv")){
			
			
			// catv carries only a value, is added to the lexGroup on top and is never pushed.
			categoryVectorBean = new SPSSMLCategoryVectorBean();
			
			if (attributes.getValue("value") != null) {
				categoryVectorBean.setValue(Integer.parseInt(attributes.getValue("value"))); 
			}
			
			if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addCatv(categoryVectorBean);
			} 
			
			
			return;
		}
		
		//**INDEX**
		if (qName.equals("index")){
			
			
			indexBean = new SPSSMLIndexBean();
			
			if (attributes.getValue("role") != null) {
				indexBean.setRole(attributes.getValue("role")); 
			}
			
			if (attributes.getValue("nbFiles") != null) {
				indexBean.setNbFiles(Integer.parseInt(attributes.getValue("nbFiles"))); 
			}
			
			if (attributes.getValue("nbDocsSeen") != null) {
				indexBean.setNbDocsSeen(Integer.parseInt(attributes.getValue("nbDocsSeen"))); 
			}
			
			if (attributes.getValue("nbSegsSeen") != null) {
				indexBean.setNbSegsSeen(Integer.parseInt(attributes.getValue("nbSegsSeen"))); 
			}
			
			if (attributes.getValue("nbDocsSkipped") != null) {
				indexBean.setNbDocsSkipped(Integer.parseInt(attributes.getValue("nbDocsSkipped"))); 
			}
			
			if (attributes.getValue("nbDocsTotal") != null) {
				indexBean.setNbDocsTotal(Integer.parseInt(attributes.getValue("nbDocsTotal"))); 
			}
			
			if (attributes.getValue("nbDocsUncategorized") != null) {
				indexBean.setNbDocsUncategorized(Integer.parseInt(attributes.getValue("nbDocsUncategorized"))); 
			}
			
			if (attributes.getValue("nbDocsUncategorizable") != null) {
				indexBean.setNbDocsUncategorizable(Integer.parseInt(attributes.getValue("nbDocsUncategorizable"))); 
			}
			
			// Under a textModel the index goes through addIndex, under a textScore through
			// setIndex. With any other top it is linked nowhere but still pushed, so its file and
			// match children attach to it.
			if (spssmlStack.peek() instanceof SPSSMLTextModelBean) {
				((SPSSMLTextModelBean)spssmlStack.peek()).addIndex(indexBean);
			}
			
			//He can have a double life, either be added to the TextModel or directly ot TextScore
			
			else if (spssmlStack.peek() instanceof SPSSMLTextScoreBean) {
				((SPSSMLTextScoreBean)spssmlStack.peek()).setIndex(indexBean);
			}
			
			spssmlStack.push(indexBean);
			
			return;
		}
		
		//**FILE**
		if (qName.equals("file")){
			
			
			fileBean = new SPSSMLFileBean();
			
			if (attributes.getValue("nbDocsSkipped") != null) {
				fileBean.setNbDocsSkipped(Integer.parseInt(attributes.getValue("nbDocsSkipped"))); 
			}
			
			if (attributes.getValue("path") != null) {
				fileBean.setPath(attributes.getValue("path")); 
			}
			
			if (attributes.getValue("fpath") != null) {
				fileBean.setFpath(attributes.getValue("fpath")); 
			}
			
			if (attributes.getValue("enc") != null) {
				fileBean.setEnc(attributes.getValue("enc")); 
			}
			
			// A file attaches only to an index and is pushed so that its doc tags reach it.
			if (spssmlStack.peek() instanceof SPSSMLIndexBean) {
				((SPSSMLIndexBean)spssmlStack.peek()).addFile(fileBean);
			}
			
			spssmlStack.push(fileBean);
			
			return;
		}
		
		//*** TEXT ***
		if (qName.equals("text")){
			// The start tag does nothing; the content is read from charBuffer when the end tag
			// arrives.
			return;
		}
		
		//**DOC**
		if (qName.equals("doc")){
			
			
			docBean = new SPSSMLDocBean();
			
			if (attributes.getValue("id") != null) {
				docBean.setId(attributes.getValue("id")); 
			}
			
			if (attributes.getValue("tPath") != null) {
				docBean.setTpath(attributes.getValue("tPath")); 
			}
			
			if (attributes.getValue("srcLang") != null) {
				docBean.setSrcLang(attributes.getValue("srcLang")); 
			}
			
			if (attributes.getValue("lang") != null) {
				docBean.setLang(attributes.getValue("lang")); 
			}			
			
			if (attributes.getValue("extracId") != null) {
				docBean.setExtracId(attributes.getValue("extracId")); 
			}
			
			// This value is replaced at the end of a text child tag, if the doc has one directly
			// inside it.
			if (attributes.getValue("text") != null) {
				docBean.setText(attributes.getValue("text")); 
			}
			
			if (attributes.getValue("offset") != null) {
				docBean.setOffset(Integer.parseInt(attributes.getValue("offset"))); 
			}
			
			if (attributes.getValue("len") != null) {
				docBean.setLen(Integer.parseInt(attributes.getValue("len"))); 
			}
			
			if (attributes.getValue("error") != null) {
				docBean.setError(Integer.parseInt(attributes.getValue("error"))); 
			}
			
			if (attributes.getValue("hasNoConcept") != null) {
				// True when the value equals "true" in any case, via Boolean.parseBoolean, or is
				// "1" after trimming: "1" and "TRUE" give true, "0" and "yes" give false.
				docBean.setHasNoConcept(Boolean.parseBoolean(attributes.getValue("hasNoConcept")) || attributes.getValue("hasNoConcept").trim().equals("1"));
			}
			
			if (spssmlStack.peek() instanceof SPSSMLFileBean) {
				((SPSSMLFileBean)spssmlStack.peek()).addDoc(docBean);
			}
			
			spssmlStack.push(docBean);
			return;
		}
		
		//**SEG**
		if (qName.equals("seg")){
			
			
			segBean = new SPSSMLSegBean();
			
			if (attributes.getValue("nbW") != null) {
				segBean.setNbW(Integer.parseInt(attributes.getValue("nbW"))); 
			}
			
			if (attributes.getValue("tmOcc") != null) {
				segBean.setTmOcc(Integer.parseInt(attributes.getValue("tmOcc"))); 
			}
			
			// A seg attaches to its doc and is pushed so that its c, y, t, r and match children
			// find it.
			if (spssmlStack.peek() instanceof SPSSMLDocBean) {
				((SPSSMLDocBean)spssmlStack.peek()).addSeg(segBean);
			}
			
			spssmlStack.push(segBean);
			
			return;
		}
		
		//**MATCH**
		if (qName.equals("match")){
			
			
			matchBean = new SPSSMLMatchBean();
			
			if (attributes.getValue("conf") != null) {
				matchBean.setConf(Integer.parseInt(attributes.getValue("conf"))); 
			}
			
			if (attributes.getValue("m") != null) {
				matchBean.setM(attributes.getValue("m")); 
			}
			
			if (attributes.getValue("boolQual") != null) {
				matchBean.setBoolQual(attributes.getValue("boolQual")); 
			}
			
			if (attributes.getValue("nbD") != null) {
				matchBean.setNbD(Integer.parseInt(attributes.getValue("nbD"))); 
			}
			
			if (attributes.getValue("matchesElemDescription") != null) {
				// Same rule as hasNoConcept: "true" in any case, or "1" after trimming.
				matchBean.setMatchesElemDescription(Boolean.parseBoolean(attributes.getValue("matchesElemDescription")) || attributes.getValue("matchesElemDescription").trim().equals("1"));
			}
			
			// A match sits under a seg or directly under an index, and it is pushed so that its c,
			// t and r tags attach to it.
			if (spssmlStack.peek() instanceof SPSSMLSegBean) {
				((SPSSMLSegBean)spssmlStack.peek()).addMatch(matchBean);
			} 
			else if (spssmlStack.peek() instanceof SPSSMLIndexBean) {
				((SPSSMLIndexBean)spssmlStack.peek()).addMatch(matchBean);
			}
			
			spssmlStack.push(matchBean);
			
			return;
		}
		
		//**T**
		if (qName.equals("t")){
			
			
			tBean = new SPSSMLTBean();
			
			// The term comes from allTerms, so only terms built earlier resolve; any other id is
			// reported and null is stored.
			if (attributes.getValue("t") != null) {
				String termId = attributes.getValue("t");
				SPSSMLTermBean tb = allTerms.get(termId);
				if(tb == null){
					System.err.println("Error: <t> reference term "+termId+" which is not defined.");
				}
				tBean.setTm(tb);
			}
			
			if (attributes.getValue("occ") != null) {
				tBean.setOcc(Integer.parseInt(attributes.getValue("occ"))); 
			}
			
			if (attributes.getValue("w") != null) {
				tBean.setW(Integer.parseInt(attributes.getValue("w"))); 
			}
			
			if (spssmlStack.peek() instanceof SPSSMLSegBean) {
				((SPSSMLSegBean)spssmlStack.peek()).addT(tBean);
			} 
			else if (spssmlStack.peek() instanceof SPSSMLMatchBean) {
				((SPSSMLMatchBean)spssmlStack.peek()).addT(tBean);
			}
			
			
			return;
		}
		
		//**R**
		if (qName.equals("r")){
			
			
			rBean = new SPSSMLRBean();
			
			if (attributes.getValue("occ") != null) {
				rBean.setOcc(Integer.parseInt(attributes.getValue("occ"))); 
			}
			
			if (attributes.getValue("w") != null) {
				rBean.setW(Integer.parseInt(attributes.getValue("w"))); 
			}
			
			// tvHashMap holds only vectors with an id seen earlier, so an unknown or later vector
			// is reported and null is stored.
			if (attributes.getValue("tv") != null) {
				String termId = attributes.getValue("tv");
				SPSSMLTermVectorBean tvb = tvHashMap.get(termId);
				if(tvb == null){
					System.err.println("Error: <r> reference term vector "+termId+" which is not defined.");
				}
				rBean.setTv(tvb);
			}
			
			
			if (spssmlStack.peek() instanceof SPSSMLSegBean) {
				((SPSSMLSegBean)spssmlStack.peek()).addR(rBean);
			} 
			else if (spssmlStack.peek() instanceof SPSSMLMatchBean) {
				((SPSSMLMatchBean)spssmlStack.peek()).addR(rBean);
			}
			
			return;
		}
		
		//**ct**
		if (qName.equals("ct")){
			
			
			conceptBean = new SPSSMLConceptBean();
			
			if (attributes.getValue("name") != null) {
				conceptBean.setName(attributes.getValue("name")); 
			}
			
			if (attributes.getValue("id") != null) {
				conceptBean.setId(attributes.getValue("id")); 
				
				// Registered so that later cd, cv and c tags can resolve this concept by its id.
				ctHashMap.put(attributes.getValue("id"), conceptBean);
			}
			
			// Unlike tv, missing terms are still added as null after the error line, so addTerm is
			// called once per token.
			if (attributes.getValue("ts") != null) {
				String ts = attributes.getValue("ts");
				String[] split = ts.split(" ");
				for(int i = 0; i < split.length; i++) {
					SPSSMLTermBean tb = allTerms.get(split[i]);
					if(tb == null){
						System.err.println("Error: <ct> reference term "+split[i]+" which is not defined.");
					}
					conceptBean.addTerm(tb);
				}
			}
			
			if (attributes.getValue("occ") != null) {
				conceptBean.setOcc(Integer.parseInt(attributes.getValue("occ"))); 
			}
			
			if (attributes.getValue("nbD") != null) {
				conceptBean.setNbD(Integer.parseInt(attributes.getValue("nbD"))); 
			}
			
			if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addCt(conceptBean);
			} 
			
			return;
		}
		
		//*** REPORT ***
		if (qName.equals("report")){
			
			
			reportBean = new SPSSMLReportBean();
			
			if (attributes.getValue("name") != null) {
				reportBean.setName(attributes.getValue("name")); 
			}
			
			if (attributes.getValue("cpu") != null) {
				reportBean.setCpu(Integer.parseInt(attributes.getValue("cpu"))); 
			}
			
			// report attaches only to a textService and is not pushed.
			if (spssmlStack.peek() instanceof SPSSMLTextServiceBean) {
				((SPSSMLTextServiceBean)spssmlStack.peek()).addReport(reportBean);
			}
			
			
			return;
		}
		
		//*** CLUSTER ***
		if (qName.equals("cluster")){
			
			
			clusterBean = new SPSSMLClusterBean();
			
			if (attributes.getValue("name") != null) {
				clusterBean.setName(attributes.getValue("name")); 
			}
			
			if (attributes.getValue("id") != null) {
				clusterBean.setId(attributes.getValue("id")); 
			}
			
			if (attributes.getValue("saturated") != null) {
				// Only the exact value "0" means not saturated; any other present value means
				// saturated.
				clusterBean.setSaturated(!attributes.getValue("saturated").equals("0"));
			}
			
			if (attributes.getValue("threshold") != null) {
				clusterBean.setThreshold(Integer.parseInt(attributes.getValue("threshold"))); 
			}
			
			if (spssmlStack.peek() instanceof SPSSMLLexGroupBean) {
				((SPSSMLLexGroupBean)spssmlStack.peek()).addCluster(clusterBean);
			}
			
			// Pushed so that lexGroup tags inside the cluster attach to it rather than to the
			// enclosing lexGroup.
			spssmlStack.push(clusterBean);
			return;
		}
		

	}

	
}
