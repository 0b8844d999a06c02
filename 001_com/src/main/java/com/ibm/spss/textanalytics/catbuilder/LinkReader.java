package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for accessing the content of a repository that stores links between terms.
 * 
 * <p>
 * Each link has a link type, for example :
 * </p><ul>
 * <li><b>HAS_SPE</b> : specific term , ex  'cat' has specific 'white cat'</li>
 * <li><b>HAS_SPE_SEM</b> : specific term using some property (like color)</li>
 * <li><b>HAS_SPE_AND_SEM</b> : specific term that is both a plain and a semantic specific</li>
 * <li><b>HAS_CAT</b> : descriptors for a category</li>
 * </ul>
 * 
 * <p>
 * As dataset may be very large, data is accessed using iterators
 * </p>
 */
public interface LinkReader {
    public static final EnumSet<LinkType> SPE_ONLY = EnumSet.of(LinkType.HAS_SPE); 
    public static final EnumSet<LinkType> SPE_SEM_ONLY = 
        EnumSet.of(LinkType.HAS_SPE_SEM); 
    public static final EnumSet<LinkType> SPE_OR_SPE_SEM = 
        EnumSet.of(LinkType.HAS_SPE_SEM,LinkType.HAS_SPE); 
    public static final EnumSet<LinkType> SPE_AND_OR_SPE_SEM = 
        EnumSet.of(LinkType.HAS_SPE_SEM,LinkType.HAS_SPE,LinkType.HAS_SPE_AND_SEM);
		
    public void close()throws StorageException;
    
    public void open()throws StorageException;

	public boolean isOpen();

    public void ensureOpen() throws StorageException;
    
    /**
     * gets all links matching the given configuration
     * 
     * @param linkType 
     * @return an iterator over the matching links
     * @throws StorageException 
     */ 
    public Iterator<LinkInfo> getLinks(GetLinksConfig linkType) throws StorageException ; 

    /**
     * gets statistics of the repository
     * 
     * @return map of statistic names to values
     * @throws StorageException
     */
    public Map<String ,Integer>  getStatistics() 
    	throws StorageException ;

    /**
     * gets one page of the links matching the given configuration
     * 
     * @param config
     * @param pageNum
     * @param perPage
     * @return
     * @throws StorageException
     */
    public PagedResult<LinkInfo> getLinksPaged(GetLinksConfig config, int pageNum, int perPage)
    throws StorageException ;
    
    /**
     * get co-occurrence links
     * 
     * @param sourceTermFilter
     * @param iValueThreshold
     * @return
     * @throws StorageException
     */
    public Iterator<LinkInfo> getCoocLinks(final Set<String> sourceTermFilter, int iValueThreshold)
    throws StorageException ;

    public Iterator<LinkInfo> getSpeLinks(final Set<String> sourceTermFilter, int iValueThreshold)
    throws StorageException ;
 
    public Set<String> getTerms(final String term, LinkType linkType)
    throws StorageException ;

    public Set<String> getSpeTerms(final String term)
    throws StorageException ;

    public Set<String> getEquTerms(final String term)
    throws StorageException ;

    public Set<String> getEquOfTerms(final String term)
    throws StorageException ;

    public Set<String> getSpeTerms(final EnumSet<LinkType> linkTypes, final String term)
    throws StorageException ;
    
    /**
     * get specific terms of a title which minimums terms are both specific of main term and present in title
     * 
     * @param linkTypes
     * @param mustBeAlsoASpecificOf
     * @param title
     * @return
     * @throws StorageException
     */
     public Set<String> getSpeTerms(final EnumSet<LinkType> linkTypes, final Set<String> mustBeAlsoASpecificOf, final String title)
     throws StorageException ;

    public Set<String> getGenTerms(final String term)
    throws StorageException ;
    
    public Set<String> getSpeTermsR(final String term)
    throws StorageException ;

    public Set<String> getSpeTermsR(EnumSet<LinkType> linkTypes, int maxDepth, String term)
    throws StorageException ;
    
    public Iterator<LinkInfo> getLinks(LinkType linkType, final Set<String> sourceTermFilter, int iValueThreshold)
     throws StorageException ;
    
   public Iterator<LinkInfo> getLinks(String term, LinkType linkType) throws StorageException;
   
   public Set<LinkInfo> getLinkSet(Set<LinkType> linkType, String term) throws StorageException;

   /**
    * test if a term is linked to another term by the link type, directly or recursively
    *
    * @param term
    * @param linkType
    * @param linkTerm
    * @return
    * @throws StorageException
    */   
   public boolean hasLinkR(String term, LinkType linkType, String   linkTerm) throws StorageException ;

   public int getNbLinks() ;

    public Iterator<String>  getMostSpecificTerms();
    public Iterator<String>  getMostGenericTerms();

     
   public List<List<LinkInfo>> getPathsToTop(String term, EnumSet<LinkType> linkTypes)throws StorageException;

   public boolean hasSpecificR(String term, String specific_term) throws StorageException ;
   
   /**
    * test if a term is a top term for the given link types
    * 
    * @param term
    * @param linkTypes
    * @return
    */
   public boolean isTop(String term, EnumSet<LinkType> linkTypes) throws StorageException ;

   /**
    * test if a term has more than one parent for the given link types
    * 
    * @param term
    * @param linkTypes
    * @return
    */
   public boolean isMultiParent(String term, EnumSet<LinkType> linkTypes) throws StorageException ;
      
   /**
    * test if a term is linked to another term with the link type
    * 
    * @param srcTerm
    * @param srcTermType
    * @param linkType
    * @param trgTerm
    * @param trgTermType
    * @return
    * @throws StorageException
    */
   public boolean hasLinks(final String srcTerm, final String srcTermType, LinkType linkType ,  final String trgTerm, final String trgTermType)  throws StorageException;

   public boolean hasLinks(final String srcTerm, LinkType linkType)  throws StorageException;
   
   public List<List<String>> findCycles(LinkType linkType) throws StorageException;
   
   public Set<String> getGeneralizedTerms(String term) throws StorageException;
   
   public String getTrgTermType(String name) throws StorageException;
   
   public  String getSrcTermType(String name) throws StorageException;
}
