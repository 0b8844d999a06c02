/*
 * Holds one lexGroup element in memory, as a set of attributes plus ten child lists that start out
 * null, and writes it back out as XML text. The add methods create an ArrayList on first use, and
 * the set methods replace a list with the caller's reference. Most list getters return an
 * immutable empty list in place of null. write builds the opening tag from the non-empty
 * attributes, appends each child bean's own XML in a fixed order, then closes the tag. nbElements
 * is recomputed from the list sizes on every getNbElements call, and write makes that call.
 */
package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents an rosetta XML lexgroup.
 * Refer to the DTD for more information about this XML tag.
 * Different types of data can be stored in a lexgroup : terms, concepts, 
 * conceptvectors, categoryvectors, termvectors, categories, clusters,
 * termlinks, etc. 
 * <p>Use specific setters like setTms, setCts
 * <p>You can examine this bean through getXXX methods.
 * <br>Remember : if a method begins by "add", it means that it appends 
 * one element to a list - and you'll never get an UnsupportedOperationException 
 * since the list will automatically be created if it was not before.
 * <br>If a method begins by "set", it means that we replace the existing list - 
 * and you may get an UnsupportedOperationException so you must be vigilant.
 * <p>As a general rule : 
 * to avoid NullPointerException, use always a "get" method instead of accessing directly
 * the field.
 */
public class SPSSMLLexGroupBean  {

/**
 * TAXONOMY, XT_LEAD_TERMS and XT_FOLLOW_TERMS are the role values the factory methods below
 * assign, paired with ELEM_CATEGORY or ELEM_TM as the elem value.
 */
public static final String TAXONOMY="TAXONOMY";
public static final String GETVIEW="GETVIEW";
public static final String ELEM_CATEGORY="category";
public static final String ELEM_TM="tm";
public static final String ELEM_CT="ct";
public static final String XT_LEAD_TERMS="XT_LEAD_TERMS";
public static final String TLA_PSEUDO_TERM="TLA_PSEUDO_TERM";
public static final String TLA_RELATION="TLA_RELATION";
public static final String XT_FOLLOW_TERMS="XT_FOLLOW_TERMS";
public static final String SYNO_RULES_TERMS="SYNO_RULE_TERMS";
public static final String SYNO_RULE_FOLLOW_TERMS="SYNO_RULE_FOLLOW_TERMS";
public static final String LINKS="LINKS";
public static final String ORIGIN_VAL_DOCFREQ="docFrequency";
public static final String ORIGIN_VAL_OCCFREQ="occFrequency";
public static final String ORIGIN_VAL_LINKS="links";
public static final String PROP_VAL_BOOLEAN="boolean";
public static final String PROP_VAL_WEIGHTED="weighted";

  /**
   * String attributes default to the empty string, which write treats like null: the attribute is
   * left out of the tag.
   */
  public String name="";
  /**
   * Both flags default to false and are written as ="1" only when true. nbElements is overwritten
   * by each getNbElements call, so any value stored here is temporary.
   */
  public boolean userDefined,ordered;public int nbElements=0;
  public String lang="";
  public String elem="";
  public String prop="";
  public String origin="";
  public String role="";
  public String status="";
  public String type="";
  /**
   * Only stored and returned here; neither write nor getNbElements reads or computes it.
   */
  public int nbRecursElements=0;
  /**
   * Every child list stays null until an add or set method fills it, and the fields are public, so
   * reading them directly can yield null.
   */
  public List<SPSSMLTermBean> tms =null;
  public List<SPSSMLConceptBean> cts =null;
  public List<SPSSMLConceptVectorBean> cvs =null;
  public List<SPSSMLCategoryVectorBean> catvs =null;
  public List<SPSSMLTermVectorBean> tvs =null;
  /**
   * types is not counted by getNbElements and is not written as children; write uses only the
   * first entry's id, as the type attribute.
   */
  public List<SPSSMLTypeBean> types=null;
  public List<SPSSMLCategoryBean> categorys =null;
  public List<SPSSMLClusterBean> clusters =null;
  public List<SPSSMLTermLinkBean> tlnks =null;
  /**
   * docs is neither counted by getNbElements nor written by write.
   */
  public List<SPSSMLDocBean> docs=null;
  
  
  public SPSSMLLexGroupBean() {
    
  }
  
  /**
   * Sets only role and elem; every other attribute keeps its default.
   */
  public static SPSSMLLexGroupBean createCategoryLexGroupBeanInstance(){
    SPSSMLLexGroupBean lexGroupBean=new SPSSMLLexGroupBean();
    lexGroupBean.setRole(SPSSMLLexGroupBean.TAXONOMY);
    lexGroupBean.setElem(SPSSMLLexGroupBean.ELEM_CATEGORY);
    return lexGroupBean;
  }
  
  public static SPSSMLLexGroupBean createLeadTermLexGroupBeanInstance(){
    SPSSMLLexGroupBean lexGroupBean=new SPSSMLLexGroupBean();
    lexGroupBean.setRole(SPSSMLLexGroupBean.XT_LEAD_TERMS);
    lexGroupBean.setElem(SPSSMLLexGroupBean.ELEM_TM);
    return lexGroupBean;
  }
  
  public static SPSSMLLexGroupBean createFollowTermLexGroupBeanInstance(){
    SPSSMLLexGroupBean lexGroupBean=new SPSSMLLexGroupBean();
    lexGroupBean.setRole(SPSSMLLexGroupBean.XT_FOLLOW_TERMS);
    lexGroupBean.setElem(SPSSMLLexGroupBean.ELEM_TM);
    return lexGroupBean;
  }

	/**
	 * Unlike the other list getters, this returns the raw field, so it is null until addDoc or
	 * setDocs runs.
	 */
	public List<SPSSMLDocBean> getDocs() {
		return docs;
	}

	public void setDocs(List<SPSSMLDocBean> docs) {
		this.docs = docs;
	}
	
	/**
	 * Returns the result of List.add; for the ArrayList created here that is true.
	 */
	public boolean addDoc(SPSSMLDocBean doc){
	  if (this.docs==null){
	    this.docs=new ArrayList<SPSSMLDocBean>();
	  }
	  return this.docs.add(doc);
	}
	public void addTlnk(SPSSMLTermLinkBean tlnk){
		if(this.tlnks==null){
			this.tlnks=new ArrayList<SPSSMLTermLinkBean>();
		}
		this.tlnks.add(tlnk);
	}
	
	public void addTv(SPSSMLTermVectorBean e){
		if(this.tvs ==null){
			this.tvs =new ArrayList<SPSSMLTermVectorBean>();
		}
		this.tvs .add(e);
	}
	
	public void addCv(SPSSMLConceptVectorBean e){
		if(this.cvs ==null){
			this.cvs =new ArrayList<SPSSMLConceptVectorBean>();
		}
		this.cvs .add(e);
	}
	
	public void addCatv(SPSSMLCategoryVectorBean e){
		if(this.catvs ==null){
			this.catvs =new ArrayList<SPSSMLCategoryVectorBean>();
		}
		this.catvs .add(e);
	}
	
	public void addCluster(SPSSMLClusterBean e){
		if(this.clusters ==null){
			this.clusters =new ArrayList<SPSSMLClusterBean>();
		}
		this.clusters .add(e);
	}

	public void addType(SPSSMLTypeBean e){
		if(this.types==null){
			this.types=new ArrayList<SPSSMLTypeBean>();
		}
		this.types.add(e);
	}
	
	/**
	 * The list is created only when the field is null, so after a set method has stored an
	 * immutable list, such as the one from Collections.emptyList, add throws
	 * UnsupportedOperationException.
	 */
	public void addTm(SPSSMLTermBean e){
		if(this.tms ==null){
			this.tms =new ArrayList<SPSSMLTermBean>();
		}
		this.tms .add(e);
	}
	
	public void addCt(SPSSMLConceptBean e){
		if(this.cts ==null){
			this.cts =new ArrayList<SPSSMLConceptBean>();
		}
		this.cts .add(e);
	}
	
	
	public void addCategory(SPSSMLCategoryBean e){
		if(this.categorys ==null){
			this.categorys =new ArrayList<SPSSMLCategoryBean>();
		}
		this.categorys .add(e);
	}

	

public String getStatus(){return this.status;}
public void setStatus(String status){this.status=status;}

public String getLang(){return this.lang;}
public void setLang(String lang){this.lang=lang;}

public String getName(){return this.name;}
public void setName(String name){this.name=name;}

/**
 * Sums the sizes of eight lists, with null counted as zero, and caches the total in nbElements.
 * For example, 3 terms, 2 concepts and nothing else give 5. types and docs are not included.
 */
public int getNbElements(){
  
	final List<SPSSMLTermBean> l1 = tms == null ? Collections.emptyList() : tms;
	final List<SPSSMLConceptBean> l2 = cts == null ? Collections.emptyList() : cts;
	final List<SPSSMLConceptVectorBean> l3 = cvs == null ? Collections.emptyList() : cvs;	
	final List<SPSSMLCategoryVectorBean> l4 = catvs == null ? Collections.emptyList() : catvs;
	final List<SPSSMLTermVectorBean> l5 = tvs == null ? Collections.emptyList() : tvs;	
	final List<SPSSMLCategoryBean> l6 = categorys == null ? Collections.emptyList() : categorys;
	final List<SPSSMLClusterBean> l7 = clusters == null ? Collections.emptyList() : clusters;	
	final List<SPSSMLTermLinkBean> l8 = tlnks == null ? Collections.emptyList() : tlnks;
	
  nbElements=l1.size() + l2.size() + l3.size() + l4.size() + l5.size() +
		  l6.size() + l7.size() + l8.size();  
  
  return this.nbElements;
}

public int getNbRecursElements(){
  return this.nbRecursElements;
}

public void setNbRecursElements(int nbElements){
	this.nbRecursElements=nbElements;
  }

/**
 * A value set here lasts only until the next getNbElements or write call replaces it.
 */
public void setNbElements(int nbElements){
  this.nbElements=nbElements;
}

public boolean isOrdered(){return this.ordered;}
public void setOrdered(boolean ordered){this.ordered=ordered;}

public String getRole(){return this.role;}
public void setRole(String role){this.role=role;}

public boolean isUserDefined(){return this.userDefined;}
public void setUserDefined(boolean userDefined){this.userDefined=userDefined;}

/**
 * Returns the live list when one exists, so changes made through it change this bean. When the
 * field is null it returns the shared immutable empty list, and adding to that throws.
 */
public List<SPSSMLConceptBean> getCts(){
	return cts == null ? Collections.emptyList() : cts;
}
/**
 * Stores the reference as given; passing null brings back the empty-list behaviour of the getter.
 */
public void setCts(List<SPSSMLConceptBean> cts){this.cts =cts;}

public List<SPSSMLTermBean> getTms(){
	return tms == null ? Collections.emptyList() : tms;
}
public void setTms(List<SPSSMLTermBean> tms){this.tms =tms;}

public List<SPSSMLCategoryBean> getCategories(){
	return categorys == null ? Collections.emptyList() : categorys;
}

public void setCategories(List<SPSSMLCategoryBean> categories){this.categorys =categories;}

public String getElem(){return this.elem;}
public void setElem(String elem){this.elem=elem;}

public List<SPSSMLTypeBean> getTypes(){
	return types == null ? Collections.emptyList() : types;
}
public void setTypes(List<SPSSMLTypeBean> types){this.types=types;}
  
public List<SPSSMLClusterBean> getClusters(){
	return clusters == null ? Collections.emptyList() : clusters;
}
public void setClusters(List<SPSSMLClusterBean> clusters){this.clusters =clusters;}

public List<SPSSMLConceptVectorBean> getCvs(){
	return cvs == null ? Collections.emptyList() : cvs;
}
public void setCvs(List<SPSSMLConceptVectorBean> cvs){this.cvs =cvs;}

public List<SPSSMLCategoryVectorBean> getCatvs(){
	return catvs == null ? Collections.emptyList() : catvs;
}
public void setCatvs(List<SPSSMLCategoryVectorBean> catvs){this.catvs =catvs;}

public List<SPSSMLTermVectorBean> getTvs(){
	return tvs == null ? Collections.emptyList() : tvs;
}
public void setTvs(List<SPSSMLTermVectorBean> tvs){this.tvs =tvs;}

/**
 * There is no matching setter; the list is filled only through addTlnk or the public field.
 */
public List<SPSSMLTermLinkBean> getTlnks(){
	return tlnks == null ? Collections.emptyList() : tlnks;
}
public String getProp(){return this.prop;}
public void setProp(String prop){this.prop=prop;}

public String getOrigin(){return this.origin;}
public void setOrigin(String origin){this.origin=origin;}

public String getType(){return this.type;}
public void setType(String type){this.type=type;}

/**
 * Builds the same XML as write(StringBuffer) into a fresh buffer and returns it as a String.
 */
public String write(){
	StringBuffer buff=new StringBuffer();
	this.write(buff);
	return buff.toString();
}

public void sortTms(){
	
	// Sorts in place by the natural ordering of SPSSMLTermBean, so the list passed to setTms is
	// reordered too; a null list is left as is.
	if ( this.tms != null )
    Collections.sort( this.tms );
    
}

/**
 * Appends the whole element, including its children and a trailing newline, to buf.
 */
public void write(StringBuffer buf){
	 buf.append("<lexGroup");
	  if (this.getName()!=null && this.getName().length()>0){
	    // Only the name goes through XMLUtils.encodeHTMLCharacters; all other attribute values are
	    // appended as stored.
	    buf.append(" name=\""+XMLUtils.encodeHTMLCharacters(this.getName())+"\"");
	  }	 
	  
		List<SPSSMLTypeBean> type=getTypes();
		
		if(this.getRole()!=null && this.getRole().length()>0){
	buf.append(" role=\""+this.getRole()+"\"");
	    }
		// The first types entry takes precedence over the type field. If types is non-empty but
		// its first id is empty, no type attribute is written even when the type field holds a
		// value. If types is empty, a non-empty type field is used.
		if(type.size()>0){
	    SPSSMLTypeBean t=type.get(0);
	    if (t!=null && t.getId()!=null && t.getId().length()>0){
	    	buf.append(" type=\""+t.getId()+"\"");
	    }
	  }else if(null != this.type 
	  		&& !this.type.isEmpty()
	  		) {  
		  buf.append(" type=\""+this.type+"\"");
	  }
	  
	  
	  if(this.getElem()!=null && this.getElem().length()>0){
	    buf.append(" elem=\""+this.getElem()+"\"");
	  }
	  if(this.getLang()!=null && this.getLang().length()>0){
	    buf.append(" lang=\""+this.getLang()+"\"");
	  }
	  if(this.getStatus()!=null && this.getStatus().length()>0){
	    buf.append(" status=\""+this.getStatus()+"\"");  
	  }
	  // Always written, even when it is 0, because getNbElements recomputes it from the lists at
	  // this point.
	  buf.append(" nbElements=\""+this.getNbElements()+"\"");
	  if (this.isOrdered()){
	    buf.append(" ordered=\"1\"");
	  }
	  if (this.getOrigin()!=null && this.getOrigin().length()>0){
	  	buf.append(" origin=\""+this.getOrigin()+"\"");
	  }
	  if (this.getProp()!=null && this.getProp().length()>0){
	  	buf.append(" prop=\""+this.getProp()+"\"");
	  }
	  if (this.isUserDefined()){
	    buf.append(" userDefined=\"1\"");  
	  }
	  buf.append(">\n");

	  // Children are written in this order: terms, term vectors, concepts, concept vectors,
	  // category vectors, clusters, categories, then term links. Each child bean appends its own
	  // markup to the same buffer.
	  for (SPSSMLTermBean e:this.getTms()){	    
	    e.write(buf);
	  }
	  for (SPSSMLTermVectorBean e:this.getTvs()){
	    e.write(buf);
	  }
	  for (SPSSMLConceptBean e:this.getCts()){
	    e.write(buf);
	  }
	  for (SPSSMLConceptVectorBean e:this.getCvs()){
	    e.write(buf);
	  }
	  for (SPSSMLCategoryVectorBean e:this.getCatvs()){
	    e.write(buf);
	  }
	  for (SPSSMLClusterBean e:this.getClusters()){
	    e.write(buf);
	  }
	  for (SPSSMLCategoryBean e:this.getCategories()){
		  e.write(buf);
	  }
	  for (SPSSMLTermLinkBean e:this.getTlnks()){
		  e.write(buf);
	  }
	  
	  buf.append("</lexGroup>\n");
}
}
