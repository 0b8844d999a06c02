/*
 * Holds one cluster of terms and the links between them, and reads and writes it as JSON. Each
 * term maps to a type and an occurrence count. Links are kept as index-aligned string lists:
 * internal links join two cluster terms, and external links leave the cluster. The link accessors
 * turn these lists into CoocLinkInfo objects. merge and countNbLinksAfterMerge join two clusters
 * and decide which links become internal, and the static comparators sort clusters by one measure
 * with name as the tie-break.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.utils.JSONUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The JSON constructor and toJSONObject mirror each other: every array toJSONObject leaves out
 * when empty, the constructor treats as absent, so a round trip gives back the same lists.
 */
public class ClusterInfo implements JSONable {

	/**
	 * Starts as an empty string rather than null, so toJSONObject writes a name unless
	 * setName(null) was called.
	 */
	private String name = "";
	private String id;
	private int threshold;
	private boolean saturated = false;
	/**
	 * Its key set is the cluster's term set (getTerms), and terms reached only through links are
	 * added here by addLinkTerms.
	 */
	private Map<String,String> term2type = new HashMap<String,String>();
	/**
	 * Filled only from JSON or setTermNbOcc; terms added through links get no entry, so
	 * getTermNbOcc reports 0 for them.
	 */
	private Map<String,Integer> term2nbOcc = new HashMap<String,Integer>();

	private Set<String> clusterTerms = null;

	// internal links
	private List<String> internalLinkSourceTerms = new ArrayList<String>();
	/**
	 * Index i of the source, target and value lists together describes one internal link, so these
	 * lists must always grow together.
	 */
	private List<String> internalLinkTargetTerms = new ArrayList<String>();
	private List<String> internalLinkValues = new ArrayList<String>();
	/**
	 * Either empty or one entry per internal link; addInternalLink only appends when it already
	 * holds entries, so an empty list stays empty.
	 */
	private List<String> internalLinkSupports = new ArrayList<String>();

	// external links
	private List<String> externalLinkTargetClusterNames = new ArrayList<String>();
	/**
	 * The source, target and value lists are aligned by index per external link; the target
	 * cluster names and saturations are only filled by the constructor or their own add methods.
	 */
	private List<String> externalLinkValues = new ArrayList<String>();
	private List<String> externalLinkSourceTerms = new ArrayList<String>();
	private List<String> externalLinkTargetTerms = new ArrayList<String>();
	private List<String> externalLinkTargetClusterSaturations = new ArrayList<String>();


	/**
	 * Leaves id null and threshold 0, with every term map and link list empty.
	 */
	public ClusterInfo() {
	}

	/**
	 * Reads a cluster written by toJSONObject; name, id, saturated and all link arrays are
	 * optional, but "terms", "types" and "nbOccs" must be present and of equal length.
	 */
	@SuppressWarnings("unchecked")
	public ClusterInfo(JSONObject obj) {
		Object name = obj.get("name");
		if (name != null) {
			this.name = (String) name;
		}
		Object id = obj.get("id");
		if (id != null) {
			this.id = (String) id;
		}
		Object saturated = obj.get("saturated");
		if (saturated != null) {
			this.saturated = (Boolean) saturated;
		}

		threshold = JSONUtils.getInt(obj, "threshold");
		// The three arrays are read by the same index, so terms[i] takes types[i] and nbOccs[i]; a
		// repeated term keeps the values from its last position.
		JSONArray terms = (JSONArray) obj.get("terms");
		JSONArray types = (JSONArray) obj.get("types");
		JSONArray nbOccs = (JSONArray) obj.get("nbOccs");
		for (int i=0; i < terms.size(); i++) {
			String term = (String) terms.get(i);
			String type = (String) types.get(i);
			String nbOcc = (String) nbOccs.get(i);
			term2type.put(term, type);
			// Counts are stored as strings in JSON, so "12" becomes 12 here and a non-numeric
			// string throws NumberFormatException.
			term2nbOcc.put(term, Integer.parseInt(nbOcc));
		}
		// Each link array is copied as strings in order; values stay unparsed until
		// getInternalLinks or getExternalLinks reads them.
		JSONArray descs = (JSONArray) obj.get("internalLinkSourceTerms");
		if (descs != null) {
			for ( Object child: descs) {
				internalLinkSourceTerms.add((String) child);
			}
		}
		descs = (JSONArray) obj.get("internalLinkTargetTerms");
		if (descs != null) {
			for ( Object child: descs) {
				internalLinkTargetTerms.add((String) child);
			}
		}
		descs = (JSONArray) obj.get("internalLinkValues");
		if (descs != null) {
			for ( Object child: descs) {
				internalLinkValues.add((String) child);
			}
		}
		descs = (JSONArray) obj.get("internalLinkSupports");
		if (descs != null) {
			for ( Object child: descs) {
				internalLinkSupports.add((String) child);
			}
		}
		descs = (JSONArray) obj.get("externalLinkTargetClusterNames");
		if (descs != null) {
			for ( Object child: descs) {
				externalLinkTargetClusterNames.add((String) child);
			}
		}
		descs = (JSONArray) obj.get("externalLinkTargetClusterSaturations");
		if (descs != null) {
			for ( Object child: descs) {
				externalLinkTargetClusterSaturations.add((String) child);
			}
		}
		descs = (JSONArray) obj.get("externalLinkValues");
		if (descs != null) {
			for ( Object child: descs) {
				externalLinkValues.add((String) child);
			}
		}
		descs = (JSONArray) obj.get("externalLinkSourceTerms");
		if (descs != null) {
			for ( Object child: descs) {
				externalLinkSourceTerms.add((String) child);
			}
		}
		descs = (JSONArray) obj.get("externalLinkTargetTerms");
		if (descs != null) {
			for ( Object child: descs) {
				externalLinkTargetTerms.add((String) child);
			}
		}
	}

	/**
	 * Rebuilds one CoocLinkInfo per index of the internal lists, parsing the stored value and
	 * taking term types from term2type, so a term with no recorded type gets a null type.
	 */
	public List<CoocLinkInfo>  getInternalLinks() {
		if (internalLinkSourceTerms==null) {
			return Collections.emptyList();
		}
		List<CoocLinkInfo> internalLinks = new ArrayList<CoocLinkInfo>();
		for (int i=0; i < internalLinkSourceTerms.size(); i++) {
			String sourceTerm = internalLinkSourceTerms.get(i);
			String targetTerm = internalLinkTargetTerms.get(i);
			int iValue = Integer.parseInt(internalLinkValues.get(i));
			int iSupport=-1;
			// An empty supports list means none were recorded, and each link then gets a support
			// of -1.
			if (!internalLinkSupports.isEmpty()) {
				iSupport = Integer.parseInt(internalLinkSupports.get(i));
			}
			CoocLinkInfo link = new CoocLinkInfo(sourceTerm, getTermType(sourceTerm),
					iValue, iSupport, targetTerm, getTermType(targetTerm));
			internalLinks.add(link);
		}
		return internalLinks;
	}

	/**
	 * With ensureThatTargetTermIsExternal true, each link is oriented so that an internal term is
	 * the source; with false the stored direction is kept.
	 */
	public List<CoocLinkInfo>  getExternalLinks(boolean ensureThatTargetTermIsExternal) {
		if (externalLinkSourceTerms==null) {
			return Collections.emptyList();
		}
		List<CoocLinkInfo> externalLinks = new ArrayList<CoocLinkInfo>();
		Set<String> internalTerms = null;
		if (ensureThatTargetTermIsExternal) {
			internalTerms = getInternalTerms();
		}
		for (int i=0; i < externalLinkSourceTerms.size(); i++) {
			String sourceTerm = externalLinkSourceTerms.get(i);
			String targetTerm = externalLinkTargetTerms.get(i);
			int iValue = Integer.parseInt(externalLinkValues.get(i));
			// Supports are not stored for external links, so every returned link carries -1.
			int iSupport=-1;

			String srcTerm = sourceTerm;
			String trgTerm = targetTerm;
			// Example: internal terms {a, b} and a stored link x->a gives the link a->x; a stored
			// link a->x is kept as it is.
			if (ensureThatTargetTermIsExternal && internalTerms.contains(targetTerm)) {
				srcTerm = targetTerm;
				trgTerm = sourceTerm;
			}
			CoocLinkInfo link = new CoocLinkInfo(srcTerm, getTermType(srcTerm),
					iValue, iSupport, trgTerm, getTermType(trgTerm));
			externalLinks.add(link);
		}
		return externalLinks;
	}

	/**
	 * Records both term types, then appends to the aligned lists; a support is added only when
	 * supports are already being kept, which keeps the supports list aligned or empty.
	 */
	public void addInternalLink(CoocLinkInfo link) {
		addLinkTerms(link);
		internalLinkSourceTerms.add(link.getSourceTerm());
		internalLinkValues.add(Integer.toString(link.getiValue()));
		internalLinkTargetTerms.add(link.getTargetTerm());
		if (!internalLinkSupports.isEmpty()) {
			internalLinkSupports.add(Integer.toString(link.getNbLinks()));
		}
	}

	/**
	 * Records both term types and appends source, value and target; no target cluster name or
	 * saturation is added.
	 */
	public void addExternalLink(CoocLinkInfo link) {
		addLinkTerms(link);
		externalLinkSourceTerms.add(link.getSourceTerm());
		externalLinkValues.add(Integer.toString(link.getiValue()));
		externalLinkTargetTerms.add(link.getTargetTerm());
	}

	/**
	 * Same as the CoocLinkInfo overload, for a plain LinkInfo.
	 */
	public void addExternalLink(LinkInfo link) {
		addLinkTerms(link);
		externalLinkSourceTerms.add(link.getSourceTerm());
		externalLinkValues.add(Integer.toString(link.getiValue()));
		externalLinkTargetTerms.add(link.getTargetTerm());
	}

	/**
	 * Overwrites any type already stored for either term and leaves occurrence counts untouched.
	 */
	private void addLinkTerms(LinkInfo link) {
		setTermType(link.getSourceTerm(), link.getSourceType());
		setTermType(link.getTargetTerm(), link.getTargetType());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public boolean isSaturated() {
		return saturated;
	}

	public void setSaturated(boolean saturated) {
		this.saturated = saturated;
	}

	/**
	 * Returns null for a term that has no recorded type.
	 */
	public String  getTermType(String term) {
		return term2type.get(term);
	}

	public void  setTermType(String term, String type) {
		term2type.put(term, type);
	}

	/**
	 * A missing term yields 0 with a message on standard error instead of an exception.
	 */
	public int  getTermNbOcc(String term) {
		if (term2nbOcc.get(term) != null) {
			return term2nbOcc.get(term);
		}
		System.err.println("clusterInfo: getTermNbOcc() for term=" + term + "not found !!");
		return 0;
	}

	public void  setTermNbOcc(String term, Integer nbOcc) {
		term2nbOcc.put(term,nbOcc);
	}

	/**
	 * Builds a new set from both ends of every internal link, so a term with a type but no
	 * internal link is not included.
	 */
	public Set<String> getInternalTerms() {
		Set<String> internalTerms = new HashSet<String>(internalLinkSourceTerms);
		internalTerms.addAll(internalLinkTargetTerms);
		return internalTerms;
	}

	public int getNbInternalTerms() {
		return getInternalTerms().size();
	}

	/**
	 * A new set of the distinct types, so types shared by several terms appear once.
	 */
	public Set<String> getTypes() {
		return new HashSet<String>(term2type.values());
	}

	/**
	 * Returns the map's live key set, so removing from it removes the term's type.
	 */
	public Set<String> getTerms() {
		return term2type.keySet();
	}

	/**
	 * Merges that cluster into this one and returns this; that is only read. Occurrence counts,
	 * name, threshold and saturation of this stay unchanged.
	 */
	public ClusterInfo merge (ClusterInfo that) {
		// merge links
		for (CoocLinkInfo link : that.getInternalLinks()) {
			// That cluster's internal links go in first, so their terms count as internal when its
			// external links are classified below.
			addInternalLink( link);
		}
		// merge terms and associated types
		for (String term: that.getTerms()) {
			// A term present in both clusters takes the type from that.
			String type = that.getTermType(term);
			setTermType(term, type);
		}

		// link 2nd intoFirst
		for (CoocLinkInfo externalLink : that.getExternalLinks(false)) {
			// An external link of that becomes internal only when both its ends are already
			// internal terms of this cluster; otherwise it stays external here.
			String pS = externalLink.getSourceTerm(); 
			String pT = externalLink.getTargetTerm();
			// Recomputed for each link because addInternalLink may have changed the internal term
			// set.
			Set<String> internalTerms = this.getInternalTerms();
			// 1st internal and 2nd internal
			if (internalTerms.contains(pS) && internalTerms.contains(pT)) {

				addInternalLink( externalLink);
			} else {
				addExternalLink( externalLink);
			}
		}
		return this;
	}
	
	/**
	 * Result holder for countNbLinksAfterMerge; as a non-static inner class, each instance belongs
	 * to an enclosing ClusterInfo.
	 */
	public class LinkCount {
		public int nbInternalLinksInUnion=0;
		public int nbExternalLinksInUnion=0;
	}

	/**
	 * Counts the internal and external links the union of this cluster
	 * and pClu2 would have after merging.
	 *
	 * @param pClu2 the cluster to be merged with this one
	 */
	public LinkCount countNbLinksAfterMerge(ClusterInfo pClu2) {

		LinkCount linkCount = new LinkCount();
		
		// final counting of links after merge
		int nbInternalLinksInUnion = 0;
		// Internal count starts at 1 plus both clusters' internal links; for 3 and 2 internal
		// links it starts at 6 before any external link is looked at.
		int nbExternalLinksInUnion = 0;

		// count existing internal links
		nbInternalLinksInUnion = 1+ this.getNbInternalLinks() + pClu2.getNbInternalLinks();

		// count existing external links
		Set<String> internalTerms = this.getInternalTerms();
		// Both sets are taken before counting, so neither cluster is changed by this method.
		Set<String> internalTerms2 = pClu2.getInternalTerms();

		// An external link of this cluster counts as internal when one end is in each cluster's
		// internal terms, and as external otherwise.
		for (CoocLinkInfo link : this.getExternalLinks(false)) {

			String pS = link.getSourceTerm(); 
			String pT = link.getTargetTerm();

			// Example: internal terms {a} here and {b} in pClu2, so a->b or b->a adds to the
			// internal count, and a->z adds to the external count.
			if ( (internalTerms.contains(pS) && internalTerms2.contains(pT)) 
					|| (internalTerms2.contains(pS) && internalTerms.contains(pT)) ) {
				// 1st internal and 2nd internal
				nbInternalLinksInUnion++;
			} else {
				nbExternalLinksInUnion++;
			}
		}
		// External links of pClu2 that stay inside the union are skipped, so they add to neither
		// count.
		for (CoocLinkInfo link : pClu2.getExternalLinks(false)) {

			String pS = link.getSourceTerm(); 
			String pT = link.getTargetTerm();
			// Both ends must be internal in at least one of the two clusters for the link to be
			// skipped.
			if ((internalTerms.contains(pS) || internalTerms2.contains(pS))
					&& (internalTerms.contains(pT) || internalTerms2.contains(pT)) ) {
				// both ends lie inside the union: not counted as external
			} else {
				nbExternalLinksInUnion++;
			}
		}
		linkCount.nbInternalLinksInUnion = nbInternalLinksInUnion;
		linkCount.nbExternalLinksInUnion = nbExternalLinksInUnion;
		return linkCount;
	}

	/**
	 * The source list has one entry per internal link, so its size is the link count.
	 */
	public int getNbInternalLinks() {
		return internalLinkSourceTerms.size();
	}

	public int getNbExternalLinks() {
		return externalLinkSourceTerms.size();
	}

	public int getNbLinks() {
		return getNbInternalLinks()+getNbExternalLinks();
	}

	/**
	 * Returns the live list; changing it changes this cluster's links and can break the alignment
	 * with the other internal lists.
	 */
	public List<String> getInternalLinkSourceTerms() {
		return internalLinkSourceTerms;
	}

	public boolean addInternalLinkSourceTerm(String srcTerm) {
		return internalLinkSourceTerms.add(srcTerm);
	}
	/**
	 * Appends only source, value and target; term types are not recorded and no support is added.
	 */
	public void addInternalLink(String srcTerm, int iValue, String trgTerm) {
		addInternalLinkSourceTerm(srcTerm);
		addInternalLinkValue(iValue);
		addInternalLinkTargetTerm(trgTerm);
	}

	public List<String> getInternalLinkTargetTerms() {
		return internalLinkTargetTerms;
	}


	public boolean addInternalLinkTargetTerm(String trgTerm) {
		return internalLinkTargetTerms.add(trgTerm);
	}

	public List<String> getInternalLinkValues() {
		return internalLinkValues;
	}

	/**
	 * Replaces the list reference itself, so the caller's list becomes the cluster's storage and
	 * must stay aligned with the other internal lists.
	 */
	public void setInternalLinkValues(List<String> internalLinkValues) {
		this.internalLinkValues = internalLinkValues;
	}


	public boolean addInternalLinkValue(String value) {
		return internalLinkValues.add(value);
	}
	/**
	 * Values are kept as decimal strings, so 7 is stored as "7".
	 */
	public boolean addInternalLinkValue(int value) {
		return internalLinkValues.add(Integer.toString(value));
	}


	public List<String> getExternalLinkTargetClusterNames() {
		return externalLinkTargetClusterNames;
	}

	public boolean addExternalLinkTargetClusterName(String trgClusterName) {
		return externalLinkTargetClusterNames.add(trgClusterName);
	}


	public List<String> getExternalLinkTargetClusterSaturations() {
		return externalLinkTargetClusterSaturations;
	}

	/**
	 * Like the other setters, this stores the given list itself rather than a copy.
	 */
	public void setExternalLinkTargetClusterSaturations(
			List<String> externalLinkTargetClusterSaturations) {
		this.externalLinkTargetClusterSaturations = externalLinkTargetClusterSaturations;
	}

	public boolean addExternalLinkTargetClusterSaturation(String isSaturated){
		return externalLinkTargetClusterSaturations.add(isSaturated);
	}

	public List<String> getExternalLinkValues() {
		return externalLinkValues;
	}

	public boolean addExternalLinkValue(String value) {
		return externalLinkValues.add(value);
	}


	public List<String> getExternalLinkSourceTerms() {
		return externalLinkSourceTerms;
	}

	public void setExternalLinkSourceTerms(List<String> externalLinkSourceTerms) {
		this.externalLinkSourceTerms = externalLinkSourceTerms;
	}

	public boolean addExternalLinkSourceTerm(String srcTerm) {
		return externalLinkSourceTerms.add(srcTerm);
	}

	public List<String> getExternalLinkTargetTerms() {
		return externalLinkTargetTerms;
	}

	public boolean addExternalLinkTargetTerm(String trgTerm) {
		return externalLinkTargetTerms.add(trgTerm);
	}

	public void setExternalLinkTargetTerms(List<String> externalLinkTargetTerms) {
		this.externalLinkTargetTerms = externalLinkTargetTerms;
	}

	/**
	 * Ignores this instance's state and builds a new cluster from the given JSONObject.
	 */
	@Override
	public JSONable fromJSON(Object object) {
		return new ClusterInfo((JSONObject) object);
	}

	@Override
	public String toJSON() {
		// Compact output; on an IOException the stack trace is printed and null is returned.
		boolean formatted = false;
		try {
			JSONObject obj = (JSONObject) toJSONObject();
			return obj.serialize(formatted);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same as toJSON but with formatted output.
	 */
	public String toJSON_Formatted() {
		boolean formatted = true;
		try {
			JSONObject obj = (JSONObject) toJSONObject();
			return obj.serialize(formatted);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the object the JSON constructor reads back, with values such as counts written as
	 * strings.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object toJSONObject() {
		JSONObject json = new JSONObject();
		// id is left out when null; the constructor then leaves it null again.
		if (id != null) {
			json.put("id", id);
		}
		if (name != null) {
			json.put("name", name);
		}
		json.put("saturated",saturated);
		json.put("threshold",threshold);

		// Terms come out in the map's iteration order, but the three arrays are filled in one
		// loop, so index i still matches across terms, types and nbOccs.
		List<String> termList = new ArrayList<String>(getTerms());
		
		JSONArray termsArray = new JSONArray();
		json.put("terms", termsArray);

		JSONArray typesArray = new JSONArray();
		json.put("types", typesArray);
		
		JSONArray nbOccsArray = new JSONArray();
		json.put("nbOccs", nbOccsArray);
		// Every term gets an occurrence entry; terms added only through links are written as "0"
		// and trigger the standard error message from getTermNbOcc.
		for (int i= 0 ; i < termList.size() ; i++) {
			String term = termList.get(i);
			termsArray.add(term);
			typesArray.add(getTermType(term));
			nbOccsArray.add(Integer.toString(getTermNbOcc(term)));
		}

		// Empty link lists are omitted, and the constructor treats a missing key as an empty list.
		if (!internalLinkSourceTerms.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("internalLinkSourceTerms", array);
			for (String term : internalLinkSourceTerms) {
				array.add(term);
			}
		}
		if (!internalLinkTargetTerms.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("internalLinkTargetTerms", array);
			for (String term : internalLinkTargetTerms) {
				array.add(term);
			}
		}
		if (!internalLinkValues.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("internalLinkValues", array);
			for (String term : internalLinkValues) {
				array.add(term);
			}
		}
		if (!internalLinkSupports.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("internalLinkSupports", array);
			for (String term : internalLinkSupports) {
				array.add(term);
			}
		}

		// External arrays are written only when non-empty, in the same way as the internal ones.
		if(!externalLinkTargetClusterNames.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("externalLinkTargetClusterNames", array);
			for (String term : externalLinkTargetClusterNames) {
				array.add(term);
			}
		}

		if(!externalLinkTargetClusterSaturations.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("externalLinkTargetClusterSaturations", array);
			for (String term : externalLinkTargetClusterSaturations) {
				array.add(term);
			}
		}
		if(!externalLinkSourceTerms.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("externalLinkSourceTerms", array);
			for (String term : externalLinkSourceTerms) {
				array.add(term);
			}
		}
		if(!externalLinkTargetTerms.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("externalLinkTargetTerms", array);
			for (String term : externalLinkTargetTerms) {
				array.add(term);
			}
		}
		if(!externalLinkValues.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("externalLinkValues", array);
			for (String term : externalLinkValues) {
				array.add(term);
			}
		}
		return json;
	}


	/**
	 * Orders by name only; the other comparators fall back to this ordering on ties.
	 */
	public static final Comparator<ClusterInfo> BY_NAME = new Comparator<ClusterInfo>() {
		@Override
		public int compare(ClusterInfo cat1, ClusterInfo cat2){
			return cat1.getName().compareTo(cat2.getName());
		}
	};

	/**
	 * Sorts in ascending term count; for 3 terms against 5 it returns -1.
	 */
	public static final Comparator<ClusterInfo> BY_NB_TERMS = new Comparator<ClusterInfo>() {
		@Override
		public int compare(ClusterInfo cat1, ClusterInfo cat2){
			int clust1 = cat1.getTerms().size();
			int clust2 = cat2.getTerms().size();

			// The three-way compare returns -1, 0 or 1 instead of subtracting the two sizes.
			int val =  (clust1 < clust2) ? -1 : (clust1 == clust2 ? 0 : 1);
			if (val == 0) {
				val = cat1.getName().compareTo(cat2.getName());
			}
			return val;
		}
	};

	/**
	 * The source list size equals the internal link count, so this orders by number of internal
	 * links.
	 */
	public static final Comparator<ClusterInfo> BY_NB_INTERNAL_LINKS = new Comparator<ClusterInfo>() {
		@Override
		public int compare(ClusterInfo cat1, ClusterInfo cat2){
			int clust1 = cat1.getInternalLinkSourceTerms().size();
			int clust2 = cat2.getInternalLinkSourceTerms().size();

			int val =  (clust1 < clust2) ? -1 : (clust1 == clust2 ? 0 : 1);
			if (val == 0) {
				val = cat1.getName().compareTo(cat2.getName());
			}
			return val;
		}
	};

	/**
	 * Orders by number of external links, using the size of the external source list.
	 */
	public static final Comparator<ClusterInfo> BY_NB_EXTERNAL_LINKS = new Comparator<ClusterInfo>() {
		@Override
		public int compare(ClusterInfo cat1, ClusterInfo cat2){
			int clust1 = cat1.getExternalLinkSourceTerms().size();
			int clust2 = cat2.getExternalLinkSourceTerms().size();

			int val =  (clust1 < clust2) ? -1 : (clust1 == clust2 ? 0 : 1);
			if (val == 0) {
				val = cat1.getName().compareTo(cat2.getName());
			}
			return val;
		}
	};

	/**
	 * Orders by ascending threshold, then by name.
	 */
	public static final Comparator<ClusterInfo> BY_THRESHOLD = new Comparator<ClusterInfo>() {
		@Override
		public int compare(ClusterInfo cat1, ClusterInfo cat2){
			int clust1 = cat1.getThreshold();
			int clust2 = cat2.getThreshold();

			int val =  (clust1 < clust2) ? -1 : (clust1 == clust2 ? 0 : 1);
			if (val == 0) {
				val = cat1.getName().compareTo(cat2.getName());
			}
			return val;
		}
	};


	/**
	 * Saturation is mapped to 0 or 1, so unsaturated clusters sort before saturated ones.
	 */
	public static final Comparator<ClusterInfo> BY_SATURATED = new Comparator<ClusterInfo>() {
		@Override
		public int compare(ClusterInfo cat1, ClusterInfo cat2){
			int clust1 = ( (cat1.isSaturated() ? 1 : 0));
			int clust2 = ( (cat2.isSaturated() ? 1 : 0));

			int val =  (clust1 < clust2) ? -1 : (clust1 == clust2 ? 0 : 1);
			if (val == 0) {
				val = cat1.getName().compareTo(cat2.getName());
			}
			return val;
		}
	};

	/**
	 * Shows terms and types as two separate collections drawn from the same map, and omits
	 * occurrence counts and target cluster saturations.
	 */
	@Override
	public String toString() {
		return "ClusterInfo [name=" + name + ", id=" + id + ", threshold="
				+ threshold + ", saturated=" + saturated + ", terms="
				+ term2type.keySet() + ", types=" + term2type.values()
				+ ", internalLinkSourceTerms=" + internalLinkSourceTerms
				+ ", internalLinkTargetTerms=" + internalLinkTargetTerms
				+ ", internalLinkValues=" + internalLinkValues
				+ ", internalLinkSupports=" + internalLinkSupports
				+ ", externalLinkTargetClusterNames="
				+ externalLinkTargetClusterNames + ", externalLinkValues="
				+ externalLinkValues + ", externalLinkSourceTerms="
				+ externalLinkSourceTerms + ", externalLinkTargetTerms="
				+ externalLinkTargetTerms + "]";
	}

	/**
	 * For a saturated cluster named c with internal terms a and b, the output looks like "{c,
	 * SATURATED \nINTERNAL TERMS:2:a, b\n}".
	 */
	public String prettyPrint() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(getName());
		sb.append(", ");
		if (isSaturated()) {
			sb.append(" SATURATED ");
		}
		int i = 0;
		// Despite the name, this is a HashSet, so terms print in hash order, not sorted.
		Set<String> sortedTerms = getInternalTerms();
		sb.append("\nINTERNAL TERMS:"+sortedTerms.size()+":");
		for (String term : sortedTerms) {
			if (i++ > 0) {
				sb.append(", ");
			}
			sb.append(term);
		}
		i = 0;

		i = 0;
		if (!getExternalLinkTargetClusterNames().isEmpty()) {
			// Copying to a set removes repeated cluster names, since one name appears for each
			// link to that cluster.
			Set<String> externalClusterNames = new HashSet<String>(getExternalLinkTargetClusterNames());
			sb.append("\nEXTERNAL CLS:"+externalClusterNames+":");
		}

		sb.append("\n");
		sb.append("}");
		return sb.toString();
	}
}
