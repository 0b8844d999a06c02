package com.ibm.spss.textanalytics.clusterbuilder.mapdb;

import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;
import com.qualara.rosetta.spssml.SPSSMLClusterBean;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLTermLinkBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A cluster is a set of terms linked by syntactic links.
 * There are two types of links:
 * <ul><li>internal links which have their extremities in the cluster;</li>
 * <li>external links which have an extremity in the cluster and the other in another cluster.</li></ul>
 */
public class Cluster implements Serializable
{
    
    private static final long serialVersionUID = -750268161076912261L;
    
    /**
    * Cluster status is an enumerated type
    */
    protected  static enum ClusterStatus {
        /**
        * A cluster is first created by a constuctor. 
        */
        created, 
        /**
         * A cluster is retrieved from a map if  the cluster is already there.
         */
        retrieved, 
        /**
         * A cluster is modified if it has got a new internal or external link or has been saturated.
         */
        modified}
    
    /**
     * The elements of a cluster are connected to each other either directly or indirectly 
     * through a path composed of internal links.
     */
    protected Set<String> clusterElements = new HashSet<String>();

    /**
     * The internal links constitute the internal graph of the cluster 
     * (their extremities are cluster elements).
     */
    protected List<LinkInfo> internalLinks;
    /**
     * The external links are the links whose extremity is not in the cluster.
     */
    protected List<LinkInfo> externalLinks;
    /**
     * The cluster seed is the term with  with which the cluster has been created.
     */
    protected String seed;
    /**
     * The saturation thresholds gives the value of the weakest internal link in the cluster.
     */
    protected int iSaturation = -1;
    /**
     * The quality value is computed bu the formula:
     * <code>
     *  qualityValue = nbInternalLink - nbClusterElement + 2; 
     * </code>
     */
    protected int qualityValue = -1;

    /**
     * Whether the cluster has reached one of its limits.
     */
    protected boolean bSaturated = false;

    /**
     * Name of the cluster.
     */
    protected String name;

    /**
     * The term2type maps each term to its type
     */
    protected Map<String, String> term2type = new HashMap<String, String>();
    
    /**
     * The term2nbOcc maps each term to the counted number of occurrences
     * in the whole set of documents.
     */
    protected Map<String, Integer> term2nbOcc = new HashMap<String, Integer>();

    /**
     * The status indicates the provenance of a cluster.
     * Is it newly created or provided by a map ?
     * Has it been modified relative to the map state ?
     */
    protected transient ClusterStatus status = ClusterStatus.retrieved;
    
    /**
     * Comparison based on Cluster quality value. This comparison
     * sorts clusters in descending order.
     */
    public static final Comparator<Cluster> BY_DESCENDING_QUALITY = new Comparator<Cluster>()
    {
        public int compare (Cluster o1, Cluster o2)
        {
            // Higher quality sorts first: with o1 at 3 and o2 at 5 the result is 2, so o2 comes
            // before o1.
            return o2.qualityValue - o1.qualityValue;
        }
    };
    
    /**
     * Constructor without arguments.
     */
    public Cluster() {
    }
    
    /**
     * Constructor
     * @param term	seed of the cluster
     * @param termType type of the seed
     */
    Cluster (String term, String termType)
    {
    	// A new cluster holds only its seed, typed, and is marked created. The no-argument
    	// constructor keeps the default status, retrieved.
    	this.setSeed(term);
    	addClusterElt(term);
    	this.setTermType(term, termType);
    	this.status = ClusterStatus.created;
    }
    
    /**
     * Copy constructor: copies the name, the cluster elements and the links.
     * @param cluster
     */
    public Cluster(Cluster cluster) {
        this.name = cluster.name;
        this.clusterElements = new HashSet<>(cluster.getClusterElements());
        this.internalLinks = new ArrayList<LinkInfo>(cluster.getInternalLinks());
        this.externalLinks = new ArrayList<LinkInfo>(cluster.getExternalLinks());
    }

    public String getName()
    {
        // The name is computed once and then cached, so later changes to the links do not rename
        // the cluster unless setName is called.
        if (name==null) computeName();
        return name;
    }
    
    public int getQualityValue() {
        return qualityValue;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * Set the type of a term exactly once and notify the success
     * @param term
     * @param type
     * @return true if the term has gotten a type, false otherwise
     */
    public boolean setTermType(String term, String type)
    {
        // The first type wins and later calls leave it unchanged. A null type is stored as absent,
        // so a later call can still set it.
        String termType = this.term2type.get(term);
        if (termType!=null) {
            return false;
        }
        this.term2type.put (term, type);
        return true;
    }
    
    /**
     * Get the type of the term
     * @param term
     * @return null if the term has no recorded type
     */
    public String getTermType(String term)
    {
        return this.term2type.get(term);
    }
    
    /**
     * Set the number of occurrences of a term exactly once and notify the success
     * @param term
     * @param nbOcc
     * @return true if the number of occurrences has been set, false otherwise
     */
    public boolean setTermNbOcc(String term, int nbOcc)
    {
        // The first count wins; later calls for the same term return false and change nothing.
        Integer iNbOcc = this.term2nbOcc.get(term);
        if (iNbOcc!=null) {
            return false;
        }
        this.term2nbOcc.put (term, nbOcc);
        return true;
    }
    
    /**
     * Get the number of occurrences of the term; the number must have been set before.
     * @param term
     * @return the number of occurrences
     */
    public int getTermNbOcc(String term)
    {
        // Unboxing a missing entry throws NullPointerException, so setTermNbOcc must have been
        // called for the term.
        return this.term2nbOcc.get(term);
    }

    /**
     * Return the set of cluster elements
     * @return
     */
    public Set<String> getClusterElements()
    {
        return this.clusterElements;
    }
    
    /**
     * Add an internal link to the cluster, unless one of its extremities
     * is antilinked with a term of the cluster.
     * @param pLink the link to add
     */
    public void addInternalLink (LinkInfo pLink, boolean bIncrement, int threshold, ClusterBuilderAPI.ClusterParams params)
    {
    	String sourceTerm = pLink.getSourceTerm();
    	String targetTerm = pLink.getTargetTerm();
    	// The check covers every term with a recorded type, which also includes the far
    	// extremities of external links, not only cluster elements.
    	Set<String> clusterTerms = this.term2type.keySet();
    	// The set lookup is a cheap pre-filter, so the scan over cluster terms runs only for terms
    	// that have an antilink.
    	Set<String> antilinkedTerms = params.getAntilinkedTerms();
    	if (antilinkedTerms.contains(sourceTerm)) {
			for (String clusterTerm : clusterTerms) {
				if (params.isAntiLinked(sourceTerm,clusterTerm)) {
					return;
				}
			}
    	}
		if (antilinkedTerms.contains(targetTerm)) {
			for (String clusterTerm : clusterTerms) {
				if (params.isAntiLinked(targetTerm,clusterTerm)) {
					return;
				}
			}
		}
    	
        if (this.internalLinks == null)
        {
            this.internalLinks = new ArrayList<LinkInfo>();
        }
        this.internalLinks.add (pLink);
        this.setTermType(pLink.getSourceTerm(), pLink.getSourceType());
        this.setTermType(pLink.getTargetTerm(), pLink.getTargetType());
        this.status = ClusterStatus.modified; 
        // The cluster's threshold becomes the lowest threshold at which any internal link was
        // added.
        this.setSaturation(threshold);
		if (this.getNbInternalLinks() >= params.getMaxInternalLinks()) {
			this.setSaturated(threshold);
		}
    }

    /**
     * Return the number of internal links
     * @return
     */
    public int getNbInternalLinks() { return this.internalLinks==null ? 0 : this.internalLinks.size(); }


    /**
     * Return the number of external links
     * @return
     */
    public int getNbExternalLinks() { return this.externalLinks==null ? 0 : this.externalLinks.size(); }
    
    /**
     * Return the number of links (internal + external)
     * @return
     */
    public int getNbLinks() { return this.getNbInternalLinks() + this.getNbExternalLinks(); }

    /**
     * Return the number of cluster elements
     * @return
     */
    public int getNbClusterElements() { return this.clusterElements.size(); }

    /**
     * Return the list of external links of the cluster
     * @return
     */
    List<LinkInfo> getExternalLinks() { 
        return this.externalLinks==null ? Collections.<LinkInfo>emptyList() : this.externalLinks;
    }

    /**
     * Return the set of cluster elements linked to the cluster through external links.
     * @return
     */
    Set<String> getExternalClusterElements() {
        if (this.externalLinks==null || this.externalLinks.isEmpty()) {
            return Collections.<String> emptySet();
        }
        else {
            Set<String> externalClusterElements = new HashSet<String>();
            for (LinkInfo externalLink : this.externalLinks) {
                String srcTerm = externalLink.getSourceTerm();
                String trgTerm = externalLink.getTargetTerm();
                // Assumes exactly one extremity is a cluster element: if the target is inside, the
                // source is the outside term, otherwise the target is.
                String externalTerm = this.clusterElements.contains(trgTerm)? srcTerm : trgTerm;
                externalClusterElements.add(externalTerm);
            }
            return externalClusterElements;
        }
    }
    
    /**
     * Remove all external links having srcOrTrgTerm as source or target,
     * and remove srcOrTrgTerm from the cluster elements if such a link was found
     * @param srcOrTrgTerm
     * @return true if a link has been removed 
     */
    public boolean removeExternalLink(String srcOrTrgTerm) {
        boolean linkRemoved = false;
        List<LinkInfo> filteredExternalLinks = new ArrayList<LinkInfo>(this.externalLinks.size());
        for (LinkInfo externalLink : this.externalLinks) {
            String srcTerm = externalLink.getSourceTerm();
            String trgTerm = externalLink.getTargetTerm();
            // keep links whose source and target both differ from the given term
            if (! (srcOrTrgTerm.equals(srcTerm) || srcOrTrgTerm.equals(trgTerm))) { 
                filteredExternalLinks.add(externalLink);
            }
            else {
                // The term is removed from the cluster elements as well, but internal links that
                // mention it are left unchanged.
                if (this.clusterElements.contains(srcOrTrgTerm)) {
                    this.clusterElements.remove(srcOrTrgTerm);
                }
                linkRemoved = true;
            }
        }
        this.externalLinks = filteredExternalLinks;
        return linkRemoved;
    }

    /**
     * Return the list of internal links of the cluster
     * @return
     */
    List<LinkInfo> getInternalLinks() { 
        return this.internalLinks==null ? Collections.<LinkInfo>emptyList() : this.internalLinks;
    }
    
    /**
     * Set the new saturation threshold for the cluster.
     * Threshold may only decrease during the building phase.
     * @param iValue
     */
    public void setSaturation(int iValue)
    {
        // iSaturation starts at -1, so the first call always sets it. After that only a lower
        // value replaces it: 5, then 3, then 4 leaves 3. A stored value of 0 or less is always
        // overwritten.
        if (iValue < this.iSaturation || this.iSaturation <=0) {
        	this.iSaturation = iValue;
        }
    }

    /**
     * Return the threshold at which the cluster has been saturated.
     * @return
     */
    public int getSaturation() { return this.iSaturation; }

    /**
     * Set the cluster saturated when parameter limit has been reached.
     * The saturation threshold is equal to the input threshold.
     * @param threshold
     */
    public void setSaturated(int threshold)
    {
    	// Later thresholds are ignored once saturated, although addInternalLink can still lower
    	// iSaturation through setSaturation.
    	if (this.bSaturated) return; // clusters are saturated once and for all at a given saturation threshold
        this.setSaturation(threshold); 
        this.bSaturated = true;
        this.status = ClusterStatus.modified;
    }

    /**
     * Whether the cluster has been saturated.
     * @return
     */
    public boolean isSaturated()
    {
        return this.bSaturated;
    }

    /**
     * Add an external link to this cluster. 
     * Parameter values a considered to check the limit of external links.
     * The link to add should not have both extremities inside the cluster.
     * @param pLink
     * @param threshold
     * @param params
     */
    public void addExternalLink(LinkInfo pLink, int threshold, ClusterBuilderAPI.ClusterParams params) {
        // The assertions run only with -ea. When they are enabled, reaching the limit fails here
        // instead of returning quietly below.
        assert (!this.extremitiesAreInternal(pLink));
        assert (this.getNbExternalLinks() < params.getMaxExternalLinks());
        if (this.getNbExternalLinks() >= params.getMaxExternalLinks())
        {
            return;
        }
        if (this.externalLinks == null)
        {
        	this.externalLinks = new ArrayList<LinkInfo>();
        }
        this.externalLinks.add (pLink);
        this.setTermType(pLink.getSourceTerm(), pLink.getSourceType());
        this.setTermType(pLink.getTargetTerm(), pLink.getTargetType());
        this.status = ClusterStatus.modified; 
		if (this.getNbExternalLinks() >= params.getMaxExternalLinks()) {
			this.setSaturated(threshold);
		}
    }
    
    /**
     * Adds one external link to two clusters to account for the fact that the
     * building process is symetric between two clusters. <br/>
     * Two external links are added: one to this cluster and one to the given cluster.
     * Parameter values apply to check the limit of external links.
     * @param pCluster2
     * @param pLink
     * @param params
     */
    public void addExternalLinkToCluster(Cluster pCluster2, LinkInfo pLink, ClusterBuilderAPI.ClusterParams params)
    {
        // Both clusters are saturated, if at all, at the weight of the link that joins them.
        int threshold = pLink.getiValue();
        this.addExternalLink(pLink, threshold, params);
        pCluster2.addExternalLink (pLink, threshold, params);
		if (this.getNbExternalLinks() >= params.getMaxExternalLinks()) {
			this.setSaturated(threshold);
		}
		if (pCluster2.getNbExternalLinks() >= params.getMaxExternalLinks()) {
			pCluster2.setSaturated(threshold);
		}
    }
    
    /**
     * Either the source or the target of an external link is not in the cluster
	 * In extremitiesAreInternal  both extremities of the given
	 * link are in the cluster.
     * @param pLink
     * @return
     */
    private boolean extremitiesAreInternal(LinkInfo pLink)
    {
        return this.clusterElements.contains(pLink.getSourceTerm()) && this.clusterElements.contains(pLink.getTargetTerm());
    }

    /**
     * Add a term to the cluster
     * @param term
     */
    public void addClusterElt(String term)
    {
        this.clusterElements.add(term);
    }

    /**
     * Add a term to the cluster saturated when parameter limit has been reached.
     * The saturation threshold is equal to the input threshold.
     * @param term
     */
    public void addClusterElt(String term, int threshold, ClusterBuilderAPI.ClusterParams params) {
    	this.addClusterElt(term);
		// The check also runs when the term was already present, since a repeated element does not
		// grow the set.
		if (this.getNbClusterElements() >= params.getMaxClusterElements()) {
	        this.setSaturated(threshold);
		}
    }

    /**
     * Merge pCluster2 with the current one. Acts only on the current cluster.
     * All cluster elements, internal links and external links of pCluster2 are added to the current cluster.
     * Old external links of pCluster2 which have both extremities in earlier pCluster2 or in the cluster
     * now are added as internal links of the cluster.
     * @param pCluster2
     */
    public Cluster merge (Cluster pCluster2, int threshold, ClusterBuilderAPI.ClusterParams params)
    {

        // merge cluster elements
        for (String element : pCluster2.clusterElements ) {
            // setTermType keeps an existing type, so for a term typed in both clusters this
            // cluster's type is kept.
            this.addClusterElt(element, threshold, params);
            this.setTermType(element, pCluster2.getTermType(element));
        }

        // merge internal links
        for (LinkInfo internalLink : pCluster2.getInternalLinks() ) {
            // Merged internal links still go through the antilink check and the internal-link
            // limit, so some may be left out and the merged cluster may become saturated.
            this.addInternalLink(internalLink, false, threshold, params);
        }

        // drop the current external links whose both extremities are now cluster elements
        if (this.externalLinks != null) {
            List<LinkInfo> keptExternalLinks = new ArrayList<LinkInfo>(this.externalLinks.size());
            for (LinkInfo externalLink : this.externalLinks) {
                if (!this.extremitiesAreInternal(externalLink)) {
                    keptExternalLinks.add(externalLink);
                }
            }
            this.externalLinks = keptExternalLinks;
        }

        // merge external links or get them in the internal links if both extremities are now cluster elements
        for (LinkInfo externalLink : pCluster2.getExternalLinks() ) {
            if (  this.clusterElements.contains(externalLink.getSourceTerm()) 
               && this.clusterElements.contains(externalLink.getTargetTerm()) ) {
            	this.addInternalLink(externalLink, false, threshold, params);
            }
            else {
            	// addExternalLink refuses links once the external limit is reached, so external
            	// links of pCluster2 beyond that limit are not kept.
            	this.addExternalLink(externalLink, threshold, params);
            }
        }
        return this;
    }

    /**
     * Check if term is a cluster element
     * @param term
     * @return
     */
    boolean isClusterElement(String term)
    {
        return this.clusterElements.contains(term);
    }
    
    /**
     * Counts the number of links (internal and external) in the merge of two clusters:
     * <ul>
     * <li>The internal links of both clusters are counted, plus one for the merging link.
     * <li>External links of the current cluster joining the two clusters are counted as internal,
     * the other ones as external.
     * <li>External links of the target cluster which have an extremity outside
     * both clusters are counted as external.
     * </ul> 
     * 
     * @param pClu2
     * @return a <code>LinkCount</code> structure
     * that contains the number of the internal and external links in the merged cluster
     */
    LinkCount countNbLinksAfterMerge (Cluster pClu2)
    {
        LinkCount linkCount = new LinkCount();
        
        int nbInternalLinksInUnion = 0;
        int nbExternalLinksInUnion = 0;
        // The 1 stands for the link that triggers the merge, which is in neither cluster's link
        // lists. A link of this cluster that joins the two clusters becomes internal after the
        // merge, so it is counted here as internal.
        nbInternalLinksInUnion = 1 + this.getNbInternalLinks() + pClu2.getNbInternalLinks();
        
        // count the other links of both clusters
        for (LinkInfo link : this.getExternalLinks())
        {
            String pS = link.getSourceTerm();
            String pT = link.getTargetTerm();
            if ((this.isClusterElement (pS) && pClu2.isClusterElement (pT) ||
                 this.isClusterElement (pT) && pClu2.isClusterElement (pS) )) 
            {
                // this would have now be internal links and would thus be counted
                // twice overall.
                nbInternalLinksInUnion ++;
            }
            else
            {
                nbExternalLinksInUnion ++;
            }
        }
        
        // Links of pClu2 with both extremities in the union are skipped here. They join the two
        // clusters and are already counted through this cluster's external links.
        for (LinkInfo link : pClu2.getExternalLinks())
        {
            String pS = link.getSourceTerm();
            String pT = link.getTargetTerm();
            if (    (!this.isClusterElement (pS) && !pClu2.isClusterElement (pS))
                 || (!this.isClusterElement (pT) && !pClu2.isClusterElement (pT))   )
            {
                nbExternalLinksInUnion ++;
            }
        }
        assert nbInternalLinksInUnion + nbExternalLinksInUnion == 1 + this.getNbLinks() + pClu2.getNbLinks();
        
        linkCount.nbInternalLinksInUnion = nbInternalLinksInUnion;
        linkCount.nbExternalLinksInUnion = nbExternalLinksInUnion;
        
        return linkCount;
    }
    
    /**
     * Name the cluster after its best connected element
     */
    public void computeName()
    {
        List<String> sortedClusterElements = new ArrayList<String>(clusterElements);
        // Ordering: more internal links first, then higher total link weight, then lexicographic
        // order, so the choice is deterministic among ties. A single-element list is not compared
        // at all; its only element becomes the name.
        Collections.sort (sortedClusterElements, new Comparator<String>()
        {
            public int compare (String pEle1, String pEle2)
            {
                // 1st: number of connected elements;
                int nbIntLinks1 = getNbAssoc (pEle1);
                int nbIntLinks2 = getNbAssoc (pEle2);
                if (nbIntLinks1 != nbIntLinks2) return nbIntLinks1 > nbIntLinks2 ? -1 : 1;
                // 2nd criterion: links weight
                int weight1 = getInternalAssocWeight (pEle1);
                int weight2 = getInternalAssocWeight (pEle2);
                if (weight1 != weight2) return weight1 > weight2 ? -1 : 1;
                // 3rd criterion: lexicographical order
                return pEle1.compareTo (pEle2);
            }
        });
        
        // The list must not be empty; get(0) throws on a cluster with no elements.
        String form = sortedClusterElements.get(0);
        this.setName(form);
    }
    
    // currently does nothing
    void sortClusterElements()
    {
    }
    
    public String getSeed() { return this.seed; }

    public void setSeed(String seed) { this.seed = seed; }
    
    int computeQualityValue() {
        // Example: 4 elements and 5 internal links give 5 - 4 + 2 = 3. Internal links forming a
        // tree (n elements, n - 1 links) give 1, and each extra link adds one.
        qualityValue = getNbInternalLinks() - getNbClusterElements() + 2;
        return this.qualityValue;
    }
    
    /**
     * Cluster statistics on a per term basis is recomputed through this
     * linear scan.
     * @return
     */
    public ClusterInfo toClusterInfo()
    {
        ClusterInfo clinfo = new ClusterInfo();
        clinfo.setName(this.getName());
        clinfo.setSaturated(this.isSaturated());
        clinfo.setThreshold(this.getSaturation());
        
        for (String term : this.getClusterElements()) {
            clinfo.setTermType(term, this.getTermType(term));
        }

        for (LinkInfo internalLink : this.getInternalLinks()) {
            clinfo.addInternalLinkSourceTerm(internalLink.getSourceTerm());
            clinfo.addInternalLinkTargetTerm(internalLink.getTargetTerm());
            clinfo.addInternalLinkValue(Integer.toString(internalLink.getiValue()));
        }
        
        for (LinkInfo externalLink : this.getExternalLinks()) {
            String srcTerm = externalLink.getSourceTerm();
            String trgTerm = externalLink.getTargetTerm();
            clinfo.addExternalLinkSourceTerm(srcTerm);
            clinfo.addExternalLinkTargetTerm(trgTerm);
            clinfo.addExternalLinkValue(Integer.toString(externalLink.getiValue()));
            // For each external term get external cluster
            String externalTerm = this.clusterElements.contains(trgTerm)? srcTerm : trgTerm;
            clinfo.setTermType(externalTerm, this.getTermType(externalTerm));
            // Requires addExternalTerm2ClusterName to have been called for every external term
            // first. Until the first such call the map is null.
            String externalClusterName = this.externalTerm2ClusterName.get(externalTerm);
            assert (externalClusterName!=null);
            clinfo.addExternalLinkTargetClusterName(externalClusterName);
        }
        
        return clinfo;
    }
    
 /**
  * Returns an SPSSML bean representation of a cluster.
  * <br/>Internal and external links are combined into two separate SPSSMLLexGroupBeans
  * indicating their role: INTERNAL_LINKS or EXTERNAL_LINKS
  * @return
  */
    public SPSSMLClusterBean toSpssml() {
        SPSSMLClusterBean clusterBean = new SPSSMLClusterBean();
        clusterBean.setName(this.getName());
        clusterBean.setSaturated(this.isSaturated());
        clusterBean.setThreshold(this.iSaturation);
        
        SPSSMLLexGroupBean internalLinks = new SPSSMLLexGroupBean();
        clusterBean.addLexGroup(internalLinks);
        // The internal-links group is always emitted, even when empty.
        internalLinks.setRole("INTERNAL_LINKS");
        internalLinks.setElem("tlnk");
        
        for (LinkInfo internalLink : this.getInternalLinks()) {
            SPSSMLTermLinkBean termLink = internalLink.toSpssml();
            internalLinks.addTlnk(termLink);
        }

        //only include externals tag if external links are present
        if (!this.getExternalLinks().isEmpty()) {
            SPSSMLLexGroupBean externalLinks = new SPSSMLLexGroupBean();
            clusterBean.addLexGroup(externalLinks);
            externalLinks.setRole("EXTERNAL_LINKS");
            externalLinks.setElem("tlnk");
            
            for (LinkInfo externalLink : this.getExternalLinks()) {
                SPSSMLTermLinkBean termLink = externalLink.toSpssml();
                externalLinks.addTlnk(termLink);
            }
        }
        return clusterBean;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(this.getName());
        sb.append(", ");
        sb.append(this.iSaturation);
        if (this.isSaturated()) sb.append(" SATURATED ");
        int i = 0;
        // Terms are sorted so that the output does not depend on HashSet iteration order.
        TreeSet<String> sortedTerms = new TreeSet<String>(this.clusterElements);
        sb.append( "\nTRM:"+sortedTerms.size()+":" );
        for (String term : sortedTerms)
        {
            if (i++ > 0) sb.append(", ");
            sb.append(term);
        }
        i = 0;
        sb.append( "\nINT:"+getInternalLinks().size()+":" );
        for (LinkInfo internalLink : this.getInternalLinks())
        {
            if (i++ > 0) sb.append(", ");
            sb.append(internalLink.toTriple());
        }
        i = 0;
        if (!this.getExternalLinks().isEmpty()) {
            sb.append( "\nEXT:"+getExternalLinks().size()+":" );
            for (LinkInfo externalLink : this.getExternalLinks())
            {
                if (i++ > 0) sb.append(", ");
                sb.append(externalLink.toTriple());
            }
        }
        sb.append("\n");
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * Number of cluster associates calculated as the number of internal
     * links the term takes part in
     * @param term a term taking part in an internal link
     * @return the number of associations
     */
    int getNbAssoc(String term) 
    {
    	// Both association maps are built together on first use. They are transient, so they are
    	// rebuilt after deserialization.
    	if (this.term2nbAssoc==null) computeTermAssocs();
    	// Unboxing fails for a term that takes part in no internal link, as the parameter doc
    	// requires.
    	return this.term2nbAssoc.get(term);
    }
 
    /**
     * Total weight of term relationships within the cluster
     * @param term a term taking part in an internal link
     * @return the total weight
     */
    int getInternalAssocWeight(String term) 
    {
    	if (this.term2nbAssoc==null) computeTermAssocs();
    	return this.term2internalAssocWeight.get(term);
    }

    /**
     * Filled by computeTermAssocs. A term with k internal links gets k here, and the sum of those
     * links' weights in term2internalAssocWeight.
     */
    private transient Map<String,Integer> term2nbAssoc; 
    private transient Map<String,Integer> term2internalAssocWeight;
    /**
     * Compute the two structures "term2nbAssoc" and "term2internalAssocWeight"
     */
    private void computeTermAssocs()
    {
		this.term2nbAssoc = new HashMap<String, Integer>();
		this.term2internalAssocWeight = new HashMap<String, Integer>();
		for (LinkInfo link : this.getInternalLinks()) 
    	{
    		String src = link.getSourceTerm();
    		String trg = link.getTargetTerm();
    		this.addNbAssoc(src);
    		this.addNbAssoc(trg);
    		this.addAssocWeight(src, link.getiValue());
    		this.addAssocWeight(trg, link.getiValue());
    	}
    }

 
    /**
     * Increment the number of associates of a term
     * @param term
     */
	 private void addNbAssoc(String term) {
    	Integer nbAssoc = this.term2nbAssoc.get(term);
    	if (nbAssoc==null) { 
    		this.term2nbAssoc.put(term, 1); 
    	}
    	else {
    		this.term2nbAssoc.put(term, nbAssoc + 1);
    	}
	}
    
	 /**
	  * Update the weight of term relationship within the cluster
	  * @param term
	  * @param iValue weight of the internal link
	  */
    private void addAssocWeight(String term, int iValue) {
    	Integer totiVal = this.term2internalAssocWeight.get(term);
    	if (totiVal==null) {
    		this.term2internalAssocWeight.put(term, iValue);
    	}
    	else {
    		this.term2internalAssocWeight.put(term, totiVal + iValue );
    	}
	}
    
    /**
     * Maps external term to external cluster to retrieve external cluster name.
     */
    protected Map<String,String> externalTerm2ClusterName;
    
    /**
     * Adds a mapping to externalTerm2ClusterName. The mapping is created on the 
     * first call; so that size is matched to the number of external links.
     * @param externalTerm
     * @param externalClusterName
     * @return
     */
    public String addExternalTerm2ClusterName(String externalTerm, String externalClusterName) {
    	if (this.externalTerm2ClusterName==null) {
    		// Sized from externalLinks, so at least one external link must exist before the first
    		// mapping is added. The return value is the previous cluster name for the term, or
    		// null if it had none.
    		this.externalTerm2ClusterName = new HashMap<String,String>(this.externalLinks.size());
    	}
    	return this.externalTerm2ClusterName.put(externalTerm, externalClusterName);
    }
    
    /**
     * Struct that contians the number of the internal and external links in the merged cluster.
     */
    class LinkCount
    {
        int nbInternalLinksInUnion = 0;
        int nbExternalLinksInUnion = 0;
    }
}
