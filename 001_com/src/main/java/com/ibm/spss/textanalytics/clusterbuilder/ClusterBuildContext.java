/*
 * Bundles what a cluster build needs: repository path, link reader, cluster parameters, language
 * and an optional set of top concepts. The repository constructors open a Lucene link reader at
 * once and may throw StorageException. The no-argument form leaves repository and reader null for
 * the setters to fill.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;

import java.util.Set;

public class ClusterBuildContext 
	{
	private String repository = null;
	private LinkReader termLinkReader = null;
	private ClusterBuilderAPI.ClusterParams params = null;
	/**
	 * English unless a constructor or setLanguage changes it.
	 */
	private Language language = Language.en;
	/**
	 * Null unless set through setTopMostConcepts.
	 */
	private Set<String> topMostConcepts = null;
	
	public ClusterBuildContext ( ) 
		{
		params = new ClusterBuilderAPI.ClusterParams ();
		}
	
	/**
	 * @param repository
	 * @throws StorageException 
	 */
	public ClusterBuildContext (
			String repository
			) throws StorageException
		{
		this.repository  	= repository;
		this.params 			= new ClusterBuilderAPI.ClusterParams ();
		// Opens the reader on the store named "link".
		this.termLinkReader = new LinkReaderLucene (repository, "link");
		}

	/**
	 * @param repository
	 * @param params
	 * @throws StorageException 
	 */
	public ClusterBuildContext (
			String repository,
			ClusterBuilderAPI.ClusterParams params
			) throws StorageException
		{
		// The chained constructor first opens the default "link" reader, which is then replaced by
		// one on the store named in params.
		this (repository);
		this.params = params;
		this.termLinkReader = new LinkReaderLucene (repository, params.getLinkStoreName());
		}

	/**
	 * @param repository
	 * @param lang
	 * @throws StorageException 
	 */
	public ClusterBuildContext (
			String repository,
			Language lang
			) throws StorageException
		{
		this (repository);
		// Parameters stay at their defaults; only the language differs from the one-argument form.
		this.params = new ClusterBuilderAPI.ClusterParams ();
		this.language = lang;
		}
	
	
	public LinkReader		getTermLinkReader ( ) { return termLinkReader; }
	public void	setTermLinkReader ( LinkReader termLinkReader ) { this.termLinkReader = termLinkReader; }
	public String getRepository () { return repository; }
	public ClusterBuilderAPI.ClusterParams	getParams () { return params; }

	public Language		getLanguage () { return language; }
	public void	setLanguage ( Language language ) { this.language = language; }


	public	void setRepository ( String repository ) { this.repository = repository; }
	public	void setParams (ClusterBuilderAPI.ClusterParams params) { this.params = params; }

	public Set<String> getTopMostConcepts ( )  { return topMostConcepts; }
	public void setTopMostConcepts ( Set<String> topMostConcepts )  { this.topMostConcepts = topMostConcepts; }
	
	}
