/*
 * Finds the connected components of the term co-occurrence graph by simulating repeated map-reduce
 * rounds over tab-separated text records. buildInputRecords turns each qualifying co-occurrence
 * link into a one-edge graph record. run then alternates map, which emits each record's graph
 * under the keys chosen by the selected hashing function, with shuffleAndReduce, and repeats while
 * that call returns true. The final components are then deduplicated by their node set (HashToAll)
 * or kept only under their minimum node (HashToMin). Graphs pass between steps only as JSON
 * strings, so each step deserializes and reserializes them.
 */
package com.ibm.spss.textanalytics.clusterbuilder.mr;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuildContext;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FindConnectedComponents_MR extends AbstractMRSimulator {
	/**
	 * Supplies the term link reader and cluster parameters read by buildInputRecords.
	 */
	private ClusterBuildContext context;

	/**
	 * HashToAll keys a graph under every one of its nodes; HashToMin keys the whole graph under
	 * its minimum node and each other node under its own adjacency only.
	 */
	public static enum HashingFunction {
		HashToAll, HashToMin
	};

	static class Graph {
		/**
		 * Edges are ordered by target vertex alone, so a TreeSet of edges holds at most one edge
		 * per target: adding the same target with another value is rejected and the first value is
		 * kept. equals and hashCode compare both fields.
		 */
		static class Edge implements Comparable<Edge> {
			int iValue;
			String vertex;

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + iValue;
				result = prime * result + ((vertex == null) ? 0 : vertex.hashCode());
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
				Edge other = (Edge) obj;
				if (iValue != other.iValue)
					return false;
				if (vertex == null) {
					if (other.vertex != null)
						return false;
				} else if (!vertex.equals(other.vertex))
					return false;
				return true;
			}

			Edge(int iValue, String targetVertex) {
				this.iValue = iValue;
				this.vertex = targetVertex;
			}

			public int compareTo(Edge o) {
				return this.vertex.compareTo(o.vertex);
			}

			public String toString() {
				return "<" + iValue + ", " + vertex + ">";
			}

		}

		/**
		 * Maps a source vertex to its edges towards larger vertices, or to null for a vertex
		 * stored without edges. A vertex that is only ever a target appears inside edge sets,
		 * never as a key.
		 */
		private Map<String, TreeSet<Edge>> vertex2pairs = new HashMap<String, TreeSet<Edge>>();

		/**
		 * Create empty graph
		 */
		Graph() {

		}

		/**
		 * Init subgraph, special case for one vertex and its adjacent edges
		 */
		Graph(String node, TreeSet<Edge> adjacentEdges) {
			this.vertex2pairs.put(node, adjacentEdges);
		}

		/**
		 * Reads the toJSONObject format two array items at a time, value then target, so "a": [1,
		 * "b", 3, "c"] adds a→b with 1 and a→c with 3. The Long cast relies on the parser
		 * returning integers as Long.
		 */
		Graph(JSONObject jsonObj) {
			for (Object obj : jsonObj.keySet()) {
				String key = (String) obj;
				JSONArray edges = (JSONArray) jsonObj.get(key);
				if (edges != null) {
					// a vertex with adjacent edges
					for (int i = 0; i < edges.size(); i += 2) {
						Long value = (Long) edges.get(i);
						int val = value.intValue();
						String vertex = (String) edges.get(i + 1);
						this.addEdge(key, val, vertex);
					}
				} else {
					// just a vertex without edges
					this.addNode(key);
				}
			}
		}

		/**
		 * Builds either two bare nodes or one edge. The edge always runs from the
		 * lexicographically smaller term, which keeps the addEdge assertion true: source "dog" and
		 * target "cat" give the edge cat→dog.
		 */
		Graph(LinkInfo edgeInfo, boolean justAddNodes) {
			String sourceTerm = edgeInfo.getSourceTerm();
			String targetTerm = edgeInfo.getTargetTerm();
			int iValue = edgeInfo.getiValue();
			if (justAddNodes) {
				this.addNode(sourceTerm);
				this.addNode(targetTerm);
			} else {
				// swap, to add an edge from smallest to largest term
				if (sourceTerm.compareTo(targetTerm) < 0) {
					this.addEdge(sourceTerm, iValue, targetTerm);
				} else {
					this.addEdge(targetTerm, iValue, sourceTerm);
				}
			}
		}

		/**
		 * Prints the stack trace and returns null when parsing throws IOException or
		 * NullPointerException.
		 */
		static Graph deserialize(String JSONString) {
			try {
				JSONObject jsonObj = (JSONObject) JSON.parse(JSONString, true);
				Graph g = new Graph(jsonObj);
				return g;
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Creates the source's edge set on first use. Returns false when the set already has an
		 * edge to the same target, per the Edge ordering.
		 */
		boolean addEdge(String srcNode, int iValue, String trgNode) {
			assert (srcNode.compareTo(trgNode) < 0); // we assume a vertex/edge
														// is only ever added
														// from source to
														// target
			TreeSet<Edge> pairs = vertex2pairs.get(srcNode);
			if (pairs == null) {
				pairs = new TreeSet<Edge>();
				this.vertex2pairs.put(srcNode, pairs);
			}
			boolean added = pairs.add(new Edge(iValue, trgNode));
			return added;
		}

		/**
		 * Maps the vertex to null, replacing any edge set it already had.
		 */
		void addNode(String srcNode) {
			vertex2pairs.put(srcNode, null);
		}

		/**
		 * Get names of connected nodes
		 */
		TreeSet<String> getNodes() {
			// Gathers sources and targets into one sorted set, so {a:[1,b], b:[2,c]} gives [a, b,
			// c].
			TreeSet<String> nodes = new TreeSet<String>();

			for (Map.Entry<String, TreeSet<Edge>> entry : vertex2pairs.entrySet()) {
				nodes.add(entry.getKey());
				TreeSet<Edge> edges = entry.getValue();
				if (edges != null) {
					for (Edge pair : entry.getValue()) {
						nodes.add(pair.vertex);
					}
				}
			}
			return nodes;
		}

		/**
		 * Scans only keys. Every edge points to a larger vertex and starts at a key, so the
		 * smallest key is also the smallest node. Returns null for an empty graph.
		 */
		String getMinNode() {
			String minNode = null;
			for (String node : vertex2pairs.keySet()) {
				if (minNode == null) {
					minNode = node;
				} else {
					if (node.compareTo(minNode) < 0) {
						minNode = node;
					}
				}
			}
			return minNode;
		}

		TreeSet<Edge> getAdjacentEdges(String node) {
			return vertex2pairs.get(node);
		}

		/**
		 * Get subgraph for node
		 */
		Graph getSubgraph(String node) {
			// The subgraph shares this graph's TreeSet instance. For a vertex seen only as a
			// target the value is null, so it serializes as a bare node.
			return new Graph(node, vertex2pairs.get(node));
		}

		/**
		 * For a vertex new to this graph, stores g2's own edge set object, so later changes to
		 * that set show in both graphs. For a known vertex, adds g2's edges, dropping any whose
		 * target is already present.
		 */
		void merge(Graph g2) {
			for (Map.Entry<String, TreeSet<Edge>> entry : g2.vertex2pairs.entrySet()) {
				String thatVertex = entry.getKey();

				TreeSet<Edge> thoseEdges = entry.getValue();
				TreeSet<Edge> theseEdges = vertex2pairs.get(thatVertex);
				if (theseEdges == null) {
					vertex2pairs.put(thatVertex, thoseEdges);
				} else {
					theseEdges.addAll(thoseEdges);
				}
			}
		}

		/**
		 * Returns a new set and leaves both inputs unchanged; where both hold the same target, the
		 * edge from edges1 is kept.
		 */
		TreeSet<Edge> mergeEdges(TreeSet<Edge> edges1, TreeSet<Edge> edges2) {
			TreeSet<Edge> mergedEdges = new TreeSet<Edge>(edges1);
			mergedEdges.addAll(edges2);
			return mergedEdges;
		}

		/**
		 * JSON sample:
		 * 
		 * { "a": [ 1, "b"], "b" : [ 2 , "c"] }
		 */
		public JSONObject toJSONObject() {
			// Edges come out in ascending target order because they are kept in a TreeSet.
			JSONObject vertexes = new JSONObject();
			for (String vertex : vertex2pairs.keySet()) {
				TreeSet<Edge> edgeSet = vertex2pairs.get(vertex);
				if (edgeSet != null) {
					JSONArray edges = new JSONArray();
					for (Edge edge : edgeSet) {
						edges.add(edge.iValue);
						edges.add(edge.vertex);
					}
					vertexes.put(vertex, edges);
				} else {
					vertexes.put(vertex, null);
				}
			}
			return vertexes;
		}

		String toJSON() {
			try {
				// Returns null if serialization throws IOException.
				return toJSONObject().serialize();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		String toKey() {
			// Joins the sorted node names with "_+_", e.g. "a_+_b_+_c". Graphs over the same nodes
			// get the same key whatever their edges, which lets the final HashToAll step group
			// copies of one component.
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (String node : this.getNodes()) {
				if (i++ > 0) {
					sb.append("_+_");
				}
				sb.append(node);
			}
			return sb.toString();
		}

		@Override
		public String toString() {
			return this.vertex2pairs.toString();
		}

		Set<LinkInfo> toLinks() {
			// Builds one LinkInfo per edge from source vertex, value and target.
			Set<LinkInfo> links = new HashSet<LinkInfo>();
			for (String vertex : this.vertex2pairs.keySet()) {
				for (Edge edge : this.vertex2pairs.get(vertex)) {
					LinkInfo link = new LinkInfo(vertex, edge.iValue, edge.vertex);
					links.add(link);
				}

			}
			return links;
		}

		int getNbLinks() {
			// Counts edges only; bare vertices add nothing.
			int nbLinks = 0;
			for (String vertex : this.vertex2pairs.keySet()) {
				TreeSet<Edge> edges = vertex2pairs.get(vertex);
				if (edges != null) {
					nbLinks += edges.size();
				}
			}
			return nbLinks;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((vertex2pairs == null) ? 0 : vertex2pairs.hashCode());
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
			Graph other = (Graph) obj;
			if (vertex2pairs == null) {
				if (other.vertex2pairs != null)
					return false;
			} else if (!vertex2pairs.equals(other.vertex2pairs))
				return false;
			return true;
		}

	}

	/**
	 * A MR Record contains a tab separated key value pair Key - current key for
	 * the value - e.g. node name
	 * 
	 * Value serialized JSON string of a graph component.
	 * 
	 * Sample (fields on separate lines):
	 * 
	 * a NULL
	 * 
	 * b { "b" : [ 2 , "c"] }
	 */
	static class RecordMR {
		/**
		 * Records have two fields, key then graph, separated by a tab.
		 */
		static String FS = "\t";
		static final int NB_FIELDS = 2;
		protected String[] fields = new String[NB_FIELDS];

		/**
		 * Starts both fields as empty strings so toRecordString works before any setter is called.
		 */
		RecordMR() {
			for (int i = 0; i < NB_FIELDS; i++) {
				fields[i] = "";
			}
		}

		RecordMR(RecordMR original) {
			int i = 0;
			for (String field : original.fields) {
				fields[i++] = field;
			}
		}

		RecordMR(String record) {
			// The split limit of two keeps any later tabs inside the graph field; the resulting
			// array replaces the preallocated one.
			fields = record.split(FS, NB_FIELDS);
		}

		String getKey() {
			return fields[0];
		}

		void setKey(String key) {
			fields[0] = key;
		}

		/**
		 * @return serialized (see class header)
		 */
		String getGraph() {
			return fields[1];
		}

		/**
		 * @param graph
		 *            serialized (see class header)
		 */
		void setGraph(String graph) {
			fields[1] = graph;
		}

		public String toRecordString() {
			// Inverse of the string constructor: key, tab, graph.
			return StringUtil.join(fields, FS);
		}
	}

	/**
	 * Default only; run overwrites it before map uses it through hash.
	 */
	private HashingFunction hashingFunction = HashingFunction.HashToAll;

	public FindConnectedComponents_MR(ClusterBuildContext context) {
		this.context = context;
	}

	public List<String> buildInputRecords() {
		// With false, each link becomes a one-edge graph rather than two bare nodes.
		boolean justAddNodes = false;
		List<String> records = new ArrayList<String>();
		LinkReader linkReader = this.context.getTermLinkReader();
		// Every input record gets the empty key; map assigns the real keys.
		String key = "";
		final int MAX_LINKS = 50000000;
		int nbLinks = 0;

		ClusterBuilderAPI.ClusterParams params = context.getParams();
		int iMinLinkValue = params.getMinLinkValue();
		int nbReflexiveLinks = 0;
		try {
			linkReader.open();
			// Reads co-occurrence links, passing the configured minimum link value.
			Iterator<LinkInfo> it = linkReader.getLinks(LinkType.HAS_COOC, null, iMinLinkValue);
			while (it.hasNext()) {
				LinkInfo info = it.next();
				// Self-links are skipped, since addEdge needs the source strictly smaller than the
				// target.
				if (info.getSourceTerm().equals(info.getTargetTerm())) {
					nbReflexiveLinks++;
					continue;
				}
				// The type filter applies only when allowed types are configured, and then both
				// ends of the link must be allowed.
				if (!params.getAllowedTypeNames().isEmpty()) {
					if (!params.isAllowedTypeName(info.getSourceType())
							|| !params.isAllowedTypeName(info.getTargetType())) {
						continue;
					}
				}
				Graph edge = new Graph(info, justAddNodes);
				RecordMR recordMR = new RecordMR();
				recordMR.setKey(key);
				recordMR.setGraph(edge.toJSON());
				records.add(recordMR.toRecordString());

				// early exit
				if (nbLinks++ >= MAX_LINKS) {
					break;
				}

			}
			linkReader.close();
		} catch (StorageException e) {
			// On StorageException the records gathered so far are still returned.
			e.printStackTrace();
		}
		return records;
	}

	public List<String> run(List<String> records, HashingFunction hashingFunction) {
		System.out.println("Nb input records (ie cooc links):" + records.size());
		this.hashingFunction = hashingFunction;
		boolean repeat = true;
		int nb = 0;
		int maxRepeats = 5000;
		// nb counts rounds; the check runs after each round, so the loop stops once
		// shuffleAndReduce returns false or after round 5001, when nb was 5000 before
		// incrementing.
		while (repeat) {
			System.out.println("Mapping:" + records.size());
			List<String> recordsToReduce = map(records);
			System.out.println("Nb Records to Reduce:" + recordsToReduce.size());
			printAverageGraphSize(recordsToReduce);
			List<String> reducedRecords = new ArrayList<String>();
			repeat = shuffleAndReduce(recordsToReduce, reducedRecords);
			records = reducedRecords;
			if (nb++ < maxRepeats) {
				continue;
			} else {
				assert (false);
				break;
			}
		}
		System.out.println("Nb iterations:" + nb);
		if (hashingFunction == HashingFunction.HashToAll) {
			// Rekeys each component by its node set so all copies of a component share one key and
			// are reduced to one record.
			List<String> recordsToReduce = mapFinalStep(records); // calc hash
																	// for final
																	// components
			List<String> exportRecords = shuffleAndReduce(recordsToReduce);
			System.out.println("Nb connected componetns:" + exportRecords.size());
			displayConnectedTerms(exportRecords);
			return exportRecords;
		} else {
			// only return connected components where key is lexicographically
			// smallest element of the component
			List<String> exportRecords = new ArrayList<String>();
			// Keeps a record only when its key is its graph's minimum node; a record keyed b whose
			// graph holds a is dropped.
			for (String record : records) {
				RecordMR recordMR = new RecordMR(record);
				String key = recordMR.getKey();
				Graph graph = Graph.deserialize(recordMR.getGraph());
				String minNode = graph.getMinNode();
				if (key.equals(minNode)) {
					exportRecords.add(record);
				}
			}
			displayConnectedTerms(exportRecords);
			return exportRecords;
		}
	}

	public List<String> map(List<String> records) {
		// Each input record is written out once per key that hash returns.
		List<String> outRecords = new ArrayList<String>();
		for (String record : records) {
			RecordMR recordMR = new RecordMR(record);
			Graph graph = Graph.deserialize(recordMR.getGraph());
			List<KeyValue> pairs = hash(graph);
			for (KeyValue pair : pairs) {
				RecordMR outputRecordMR = new RecordMR();
				outputRecordMR.setKey(pair.key);
				outputRecordMR.setGraph(graph.toJSON());
				outRecords.add(outputRecordMR.toRecordString());
			}
		}
		return outRecords;
	}

	public List<String> mapFinalStep(List<String> records) {
		List<String> outRecords = new ArrayList<String>();
		for (String record : records) {
			RecordMR recordMR = new RecordMR(record);

			// Copies the record and keeps its graph unchanged; only the key is replaced.
			RecordMR outputRecordMR = new RecordMR(recordMR);
			Graph graph = Graph.deserialize(outputRecordMR.getGraph());
			String key = graph.toKey();
			outputRecordMR.setKey(key);
			outRecords.add(outputRecordMR.toRecordString());
		}
		return outRecords;
	}

	private static class KeyValue {
		String key;
		Graph value;

		KeyValue(String key, Graph value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Factory method - use hashing based on member - hashingFunction
	 */
	private List<KeyValue> hash(Graph graph) {
		// Chooses the strategy from the field set by run.
		return hashingFunction == HashingFunction.HashToAll ? hashToAll(graph) : hashToMin(graph);
	}

	/**
	 * Reuse the whole graph as the value for every node in the graph.
	 */
	private List<KeyValue> hashToAll(Graph graph) {
		assert (hashingFunction == HashingFunction.HashToAll);
		// For {a:[1,b]} this yields two pairs, keyed a and b, both holding the whole graph.
		List<KeyValue> pairs = new ArrayList<KeyValue>();
		for (String vertex : graph.getNodes()) {
			pairs.add(new KeyValue(vertex, graph));
		}
		return pairs;
	}

	/**
	 * Key the whole graph to its minimum node, and each other node to its own
	 * subgraph.
	 */
	private List<KeyValue> hashToMin(Graph graph) {
		assert (hashingFunction == HashingFunction.HashToMin);
		// For {a:[1,b], b:[2,c]} this yields a with the whole graph, b with {b:[2,c]} and c with
		// the bare node c.
		List<KeyValue> pairs = new ArrayList<KeyValue>();
		String minNode = graph.getMinNode();
		pairs.add(new KeyValue(minNode, graph));
		for (String node : graph.getNodes()) {
			// make sure you don't add more than one instance of the min node
			if (!node.equals(minNode)) {
				Graph subGraph = graph.getSubgraph(node);
				pairs.add(new KeyValue(node, subGraph));
			}
		}
		return pairs;
	}

	public boolean reduce(List<String> records, List<String> outputRecords) {
		// The key comes from the first record, and the first graph becomes the merge target;
		// reduced turns true as soon as a later graph differs from the merged graph so far. An
		// empty list yields one record with an empty key and an empty graph.
		Graph mergedGraph = new Graph();
		boolean reduced = false;
		String key = "";

		for (int i = 0; i < records.size(); i++) {
			String record = records.get(i);
			RecordMR recordMR = new RecordMR(record);
			if (i == 0) {
				key = recordMR.getKey();
			}
			Graph graph = Graph.deserialize(recordMR.getGraph());
			if (i == 0) {
				mergedGraph = graph;
			} else {
				if (!graph.equals(mergedGraph)) {
					mergedGraph.merge(graph);
					reduced = true;
				}
			}
		}
		RecordMR outputRecordMR = new RecordMR();
		outputRecordMR.setKey(key);
		outputRecordMR.setGraph(mergedGraph.toJSON());
		outputRecords.add(outputRecordMR.toRecordString());
		return reduced;
	}

	/**
	 * A reduce step for final results - all items with the same key represent a
	 * distinct component of the graph.
	 */
	public List<String> reduce(List<String> records) {
		// Records grouped under one component key hold the same component, so the first is kept.
		List<String> outRecords = new ArrayList<String>(1);
		// just return one of the identical components;
		outRecords.add(records.get(0));
		return outRecords;

	}

	public void printAverageGraphSize(List<String> records) {
		// Sums nodes and edges over all records; on an empty list the float divisions print NaN.
		int nbNodes = 0;
		int nbLinks = 0;
		for (String record : records) {
			RecordMR recordMR = new RecordMR(record);
			Graph graph = Graph.deserialize(recordMR.getGraph());
			TreeSet<String> nodes = graph.getNodes();
			nbNodes += nodes.size();
			nbLinks += graph.getNbLinks();
		}
		System.out.println("Av Nodes per record:" + (float) nbNodes / records.size());
		System.out.println("Av Links per record:" + (float) nbLinks / records.size());
	}

	private Set<String> displayConnectedTerms(Collection<String> connectedComponentRecords) {
		int maxNbLinks = 0;
		Set<String> results = new HashSet<String>();
		Map<Integer, Integer> distribution = new HashMap<Integer, Integer>();
		// Prints the terms of each component's links, one component per line.
		for (String record : connectedComponentRecords) {
			RecordMR recordMR = new RecordMR(record);
			Graph g = Graph.deserialize(recordMR.getGraph());
			Set<LinkInfo> recordLinks = g.toLinks();
			int nbLinks = recordLinks.size();
			// Tallies how many components have each link count.
			Integer cnt = distribution.get(nbLinks) == null ? 0 : distribution.get(nbLinks);
			distribution.put(nbLinks, cnt + 1);

			Set<String> recordTerms = LinkInfo.getTermsFromLinks(recordLinks);
			System.out.println(recordTerms);
		}
		return results;
	}

	Set<LinkInfo> getLinksInRecord(String record) {
		// Deserializes the record's graph and returns its edges as links.
		RecordMR recordMR = new RecordMR(record);
		Graph g = Graph.deserialize(recordMR.getGraph());
		return g.toLinks();
	}

	public static void main(String[] params) {
		// Round-trips a small graph through JSON and prints it before and after.
		Graph g = new Graph();
		g.addEdge("b", 2, "c");
		g.addEdge("a", 1, "b");
		String serialized = g.toJSON();
		System.out.println(g.toJSON());
		Graph g2 = Graph.deserialize(serialized);
		System.out.println(g2.toJSON());
	}
}
