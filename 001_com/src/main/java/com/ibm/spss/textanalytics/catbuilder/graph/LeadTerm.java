/*
 * Represents a term that leads at most one Concept in a term graph, with its form, document and
 * occurrence counts, status flags and an optional set of follow terms. Most graph queries
 * (synonyms, specifics, generic distance, upper bound) pass to the owning concept and answer
 * empty, false or -1 when no concept is set. Equality and hashing use only the form, so sets of
 * lead terms collapse terms with equal forms. The extension logic splits forms into components
 * with a Dictionary and checks whether longer synonym, follow or specific forms contain this term
 * on the left, the right or both; generalize turns that side into a wildcard descriptor from the
 * ontology.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LeadTerm implements ITerm
{
 
 private static final Logger logger = LogManager.getLogger(LeadTerm.class.getName());
 
 /** counter used to generate SPSSML term ids */
 static int MAX_SPSSML_ID = 0;
 
 /** SPSSML image of this term */
 protected SPSSMLTermDescriptorBean helperImage = null;
 
 /**
  * Set from outside through setNbComponents; it drives ASC_NB_COMPS_COMPARATOR and
  * getSpecificCentralityCriteria.
  */
 private int nbComponents = 0;
 protected Concept concept  = null;  /** The concept containing this term as a lead */
 protected Type    type     = null;
 protected String  form     = null;
 /**
  * -1 means the count is unknown; toString and toString_FULL omit the document count while it is
  * negative.
  */
 private   int     nbDocs   = -1;
 long              gNbOcc   = -1;
 protected boolean inhibited= false;
 private   boolean corpusAttested = true;
 private   boolean fromSemanticNetwork = false;
 /**
  * This flag and isOldlyAssigned below are only ever set to true here; no method in this class
  * clears or reads them.
  */
 private   boolean isSeenInInput = false;
 private   boolean isOldlyAssigned = false;
 
 /**
  * Null until the first addFollow; the readers treat null as having no follows.
  */
 private Set<FollowTerm> follows = null;

 public LeadTerm(String form)
 {
  super();
  this.form = form;
  
 }

 LeadTerm(String form, Concept concept)
 {
  super();
  this.form = form;
  this.concept = concept;
  
 }

 void setForm(String form)
 {
  this.form = form;
  
 }

 public Concept getConcept()
 {
  return concept;
 }

 void setConcept(Concept concept)
 {
  this.concept = concept;
  
 }

 @Override
 public String getForm()
 {
  return form;
 }

 public Type getType()
 {
  return type;
 }

 public void setType(Type type)
 {
  this.type = type;
  
 }

 /**
  * @return whether this is a category stop term
  */
 public boolean isCategoryStopTerm()
 {
  return inhibited;
 }

 public void setIsCategoryStopTerm(boolean inhibitedTerm)
 {
  this.inhibited = inhibitedTerm;
 }
 
 @Override
 public boolean isCorpusAttested()
 {
  return corpusAttested;
 }

 public void setCorpusAttested(boolean corpusTerm)
 {
  this.corpusAttested = corpusTerm;
 }
 
 @Override
 public void setSeenInInput()
 {
  this.isSeenInInput = true;
 }
 
 @Override
 public void setOldlyAssigned()
 {
  this.isOldlyAssigned = true;
 }

 public boolean isFromSemanticNetwork()
 {
  return fromSemanticNetwork;
 }

 public void setFromSemanticNetwork(boolean fromSemanticNetwork)
 {
  this.fromSemanticNetwork = fromSemanticNetwork;
 }

 public int getNbDocs()
 {
  return nbDocs;
 }

 public void setNbDocs(int nbDocs)
 {
  this.nbDocs = nbDocs;
 }

 public long getgNbOcc()
 {
  return gNbOcc;
 }
 public void setgNbOcc(long gNbOcc){this.gNbOcc = gNbOcc;}

 /* ********************  lead terms must be comparable    ***********************  */

 @Override
 public int getNbComponents(){return nbComponents;}
 @Override
 public int getNbConcepts(){return concept==null ? 0 : 1;}
@Override
public void setNbComponents(int nbComponents)
{
 this.nbComponents = nbComponents;
}

/**
 * Returns 0 without a concept, so the comparators and toString_FULL can call it on unattached
 * terms.
 */
private int getNbRecursiveSpecifics()
{
 if(concept==null) return 0;
 return concept.getNbRecursiveSpecifics();
}


/** ascending number of components */
public static final Comparator<LeadTerm> ASC_NB_COMPS_COMPARATOR = new Comparator<LeadTerm>()
{
 @Override 
 public int compare(LeadTerm o1, LeadTerm o2)
 {
  // Ascending: a term with 2 components sorts before one with 3, because 2 - 3 = -1.
  return o1.getNbComponents() - o2.getNbComponents();
 }
};

/** descending number of recursive specifics, then form */
public static final Comparator<LeadTerm> DESC_R_HAS_SPE_COMPARATOR = new Comparator<LeadTerm>()
{
 @Override 
 public int compare(LeadTerm t1, LeadTerm t2)
 {
  // More recursive specifics sort first (4 before 2); ties fall back to the String order of the
  // forms.
  if(t1.getNbRecursiveSpecifics() < t2.getNbRecursiveSpecifics()) return  1;
  if(t1.getNbRecursiveSpecifics() > t2.getNbRecursiveSpecifics()) return -1;
  return t1.getForm().compareTo(t2.getForm());
 }
};


public static final Comparator<LeadTerm> DESC_R_HAS_COOC_COMPARATOR = new Comparator<LeadTerm>()
{
 @Override 
 public int compare(LeadTerm t1, LeadTerm t2)
 {
  // Both concepts are dereferenced without a check, so both terms must have a concept; here fewer
  // recursive specifics sort first, then the form decides.
  Concept c1 = t1.getConcept();
  Concept c2 = t2.getConcept();
  
  if(c1.getNbRecursiveSpecifics() > c2.getNbRecursiveSpecifics()) return  1;
  if(c1.getNbRecursiveSpecifics() < c2.getNbRecursiveSpecifics()) return -1;
  return t1.getForm().compareTo(t2.getForm());
 }
};


public LeadTerm(LeadTerm dimensionProperties)
{
 if(dimensionProperties.follows != null) follows = new HashSet<FollowTerm>(dimensionProperties.follows);
 
 throw new UnsupportedOperationException();
 
}



/* ********************  for follows    ***********************  */
public int getNbFollows(){return follows==null ? 0 : follows.size();}

/**
 * When follows exist the live internal set is returned, so changes made by the caller affect this
 * term; otherwise the immutable empty set is returned.
 */
public Set<FollowTerm> getFollows()
{
 if(follows==null) 
  return Collections.<FollowTerm>emptySet();
 
 return follows;
}

/**
 * Returns the result of HashSet.add, which is false when an equal FollowTerm is already stored.
 */
boolean addFollow(FollowTerm followTerm)
{
 if(follows == null) follows = new HashSet<FollowTerm>();
 return follows.add(followTerm);
}

public boolean addFollow(String followTermForm)
{
 return addFollow(new FollowTerm(followTermForm));
}

public boolean hasFollow(String followForm)
{
 if(follows==null) return false;
 // Looks the form up through a fresh probe FollowTerm, so the match depends on FollowTerm's equals
 // and hashCode.
 return follows.contains(new FollowTerm(followForm));
}



public boolean hasRecursiveSpe(LeadTerm specific) 
{
 if(concept==null) return false;
 return concept.hasSpecificR(specific.getConcept());
}

public boolean hasRecursiveGen(LeadTerm generic, EnumSet<LinkType> authorisedTypes, EnumSet<LinkType> seenTypes)
{
 if(concept==null) return false;
 return concept.hasGenericR(generic.getConcept(), authorisedTypes, seenTypes);
}


/**Description: <0 : no path
 * @param term
 * @return
 */
public int getDistanceToGen(LeadTerm term)
{
 if(concept==null) return -1;
 return concept.getDistanceToGeneric(term.getConcept());
}

public void printRecursiveGenerics()
{
 if(concept==null) return;
 concept.printRecursiveGenerics();
}

public void printRecursiveSpecifics()
{
 if(concept==null) return;
 concept.printRecursiveSpecifics();
}


/**
 * Returns false without a concept; otherwise it maps the given terms to their concepts and asks
 * this term's concept whether it bounds them from above.
 */
public boolean isUpperBound(Set<LeadTerm> terms)
{
 if(concept == null)
 {
  return false;
 }
 
 Set<Node> concepts = new HashSet<Node>(terms.size());
 
 for(LeadTerm term : terms) concepts.add(term.getConcept());
 
 return getConcept().isUpperBound(concepts);
}

/** the other terms of this term's concept */
public Set<LeadTerm> getSynonyms()
{
 if(concept == null) return Collections.<LeadTerm>emptySet();
 
 Set<LeadTerm> synonyms = null;
 
 for(LeadTerm lead : concept.getTerms())
 {
  // Skips this term by form equality, so any lead with the same form is left out.
  if(lead.equals(this)) continue;
  
  // The set is allocated only when a second term exists; a concept holding just this term gives
  // the shared empty set.
  if(synonyms == null)

   synonyms = new HashSet<LeadTerm>();
  
  synonyms.add(lead);
 }
 
 return synonyms==null ? Collections.<LeadTerm>emptySet() : synonyms;
}

/**Description: including self
 * @return
 */
public Set<LeadTerm> getSynonymSet()
{
 Set<LeadTerm> synonyms = new HashSet<LeadTerm>();
 synonyms.add(this);
 
 if(concept == null) return synonyms;
 
 for(LeadTerm lead : concept.getTerms())
 {
  synonyms.add(lead);
 }
 
 return synonyms;
}

/**
 * Gathers the forms of every synonym, this term included, and of all their follows; for example,
 * "car" with follow "cars" and synonym "automobile" gives {car, cars, automobile}.
 */
public Set<String> getSynonymAndFollowFormSet()
{
 Set<String> forms = new HashSet<String>();
 
 for(LeadTerm lead : getSynonymSet())
 {
  forms.add(lead.getForm());
  
  for(FollowTerm follow : lead.getFollows())

   forms.add(follow.getForm());
 }
 
 return forms;
}

public boolean hasSynonyms()
{
 // True only when the concept holds at least two terms.
 return concept != null && concept.getNbTerms() > 1;
}

public boolean  hasSynonym(LeadTerm term)
{
 if(concept == null || term.concept == null) return false;

 // Synonymy means sharing an equal concept, so a term with a concept counts as its own synonym,
 // and either term lacking a concept gives false.
 return concept.equals(term.getConcept());
}

public Set<Concept> getSpecifics()
{
 if(concept == null) return Collections.<Concept>emptySet();
 
 Set<Concept> specifics = null;

 // Each specific Node is cast to Concept, so a concept's direct specifics must all be Concepts.
 for(Node specific : concept.getSpecifics())
 {
  if(specifics == null) specifics = new HashSet<Concept>();

  specifics.add((Concept)specific);
 }
 
 return specifics==null ? Collections.<Concept>emptySet(): specifics;
}


@Override
public String toString()
{
 StringBuilder b = new StringBuilder(form);
 // For example, form "engine" seen in 12 documents prints as "engine (12)".
 if(getNbDocs() >= 0) b.append(" (").append(getNbDocs()).append(')');
 
 return b.toString();
}

private int maxDepth = 5;

public String toString_FULL()
{
 return toString_FULL(0);
}

private String toString_FULL(int depth)
{
 // depth is post-incremented, so the guard logs and returns an empty string only when a depth
 // above maxDepth is passed in; the public entry point passes 0.
 if(depth++ > maxDepth) 
 {
  logger.error("Exceeded maxDepth on leadTerm: "+this);
  return "";
 }
  
 StringBuilder b = new StringBuilder(form);
 if(getNbDocs() >= 0) b.append(" (").append(getNbDocs()).append(')');
 
 if(follows != null && !follows.isEmpty())
 {
  b.append(" flw={");
  int i = 0;
  for(FollowTerm follow : follows)
  {
   if(i++ > 0) b.append(",");
   b.append(follow);
  }
  b.append("}");
 }
 
 if(hasSynonyms())
 {
  b.append(" syn={");
  int i = 0;
  for(LeadTerm synonym : getSynonyms())
  {
   if(synonym.equals(this)) continue;
   if(i++ > 0) b.append(",");
   b.append(synonym.toString());
  }
  b.append("}");
 }
 
 int nbRSpec = getNbRecursiveSpecifics();
 // The recursive-specific count is appended only when it is positive.
 if(nbRSpec > 0) b.append(" nbRSpe="+nbRSpec);
 
 return b.toString();
}

/* (non-Javadoc)
 * @see java.lang.Object#hashCode()
 */
@Override
public int hashCode()
{
 final int prime = 31;
 int result = 1;
 // Only the form feeds the hash, matching equals, so two LeadTerms with the same form are equal
 // even when they sit in different concepts.
 result = prime * result + ((form == null) ? 0 : form.hashCode());
 return result;
}

/* (non-Javadoc)
 * @see java.lang.Object#equals(java.lang.Object)
 */
@Override
public boolean equals(Object obj)
{
 if(this == obj) return true;
 if(obj == null) return false;
 // Requires the exact same class, so an instance of a subclass never equals a plain LeadTerm.
 if(getClass() != obj.getClass()) return false;
 LeadTerm other = (LeadTerm) obj;
 if(form == null)
 {
  if(other.form != null) return false;
 }
 else if (!form.equals(other.form)) return false;
 return true;
}

/**
 * @return the negated number of components
 */
public int getSpecificCentralityCriteria()
{
 // Negating means an ascending sort on this value puts terms with more components first: 3
 // components gives -3, which comes before -1 for a single component.
 return -1 * nbComponents;
}


/**
 * The category name is simply the term's form.
 */
public String computeCategoryName(final CategoryBuilderContext context)
{
 context.getCategoryParams();
 return getForm();
}

Node.KindOfNode getKindOfNode()
{
 return Node.KindOfNode._OBJ_TERM;
}

/**
 * In the graph a lead term is always a leaf, never a branch.
 */
@Override
public boolean isLeaf()
{
 return true;
}

@Override
public boolean isBranch()
{
 return false;
}


public boolean isWildCard()
{
 return false;
}

public List<String> getComponents(Dictionary dictionary, boolean ignoreDiacritics)
{
 return dictionary.componentize(getForm(), ignoreDiacritics);
}

public static List<String> getComponents(Dictionary dictionary, String termForm, boolean ignoreDiacritics)
{
 return dictionary.componentize(termForm, ignoreDiacritics);
}

/**
 * Finds the side or sides on which longer related forms extend this one, then gets or creates the
 * ontology descriptor for the form wrapped on those sides; it returns null when no such form
 * exists.
 */
public WildcardTermDescriptor generalize(CategoryBuilderContext rTaxBuilder, boolean ignoreDiacritics) throws GrouperException
{
 assert !isWildCard();
 
 TermGraph   rOntology = rTaxBuilder.getOntology();
 Dictionary dictionary = rTaxBuilder.getDictionary();
 
 WStar extendScope = getExtendScope(dictionary, ignoreDiacritics);
 if(extendScope != WStar.NEITHER)
 {
  return rOntology.getTermDescriptors().getOrCreate(WStar.wrap(extendScope, getForm()));
 }
 return null;
}


private WildcardTermDescriptor generalize_v16(CategoryBuilderContext rTaxBuilder) throws GrouperException
{
 assert !isWildCard();
  
 TermGraph   rOntology = rTaxBuilder.getOntology();
 Dictionary dictionary = rTaxBuilder.getDictionary();
 
 boolean ignoreDiacritics = true;
 
 getExtendScope(dictionary, ignoreDiacritics);
 
 boolean bEnd = hasRightExtendingTerm(dictionary);
 boolean bStart = hasLeftExtendingTerm(dictionary);
  
 if(!bStart && !bEnd) return null;
 
 StringBuilder sb = new StringBuilder();
 if(bStart) sb.append("* ");
 sb.append(getForm());
 if(bEnd) sb.append(" *");
 
 return rOntology.getTermDescriptors().getOrCreate(sb.toString());
}



/* **************  auxiliary "this" is RIGHT EXTENDING EQUAL SUBSET ***************** */

 /** not implemented: always false */
 boolean rightExtends(LeadTerm otherTerm, CategoryBuilderContext categoryBuilderContext)
 {
  categoryBuilderContext.getTermComponentReader();
  return false;
 }
 
 /**
  * True as soon as any pair drawn from the two synonym-and-follow form sets passes
  * dictionary.rightExtends(myForm, yrForm); the cost grows with the product of the two set sizes.
  */
 boolean rightExtends(LeadTerm otherTerm, Dictionary dictionary)
 {
  Set<String> myForms = getSynonymAndFollowFormSet();
  Set<String> yrForms = otherTerm.getSynonymAndFollowFormSet();
  for(String myForm : myForms)
  {
   for(String yrForm : yrForms)
   {
    if(dictionary.rightExtends(myForm, yrForm)) return true;
   }
  }
  return false;
 }
 
 private static WStar rightOrLeftExtends(String thisTerm, String otherTerm, Dictionary dictionary)
 {
  if(thisTerm.length() <= otherTerm.length()) return WStar.NEITHER;
  
  boolean ignoreDiacritics = true;
  
  List<String> myComponents = dictionary.componentize(thisTerm,  ignoreDiacritics);
  List<String> yrComponents = dictionary.componentize(otherTerm, ignoreDiacritics);
   
  return rightOrLeftExtends(myComponents, yrComponents);
 }
 
 
 /**
 * Looks for yrComponents as a contiguous run inside myComponents and tells
 * on which side(s) myComponents has extra components around it.
 */
private static WStar rightOrLeftExtends(List<String> myComponents, List<String> yrComponents)
 {
  // myComponents must be strictly longer; yrComponents must hold at least one element, since its
  // first one is read.
  if(myComponents.size() <= yrComponents.size()) return WStar.NEITHER;

  String yrStart = yrComponents.get(0);
  
  // Each index m whose component equals yr's first component is tried as a start; a mismatch in
  // the inner loop moves on to the next m.
  loop : for(int m = 0; m != myComponents.size(); m++)
  {
   String myComp = myComponents.get(m);
   if(!myComp.equals(yrStart)) continue;
   
   int i = 1, y = m+1;
   for(; i < yrComponents.size() && y < myComponents.size(); i++, y++)
   {
    myComp = myComponents.get(y);
    String yrComp = yrComponents.get(i);
    
    if(!myComp.equals(yrComp)) continue loop;
   }
   
   // i reaches yr's size only when every yr component matched; for example, my=[big, red, car] and
   // yr=[red, car] match at m=1 with y=3, which gives LEFT, while my=[red, car, seat] matches at
   // m=0 with y=2, which gives RIGHT.
   boolean matchedOther = i == yrComponents.size() && y <= myComponents.size();
   if(matchedOther)
   {
    boolean rightExtends = false;
    if(y < myComponents.size()) rightExtends = true;
    
    boolean leftExtends = false;
    
    if(m > 0) leftExtends = true;
    
    if(leftExtends)
    {
     if(rightExtends) return WStar.BOTH;
     return WStar.LEFT;
    }
    
    // Because myComponents is strictly longer, a full match always has m>0 or y<size, so the first
    // full match always returns.
    if(rightExtends) return WStar.RIGHT;
   }
  }
  return WStar.NEITHER;
 }
 
/**
 * Compares this form against each other synonym or follow form, then against the synonym and
 * follow forms of every term of each recursive specific that is not a text link, merging the sides
 * found and stopping early at BOTH; the concept must be set.
 */
public WStar getExtendScope(Dictionary dictionary, boolean ignoreDiacritics)
 {
  assert !isTextLink();
  
  WStar currExtScope = WStar.NEITHER;
  String thisForm = getForm();
if(thisForm.startsWith("track")) {int i=1;}
  List<String> myComponents = getComponents(dictionary, ignoreDiacritics);
  
  for(String termForm : getSynonymAndFollowFormSet())
  {
   if(thisForm.equals(termForm)) continue;
   List<String> yrComponents = dictionary.componentize(termForm, ignoreDiacritics);
   // The argument order asks whether the other, longer form contains this term's components.
   WStar eScope = rightOrLeftExtends(yrComponents, myComponents);
   currExtScope = updateExtendScope(currExtScope, eScope);
   if(currExtScope == WStar.BOTH) return currExtScope;
  }
  
  for(Node spe : getConcept().getSpecificsR())
  {
   Concept spec = (Concept)spe;
   if(spec.isTextLink()) continue;
   
   for(LeadTerm speTerm : spec.getTerms())
   {
    for(String termForm : speTerm.getSynonymAndFollowFormSet())
    {
     if(thisForm.equals(termForm)) continue;
     List<String> yrComponents = dictionary.componentize(termForm, ignoreDiacritics);
     WStar eScope = rightOrLeftExtends(yrComponents, myComponents);
     currExtScope = updateExtendScope(currExtScope, eScope);
     if(currExtScope == WStar.BOTH) return currExtScope;
    }
   }
  }
  
  return currExtScope;
 }
 
/**
 * Merges two sides: BOTH absorbs everything, NEITHER leaves the other value, the same side stays,
 * and LEFT with RIGHT gives BOTH, so old=RIGHT with newer=LEFT returns BOTH.
 */
private WStar updateExtendScope(WStar old, WStar newer)
{
 if(old == WStar.BOTH) return old;
 if(newer == WStar.BOTH) return newer;
 if(old == WStar.NEITHER) return newer;
 if(newer == WStar.NEITHER) return old;
 
 if(newer == WStar.RIGHT)
 {
  if(old == WStar.LEFT) return WStar.BOTH;
  return old;
 }
 
 // newer is left
 if(old == WStar.RIGHT) return WStar.BOTH;

 return WStar.LEFT;
 
}

 /**
  * Mirror of rightExtends(LeadTerm, Dictionary) using dictionary.leftExtends on every pair of
  * forms.
  */
 boolean leftExtends(LeadTerm otherTerm, Dictionary dictionary)
 {
  Set<String> myForms = getSynonymAndFollowFormSet();
  Set<String> yrForms = otherTerm.getSynonymAndFollowFormSet();
  for(String myForm : myForms)
  {
   for(String yrForm : yrForms)
   {
    if(dictionary.leftExtends(myForm, yrForm)) return true;
   }
  }
  return false;
 }
 
/**
 * Keeps the synonyms whose synonym-and-follow forms right-extend this term's forms, allocating the
 * set only on the first hit.
 */
Set<LeadTerm> getRightExtendingSynonyms(Dictionary d)
 {
  Set<LeadTerm> reSynonyms = null;
  
  for(LeadTerm synonym : getSynonyms())
  {
   if(synonym.rightExtends(this, d))
   {
    if(reSynonyms == null) reSynonyms = new HashSet<LeadTerm>();
    reSynonyms.add(synonym);
   }
  }
  
  return reSynonyms==null ? Collections.<LeadTerm>emptySet() : reSynonyms;
 }
 

/**
 * Adds the right-extending terms of every recursive specific concept that is not a text link; the
 * concept must be set.
 */
Set<LeadTerm> getRightExtendingTerms(Dictionary d)
 {
  Set<LeadTerm> reTerms = new HashSet<LeadTerm>();
  reTerms.addAll(getRightExtendingSynonyms(d));
  
  for(Node spe : getConcept().getSpecificsR())
  {
   Concept spec = (Concept)spe;
   if(spec.isTextLink()) continue;
   
   for(LeadTerm speTerm : spec.getTerms())
   {
    if(speTerm.rightExtends(this, d)) reTerms.add(speTerm);
   }
  }
  
  return reTerms;
 }

 
/**
 * Checks this term's own synonym and follow forms directly against its form first, then the terms
 * of specifics that are not text links through rightExtends, which compares their whole form sets;
 * it returns at the first hit.
 */
boolean hasRightExtendingTerm(Dictionary dictionary)
 {
  String thisForm = getForm();
  for(String termForm : getSynonymAndFollowFormSet())
  {
   if(thisForm.equals(termForm)) continue;
   if(dictionary.rightExtends(termForm, thisForm)) return true;
  }
  
  for(Node spe : getConcept().getSpecificsR())
  {
   Concept spec = (Concept)spe;
   if(spec.isTextLink()) continue;
   
   for(LeadTerm speTerm : spec.getTerms())
   {
    if(speTerm.rightExtends(this, dictionary)) return true;
   }
  }
  
  return false;
 }
 
 
/**
 * Same search as hasRightExtendingTerm, using leftExtends on both levels.
 */
boolean hasLeftExtendingTerm(Dictionary dictionary)
 {
  String thisForm = getForm();
  for(String termForm : getSynonymAndFollowFormSet())
  {
   if(thisForm.equals(termForm)) continue;
   if(dictionary.leftExtends(termForm, thisForm)) return true;
  }
  
  for(Node spe : getConcept().getSpecificsR())
  {
   Concept spec = (Concept)spe;
   if(spec.isTextLink()) continue;
   
   for(LeadTerm speTerm : spec.getTerms())
   {
    if(speTerm.leftExtends(this, dictionary)) return true;
   }
  }
  
  return false;
 }
 

@Override
public void createHelperImage()
{
 // Each call replaces any earlier image and uses up a new id from the shared counter.
 SPSSMLTermBean tb = new SPSSMLTermBean();
 tb.setF(getForm());
 tb.setId("t" + ++MAX_SPSSML_ID);
 
 helperImage = new SPSSMLTermDescriptorBean();
 helperImage.setT(tb);
}

@Override
public SPSSMLTermDescriptorBean getHelperImage()
{
 return helperImage;
}

/**
 * Extension from specifics adds only the direct specifics of this term's concept, not the
 * recursive ones.
 */
Set<Concept> getExtension(CategoryBuilderParams.CategoryParams params)
{
 int iDepth = 1;
 
 Set<Concept> extension = new HashSet<Concept>();
 
 if(params.extendCatsFromSpe())
 {
  extension.addAll(getSpecifics());
 }
 
 if(params.extendCatsFromCooc())
 {
  // not yet implemented
  throw new UnsupportedOperationException();  
 }
 
 return extension;
}

/**
 * Drops multi-constituent and non-corpus-attested concepts, and old-assigned ones when
 * startFromUnused is set; the rest are accepted until getMaxExtension is passed, and which of them
 * are kept follows HashSet order.
 */
public Set<Concept> getFilteredExtension(TermGraph ontology, CategoryBuilderParams.CategoryParams params)
{
 Set<Concept> extension = getExtension(params);
 
 Set<Concept> filteredExtension = new HashSet<Concept>();
 
 int iNbAdded = 0;
 
 for(Concept pExtCpt : extension)
 {
  if(pExtCpt.isMultiConstituent()) continue;

  if(    !pExtCpt.isCorpusAttested()
      || (   pExtCpt.isOldlyAssigned() 
          && params.startFromUnused())
     )
  {
   continue;
  }
  
  // The counter is incremented before the check, so with a maximum of 2 the third accepted concept
  // stops the loop, and a maximum of 0 keeps none.
  if(++iNbAdded <= params.getMaxExtension())
  {
   filteredExtension.add(pExtCpt);
  }
  else break;
 }
 
 return filteredExtension;
}

/**
 * A lead term is never a text link, which the assertion in getExtendScope relies on.
 */
public boolean  isTextLink()
{
 return false;
}

public static void main(String[] args)
{
 String dictionaryRootStore = "C:/viewstor/TA_BigData/TMWBServer/BigData/LinguisticResources";
}

}
