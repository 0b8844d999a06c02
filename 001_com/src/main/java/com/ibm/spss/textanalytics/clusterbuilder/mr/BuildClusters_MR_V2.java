/*
 * Grows clusters of co-occurring terms by greedy expansion over repeated simulated map/reduce
 * passes. buildInputRecords reads the co-occurrence links from the link store and turns each
 * distinct directed pair into a one-link cluster. Each cluster is stored as a tab-separated record
 * whose key is its id. run then feeds the records through map, which passes them on unchanged, and
 * shuffleAndReduce, repeating until shuffleAndReduce returns false or 5000 passes have run. In
 * each reduce, a cluster gathers the store links that touch its terms and adds the strongest
 * eligible one, or becomes saturated when its limits refuse that link. Links and clusters travel
 * between steps only as escaped text, through Link.toString/deserialize and
 * Cluster.toString/Cluster(String).
 */
package com.ibm.spss.textanalytics.clusterbuilder.mr;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.GetLinksConfig;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuildContext;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds clusters of cooccurring terms with simulated map/reduce steps.
 */
public class BuildClusters_MR_V2 extends AbstractMRSimulator 
{
	/**
	 * A link between two terms with its iValue
	 */
	static class Link implements Comparable<Link>, Graph
	{
		/**
		 * Source term, strength and target term; equals and hashCode use all three, so the same
		 * pair with two different iValues counts as two distinct links.
		 */
		String src;
		int iValue;
		String trg;
		
		
		Link(String src, int iValue, String trg)
		{
			this.src = src;
			this.iValue = iValue;
			this.trg = trg;
		}
		
		/**
		 * Keeps the direction the store reports, so a->b and b->a stay different links.
		 */
		Link(LinkInfo info)
		{
			this.src  = info.getSourceTerm();
			this.iValue = info.getiValue();
			this.trg = info.getTargetTerm();
		}
		
		/** Get internal nodes **/
		public Set<String> getInternalNodes()
		{
			// A self link yields a one-element set; capacity 2 covers the usual two distinct
			// terms.
			Set<String> nodes = new HashSet<String>(2);
			nodes.add(src);
			nodes.add(trg);
			return nodes;
		}
		
		/**
		 * Parses the "<src,iValue,trg>" form written by toString, e.g. "<a\,b,5,c>" becomes src
		 * "a,b", iValue 5, trg "c"; the first and last characters are dropped without being
		 * checked.
		 */
		public static Link deserialize(String triple)
		{
			// remove external paranthesis
			String trimmedTriple = triple.trim();
			String bareTriple = trimmedTriple.substring(1, trimmedTriple.length() - 1);
			// Splits on commas that have no backslash before them and swallows spaces after them,
			// so escaped commas inside terms stay in their field.
			String[] fields = bareTriple.split("(?<!\\\\),[ ]*");
			if(fields.length < 3)
			{
				int i = 1;
			}
			// With fewer than three fields, fields[2] throws ArrayIndexOutOfBoundsException; a
			// non-numeric middle field makes parseInt throw NumberFormatException.
			return new Link(fields[0].replaceAll("\\\\([,;:])", "$1"), Integer.parseInt(fields[1]), fields[2].replaceAll("\\\\([,;:])", "$1"));
		}

		/**
		 * Puts the higher iValue first and breaks ties by source, then target, ascending; e.g.
		 * <a,5,b> sorts before <a,5,c>, which sorts before <a,3,b>.
		 */
		static Comparator<Link> BY_DESCENDING__IVALUE = new Comparator<Link>()
		{

			@Override
			public int compare(Link t1, Link t2)
			{
				if (t1.iValue < t2.iValue) 
					return 1;
				else if (t1.iValue > t2.iValue)
					return -1;
				else
				{
					return t1.src.equals(t2.src) ? t1.trg.compareTo(t2.trg) : t1.src.compareTo(t2.src);
				}
			}
			
		};

		@Override
		public int compareTo(Link o)
		{
			// Orders by the concatenated source and target strings and ignores iValue.
			return (this.src + this.trg).compareTo(o.src + o.trg);
		}
		
		public String toString()
		{
			// Escapes ',', ';' and ':' in the terms so that the Link and Cluster separators stay
			// unambiguous when deserialize and Cluster(String) read the text back.
			return "<" + StringUtil.escape(src, ",;:") + "," + iValue + "," + StringUtil.escape(trg, ",;:") + ">";
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + iValue;
			result = prime * result + ((src == null) ? 0 : src.hashCode());
			result = prime * result + ((trg == null) ? 0 : trg.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Link other = (Link) obj;
			if (iValue != other.iValue)
				return false;
			if (src == null) {
				if (other.src != null)
					return false;
			} else if (!src.equals(other.src))
				return false;
			if (trg == null) {
				if (other.trg != null)
					return false;
			} else if (!trg.equals(other.trg))
				return false;
			return true;
		}
	}
	
	/**
	 * Anything that can report the set of terms it spans; Link and Cluster implement it.
	 */
	interface Graph
	{
		public Set<String> getInternalNodes();
	}
	
	/**
	 * A cluster is its internal links (the terms it holds and how they connect) plus a set of
	 * external links. Once bSaturated is true, every weCan* check refuses further growth.
	 */
	static class Cluster implements Graph
	{
		/**
		 * The field separator and the link separator used by toString and by the String
		 * constructor; Link.toString escapes both inside terms.
		 */
		public static final String CLUSTER_FIELD_SEPARATOR = ":";
		public static final String LINK_SEPARATOR = ";";
		Set<Link> internalLinks;
		Set<Link> externalLinks;
		boolean bSaturated = false;
		/**
		 * -1 means unset. toString does not write this value, so it returns to -1 after every
		 * serialize/parse round trip.
		 */
		int iSaturation = -1;
		/**
		 * Holds "src_trg" of the seed link. Growth never changes it, and reduce uses it as the
		 * record key.
		 */
		String id;
		
		/**
		 * creates an empty cluster
		 */
		Cluster()
		{
			internalLinks =  new HashSet<Link>();
			externalLinks = new HashSet<Link>();
			id = "";
		}
		
		/**
		 * constructor from serialized format
		 * @param clusterField should be according to the format :
		 * <id>:<BOOL_saturated>:<internal links>:<external links>
		 */
		public Cluster(String clusterField)
		{	
			internalLinks =  new HashSet<Link>();
			externalLinks = new HashSet<Link>();
			
			// Expects "id:saturated:internal:external", e.g. "a_b:false:<a,5,b>:" gives id "a_b",
			// not saturated, one internal link. split drops trailing empty strings, so an empty
			// external field leaves three fields.
			String[] fields = clusterField.split("(?<!\\\\)" + CLUSTER_FIELD_SEPARATOR);
			assert fields.length >= 3;
			
			// Undoes the escaping of ':' that toString applied to the id.
			this.id = fields[0].replace("\\" + CLUSTER_FIELD_SEPARATOR, CLUSTER_FIELD_SEPARATOR);
			assert this.id.contains("_");
			// Boolean.valueOf yields true only for "true", ignoring case; any other text gives
			// false.
			this.bSaturated = Boolean.valueOf(fields[1]);
			
			// initialize internal links
			String internalLinksField = fields[2];
			
			// At least one internal link is required; an empty internal field would make
			// Link.deserialize fail on substring.
			String[] linkFields = internalLinksField.split("(?<!\\\\)" + LINK_SEPARATOR);
			for (String triple : linkFields)
			{
				internalLinks.add(Link.deserialize(triple));
			}
			
			// initialize external links
			if (fields.length > 3)
			{
				String externalLinksField = fields[3];
				
				linkFields = externalLinksField.split("(?<!\\\\)" + LINK_SEPARATOR);
				for (String triple : linkFields)
				{
					externalLinks.add(Link.deserialize(triple));
				}
			}
		}
		
		public Cluster(LinkInfo link)
		{
			internalLinks =  new HashSet<Link>();
			externalLinks = new HashSet<Link>();
			
			String srcTerm = link.getSourceTerm();
			String trgTerm = link.getTargetTerm();
			// The seed id matches the key and the duplicate-check id built in buildInputRecords,
			// which asserts the two are equal.
			this.id = srcTerm + "_" + trgTerm;
			this.internalLinks.add(new Link(srcTerm, link.getiValue(), trgTerm));
		}
		
		// set saturation level 
		public void setSaturation(int iValue)
		{
			// Keeps the smallest positive value. From -1, setSaturation(7) stores 7, then 9 is
			// ignored (9>=7) and 4 replaces it. While the value is not positive, any value is
			// accepted.
			if(iValue >= iSaturation && iSaturation > 0)
				return;
			this.iSaturation = iValue;
		}
		
		// get saturation value
		public int getSaturation()
		{
			return iSaturation;
		}
		
		/**
		 * setSaturated is at once a setter and an action method
		 * It will set the value of bSaturated 
		 * 
		 * A cluster may find itself at the limit of its parameters
		 * so it will be excluded from further growth
		 * Sets the saturation to the threshold value
		 * 
		 * Every subsequent application is ignored 
		 * since the saturation info has already been set
		 *
		 */
		public void setSaturated(int threshold)
		{
			if(bSaturated)
				return;

			setSaturation(threshold);
			bSaturated = true;
		}
		
		public boolean isSaturated()
		{
			return bSaturated;
		}
		
		boolean addInternalLink(String srcNode, int iValue, String trgNode)
		{
			// Returns false when an equal link (same src, iValue and trg) is already there.
			return internalLinks.add(new Link(srcNode, iValue, trgNode));
		}
		
		boolean addInternalLink(Link link)
		{
			return internalLinks.add(link);
		}
		
		boolean addExternalLink(Link link)
		{
			return externalLinks.add(link);
		}
		
		/**
		 * get the max iValue among all internal links
		 */
		int getMaxInternalIValue()
		{
			// Starts at 0, so an empty cluster, or one whose iValues are all at most 0, reports 0.
			int max = 0;
			
			for (Link link : internalLinks)
			{
				if(max < link.iValue)
					max = link.iValue;
			}
			
			return max;
		}
		
		int getMaxInternalIValue(String node)
		{
			// Counts only links with node at either end; returns 0 when node is not internal.
			int max = 0;
			
			for (Link link : internalLinks)
			{
				if(link.src.equals(node) || link.trg.equals(node))
				{
					if(max < link.iValue)
					{
						max = link.iValue;
					}
				}
			}
			
			return max;
		}
		
		
		/**
		 * get the min iValue among all internal links
		 */
		int getMinInternalIValue()
		{
			// An empty cluster returns Integer.MAX_VALUE.
			int min = Integer.MAX_VALUE;
			
			for (Link link : internalLinks)
			{
				if(min > link.iValue)
					min = link.iValue;
			}
			
			return min;
		}
		
		/**
		 * get the id assigned to the cluster
		 */
		public String getId()
		{
			return id;
		}

		/**
		 * sets the id for the cluster
		 * Danger: no checking
		 */
		public void setId(String id)
		{
			this.id = id;
		}
		
		/**
		 * get terms for internal nodes
		 */
		public Set<String> getInternalNodes()
		{
			// Rebuilt from the links on each call, so getNbInternalNodes and containsInternalNode
			// scan every internal link each time.
			Set<String> nodes = new HashSet<String>();
			for (Link link : internalLinks)
			{
				nodes.add(link.src);
				nodes.add(link.trg);
			}
			
			return nodes;
		}

		
		int getNbInternalNodes()
		{
			return getInternalNodes().size();
		}
		
		String getMinInternalNode()
		{
			// Only source terms are compared; returns null for a cluster with no internal links.
			String minNode = null;
			for (Link link : internalLinks)
			{
				if (minNode == null)
				{
					minNode = link.src;
				}
				else
				{
					if (link.src.compareTo(minNode) < 0)
					{
						minNode = link.src;
					}
				}
			}
			return minNode;
		}

		
		/**
		 * Unions both link sets; id and saturation of this cluster stay as they were.
		 */
		void merge(Cluster graph)
		{
			internalLinks.addAll(graph.internalLinks);
			externalLinks.addAll(graph.externalLinks);
		}
		
		Set<LinkInfo> toLinks()
		{
			Set<LinkInfo> links = new HashSet<LinkInfo>();
			
			for (Link link : internalLinks)
			{
				LinkInfo linkInfo = new LinkInfo(link.src,  link.iValue,  link.trg);
				links.add(linkInfo);
			}
			
			return links;
		}
		
		int getNbInternalLinks()
		{
			return internalLinks.size();
		}
		
		/**
		 * Returns the live set, so changes made by callers alter the cluster.
		 */
		Set<Link> getInternalLinks()
		{
			return internalLinks;
		}
		
		List<Link> getInternalLinksSorted(Comparator<Link> comparator)
		{
			List<Link> links = new ArrayList<Link>(internalLinks);
			Collections.sort(links, comparator);
			return links;
		}
		
		boolean containsInternalLInk(Link link)
		{
			return internalLinks.contains(link);
		}
		
		boolean contains(Link link)
		{
			// Uses Link equality, so a pair already held with a different iValue is not matched.
			return internalLinks.contains(link) || externalLinks.contains(link);
		}
		
		boolean containsInternalNode(String node)
		{
			for (Link link : internalLinks)
			{
				if(link.src.equals(node) || link.trg.equals(node))
				{
					return true;
				}
			}
			
			return false;
		}

		boolean containsExternalNode(String node)
		{
			for (Link link : externalLinks)
			{
				if(link.src.equals(node) || link.trg.equals(node))
				{
					return true;
				}
			}
			
			return false;
		}
		
		boolean contains(String node)
		{
			return containsInternalNode(node) || containsExternalNode(node);
		}
		
		Set<Link> getExternalLinks()
		{
			return externalLinks;
		}
		
		int getNbExternalLinks()
		{
			return externalLinks.size();
		}
		
		List<Link> getExternalLinksSorted(Comparator<Link> comparator)
		{
			List<Link> links = new ArrayList<Link>(externalLinks);
			Collections.sort(links, comparator);
			return links;
		}
		
		/** serialize to be used by text format between MR nodes **/
		@Override
		public String toString()
		{
			// Output looks like "a_b:false:<a,5,b>;<b,3,c>:" and always ends with the external
			// field, which may be empty. Link order follows HashSet iteration.
			StringBuilder sb = new StringBuilder();
			sb.append(StringUtil.escape(id, CLUSTER_FIELD_SEPARATOR));
			sb.append(CLUSTER_FIELD_SEPARATOR);
			sb.append(Boolean.toString(this.bSaturated));
			sb.append(CLUSTER_FIELD_SEPARATOR);
			int i = 0;
			for(Link link : internalLinks)
			{
				if(i++ > 0)
				{
					sb.append(LINK_SEPARATOR);
				}
				sb.append(link);
			}
			
			sb.append(CLUSTER_FIELD_SEPARATOR);
			
			i = 0;
			for(Link link : externalLinks)
			{
				if(i++ > 0)
				{
					sb.append(LINK_SEPARATOR);
				}
				sb.append(link);
			}
			return sb.toString();
		}
		
		/**
		 * Puts the cluster with the larger strongest internal link first; clusters with equal
		 * maxima compare as 0.
		 */
		static Comparator<Cluster> BY_DESCENDING_MAX_IVALUE = new Comparator<Cluster>()
		{
			/** compare 2 objects by the max iValue of their internal links **/
			public int compare(Cluster object1, Cluster object2)
			{
				int i = object1.getMaxInternalIValue();
				int j = object2.getMaxInternalIValue();
				return (i < j? 1 : (i == j)? 0 : -1);
			}
		};
		
		/**
		 * Check with the parameters if we can add a given internal link
		 * @param link
		 * @return true if we can add the link
		 */
		public boolean weCanAddInternalLink(Link link, ClusterBuilderAPI.ClusterParams params)
		{
			// Saturation and the internal-link cap come first; node limits are checked against the
			// current node count, before the link is added.
			if(isSaturated())
				return false;
			
			if(getNbInternalLinks() >= params.getMaxInternalLinks())
			{
				return false;
			}
			
			
			boolean bContainsSrcTerm = containsInternalNode(link.src);
			boolean bContainsTrgTerm = containsInternalNode(link.trg);

			// When both ends are already internal, the node count cannot grow, so only a count
			// above the maximum refuses. With max 3 and nodes {a,b,c}, b-c passes but c-d is
			// refused (3>=3).
			if(bContainsSrcTerm && bContainsTrgTerm)
			{
				if(getNbInternalNodes() > params.getMaxClusterElements())
				{
					return false;
				}
			}
			else if((bContainsSrcTerm && !bContainsTrgTerm) ||
				(!bContainsSrcTerm && bContainsTrgTerm))
			{
				if(getNbInternalNodes() >= params.getMaxClusterElements())
				{
					return false;
				}
			}
			else
			{
				if(getNbInternalNodes() >= params.getMaxClusterElements())
				{
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * check wether we can add an external link
		 * @param link
		 * @param params
		 * @return true if we can add the link
		 */
		public boolean weCanAddExternalLink(Link link, ClusterBuilderAPI.ClusterParams params)
		{
			if(isSaturated())
				return false;
			
			// Only saturation and the external-link count decide; the link itself is not
			// inspected.
			if(getNbExternalLinks() >= params.getMaxExternalLinks())
			{
				return false;
			}
			
			return true;
		}
		
		/**
		 * 
		 * @param pClu2
		 * @param params
		 * @return true if it is possible to merge this 2 clusters, false otherwise
		 */
		public boolean weCanMerge(Cluster pClu2, ClusterBuilderAPI.ClusterParams params)
		{
			// Checked only when assertions are enabled.
			assert this != pClu2;
			
			if(isSaturated())
			{
				return false;
			}
			
			if(pClu2.isSaturated())
			{
				return false;
			}
			
			if(mergedClusterWouldBeOverSaturated(pClu2, params))
			{
				return false;
			}
			
			return true;
		}
		
		/**
		 * 
		 * @param pClu2
		 * @param params
		 * @return true if the cluster obtained by merging the input cluster
		 * is over saturated 
		 */
		boolean mergedClusterWouldBeOverSaturated(Cluster pClu2, ClusterBuilderAPI.ClusterParams params)
		{
			// Uses set unions, so shared terms and links count once: {a,b} and {b,c} give 3 nodes,
			// allowed when the maximum is 3. Each limit may be reached but not exceeded.
			Set<String> mergedInternalNodes = new HashSet<String>(getInternalNodes());
			mergedInternalNodes.addAll(pClu2.getInternalNodes());
			int nbInternalNodesAfterMerge = mergedInternalNodes.size();
			if(nbInternalNodesAfterMerge > params.getMaxClusterElements())
			{
				return true;
			}

			Set<Link> mergedInternalLinks = new HashSet<Link>(getInternalLinks());
			mergedInternalLinks.addAll(pClu2.getInternalLinks());
			int nbInternalLinksAfterMerge = mergedInternalLinks.size();
			if(nbInternalLinksAfterMerge > params.getMaxInternalLinks())
			{
				return true;
			}

			Set<Link> mergedExternalLinks = new HashSet<Link>(getExternalLinks());
			mergedExternalLinks.addAll(pClu2.getExternalLinks());
			int nbExternalLinksAfterMerge = mergedExternalLinks.size();
			if(nbExternalLinksAfterMerge > params.getMaxExternalLinks())
			{
				return true;
			}
			
			return false;
		}
		
	}
	
	/**
	 * The objects that will be manipulated in the different steps
	 * The records are (key,value)
	 */
	static class RecordMR
	{
		static String FS = "\t";
		static final int NB_FIELDS = 4;
		// fields: KEY, VALUE (cluster or link), RECORD TYPE, CLUSTER ID
		protected String fields[] = new String[NB_FIELDS];
		
		enum RecordType
		{
			CLS,
			LNK
		}
		
		RecordMR()
		{
			int i = 0;
			for(i=0; i<NB_FIELDS; i++)
			{
				fields[i] = "";
			}
		}
		
		/**
		 * Copies entry by entry into a fresh array of NB_FIELDS, so the original must have at most
		 * four fields.
		 */
		RecordMR(RecordMR original)
		{
			int i = 0;
			for(String field : original.fields)
			{
				fields[i++] = field;
			}
		}
		
		RecordMR(String record)
		{
			// With limit 4, any further tabs stay in the last field and trailing empty strings are
			// kept. A line with fewer tabs gives a shorter array, and the missing getters then
			// throw.
			this.fields = record.split(FS, NB_FIELDS);
		}
		
		String getKey()
		{
			return fields[0];
		}
		
		void setKey(String key)
		{
			if (!key.contains("_")) {
				int i = 1;
			}
			fields[0] = key;
		}
		
		Cluster getCluster()
		{
			assert isCluster();
			// Parses a fresh Cluster on each call; changes to it reach the record only through
			// setCluster.
			return new Cluster(fields[1]);
		}
		
		void setCluster(Cluster cluster)
		{
			// Sets the type together with the value, so the type field always names what fields[1]
			// holds.
			setRecordType(RecordType.CLS);
			fields[1] = cluster.toString();
		}
		
		Link getLink()
		{
			assert isLink();
			return Link.deserialize(fields[1]);
		}
		
		void setLink(Link link)
		{
			setRecordType(RecordType.LNK);
			fields[1] = link.toString();
		}
		
		boolean isLink()
		{
			return getRecordType() == RecordType.LNK;
		}

		boolean isCluster()
		{
			return getRecordType() == RecordType.CLS;
		}
		
		RecordType getRecordType()
		{
			// valueOf throws IllegalArgumentException unless the field is exactly CLS or LNK.
			return RecordType.valueOf(fields[2]);
		}
		
		void setRecordType(RecordType recordType)
		{
			fields[2] = recordType.toString();
		}
		
		void setClusterId(String id)
		{
			fields[3] = id;
		}
		
		String getClusterId()
		{
			return fields[3];
		}
		
		public String toRecordString()
		{
			return StringUtil.join(fields, FS);
		}
	}
	
	/**
	 * Read only by reduce_OLD, to log added links.
	 */
	public boolean debug = true;
	private ClusterBuildContext context;
	/**
	 * Shared query settings: getLinks overwrites their source term on every call, so the queries
	 * of one term must finish before the next term is set.
	 */
	GetLinksConfig incomingConfig = null;
	GetLinksConfig outgoingConfig = null;
	
	/**
	 * Constructor set mandatory implementation context
	 * @param context
	 */
	public BuildClusters_MR_V2(ClusterBuildContext context)
	{
		this.context = context;
		
		// Both directions ask for HAS_COOC links restricted to the allowed type names and the
		// minimum link value from the params.
		incomingConfig = new GetLinksConfig(GetLinksConfig.LinkDirection.INCOMING, LinkType.HAS_COOC,  context.getParams().getAllowedTypeNames(), context.getParams().getMinLinkValue());
		outgoingConfig = new GetLinksConfig(GetLinksConfig.LinkDirection.OUTGOING, LinkType.HAS_COOC,  context.getParams().getAllowedTypeNames(), context.getParams().getMinLinkValue());
		
	}


	@Override
	public List<String> buildInputRecords()
	{
		boolean addingCoocLinksNotNodes = true;
		
		List<String> records = new ArrayList<String>();
				
		String key = "";
		
		// nbLinks is checked after each record is added, so at most MAX_LINKS + 1 records are
		// returned.
		final int MAX_LINKS = 50000000;
		int nbLinks = 0;
		
		ClusterBuilderAPI.ClusterParams params = context.getParams();
		int iMinLinkValue = params.getMinLinkValue();
		
		int maxLinkValue = 0;
		LinkInfo maxLinkInfo = null;
		
		try
		{
			LinkReader linkReader = context.getTermLinkReader();
			linkReader.ensureOpen();
			// Reads all co-occurrence links, passing the minimum link value, and keeps them in
			// memory so they can be sorted before seeding.
			Iterator<LinkInfo> it = linkReader.getLinks(LinkType.HAS_COOC,  null, iMinLinkValue);
			List<LinkInfo> cooc_links = new ArrayList<LinkInfo>();
			while (it.hasNext())
			{
				LinkInfo info = it.next();
				
				// remove self links
				if(info.getSourceTerm().equals(info.getTargetTerm()))
					continue;
				
				if(addingCoocLinksNotNodes)
				{
					// An empty allowed-type list means no type filter; otherwise both ends must
					// have an allowed type.
					if(!params.getAllowedTypeNames().isEmpty())
					{
						if(!params.isAllowedTypeName(info.getSourceType())
								|| !params.isAllowedTypeName(info.getTargetType())
								)
							continue;
					}
					cooc_links.add(info);
				}
			}
			
				
			// sort links by descending iValue 
			Collections.sort(cooc_links, LinkInfo.BY_DESCENDING_VALUE);
			
			Set<String> seen = new HashSet<String>();

			// remove duplicates
			for(LinkInfo info : cooc_links)
			{
				String id = info.getSourceTerm() + "_" + info.getTargetTerm();
				
				// The check is keyed on direction, so a_b and b_a both seed clusters. Because the
				// list is sorted first, the strongest link for a pair is the one kept.
				if(!seen.add(id))
					continue;
				
				// each link of the store seeds a cluster
				{
					Cluster cluster = new Cluster(info);

					RecordMR recordMR = new RecordMR();
					recordMR.setCluster(cluster);
					
					assert(id.contains("_"));
					recordMR.setKey(id);
					
					assert(id.equals(cluster.getId()));
					
					records.add(recordMR.toRecordString());
					
				}
				
				if(nbLinks++ >= MAX_LINKS)
				{
					return records;
				}

			}
			
			
			return records;
		}
		catch(StorageException se)
		{
			// All reads happen before any record is built, so a StorageException leaves the
			// returned list empty.
			se.printStackTrace();
		}
		
		
		return records;
	}
	
	
	public List<String> run(List<String> records) throws StorageException
	{				
		context.getTermLinkReader().ensureOpen();
		
		System.out.println("Nb input records (ie cooc links):" + records.size());
		boolean repeat = true;

		int nb = 1;
		// nb starts at 1 and is checked before it is incremented: passes with nb 1..4999 continue,
		// and the 5000th pass breaks. After a normal stop the printed count is one more than the
		// number of passes.
		final int maxRepeats = 5000;
		while(repeat)
		{
			System.out.println("Mapping:" + nb + ":" + records.size());
			List<String> recordsToReduce = map(records);
			// map returns every record unchanged, so the input size printed here equals the mapped
			// count.
			System.out.println("Nb Records to Reduce:" + records.size());
			List<String> reducedRecords = new ArrayList<String>();
			
			// The reduced output becomes the next pass's input. The loop continues while
			// shuffleAndReduce returns true.
			repeat = shuffleAndReduce(recordsToReduce, reducedRecords);
			records = reducedRecords;
			if (nb++ < maxRepeats)
			{
				continue;
			}
			else
			{
				assert false;
				break;
			}
		}
		
		System.out.println("Nb iterations:" + nb);
		
		// Prints each cluster's id and saturation, its terms in sorted order, and its internal and
		// external links, strongest first.
		for(String record : records)
		{
			RecordMR recordMR = new RecordMR(record);
			if(recordMR.isCluster())
			{
				Cluster cluster = recordMR.getCluster();
				System.out.print(cluster.getId());
				if(cluster.isSaturated())
				{
					System.out.print("\tSATURATED");
				}
				System.out.println();
				
				TreeSet<String> nodeTerms = new TreeSet<String>(cluster.getInternalNodes());
				System.out.println("TRM:" + nodeTerms.size() + ":" + nodeTerms);
				
				System.out.println("INT:" + cluster.getNbInternalLinks() + ":" + cluster.getInternalLinksSorted(Link.BY_DESCENDING__IVALUE));
				
				System.out.println("EXT:" + cluster.getNbExternalLinks() + ":" + cluster.getExternalLinksSorted(Link.BY_DESCENDING__IVALUE));
				
				System.out.println();
			}
		}
		
		
		return records;
		
	}
	

	/**
	 * Collects incoming and outgoing links of srcTerm that the cluster does not already hold. On a
	 * StorageException it prints the trace and returns what was gathered.
	 */
	private List<Link> getLinks(Cluster cluster, String srcTerm)
	{
		incomingConfig.setSrcTerm(srcTerm);
		outgoingConfig.setSrcTerm(srcTerm);
		
		List<Link> cooc_links = new ArrayList<Link>();
		
		try
		{			
			context.getTermLinkReader().ensureOpen();
			
			addLink(cluster, cooc_links, context.getTermLinkReader().getLinks(incomingConfig));
			addLink(cluster, cooc_links, context.getTermLinkReader().getLinks(outgoingConfig));
			
		}
		catch (StorageException e) 
		{
			e.printStackTrace();
		}
		
		return cooc_links;
	}

	private void addLink(Cluster cluster, List<Link> cooc_links, Iterator<LinkInfo> it)
	{
		while (it.hasNext())
		{
			LinkInfo info = it.next();
			
			// remove self links
			if(info.getSourceTerm().equals(info.getTargetTerm()))
				continue;
			
			Link link = new Link(info);
					
			// Only exact equals-matches are skipped; the assertion expects every remaining link to
			// touch an internal or external term.
			if(!cluster.contains(link))
			{
				assert(cluster.contains(link.src) || cluster.contains(link.trg));
				cooc_links.add(link);
			}
		}
	}

	/**
	 * Passes records through unchanged, so keys stay the cluster ids that buildInputRecords or
	 * reduce wrote. Only the assertion inspects them.
	 */
	@Override
	public List<String> map(List<String> records)
	{
		List<String> outRecords = new ArrayList<String>();
		
		for(String record : records)
		{
			RecordMR recordMR = new RecordMR(record);
			if (!recordMR.getKey().contains("_")) {
				int i = 1;
			}
			assert recordMR.getKey().contains("_");
			outRecords.add(record);
		}
		
		return outRecords;
	}
	
	/**
	 * Emits a copy of the cluster keyed by each of its internal terms. When outside links exist,
	 * it also emits the strongest such link and the cluster, both keyed by the term the link would
	 * add.
	 */
	public List<String> map_OLD(List<String> records)
	{
		List<String> outRecords = new ArrayList<String>();
		
		for(String record : records)
		{
			RecordMR recordMR = new RecordMR(record);
			Cluster cluster = recordMR.getCluster();
					
			assert recordMR.isCluster();
	
			List<Link> coocLinks = new ArrayList<Link>();
			
			// Add all links of the internal nodes
			Set<String> nodes = cluster.getInternalNodes();
			
			for(String node : nodes)
			{
				coocLinks.addAll(getLinks(cluster, node));
				
				RecordMR outputRecordMR = new RecordMR(record);
				outputRecordMR.setKey(node);
				outRecords.add(outputRecordMR.toRecordString());
			}
			
			Link maxLink = null;
			
			Set<String> seen = new HashSet<String>();
			
			if(!coocLinks.isEmpty())
			{
				// sort links by descending iValue 
				Collections.sort(coocLinks, Link.BY_DESCENDING__IVALUE);
				
				// remove duplicates
				{
					List<Link>  cleanedCoocLinks = new ArrayList<Link>();
					
				
					for(Link link : coocLinks)
					{
						System.out.println(link);
						if(!seen.add(link.src + "_" + link.trg))
							continue;
						
						cleanedCoocLinks.add(link);
						System.out.println(link);
						
						
					}
					coocLinks = cleanedCoocLinks;
				}
				
				// get the max cooc link 
				maxLink = coocLinks.get(0);
				

				boolean srcTermInCluster = cluster.containsInternalNode(maxLink.src);
				boolean trgTermInCluster = cluster.containsInternalNode(maxLink.trg);
				
				// Stays null when both ends of the strongest link are already internal.
				String targetNode = null;
				// if not both in cluster (the case of internal link)
				if(!(srcTermInCluster && trgTermInCluster))
				{
					if(srcTermInCluster) // the new node is the target
					{
						targetNode = maxLink.trg;
					}
					else if(trgTermInCluster) // the new node is the source
					{
						targetNode = maxLink.src;
					}
					else
					{
						assert(false);
					}
				}
					
				RecordMR outputRecordMR = new RecordMR();
				outputRecordMR.setKey(targetNode);
				outputRecordMR.setLink(maxLink);
				
				// group identical pairs of source-target clusters
				outputRecordMR.setClusterId(cluster.getId());
				
				outRecords.add(outputRecordMR.toRecordString());
				
				RecordMR clusterRecord = new RecordMR();
				clusterRecord.setKey(targetNode);
				clusterRecord.setCluster(cluster);
				outRecords.add(clusterRecord.toRecordString());
			}
		}
		
		return outRecords;
	}

	
	/**
	 * Grows each unsaturated cluster by at most one link and re-emits every cluster keyed by its
	 * id. Returns true if any cluster grew, which is what keeps run looping.
	 */
	@Override
	public boolean reduce(List<String> records, List<String> outRecords)
	{
		boolean reduced = false;
		if (records.size() != 1) {
			int i = 1;
		}
		
		for(String record : records)
		{
			RecordMR recordMR = new RecordMR(record);
			assert recordMR.isCluster();
			assert recordMR.getKey().contains("_");
			
			Cluster cluster = recordMR.getCluster();
			
			if(!cluster.isSaturated())
			{
				List<Link> coocLinks = new ArrayList<Link>();
				
				// Add all links of the internal nodes
				Set<String> nodes = cluster.getInternalNodes();
				
				for(String node : nodes)
				{
					// A link shared by two internal terms is fetched twice; the seen set below
					// removes the second copy.
					coocLinks.addAll(getLinks(cluster, node));
				}
				
				Link maxLink = null;

				Set<String> seen = new HashSet<String>();

				
				// sort links by descending iValue 
				Collections.sort(coocLinks, Link.BY_DESCENDING__IVALUE);

				// Computed once per cluster. No link stronger than this is ever added, so the
				// seed's iValue stays the cluster maximum.
				int maxInternalValue = cluster.getMaxInternalIValue();
				

				{
					List<Link>  cleanedCoocLinks = new ArrayList<Link>();
				
					// skip duplicates and links stronger than the cluster's strongest internal link
					for(Link link : coocLinks)
					{
						if(!seen.add(link.src + "_" + link.trg))
							continue;
						
						// E.g. with a seed a-b at 9, a candidate b-c at 12 is skipped and a-d at 7
						// can be taken. Duplicates are dropped first, so the strongest copy of
						// each pair survives.
						if(link.iValue > maxInternalValue)
						{
							continue;
						}
						
						cleanedCoocLinks.add(link);
					}
					coocLinks = cleanedCoocLinks;
				}

				// A cluster with no candidate left is re-emitted unchanged and unsaturated, and
				// adds nothing to the return value.
				if(!coocLinks.isEmpty())
				{
					// get the max cooc link 
					maxLink = coocLinks.get(0);
					

					System.out.println("MAX LINK: " + maxLink);
					
					if(cluster.weCanAddInternalLink(maxLink, context.getParams()))
					{
						cluster.addInternalLink(maxLink);
						reduced = true;
					}
					else
					{
						// The refused link's strength is recorded, but only bSaturated survives
						// serialization; from then on the cluster is skipped.
						cluster.setSaturated(maxLink.iValue);
					}
				}
			}
			// Copying the input record keeps its cluster-id field. Value, type and key are then
			// overwritten.
			RecordMR clusterRecord = new RecordMR(record);
			clusterRecord.setCluster(cluster);
			
			String id = cluster.getId();
			assert(id.contains("_"));
			
			clusterRecord.setKey(id);
			outRecords.add(clusterRecord.toRecordString());
		}
		
		return reduced;
	}
	
	
	/**
	 * Groups are keyed by a term. Only the cluster with the highest internal maximum (the first
	 * one on ties) may receive its proposed link, and only that cluster is written out; the others
	 * are not emitted.
	 */
	public boolean reduce_OLD(List<String> records, List<String> outputRecords)
	{
		boolean reduced = false;
		Map<String, Link> clusterId2link = new HashMap<String, Link>(); 
		Map<String, Cluster> clusterId2cluster = new HashMap<String, Cluster>(); 
		String node = "";
		
		int maxLinkValue = -1;
		Cluster maxLinkValueCluster = null;

		for(int i = 0; i < records.size(); i++)
		{
			String record = records.get(i);
			RecordMR recordMR = new RecordMR(record);
			if(node.isEmpty())
			{
				node = recordMR.getKey();
			}
			if(recordMR.isLink())
			{
				clusterId2link.put(recordMR.getClusterId(), recordMR.getLink());
			}
			else
			{
				assert(recordMR.isCluster());
				
				Cluster cluster = recordMR.getCluster();
				
				int iValue = cluster.getMaxInternalIValue();
				
				if(iValue > maxLinkValue)
				{
					maxLinkValue = iValue;
					maxLinkValueCluster = cluster;
				}
				
				clusterId2cluster.put(cluster.getId(), cluster);
			}
		}
		
		for(String clusterId : clusterId2link.keySet())
		{
			Link linkToAdd = clusterId2link.get(clusterId);
			Cluster clusterToWhichWeWantToAddLink = clusterId2cluster.get(clusterId);
			
			if(clusterToWhichWeWantToAddLink != null)
			{
				if( maxLinkValueCluster == clusterToWhichWeWantToAddLink)
				{
					boolean containsSrcNode = clusterToWhichWeWantToAddLink.containsInternalNode(linkToAdd.src);
					boolean containsTrgNode = clusterToWhichWeWantToAddLink.containsInternalNode(linkToAdd.trg);
					
					if(containsSrcNode && containsTrgNode) // Add internal link if allowed
					{
						if(context.getParams().getMaxInternalLinks() > clusterToWhichWeWantToAddLink.getNbInternalLinks())
						{
							clusterToWhichWeWantToAddLink.addInternalLink(linkToAdd);
							if(debug) 
							{
								System.out.println("\t ADDED INT" + linkToAdd);
							}
							reduced = true;
						}
					}
					else // Add link to a new node if allowed
					{
						if (context.getParams().getMaxClusterElements() > clusterToWhichWeWantToAddLink.getNbInternalNodes()
								&& context.getParams().getMaxInternalLinks() > clusterToWhichWeWantToAddLink.getNbInternalLinks() ) {
							clusterToWhichWeWantToAddLink.addInternalLink(linkToAdd);
							if(debug) 
							{
								System.out.println("\t ADDED INT" + linkToAdd);
							}
							reduced = true;
						}
						else if (context.getParams().getMaxExternalLinks() > clusterToWhichWeWantToAddLink.getNbExternalLinks()) {
						}
					}
	
					// Saturate the cluster if saturation limit is attained
					if(clusterToWhichWeWantToAddLink.getNbInternalNodes() >= context.getParams().getMaxClusterElements()
							|| clusterToWhichWeWantToAddLink.getNbInternalLinks() >= context.getParams().getMaxInternalLinks()
							|| clusterToWhichWeWantToAddLink.getNbExternalLinks() >= context.getParams().getMaxExternalLinks())
					{
						clusterToWhichWeWantToAddLink.setSaturated(linkToAdd.iValue);
					}

					RecordMR outputMR = new RecordMR();
					outputMR.setCluster(clusterToWhichWeWantToAddLink);
					outputRecords.add(outputMR.toRecordString());
				}
			}
		}
		
		return reduced;
	}
	

	@Override
	public List<String> reduce(List<String> records)
	{
		List<String> outRecords = new ArrayList<String>(1);
		
		// Keeps only the first record of the group; an empty list throws
		// IndexOutOfBoundsException.
		outRecords.add(records.get(0));
		
		return outRecords;
	}
	
	
	/**
	 * The record must hold a cluster. Returns its internal links as LinkInfo objects.
	 */
	Set<LinkInfo> getLinksInRecord(String record)
	{
		RecordMR recordMR = new RecordMR(record);
		
		Cluster g = recordMR.getCluster();

		return g.toLinks();
	}
	

	/**
	 * Only constructs an empty cluster; no clustering is run.
	 */
	public static void main(String[] params)
	{
		Cluster cluster = new Cluster();
	}
	


}
