package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Container class holding Terms, Concepts, Links between these, and various other (meta) information holders
 */
public class TermGraph implements Iterable<LeadTerm> {
 
	/**
	 * Type and concept containers live with the graph; lead terms are indexed in terms, which also
	 * resolves follow-term forms to their lead.
	 */
	private static final Logger logger = LogManager.getLogger(TermGraph.class.getName());
	
	/**
	 * Stays null with the no-argument constructor, so writeLinks(boolean) needs the context
	 * constructor; writeLinks(LinkWriter, boolean) does not read it.
	 */
	CategoryBuilderContext context= null;
	
	private Terms terms = new Terms();
	private WildcardTermDescriptors termDescriptors = new WildcardTermDescriptors();
	private TextLinks textLinks = new TextLinks();
	private Concepts concepts = new Concepts();
	private Types types = new Types();
	private TextLinkTypes textLinkTypes = new TextLinkTypes();
	
	public TermGraph() {	
	}
	
	public TermGraph(CategoryBuilderContext context) {
		this.context = context;
	}

	public WildcardTermDescriptors getTermDescriptors() {
		return termDescriptors;
	}

	/**
	 *  Gets term list iterator
	 */
	public Iterator<LeadTerm> getTerms() {
		return terms.iterator();
	}

	/**
	 *  Gets the number of lead terms
	 */
	public int getNbLeadTerms() {
		return terms.getNbLeadTerms();
	}

	/**
	 *  Gets lead term iterator
	 */
	public Iterator<LeadTerm> iterator() {
		return terms.iterator();
	}

	public void setTerms(Terms terms) {
		this.terms = terms;
	}

	public Types getTypes() {
		return types;
	}


	public void setTypes(Types types) {
		this.types = types;
	}


	public Concepts getConcepts() {
		return concepts;
	}
	
	/**
	 * gets TextLinkTypes container
	 */
	public TextLinkTypes getTLTypes() {
		return textLinkTypes;
	}

	
	public int loadLinks(LinkReader linkReader, LinkType linkType) throws StorageException {
		int threshold = -1;
		Iterator<LinkInfo> it = linkReader.getLinks(linkType, null, threshold);
		int linksLoaded = 0;
		while (it.hasNext()) {
			LinkInfo linkInfo = it.next();
			
			String srcTerm = linkInfo.getSourceTerm();
			String srcTypeName = linkInfo.getSourceType();
			// Source and target terms are created before the link type is checked, so a
			// non-HAS_SPE type still leaves the first link's two terms in the graph before the
			// exception.
			LeadTerm srcLead = getOrCreateForceConcept(srcTerm, srcTypeName);
					
			String trgTerm = linkInfo.getTargetTerm();
			String trgTypeName = linkInfo.getTargetType();
			LeadTerm trgLead = getOrCreateForceConcept(trgTerm, trgTypeName);
			
			if (linkType != LinkType.HAS_SPE) {
				throw new UnsupportedOperationException("Can't add " + linkType + " : Only HAS_SPE handled so far");
			}
			// Source is the generic side, target the specific side; this matches the order
			// writeLinks uses.
			this.addSpecific(srcLead, trgLead);
		
			linksLoaded++;
			// Logs progress once every 100000 links, e.g. at 100000 and 200000.
			if (linksLoaded % 100000 == 0) {
				logger.info("Loaded " + linksLoaded + " links");
			}
		}
		return linksLoaded;
	}
	
	/**
	 *  
	 * @param form
	 * @return the lead term matching form, or a new LeadTerm if not found
	 */
	public LeadTerm getOrCreate(String form) {
		LeadTerm term = terms.get(form);
		if (term == null) {
			term = terms.create(form);
		}
		return term;
	}
	
	/**
	 *  Like getOrCreate(String), but also sets type if newly created.
	 * @param form
	 * @param type
	 */
	public LeadTerm getOrCreate(String form, String type) {
		// The lookup also matches follow-term forms, so this can return the lead of a follow term;
		// the type is set only on a newly created term.
		LeadTerm term = terms.get(form);
		if (term == null) {
			term = create(form, type);
		}
		return term;
	}
	
	/**
	 *  
	 * @param form
	 * @return a new LeadTerm
	 */
	public LeadTerm create(String form) {
		return terms.create(form);
	}

	/*
	 * Creates a new term with the given form and
	 * sets the new Term's type
	 */
	public LeadTerm create(String form, String type) {
		Type t = types.getOrCreate(type);
		LeadTerm lead = terms.create(form);
		lead.setType(t);
		return lead;
	}

	// wildcard-term-descriptors ---------------
	// these methods look at form strings rather than at TermGraph
	// wTerms; wTerms are aggregated forms that live only in
	// text links' 'term slots'
	
	/**
	 * gets existing wildcard term (which is an aggregate 
	 * 'specific' term descriptor) else creates new one
	 *  
	 * @param starredForm is a string like "fish *"
	 * @return the existing WTerm, or newly created one
	 */
	public WildcardTermDescriptor getOrCreateWildcardTermDescriptor(String starredForm) {
		return termDescriptors.getOrCreate(starredForm);
	}
	
	/**
	 * gets existing wildcard term (which is an aggregate 
	 * 'specific' term descriptor) 
	 * or null if none exists
	 * 
	 * @param starredForm like "fish *"
	 * @return the WTerm, null if not exists
	 */
	public WildcardTermDescriptor getWildcardTermDescriptor(String starredForm) {
		return termDescriptors.get(starredForm);
	}
	
	//---text-link-types (TLTypes)---
	
	/**
	 * gets existing TextLinkType else creates new one
	 * 
	 * @param tlaInfo specifying the TLA-info. typically including  
	 * slotForms (termForms), and slotTypes (termTypes); but these can
	 * also be part of tlaInfo.termPattern string 
	 * ( "term-form_1#type-form_1; term-form_2#type_form_2;.."
	 * 
	 * @return found or new TextLinkType
	 */
	public TextLinkType getOrCreateTLType(TLAInfo tlaInfo) {
		boolean allowTypeCreation = true;
		return textLinkTypes.getOrCreate(tlaInfo, types, allowTypeCreation);
	}
	
	// --- textlink adding methods ----
	
	/**
	 * create TextLink.
	 * 
	 * @param termPattern like "location;null;managing_activity;by null;document_names"
	 * @param typePattern like "managing activity"   for now, TextLinkType contains termTypes
	 * @return the TextLink
	 */
	public TextLink createTL(String termPattern, String typePattern) {
		// the slot types are taken from the term pattern
		TLAInfo tlaInfo = new TLAInfo(termPattern, typePattern, 1/*nbDocs*/, 1L/*nbMatches */); 
		
		List<String> terms = tlaInfo.getTerms();
		// Both slot terms and slot types are parsed from the term pattern, which is passed as the
		// type pattern argument too.
		terms.addAll(TLAInfo.getTermsFromTermPattern(tlaInfo.getTermPattern()));
		
		List<String> types = tlaInfo.getTypes();
		types.addAll(TLAInfo.getTypesFromTypePattern(tlaInfo.getTermPattern()));
		
		return createTL(tlaInfo);
	}
	
	/**
	 * creates TextLink ad hoc (without adding it to the container).
	 * can serve for additional purposes such as getResulting-TermPattern etc
	 * 
	 *  @param tlaInfo .. holding for now the "termForm1#typeForm1; termForm2#typeForm2;...."
	 *   another way to get the tl types would be via tlaInfo.typePattern
	 *   
	 * @return the TextLink
	 */
	public TextLink createTL_NoAdd(TLAInfo tlaInfo) {
		return createTL(tlaInfo, false/*addToContainer */);
	}

	/**
	 * creates (new) TextLink as well as (new) TextLinkType. adds both to 
	 * the respective containers
	 * 
	 *  @param tlaInfo .. holding for now the "termForm1#typeForm1; termForm2#typeForm2;...."
	 *   another way to get the tl types would be via tlaInfo.typePattern
	 *   
	 * @return the TextLink
	 */
	public TextLink createTL(TLAInfo tlaInfo) {
		return createTL(tlaInfo, true/*addToContainer */);
	}

	/**
	 * creates a new TextLink as well as a new TextLinkType. 
	 * 
	 * @param tlaInfo .. holding for now the "termForm1#typeForm1; termForm2#typeForm2;...."
	 * @param addToContainer whether to add to container (may be omitted if only created e.g. for print
	 *    or analysis purposes)
	 * 
	 * @return the textlink
	 */
	private TextLink createTL(TLAInfo tlaInfo, boolean addToContainer) {
		// get textlink --------------
		List<LeadTerm> slots = new ArrayList<LeadTerm>();

		List<String> tlaTerms = tlaInfo.getTerms();
		// When the info carries no explicit terms, they are parsed from the term pattern instead.
		if (tlaTerms.isEmpty())
			tlaTerms = TLAInfo.getTermsFromTermPattern(tlaInfo.getTermPattern()); 
		
		List<String> tlaTypes = tlaInfo.getTypesFromTypePattern();
		
		// init term slots / subterms, and types
		for (int i=0; i < tlaTerms.size(); i++) {
			// get term
			String slotTermForm = tlaTerms.get(i);
			
			LeadTerm slotTerm = null;
			// The literal form "null" marks an empty slot; a null entry is kept so slot positions
			// stay aligned with the type list.
			if (slotTermForm.equals("null")) {  
				slotTerm = null; // empty slot
			} else {
				slotTerm = terms.get(slotTermForm);
				if (slotTerm == null) {
					// The type is set only on newly created terms and only when a type exists at
					// the same index; existing terms keep their own type.
					slotTerm = create(slotTermForm);
					// get type
					if (i < tlaTypes.size()) {
						String slotTypeForm = tlaTypes.get(i);
						Type slotType = types.getOrCreate(slotTypeForm);
						slotTerm.setType(slotType);
					}
				}
			}
			slots.add(slotTerm);
		}
		
		String form = tlaInfo.getFancyTermPattern(); 
		TextLink tl = null;
		// Without the container the text link itself is not registered, but new slot terms, their
		// types and the TextLinkType are still added to the graph.
		if (addToContainer) {
			tl = textLinks.create(form, slots); // container adds to sub-string registry
		} else {
			tl = new TextLink(form, slots);
		}

		// get TLType and set it on the textlink
		boolean allowTypeCreation = true;
		TextLinkType tlType = textLinkTypes.getOrCreate(tlaInfo, types, allowTypeCreation);
		tl.setType(tlType);
		
		
		return tl;
	}

	/*
	 * create (new) TextLink slotted by lead-terms, with registry for sub-strings 
	 */
	public TextLink createTL(List<String> terms, List<String> types) {
		List<LeadTerm> termSlots = new ArrayList<LeadTerm>();
		List<Type> typeSlots = new ArrayList<Type>();
		
		// init term slots / subterms, and types
		for (int i=0; i < terms.size(); i++) {
			// get term
			String slotTermForm = terms.get(i);
			
			LeadTerm slotTerm = null;
			// Unlike the TLAInfo variant, empty slots are dropped here, so the slot list can be
			// shorter than the input lists.
			if (slotTermForm.equals("null")) {  // empty slots are skipped
				continue; 
			} else {
				slotTerm = this.terms.get(slotTermForm);
				if (slotTerm == null) {
					slotTerm = create(slotTermForm);
				
					// get type
					String slotTypeForm = types.get(i);
					Type slotType = this.types.getOrCreate(slotTypeForm);
					slotTerm.setType(slotType);
				}
				termSlots.add(slotTerm);
				// Taken from the term itself, so an existing term without a type contributes a
				// null entry.
				typeSlots.add(slotTerm.getType());
			}
		}
		

		TextLink tl = textLinks.create(termSlots); // container adds to sub-string registry

		// get TLType and set it on the textlink
		TextLinkType tlType = textLinkTypes.getOrCreate(typeSlots);
		tl.setType(tlType);
		
		return tl;
	}
	
	/**
	 *  
	 * @param form
	 * @return the textlink matching form, or a new TextLink if not found
	 */
	public TextLink getOrCreateTL(String form) {
		return textLinks.getOrCreate(form);
	}
	
	public TextLinks getTextLinks() {
		return this.textLinks;
	}
	
	private Concept getOrCreateConcept(LeadTerm term) {
		Concept concept = term.getConcept();
		if (concept != null) {
			return concept;
		}
		// no concept for the argument term
		concept = concepts.create(term.getForm());
		concept.addTerm(term);
		return concept;			
	}
	
	private Concept createConcept(LeadTerm term) {
		Concept concept = concepts.create(term.getForm());
		concept.addTerm(term);
		return concept;			
	}
	
	public LeadTerm getOrCreateForceConcept(String form, Type type) {
		LeadTerm term = terms.get(form);
		// Only a newly created term gets a concept here; an existing term is returned as is, and
		// addSpecific creates its concept later if needed.
		if (term == null) {
			term = terms.create(form);
			term.setType(type);
			Concept concept = concepts.create(term.getForm());
			concept.addTerm(term);
		}
		return term;
	}
	
	/**
	 * Gets a term by that form if existing. Else creates Term and Concept. For now used for import of link data
	 * @param form
	 * @param typeName
	 * @return a term matching form, either an existing one, or a newly created dummy one.
	 */
	public LeadTerm getOrCreateForceConcept(String form, String typeName) {
		LeadTerm term = terms.get(form);
		if (term == null) {
			term = create(form, typeName);
			Concept concept = concepts.create(term.getForm());
			concept.addTerm(term);
		}
		return term;
	}
	

	public boolean addSpecific(LeadTerm genericTerm, LeadTerm specificTerm) {
		// First argument is the generic, second the specific; either side gets a concept if it has
		// none.
		return getOrCreateConcept(genericTerm).addSpecific(getOrCreateConcept(specificTerm));
	}

	/**
	 * @param genericTerm
	 * @param linkType
	 * @param specificTerm
	 * @return the result of adding the specific concept with the given link type
	 */
	public boolean addSpecific(LeadTerm genericTerm, LinkType linkType, LeadTerm specificTerm) {
		return getOrCreateConcept(genericTerm).addSpecific(getOrCreateConcept(specificTerm), linkType);
	}

	public boolean addSynonym(LeadTerm syn1, LeadTerm syn2) {
		// Already synonyms: nothing changes and false is returned.
		if (syn1.hasSynonym(syn2)) {
			return false;
		}
		Concept toConcept = syn1.getConcept();
		Concept fromConcept = syn2.getConcept();
		if (toConcept == null) {
			 // If neither term has a concept, a concept named after syn1 is created.
			 toConcept = createConcept(syn1);
		}
		if (fromConcept == null) {
			// syn2 has no concept, so it simply joins syn1's concept.
			return toConcept.addTerm(syn2);
		}
		// Both had concepts, so they are merged into syn1's concept before syn2 is added to it.
		concepts.merge(toConcept, fromConcept);
		toConcept.addTerm(syn2);
		fromConcept = null;
		return true;
	}


	/**
	 * Gets a term by that form if existing. Else null
	 * @param form
	 * @return
	 */
	public LeadTerm get(String form) {
		return terms.get(form);
	}

	/**
	 * Gets a textlink by that form if existing. Else null
	 * @param form
	 * @return
	 */
	public TextLink getTL(String form) {
		return textLinks.get(form);
	}

	/**
	 * adds a follow term with the given form to the lead term
	 * 
	 * @param leadTerm
	 * @param followTermForm
	 * @return the existing or newly created follow term
	 */
	public FollowTerm addFollow(LeadTerm leadTerm, String followTermForm) {
		return terms.addFollow(leadTerm, followTermForm);
	}

	/**
	 * Sorts the LeadTerm list.
	 * 
	 * @param nodeComparator
	 */
	public void sortBy(Comparator<LeadTerm> nodeComparator) {
		terms.sortBy(nodeComparator);
	}

	public void sortConceptsBy(Comparator<Node> nodeComparator) {
		concepts.sortBy(nodeComparator);
	}

	
	/**
	 * Prompts for search term. Displays specifics for the term.
	 * Runs until return, or CTRL-D is hit.
	 */
	public void testPrompt() {
		terms.testPrompt();
	}
	
	/**
	 * Logs the full description of lead terms, up to the passed (displayed) number
	 * @param max
	 */
	public void printLeads(int max) {
		int i = 0;
		for (LeadTerm leadTerm : this) {
			// Stops when i exceeds max, so up to max + 1 terms are logged; max 0 logs one term.
			if (i++ > max) {
				return;
			}
			logger.debug(leadTerm.toString_FULL());
		}
	}

	/**
	 * Show all concepts.
	 */
	public void display() {
		for (Concept concept : getConcepts()) {
			concept.display();
		}
	}

	/**
	 * write link pairs (i.e. concept terms)  to binary format
	 * NB for now we only write concept information, and information details such as
	 * domain, user, timestamp, frequency are not stored.
	 * @param append
	 * @throws StorageException
	 */
	public void writeLinks(boolean append) throws StorageException {
		LinkWriter lw = new LinkWriterLucene(context.getStorageDir());
		writeLinks(lw, append);
	}
	
	/**
	 * write link pairs (i.e. concept terms)  to binary format
	 * NB for now we only write concept information.
	 */
	public void writeLinks(LinkWriter lw, boolean append) throws StorageException {
		// Append keeps the records already in storage; open otherwise starts the write fresh.
		if (append) {
			lw.openForAppend();	
		} else {
			lw.open();
		}
		
		// Records follow the current lead-term order, which sortBy may have changed.
		Iterator<LeadTerm> it = iterator();
		while (it.hasNext()) {
			LeadTerm srcTerm = it.next();
			Type srcType = srcTerm.getType();
			// A term without a type is written with an empty type name.
			String srcTypeName = srcType == null ? "" : srcType.getName();
			for (Concept specific : srcTerm.getSpecifics()) {
				// Every term of a specific concept becomes its own record, e.g. a specific concept
				// with three terms gives three records for this source.
				for (LeadTerm trgTerm : specific.getTerms()) {
					Type trgType = trgTerm.getType();
					String trgTypeName = trgType == null ? "" : trgType.getName();
					lw.write(srcTerm.getForm(), srcTypeName, LinkType.HAS_SPE, trgTerm.getForm(), trgTypeName);
				}
			}
		}
		lw.close();
	}

	public static void main(String[] args) {
		
		TermGraph g = new TermGraph();
		LeadTerm fruit = g.getOrCreate("fruit");
		LeadTerm apple = g.getOrCreate("apple");
		LeadTerm dessert_apple = g.getOrCreate("dessert apple");
		LeadTerm eating_apple = g.getOrCreate("eating apple");
		LeadTerm pippin = g.getOrCreate("pippin");
		LeadTerm granny_smith = g.getOrCreate("granny smith");
		LeadTerm orange = g.getOrCreate("orange");
		
		g.addSpecific(fruit, orange);
		g.addSpecific(fruit, apple);
		g.addSpecific(apple, eating_apple);
		g.addSpecific(eating_apple, pippin);
		g.addSpecific(dessert_apple, granny_smith);

		// Both terms already have concepts from the addSpecific calls above, so this goes through
		// concepts.merge.
		g.addSynonym(dessert_apple, eating_apple);
		dessert_apple.printRecursiveSpecifics();
		dessert_apple.printRecursiveGenerics();
		eating_apple.printRecursiveSpecifics();
		eating_apple.printRecursiveGenerics();
	}



}
