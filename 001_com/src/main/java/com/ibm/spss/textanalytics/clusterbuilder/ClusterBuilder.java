package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
public class ClusterBuilder
	{
public Clusters	createClusters(
		List<LinkInfo> sortedCoocLinks, 
		ClusterBuilderAPI.ClusterParams params
		)
	{
	return 	createClusters( sortedCoocLinks, params,	false //sortClusters 
			);
	}

	Clusters	links2ClusterLinks_LITE (
			List<LinkInfo> sortedCoocLinks, 
			List<ClusterLink> clusterLinks_OUT 
			)
		{
		Map<String, ClusterElement> term2clusterEl = 
				new HashMap<String, ClusterElement>();
		Clusters clusters = new Clusters ();
		for (LinkInfo link : sortedCoocLinks)
			{
			String sourceTerm = link.getSourceTerm();
			ClusterElement srcEl = term2clusterEl.get(sourceTerm);
			if ( srcEl == null )
				{
				srcEl = new ClusterElement_Term (sourceTerm);
				clusters.create (srcEl);
				term2clusterEl.put(sourceTerm, srcEl);
				}
			else
				srcEl = term2clusterEl.get(sourceTerm);
			String targetTerm = link.getTargetTerm();
			ClusterElement trgEl = term2clusterEl.get(targetTerm);
			if ( trgEl == null )
				{
				trgEl = new ClusterElement_Term (targetTerm);
				clusters.create (trgEl);
				term2clusterEl.put(targetTerm, trgEl);
				}
			else
				trgEl = term2clusterEl.get(targetTerm);

			ClusterLink clusterLink = new ClusterLink (srcEl, trgEl);
			clusterLink.setiValue(link.getiValue());
			clusterLinks_OUT.add(clusterLink);
			}
		return clusters;
		}

		Clusters createClusters (
				List<LinkInfo> sortedCoocLinks, 
				ClusterBuilderAPI.ClusterParams params,
				boolean sortClusters
				)
		{
		int nbClustered = 0;
		int nbUnClustered = 0;
		int nbCandidates = 0;
		
				float minLinkValue = params.getMinLinkValue();

				boolean bSorted = true;
				int maxClusterizedElements = 2 * sortedCoocLinks.size();
				List<ClusterLink> clusterLinks = new ArrayList<ClusterLink>(); 

				// STEP CLUSTER
				Clusters clusters = links2ClusterLinks_LITE (sortedCoocLinks, clusterLinks);
				cluster( clusterLinks, clusters, params);

				int nbClusters = clusters.size();
				// STEP SORT SMALL CLUSTER ELEMENTS, and sort clusters themselves
				if ( sortClusters ) 
					{
					nbClustered = clusters.sortNodes(
							 params ) ;
					nbClusters = clusters.size();
				return clusters;
				}
				else
					{
					Clusters filtered = new Clusters (clusters.size());
					for (Cluster cluster : clusters .nodeList)
						{
						if ( cluster.getNbClusterElements() >= params.getMinClusterElements())
							filtered .add (cluster);
						}
					return filtered;
					}		
	 }


	/**
		 * @param coocLinks
		 * @param clustersTable
		 * @param params
		 */
		void cluster(
				List<ClusterLink> coocLinks, 
				Clusters clustersTable,
				ClusterBuilderAPI.ClusterParams params 
				)
			{
			for (  ClusterLink link : coocLinks )
				{
				ClusterElement src = link.getSrc();
				ClusterElement trg = link.getTrg();
				Cluster clSrc = src.getCluster();
				Cluster clTrg = trg.getCluster();
				
				if ( clSrc == null) clSrc = clustersTable.create (src);
				if ( clTrg == null) clTrg = clustersTable.create (trg);

				if (     ( clSrc == null)
						 ||
						 ( clTrg == null )
						) 
					{ /* cluster is saturated, do nothing */ }
				else
					{ assert (  clSrc != null && clTrg != null );
					if (   clSrc == clTrg  // the link is internal
					   )
						{ if ( clSrc.isSaturated())
							{ }
						else
							clSrc.addInternalLink (link, true, link.getZeroCentValue(), params);
						}
					else // the link joins external terms: external link, or merging
						{
						if ( clustersTable.weCanMerge (clSrc, clTrg, params) ) // merge or de-externalize
							{
							clustersTable.merge (clSrc, clTrg, link.getZeroCentValue(), params );
							clTrg = null;
							clSrc.addInternalLink (link, true, link.getZeroCentValue(), params);
							assert ( clSrc.getNbInternalLinks() <= params.getMaxInternalLinks());
							assert ( clSrc.getNbExternalLinks() <= params.getMaxExternalLinks());
							}
						else    // externalize the link
							{
							// 1. saturate the biggest 
							Cluster pClu = clSrc;
							if ( clTrg.getNbClusterElements() > clSrc.getNbClusterElements())
								pClu = clTrg;
							pClu.setSaturated (link.getZeroCentValue());
							// 2. Record the external Link
							if ( clSrc.getNbExternalLinks() < params.getMaxExternalLinks()
									&&
									clTrg.getNbExternalLinks() < params.getMaxExternalLinks()
									) // Option MAX LINKS
								clSrc.addExternalLinkToCluster (clTrg, link, params);
							assert ( clSrc.getNbExternalLinks() <= params.getMaxExternalLinks());
							assert ( clTrg.getNbExternalLinks() <= params.getMaxExternalLinks());
							}
						}
					}
				}
			}

	}
