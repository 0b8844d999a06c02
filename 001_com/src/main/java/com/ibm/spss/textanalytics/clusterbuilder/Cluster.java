/*
 * Holds a group of term elements, keyed by their form, plus two lists of links: internal ones,
 * with both ends in the cluster, and external ones, which reach other clusters. Each element
 * points back to its cluster, and belongsTo on that pointer decides whether a link is internal.
 * Clusters grow through addClusterElt, addInternalLink, addExternalLink and merge. Each of these
 * checks a limit from ClusterParams and marks the cluster saturated at the given threshold. After
 * building, sortClusterElements orders the elements by centrality so computeName can take the top
 * one; computeQualityValue scores the cluster, and the cluster is exported as ClusterInfo, SPSSML
 * beans or text.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;
import com.qualara.rosetta.spssml.SPSSMLClusterBean;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLTermLinkBean;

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
 * In the Term Link Graph, 
 * we call "cluster" the set of the connected terms (vertices) 
 * are connected by "internal" links, and their adjacent outgoing arcs can be either 
 *  - "internal" links (to the cluster), or 
 *  - "external" links (to terms outside of the cluster)
 *  
 *  
 * Oriented graph of terms/documents
 *
 */
public class Cluster
	{ 
	/**
	 * Elements are keyed by their form, so a later element with the same form replaces the earlier
	 * one.
	 */
	protected Map<String, ClusterElement> clusterElements;
	/**
	 * Filled only by sortClusterElements and null until then, so computeName needs that call
	 * first.
	 */
	protected List<ClusterElement> sortedClusterElements;

	/**
	 * Both link lists are created lazily and stay null while empty; the getters and counters turn
	 * null into an empty list or zero.
	 */
	protected List<ClusterLink> internalLinks; 
	protected List<ClusterLink> externalLinks;
	protected ClusterElement seed;

	/**
	 * Lowest positive threshold recorded so far; -1 means none yet.
	 */
	protected int iSaturation = -1;

	/**
	 * Stays -1 until computeQualityValue runs.
	 */
	protected int qualityValue = -1;

	protected boolean bSaturated = false;  // because one of the capacity of the cluster is saturated

	protected String name;
	
	public Cluster ( ) 
		{
		clusterElements = new HashMap<String, ClusterElement> ();
		}

	public String getName( )
		{
	 // With no explicit name, the result is whichever key the HashMap iterates first; an empty
	 // cluster throws NoSuchElementException here.
	 if ( name == null)
		 return getTerms().iterator().next() ;
		return name; 
		}
	
	public int getQualityValue ()
		{
		return qualityValue;
		}
	public void setName( String name ) 
		{
		this.name = name;
		}

	public ClusterElement getOrCreate( String term )
		{
		ClusterElement target = clusterElements.get(term);
		if ( target == null )
			{
			target = new ClusterElement_Term (term);
			clusterElements.put(term, target);
			}
		return target;
		}

	/**
	 * Returns a copy, so callers cannot change the map through it, while getTerms below returns
	 * the live key view.
	 */
	public	Set<ClusterElement>	getClusterElements () { return new HashSet<ClusterElement>(clusterElements.values()); }

	public Set<String> getTerms () { return clusterElements.keySet(); }


	/**
	 * When bIncrement is true, each endpoint's association count rises by one and its weight by
	 * the link value, which feeds centrality sorting. The cluster is then saturated once its
	 * internal link count reaches getMaxInternalLinks.
	 */
	public void addInternalLink (
			ClusterLink link, 
			boolean bIncrement,
			int threshold,
			ClusterBuilderAPI.ClusterParams params
			)
			{
		if ( internalLinks == null) internalLinks = new ArrayList<ClusterLink>();
		internalLinks.add(link);
		if ( bIncrement)
			{
			ClusterElement pSourceClusterEle = link.getSrc();
			assert ( pSourceClusterEle != null);
			pSourceClusterEle.incrementInternalAssoc(link.getiValue());
			ClusterElement pTargetClusterEle = link.getTrg();
			assert ( pTargetClusterEle != null);
			pTargetClusterEle.incrementInternalAssoc(link.getiValue());
			}
		setSaturation(threshold);
		
		if ( getNbInternalLinks() >= params.getMaxInternalLinks()) 
			{
			setSaturated (threshold);
			}
		}
	
	public int getNbInternalLinks () { return internalLinks == null ? 0 : internalLinks.size(); }
	public int getNbExternalLinks () { return externalLinks == null ? 0 : externalLinks.size(); }
	public int getNbLinks () { return getNbInternalLinks() + getNbExternalLinks(); }

	public int getNbClusterElements () { return clusterElements.size(); }

	List<ClusterLink> getExternalLinks () {
		return externalLinks == null ? Collections.<ClusterLink>emptyList() : externalLinks; 
	}

	List<ClusterLink> getInternalLinks () {
		return internalLinks == null ? Collections.<ClusterLink>emptyList() : internalLinks; 
	}

	public void setSaturation( int iValue )
		{ 
		// Keeps the smallest positive threshold: starting from -1, setSaturation(5) stores 5, then
		// 7 is ignored and 3 replaces it. A stored value of zero or below is always overwritten.
		if ( iValue >= iSaturation && iSaturation > 0) return;
		iSaturation = iValue;
		}



	public int getSaturation( ) { return iSaturation; }

	public void setSaturated (
			int threshold
			)
		{
		// Only the first call takes effect; later calls change neither the flag nor the threshold.
		if ( bSaturated ) return;
		setSaturation (threshold);
		bSaturated = true;
		}
	public boolean isSaturated () { return bSaturated; }

	public void addExternalLink (
			ClusterLink pLink, 
			int threshold,
			ClusterBuilderAPI.ClusterParams params
			)
		{
		assert ( ! this.extremitiesAreInternal(pLink));
		assert ( getNbExternalLinks() < params.getMaxExternalLinks());
		// Once the limit is reached, further links are dropped silently. The link that reaches it
		// is kept and saturates the cluster: with a maximum of 3, the third link sets bSaturated.
		if ( getNbExternalLinks() >= params.getMaxExternalLinks()) return;
		if ( externalLinks == null) externalLinks = new ArrayList<ClusterLink>();
		externalLinks.add(pLink);
		if ( getNbExternalLinks() >= params.getMaxExternalLinks()) 
			setSaturated(threshold);
		}

	public void addExternalLinkToCluster (
			Cluster pCluster2,
			ClusterLink pLink, 
			ClusterBuilderAPI.ClusterParams params
			)
		{
		// One link object is registered in both clusters, with the link's getZeroCentValue as
		// threshold; the saturation checks after the two calls have no further effect once
		// setSaturated has run.
		int threshold = pLink.getZeroCentValue();
		this.   addExternalLink(pLink, threshold, params);
		pCluster2.addExternalLink(pLink, threshold, params);
		if ( getNbExternalLinks() >= params.getMaxExternalLinks()) 
			setSaturated(threshold);
		if ( pCluster2.getNbExternalLinks() >= params.getMaxExternalLinks()) 
			pCluster2.setSaturated(threshold);
		}

	private boolean extremitiesAreInternal ( ClusterLink pLink ) 
		{
		ClusterElement pSourceClusterEle = pLink.getSrc();
		ClusterElement pTargetClusterEle = pLink.getTrg();
		assert ( pSourceClusterEle != null && pTargetClusterEle != null);
		// Internal means both endpoints currently point to this cluster.
		return pSourceClusterEle.belongsTo (this) && pTargetClusterEle.belongsTo (this); 
		}

	public void addClusterElt (ClusterElement pEle)
		{
		// belongsTo tests the back-pointer set next, so an element counts as a member only after
		// this call.
		clusterElements .put (pEle.getForm(), pEle);
		pEle.setCluster(this);
		}
	
	public void addClusterElt (
			ClusterElement pEle, 
			int threshold,
			ClusterBuilderAPI.ClusterParams params
			)
		{
		addClusterElt (pEle);
		// The element is added even when this reaches the maximum; the cluster is only marked
		// saturated.
		if ( getNbClusterElements() >= params.getMaxClusterElements()) 
			setSaturated(threshold);
		}

	public Cluster merge (
			Cluster pCluster2, 
			int threshold,
			ClusterBuilderAPI.ClusterParams params)
		{
		// Elements move first so that belongsTo(this) below already sees pCluster2's elements as
		// members, which turns links joining the two clusters into internal links.
		for (ClusterElement element : pCluster2.clusterElements.values())
			{
			addClusterElt (element, threshold, params);
			}
		for ( ClusterLink internalLink : pCluster2.getInternalLinks()	) 
			{
			// Passing false leaves the endpoints' association counts unchanged for links taken
			// over from pCluster2.
			addInternalLink (internalLink, false, threshold, params);
			}
		for ( ClusterLink externalLink : pCluster2.getExternalLinks()	) 
			{
			ClusterElement pS = externalLink.getSrc();
			ClusterElement pT = externalLink.getTrg();
			if ( pS.belongsTo(this) && pT.belongsTo(this))
				addInternalLink (externalLink, false, threshold, params);
			else
				addExternalLink (externalLink, threshold, params);
			}
		// pCluster2 keeps its own map and lists; only its elements' back-pointers now refer to
		// this.
		return this;
		}

		/**
		 * Pair of counts returned by countNbLinksAfterMerge.
		 */
		class LinkCount {
			int nbInternalLinksInUnion = 0;
			int nbExternalLinksInUnion = 0;			
		}
			
	/**
	 * Predicts the link counts of a merge without changing either cluster. Say this has 2 internal
	 * and 2 external links, one of them to pClu2, and pClu2 has 1 internal link plus that shared
	 * one: internal = 1 + 2 + 1 + 1 = 5, external = 1, and pClu2's copy of the shared link is
	 * skipped.
	 */
	LinkCount countNbLinksAfterMerge (Cluster pClu2 )
		{
		LinkCount linkCount = new LinkCount();
		// virtual count method

		int nbInternalLinksInUnion = 0;
		int nbExternalLinksInUnion = 0;
		// 0. the internal links

		nbInternalLinksInUnion = ( 1 );  // 1per merging operation (pivot)
		nbInternalLinksInUnion += ( getNbInternalLinks() );
		nbInternalLinksInUnion += ( pClu2.getNbInternalLinks() );

		// 1) the extlinks that are connected to this (not already counted)

		for ( ClusterLink link : getExternalLinks() )
			{
			ClusterElement pS = link.getSrc();
			ClusterElement pT = link.getTrg();
			if (   // it should not be counted again
					pS.belongsTo(this) && pT.belongsTo(pClu2) // is an IntLink
				  ||	
			   pS.belongsTo(pClu2) && pT.belongsTo(this) // is an IntLink
				  )
				{
				nbInternalLinksInUnion++;
				}
			else
				  nbExternalLinksInUnion++;
			}
		// 2) the extlinks that are connected to pClu2 (not already counted)

		for ( ClusterLink link : pClu2.getExternalLinks() )
			{
			ClusterElement pS = link.getSrc();
			ClusterElement pT = link.getTrg();
			if (   // it has been counted by the previous procedure
					   ( pS.belongsTo(this) || pS.belongsTo(pClu2) )
					&& ( pT.belongsTo(this) || pT.belongsTo(pClu2) )
			  )
				{
				// nothing 
				}
			else
				  nbExternalLinksInUnion++;
			}
		assert ( ( nbInternalLinksInUnion + nbExternalLinksInUnion) 
					== (1 + getNbLinks() + pClu2.getNbLinks()) );
		linkCount.nbInternalLinksInUnion = nbInternalLinksInUnion;
		linkCount.nbExternalLinksInUnion = nbExternalLinksInUnion;
		return linkCount;
		}



	public			void		computeName ( )
		{
		// Requires sortClusterElements first and fails on an empty cluster; the most central
		// element gives the name.
		String form = sortedClusterElements.get(0).getForm();
		setName(form);
		}

	void 	sortClusterElements ( ) 
		{
		// Builds a fresh snapshot; later changes to clusterElements show up only after another
		// call.
		sortedClusterElements = new ArrayList<ClusterElement> ( getNbClusterElements());
		sortedClusterElements. addAll ( clusterElements.values());
		Collections.sort (sortedClusterElements, ClusterElement.BY_DECREASING_CENTRALITY); 
		} 

	public			ClusterElement		getSeed ( ) { return seed; }

	public void		setSeed ( ClusterElement seed ) { this.seed = seed;	}

	int 	computeQualityValue( )
		{
		// Internal links minus elements plus two: 4 elements joined by 3 links score 1, and each
		// further internal link adds 1.
		qualityValue = getNbInternalLinks() - getNbClusterElements() + 2 ;
		return qualityValue;
		}


	/**
	 * Stores every term with a null type, and each link as source form, target form and value
	 * string; external links also carry their target element's cluster name. Unlike toClusterInfo,
	 * saturation and threshold are not stored.
	 */
	public			ClusterInfo		wrapForStorage ( )
		{
		ClusterInfo clusterInfo = new ClusterInfo();
		clusterInfo.setName(getName());

			for ( String term : getTerms())
				clusterInfo.setTermType( term, null); // terms are the keys of the term-to-type map (no type known here)
			
			for (  ClusterLink internalLink : getInternalLinks())
				{  
				ClusterElement srcEl = internalLink.getSrc();
				clusterInfo.addInternalLinkSourceTerm( srcEl.getForm());
				ClusterElement trgEl = internalLink.getTrg();
				clusterInfo.addInternalLinkTargetTerm( trgEl.getForm());
				int value = internalLink.getiValue();
				clusterInfo.addInternalLinkValue( Integer.toString(value));
				}
			for ( ClusterLink externalLink : getExternalLinks())
				{
				ClusterElement srcEl = externalLink.getSrc();
				srcEl.getCluster().getName();
				ClusterElement trgEl = externalLink.getTrg();
				String trgClusterName = trgEl.getCluster().getName();
				
				clusterInfo.addExternalLinkSourceTerm( srcEl.getForm());
				clusterInfo.addExternalLinkTargetTerm( trgEl.getForm());
				clusterInfo.addExternalLinkTargetClusterName( trgClusterName);
				clusterInfo.addExternalLinkValue( Integer.toString(externalLink.getiValue()));
				}
		return clusterInfo;
		}

	private String makeClusterNamePairKey (String srcClusterName, String trgClusterName)
		{
		String globalKey = srcClusterName.compareTo(trgClusterName) < 0 
						? trgClusterName + srcClusterName : srcClusterName + trgClusterName;
		return globalKey;
		}

	public static final Comparator<Cluster> BY_DESCENDING_QUALITY = new Comparator<Cluster> ()
			{
			public int compare (Cluster o1, Cluster o2)
				{
				// Higher quality sorts first; clusters never scored count as -1.
				return o2.qualityValue - o1.qualityValue;
				}
			};




	/**
	 * Stores the saturation flag and threshold but no term list. Each external target element must
	 * have a cluster, since its name is read.
	 */
	public ClusterInfo	toClusterInfo ()
		{
		ClusterInfo clinfo = new ClusterInfo();
		clinfo.setName( getName());
		clinfo.setSaturated( isSaturated());
		clinfo.setThreshold(getSaturation());

		for (  ClusterLink internalLink : getInternalLinks())
			{  
			clinfo.addInternalLinkSourceTerm (  internalLink.getSrc().getForm());
			clinfo.addInternalLinkTargetTerm (  internalLink.getTrg().getForm());
			clinfo.addInternalLinkValue (Integer.toString(internalLink.getiValue()));
			}
		for ( ClusterLink  externalLink : getExternalLinks())
			{
			clinfo.addExternalLinkSourceTerm	( externalLink.getSrc().getForm());
			clinfo.addExternalLinkTargetTerm	( externalLink.getTrg().getForm());
			clinfo.addExternalLinkValue (Integer.toString(externalLink.getiValue()));
			clinfo.addExternalLinkTargetClusterName	( externalLink.getTrg().getCluster().getName());
			}
		return clinfo;
		}
	
	public SPSSMLClusterBean toSpssml ()
		{
		SPSSMLClusterBean clusterBean = new SPSSMLClusterBean ();
		clusterBean.setName(getName());
		clusterBean.setSaturated(isSaturated());
		clusterBean.setThreshold(iSaturation);
		
  	// The internal group is always emitted, even when empty, while the external group appears only
  	// when there are external links.
  	SPSSMLLexGroupBean internalLinks = new SPSSMLLexGroupBean ();
  	clusterBean.addLexGroup (internalLinks);
		internalLinks.setRole("INTERNAL_LINKS");
		internalLinks.setElem("tlnk");
		for ( ClusterLink internalLink : getInternalLinks())
			{			
			SPSSMLTermLinkBean termLink = internalLink.toSpssml ();
			internalLinks.addTlnk(termLink);
			}
		if ( !getExternalLinks().isEmpty())
			{
	  	SPSSMLLexGroupBean externalLinks = new SPSSMLLexGroupBean ();
	  	clusterBean.addLexGroup (externalLinks);
			externalLinks.setRole("EXTERNAL_LINKS");
			externalLinks.setElem("tlnk");
			for ( ClusterLink externalLink : getExternalLinks())
				{			
				SPSSMLTermLinkBean termLink = externalLink.toSpssml ();
				externalLinks.addTlnk(termLink);
				}
			}
		return clusterBean;
		}

	
	/**
	 * Text form: the name and threshold, then the terms sorted alphabetically through a TreeSet
	 * for stable output, the internal links, and the external links only when there are any.
	 */
	@Override public String toString ( )
		{
		StringBuilder sb = new StringBuilder ();
	  sb.append ("{");
		sb.append(getName());
		sb.append(", ");
		sb.append(iSaturation);
		if (isSaturated()) sb.append (" SATURATED ");
		int i = 0;
		TreeSet<String> sortedTerms = new TreeSet<String> (clusterElements.keySet() );
		sb.append("\nTRM:"+ (sortedTerms.size()) + ":" );
		for (String term : sortedTerms)
			{
			if (i++ > 0) sb.append(", ");
			sb.append(term);
		  }
		i = 0;
		sb.append("\nINT:" + getInternalLinks().size() + ":" );
		for (  ClusterLink internalLink : getInternalLinks())
			{  if (i++ > 0) sb.append(", ");
			sb.append( internalLink);
			}
		i = 0;
		if ( ! getExternalLinks().isEmpty())
			{
			sb.append("\nEXT:"  + getExternalLinks().size() + ":");
			for ( ClusterLink externalLink : getExternalLinks())
				{  if (i++ > 0) sb.append(", ");
				sb.append(externalLink);
				}
			}
		sb.append("\n");
		sb.append("}");
		return sb.toString();
		}

	}
