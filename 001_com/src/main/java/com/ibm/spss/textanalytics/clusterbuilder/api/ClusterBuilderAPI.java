/*
 * Declares the calls that build concept clusters for a model, page through the built clusters in a
 * chosen order, and delete them, along with three nested value classes that carry their inputs and
 * outputs. ClusterParams holds the build settings and can be copied, read from and written to both
 * Properties and JSONObject form. Its anti-links are kept as a map keyed on the greater of each
 * term pair and are flattened into an alternating term list for every copy and serialization.
 * ClusterSortConfig holds the sort field and order passed to getClusters, and BuildClustersResult
 * carries the count returned by buildClusters.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.DescriptorFilter;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.utils.JSONUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Application programming interface (API) for working with concept clusters of a model:
 * <ul>
 * <li>build clusters (groups) of concepts from a model</li>
 * <li>retrieve information on the built clusters</li>
 * <li>sort clusters on various criteria</li>
 * <li>delete built clusters</li>
 * </ul>
 *
 */
public interface ClusterBuilderAPI
{

	/**
	 * This class lists all available parameters that can be specified
	 * when clusters are built on a model:
	 */
	public static class ClusterParams implements JSONable, DescriptorFilter
	{
		/**
		 * Prints the type names, the anti-link map and the flat term set, but not linkType,
		 * linkStoreName, iPercentageTopConcepts or iTopNSimilaritySupportDeciles.
		 */
		@Override
		public String toString()
		{
			return "ClusterParams [allowedTypeNames=" + allowedTypeNames + ", useDisk=" + useDisk
					+ ", iNbTopConcepts=" + iNbTopConcepts + ", iMaxClusters=" + iMaxClusters
					+ ", iMaxClusterElements=" + iMaxClusterElements + ", iMinClusterElements="
					+ iMinClusterElements + ", iMaxInternalLinks=" + iMaxInternalLinks
					+ ", iMaxExternalLinks=" + iMaxExternalLinks + ", iMinLinkValue="
					+ iMinLinkValue + ", language=" + language + ", antilinks=" + antilinks
					+ ", antilinkedTerms=" + antilinkedTerms + "]";
		}

		/**
		 * Type names checked by isAllowedTypeName; written as a JSON array by toJSONObject and as
		 * one comma-joined string by toProperties.
		 */
		private Set<String>					allowedTypeNames		= new HashSet<String>();

		/**
		 * Written and read as a Boolean in JSON and as "true"/"false" text in Properties.
		 */
		private boolean						useDisk					= true;

		/**
		 * @see LinkType, default: HAS_COOC 
		 */
		LinkType							linkType				= LinkType.HAS_COOC;

		/**
		 * Name of the link store by which the link information can be found, default is "sorted_cooc_link"
		 * @see getLinkStoreName()
		 */
		String								linkStoreName			= "sorted_cooc_link";		
		/**
		 * Maximum number of top concepts, default: -1 (unlimited). 
		 */
		int									iNbTopConcepts			= -1;								// unlimited
		/**
		 * Maximum number of clusters, default: 500
		 */
		int									iMaxClusters			= 500;
		/**
		 * Maximum number of elements per cluster, default: 10
		 */
		int									iMaxClusterElements		= 10;
		/**
		 * Minimum number of elements per cluster, default: 3
		 */
		int									iMinClusterElements		= 3;

		/**
		 * Upper limit of the internal links, default: 20
		 */
		int									iMaxInternalLinks		= 20;
		/**
		 * Upper limit of the external links, default: 20
		 */
		int									iMaxExternalLinks		= 20;

		/**
		 * Percentage (value between 1 and 100) of top concepts, default: 100
		 */
		int									iPercentageTopConcepts	= 100;

		/**
		 * Minimum link value, default: 20
		 */
		int									iMinLinkValue			= 20;

		/**
		 * Number of top deciles of similarity support, default: 2
		 */
		int									iTopNSimilaritySupportDeciles	= 2;

		/**
		 * @see Language
		 */
		private Language					language				= Language.en;

		/**
		 * Anti-links among terms, each pair stored under the greater term. Anti-linked terms should not appear together in a cluster
		 */
		private Map<String, Set<String>>	antilinks				= new HashMap<String, Set<String>>();

		/**
		 * Every term ever passed to addAntiLink, in either role; it is never written out itself
		 * and is rebuilt only by the addAntiLink calls made while reading pairs back.
		 */
		private Set<String>					antilinkedTerms			= new HashSet<String>();

		/**
		 * Keeps every field at its declared default.
		 */
		public ClusterParams(){}

		/**
		 * Copies every setting, but into fresh collections: type names are added to this
		 * instance's own set, and anti-links are replayed through addAntiLink so the map and term
		 * set are rebuilt rather than shared.
		 */
		public ClusterParams(ClusterParams params)
		{
			iNbTopConcepts = params.iNbTopConcepts;
			allowedTypeNames.addAll(params.allowedTypeNames);

			// The flat list alternates key term and linked term; each loop pass consumes two
			// entries, one through the i++ inside the body and one through the loop's own i++, so
			// [b, a, d, c] adds (b,a) then (d,c).
			List<String> antilinkList = params.getAntilinkPairs();
			String srcTerm, trgTerm;
			for (int i = 0; i < antilinkList.size(); i++)
			{
				srcTerm = antilinkList.get(i++);
				// On an odd-length list the last term has no partner and is dropped.
				if (i < antilinkList.size())
				{
					trgTerm = antilinkList.get(i);
					addAntiLink(srcTerm, trgTerm);
				}
			}
			iPercentageTopConcepts = params.iPercentageTopConcepts;
			iMaxClusters = params.iMaxClusters;
			iMaxClusterElements = params.iMaxClusterElements;
			iMinClusterElements = params.iMinClusterElements;
			iMaxInternalLinks = params.iMaxInternalLinks;
			iMaxExternalLinks = params.iMaxExternalLinks;
			iMinLinkValue = params.iMinLinkValue;
			language = params.language;
			useDisk = params.useDisk;
			linkType = params.linkType;
			linkStoreName = params.linkStoreName;
			iTopNSimilaritySupportDeciles = params.iTopNSimilaritySupportDeciles;
		}

		/**
		 * Only keys present in props override the defaults; a non-numeric int value throws
		 * NumberFormatException, and an unknown language or linkType name throws
		 * IllegalArgumentException from valueOf.
		 */
		@SuppressWarnings("boxing") public ClusterParams(Properties props)
		{
			super();
			String value = props.getProperty("allowedTypeNames");
			if (value != null)
			{
				allowedTypeNames = new HashSet<String>();
				// Replaces the default set with the comma-split values; an empty value splits into
				// one empty string, so an empty set written by toProperties reads back holding "".
				for (String s : value.split(",")) {
					allowedTypeNames.add(s);
				}
			}

			value = props.getProperty("antilinks");
			if (value != null)
			{
				List<String> antilinkList = new ArrayList<String>();
				// Same comma format that toProperties writes, so terms containing a comma do not
				// survive a round trip.
				for (String s : value.split(",")) {
					antilinkList.add(s);
				}
				String srcTerm, trgTerm;
				for (int i = 0; i < antilinkList.size(); i++)
				{
					srcTerm = antilinkList.get(i++);
					if (i < antilinkList.size())
					{
						trgTerm = antilinkList.get(i);
						addAntiLink(srcTerm, trgTerm);
					}
				}
			}

			if ((value = props.getProperty("iNbTopConcepts")) != null) {
				iNbTopConcepts = Integer.parseInt(value);
			}

			if ((value = props.getProperty("iPercentageTopConcepts")) != null) {
				iPercentageTopConcepts = Integer.parseInt(value);
			}

			if ((value = props.getProperty("iMaxClusters")) != null) {
				iMaxClusters = Integer.parseInt(value);
			}

			if ((value = props.getProperty("iMaxClusterElements")) != null) {
				iMaxClusterElements = Integer.parseInt(value);
			}

			if ((value = props.getProperty("iMinClusterElements")) != null) {
				iMinClusterElements = Integer.parseInt(value);
			}

			if ((value = props.getProperty("iMaxInternalLinks")) != null) {
				iMaxInternalLinks = Integer.parseInt(value);
			}

			if ((value = props.getProperty("iMaxExternalLinks")) != null) {
				iMaxExternalLinks = Integer.parseInt(value);
			}

			if ((value = props.getProperty("iMinLinkValue")) != null) {
				iMinLinkValue = Integer.parseInt(value);
			}

			if ((value = props.getProperty("language")) != null) {
				language = Language.valueOf(value);
			}

			if ((value = props.getProperty("useDisk")) != null) {
				// Any text other than "true" (case ignored) gives false.
				useDisk = Boolean.parseBoolean(value);
			}

			if ((value = props.getProperty("iTopNSimilaritySupportDeciles")) != null) {
				iTopNSimilaritySupportDeciles = Integer.parseInt(value);
			}

			if ((value = props.getProperty("linkType")) != null) {
				linkType = LinkType.valueOf(value);
			}

			if ((value = props.getProperty("linkStoreName")) != null) {
				linkStoreName = value;
			}
		}

		/**
		 * Unlike the Properties form, allowedTypeNames, language and useDisk must be present: a
		 * missing array fails at the loop, a missing language fails in valueOf, and a missing
		 * useDisk fails when unboxed.
		 */
		public ClusterParams(JSONObject props)
		{
			super();
			JSONArray array = (JSONArray) props.get("allowedTypeNames");
			for (Object item : array)
			{
				allowedTypeNames.add((String) item);
			}

			// Anti-links are optional here and are paired exactly as in the copy constructor.
			if ((array = (JSONArray) props.get("antilinks")) != null)
			{
				String srcTerm, trgTerm;
				for (int i = 0; i < array.size(); i++)
				{
					srcTerm = (String) array.get(i++);
					if (i < array.size())
					{
						trgTerm = (String) array.get(i);
						addAntiLink(srcTerm, trgTerm);
					}
				}
			}

			iPercentageTopConcepts = JSONUtils.getInt(props, "iPercentageTopConcepts");
			iNbTopConcepts = JSONUtils.getInt(props, "iNbTopConcepts");
			iMaxClusters = JSONUtils.getInt(props, "iMaxClusters");
			iMaxClusterElements = JSONUtils.getInt(props, "iMaxClusterElements");
			iMinClusterElements = JSONUtils.getInt(props, "iMinClusterElements");
			iMaxInternalLinks = JSONUtils.getInt(props, "iMaxInternalLinks");
			iMaxExternalLinks = JSONUtils.getInt(props, "iMaxExternalLinks");
			iMinLinkValue = JSONUtils.getInt(props, "iMinLinkValue");

			iTopNSimilaritySupportDeciles = JSONUtils.getInt(props, "iTopNSimilaritySupportDeciles");
			// linkType and linkStoreName keep their defaults when absent.
			if (props.get("linkType") != null)
				linkType = LinkType.valueOf((String) props.get("linkType"));
			if (props.get("linkStoreName") != null)
				linkStoreName = (String) props.get("linkStoreName");

			language = Language.valueOf((String) props.get("language"));
			useDisk = (Boolean) props.get("useDisk");
		}

		public LinkType getLinkType()
		{
			return linkType;
		}

		public void setLinkType(LinkType linkType)
		{
			this.linkType = linkType;
		}

		public String getLinkStoreName() {
			return linkStoreName;
		}

		public void setLinkStoreName(String linkStoreName) {
			this.linkStoreName = linkStoreName;
		}

		/**
		 * Set up the anti-link relationship between 2 tokens of concepts
		 * @param sourceTerm
		 * @param targetTerm
		 * @return true if the anti-link was not known yet
		 */
		public boolean addAntiLink(String sourceTerm, String targetTerm)
		{
			// Both terms go into antilinkedTerms before the map is checked, so a repeated pair
			// still leaves them recorded.
			String src = sourceTerm, trg = targetTerm;
			antilinkedTerms.add(sourceTerm);
			antilinkedTerms.add(targetTerm);
			// compareTo(...) < 1 means "sorts at or before", so the greater term always becomes
			// the key: ("apple", "pear") gives "apple".compareTo("pear") < 0, hence src = "pear",
			// trg = "apple".
			if (sourceTerm.compareTo(targetTerm) < 1)
			{
				src = targetTerm;
				trg = sourceTerm;
			}
			Set<String> trgs = antilinks.get(src);
			if (trgs == null)
			{
				trgs = new HashSet<String>();
				antilinks.put(src, trgs);
			}
			// Set.add reports false when the pair was already stored, which is the method's "not
			// known yet" result.
			return trgs.add(trg);
		}

		/**
		 * Returns all terms that take part in an anti-link
		 */
		public Set<String> getAntilinkedTerms()
		{
			return antilinkedTerms;
		}

		/**
		 * Check whether there is an anti-link relationship between 2 tokens of concepts
		 * @param sourceTerm
		 * @param targetTerm
		 * @return
		 */
		public boolean isAntiLinked(String sourceTerm, String targetTerm)
		{
			// Neither term may be null once the map holds entries, since compareTo is then called
			// on sourceTerm.
			if ((antilinks == null) || (antilinks.isEmpty()))
				return false;
			String src = sourceTerm, trg = targetTerm;
			// Same ordering as addAntiLink, so isAntiLinked("apple", "pear") and
			// isAntiLinked("pear", "apple") both look under "pear".
			if (sourceTerm.compareTo(targetTerm) < 1)
			{
				src = targetTerm;
				trg = sourceTerm;
			}
			Set<String> trgs = antilinks.get(src);
			if (trgs == null)
				return false;
			return trgs.contains(trg);
		}

		/**
		 * Emits each stored pair as key then target, so the list always has even length; order
		 * follows HashMap and HashSet iteration and is not sorted. Feeding it back through
		 * addAntiLink rebuilds the same map because the key is re-derived from the comparison.
		 */
		public List<String> getAntilinkPairs()
		{
			List<String> antilinkPairs = new ArrayList<String>();
			for (String srcTerm : antilinks.keySet())
			{
				for (String trgTerm : antilinks.get(srcTerm))
				{
					antilinkPairs.add(srcTerm);
					antilinkPairs.add(trgTerm);
				}
			}
			return antilinkPairs;
		}

		public int getiPercentageTopConcepts()
		{
			return iPercentageTopConcepts;
		}

		public void setiPercentageTopConcepts(int iPercentageTopConcepts)
		{
			this.iPercentageTopConcepts = iPercentageTopConcepts;
		}

		public Language getLanguage()
		{
			return language;
		}

		public void setLanguage(Language language)
		{
			this.language = language;
		}

		public Set<String> getAllowedTypeNames()
		{
			return allowedTypeNames;
		}

		/**
		 * Stores the caller's set itself, so later addAllowedTypeName calls change that set too.
		 */
		public void setAllowedTypeNames(Set<String> allowedTypeNames)
		{
			this.allowedTypeNames = allowedTypeNames;
		}

		public boolean addAllowedTypeName(String typeName)
		{
			return allowedTypeNames.add(typeName);

		}

		/**
		 * Rejects every descriptor whatever the allowed type names hold; isAllowedTypeName is the
		 * method that consults allowedTypeNames.
		 */
		@Override
		public boolean isValid(String descriptor)
		{
			return false;
		}

		public boolean isAllowedTypeName(String typeName)
		{
			return allowedTypeNames.contains(typeName);
		}

		public boolean isUseDisk()
		{
			return useDisk;
		}

		public void setUseDisk(boolean b)
		{
			useDisk = b;
		}

		public int getMaxClusters()
		{
			return iMaxClusters;
		}

		public void setMaxClusters(int iMaxClusters)
		{
			this.iMaxClusters = iMaxClusters;
		}

		public int getiNbTopConcepts()
		{
			return iNbTopConcepts;
		}

		public void setiNbTopConcepts(int iNbTopConcepts)
		{
			this.iNbTopConcepts = iNbTopConcepts;
		}

		public int getMaxClusterElements()
		{
			return iMaxClusterElements;
		}

		public int getMinClusterElements()
		{
			return iMinClusterElements;
		}

		public void setMinClusterElements(int nbMinClusterElements)
		{
			iMinClusterElements = nbMinClusterElements;
		}

		public void setMaxClusterElements(int nbMaxClusterElements)
		{
			iMaxClusterElements = nbMaxClusterElements;
		}

		public int getMaxInternalLinks()
		{
			return iMaxInternalLinks;
		}

		public void setMaxInternalLinks(int nbMaxInternalLinks)
		{
			iMaxInternalLinks = nbMaxInternalLinks;
		}

		public int getMaxExternalLinks()
		{
			return iMaxExternalLinks;
		}

		public void setMaxExternalLinks(int nbMaxExternalLinks)
		{
			iMaxExternalLinks = nbMaxExternalLinks;
		}

		public int getMinLinkValue()
		{
			return iMinLinkValue;
		}

		public void setMinLinkValue(int iMinLinkValue)
		{
			this.iMinLinkValue = iMinLinkValue;
		}

		public int getTopNSimilaritySupportDeciles()
		{
			return iTopNSimilaritySupportDeciles;
		}

		public void setTopNSimilaritySupportDeciles(int topDeciles)
		{
			iTopNSimilaritySupportDeciles = topDeciles;
		}

		/**
		 * Returns a new instance and leaves this one unchanged; json must be a JSONObject or the
		 * cast throws ClassCastException.
		 */
		@Override
		public JSONable fromJSON(Object json)
		{
			return new ClusterParams((JSONObject) json);
		}

		/**
		 * After an IOException from serialize the stack trace is printed and null is returned, so
		 * callers must handle null.
		 */
		@Override
		public String toJSON()
		{
			JSONObject json = (JSONObject) toJSONObject();
			try
			{
				return json.serialize(false);				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return null;
		}

		/**
		 * Numbers go in as Integer and useDisk as Boolean, matching what the JSONObject
		 * constructor reads; enums go in by name so valueOf can restore them.
		 */
		@Override
		public Object toJSONObject()
		{
			JSONObject props = new JSONObject();
			StringBuilder sb = new StringBuilder();
			int i = 0;
			JSONArray array = new JSONArray();

			for (String typeName : allowedTypeNames)
			{
				if (i++ > 0)
					sb.append(',');
				array.add(typeName);
			}
			props.put("allowedTypeNames", array);

			// The antilinks key is always written, as an empty array when no pairs exist.
			array = new JSONArray();
			if (array != null)
			{
				for (String antilinkTerm : getAntilinkPairs())
				{
					if (i++ > 0)
						sb.append(',');
					array.add(antilinkTerm);
				}
				props.put("antilinks", array);
			}

			props.put("iPercentageTopConcepts", iPercentageTopConcepts);
			props.put("iNbTopConcepts", iNbTopConcepts);
			props.put("iMaxClusterElements", iMaxClusterElements);
			props.put("iMinClusterElements", iMinClusterElements);
			props.put("iMaxClusters", iMaxClusters);
			props.put("iMaxExternalLinks", iMaxExternalLinks);
			props.put("iMaxInternalLinks", iMaxInternalLinks);
			props.put("iMinLinkValue", iMinLinkValue);
			props.put("language", language.toString());
			props.put("useDisk", useDisk);
			props.put("iTopNSimilaritySupportDeciles", iTopNSimilaritySupportDeciles);
			props.put("linkType", linkType.toString());
			props.put("linkStoreName", linkStoreName);

			return props;
		}

		/**
		 * Every value becomes text, and the two collections are comma-joined in the format the
		 * Properties constructor splits, so the two methods round-trip apart from the comma and
		 * empty-set cases noted there.
		 */
		public Properties toProperties()
		{
			Properties props = new Properties();
			props.setProperty("iNbTopConcepts", Integer.toString(iNbTopConcepts));
			props.setProperty("iPercentageTopConcepts", Integer.toString(iPercentageTopConcepts));
			props.setProperty("iMaxClusterElements", Integer.toString(iMaxClusterElements));
			props.setProperty("iMinClusterElements", Integer.toString(iMinClusterElements));
			props.setProperty("iMaxClusters", Integer.toString(iMaxClusters));
			props.setProperty("iMaxExternalLinks", Integer.toString(iMaxExternalLinks));
			props.setProperty("iMaxInternalLinks", Integer.toString(iMaxInternalLinks));
			props.setProperty("iMinLinkValue", Integer.toString(iMinLinkValue));
			props.setProperty("language", language.toString());
			props.setProperty("useDisk", Boolean.toString(useDisk));
			props.setProperty("iTopNSimilaritySupportDeciles", Integer.toString(iTopNSimilaritySupportDeciles));
			props.setProperty("linkType", linkType.toString());
			props.setProperty("linkStoreName", linkStoreName);
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (String typeName : allowedTypeNames)
			{
				if (i++ > 0)
					sb.append(',');
				sb.append(typeName);
			}
			props.setProperty("allowedTypeNames", sb.toString());
			sb = new StringBuilder();
			i = 0;

			for (String antilinkedTerm : getAntilinkPairs())
			{
				if (i++ > 0)
					sb.append(',');
				sb.append(antilinkedTerm);
			}
			props.setProperty("antilinks", sb.toString());

			return props;
		}
	}

	/**
	 * Defaults sort by nbConcepts in descending order.
	 */
	public static class ClusterSortConfig
	{

		public enum SortFieldParamValue
		{
			name, nbConcepts, nbInternalLinks, nbExternalLinks, isSaturated, threshold, NONE
		};

		public enum SortOrderParamValue
		{
			ascending, descending
		};

		SortFieldParamValue sortField = SortFieldParamValue.nbConcepts;
		SortOrderParamValue sortOrder = SortOrderParamValue.descending;

		public ClusterSortConfig()
		{
		}

		/**
		 * Missing keys keep the defaults; a name that is not an enum constant throws
		 * IllegalArgumentException.
		 */
		public ClusterSortConfig(Properties props)
		{
			super();
			String value = props.getProperty("sortField");
			if (value != null)
			{
				sortField = SortFieldParamValue.valueOf(value);
			}
			value = props.getProperty("sortOrder");
			if (value != null)
			{
				sortOrder = SortOrderParamValue.valueOf(value);
			}
		}

		/**
		 * Package-private copy of both fields; enum values need no deeper copy.
		 */
		ClusterSortConfig(ClusterSortConfig config)
		{
			this.sortField = config.sortField;
			this.sortOrder = config.sortOrder;
		}

		/**
		 * Writes enum names, which the Properties constructor reads back with valueOf.
		 */
		public Properties toProperties()
		{
			Properties props = new Properties();
			props.setProperty("sortField", sortField.toString());
			props.setProperty("sortOrder", sortOrder.toString());

			return props;
		}

		public SortFieldParamValue getSortField()
		{
			return sortField;
		}

		public void setSortField(SortFieldParamValue sortField)
		{
			this.sortField = sortField;
		}

		public SortOrderParamValue getSortOrder()
		{
			return sortOrder;
		}

		public void setSortOrder(SortOrderParamValue sortOrder)
		{
			this.sortOrder = sortOrder;
		}
	}

	public static class BuildClustersResult implements JSONable
	{

		/**
		 * -1 until a constructor sets a count.
		 */
		int iNbClustersBuilt = -1;

		public BuildClustersResult(JSONObject props)
		{
			super();
			iNbClustersBuilt = JSONUtils.getInt(props, "iNbClustersBuilt");

		}

		public BuildClustersResult(Properties props)
		{
			super();
			// toProperties() stores the count as a String
			Object value = props.get("iNbClustersBuilt");
			// A missing key reaches Integer.parseInt as null and throws NumberFormatException.
			iNbClustersBuilt = (value instanceof Integer) ? (Integer) value : Integer.parseInt((String) value);
		}

		public BuildClustersResult(BuildClustersResult result) {
			super();
			this.iNbClustersBuilt = result.iNbClustersBuilt;
		}

		/**
		 * The argument becomes the count written out by toProperties and toJSONObject.
		 */
		public BuildClustersResult(int nbClustersBuild)
		{
			iNbClustersBuilt = nbClustersBuild;
		}

		public Properties toProperties()
		{
			Properties props = new Properties();
			props.setProperty("iNbClustersBuilt", Integer.toString(iNbClustersBuilt));
			return props;
		}

		@Override
		public JSONable fromJSON(Object json)
		{
			return new BuildClustersResult((JSONObject) json);
		}

		/**
		 * Same null-on-IOException contract as ClusterParams.toJSON.
		 */
		@Override
		public String toJSON()
		{
			JSONObject json = (JSONObject) toJSONObject();
			try
			{
				return json.serialize(false);				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		public Object toJSONObject()
		{
			JSONObject props = new JSONObject();
			props.put("iNbClustersBuilt", iNbClustersBuilt);

			return props;
		}
	}

	/**
	 * Build clusters on the model associated with the modelId.
	 * 
	 * @param modelId
	 * @param clusterParams
	 * @return
	 * @throws ClusterAPIException
	 */
	public BuildClustersResult buildClusters(String modelId, ClusterParams clusterParams)
			throws ClusterAPIException;

	/**
	 * Takes the sort settings and an offset/limit window over the model's built clusters instead
	 * of returning them all.
	 */
	public PagedResult<ClusterInfo> getClusters(String modelId, ClusterSortConfig sortConfig,
			int offset, int limit) throws ClusterAPIException;

	public void delete(String modelId) throws ClusterAPIException;

	/**
	 * Takes a collection of term tokens in addition to the model id, unlike the single-argument
	 * delete.
	 */
	public void delete(String modelId, Collection<String> termTokens)
			throws ClusterAPIException;

}
