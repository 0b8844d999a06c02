/*
 * Models one node of a category taxonomy tree: its descriptors with their flags and types, loaded
 * child nodes, and, once computed, its matches and matching document ids; names, ids, parent id,
 * subcategory ids and the count caches live in AbstractCategory. Trees are built with the
 * constructors and addSubcat/addDescriptor, or rebuilt from a JSON object, where addSubcats turns
 * each entry of the "subcats" array into a child. toJSONObject extends the superclass output with
 * per-descriptor document counts, flags and types. Count getters treat a negative cached value as
 * not yet computed, and methods that change descriptors or children call clearDescriptorCounts or
 * clearSubcatCounts first.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorFlag;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used for serialization of the category taxonomy (tree): a category with its descriptors,
 * subcategories and, once computed, its matches. Can be converted to and from JSON.
 */

public class CategoryInfo extends AbstractCategory
{


	/**
	 * Holds loaded child objects, separately from the inherited subcatIds, which can name children
	 * that are not loaded; stays null until the first addSubcat.
	 */
	protected List<CategoryInfo> subcats; // children
	
	protected List<String> descriptors;
	/**
	 * Starts as NORMAL, and getDescriptorsMode maps a null set later back to NORMAL.
	 */
	protected DescriptorsMode descriptorsMode = DescriptorsMode.NORMAL; 
	/**
	 * Filled independently of descriptors through addDescriptorFlag or the setter; written to JSON
	 * only when non-empty.
	 */
	protected List<DescriptorFlag> descriptorFlags;
	protected List<String> descriptorTypes;
	
  protected List<String> matches;  // the category's matches (only set when computed)
	/**
	 * Values are appended in call order by addNbDocsPerDescriptor; nothing here ties their
	 * positions to the descriptors list.
	 */
	protected List<Integer> nbDocsPerDescriptor; // the number of matching docs per descriptor
	/**
	 * Null means matches were not computed, so getNbDocsR returns -1 instead of 0.
	 */
	protected Set<String>matchingDocsIds;
	protected Map<String, String>term2type;

	public CategoryInfo()
	{
	}
	public CategoryInfo(String name) 
	{
		this.name = name;
	}


	/**
	 * Registers the new node as the last child of parent at once; a null parent throws
	 * NullPointerException.
	 */
	public CategoryInfo(String name, CategoryInfo parent) {
		this(name);
		parent.addSubcat(this);
	}
	/**
	 * Creates a subcategory (localname only)
	 */
	public CategoryInfo(String name, List<String> descriptors, CategoryInfo ... subcats)
	{
		// Varargs children are added in the given order; calling with none leaves subcats null, so
		// getSubcats returns an empty list.
		this(name);
		setDescriptors(descriptors);
		for (CategoryInfo subcat : subcats) {
			this.addSubcat(subcat);
		}
	}
	/**
	 * Full constructor
	 */
	public CategoryInfo(String id, String name, String parentId, String annotation, 
		List<String>descriptors, List<String>subcatIds)
	{
		// The id is always set, even to null, while a null name, parentId or annotation leaves the
		// value the superclass already holds.
		this.setId(id);
		if (name != null) {
			this.setName(name);
		}
		if (parentId != null) {
			this.setParentId(parentId);
		}
		if (descriptors != null) {
			for (String desc : descriptors) {
				addDescriptor(desc);
			}
		}
		if (subcatIds != null) {
			for (String subcatId : subcatIds) {
				addSubcatId(subcatId);
			}
		}
		if (annotation != null) {
			this.setAnnotation(annotation);
		}
	}
	
	public CategoryInfo(CategoryInfo cat, boolean copyTree)
	{
		// Descriptors are copied into a new list, but with copyTree the same child objects are
		// added, so both trees share and mutate one set of children.
		copyBasicAttributesFromTo(cat, this);
		if (cat.descriptors != null) {
			for (String desc : cat.descriptors) {
				addDescriptor(desc);
			}
		}
		if (cat.subcatIds != null) {
			for (String subcatId : cat.getSubcatIds()) {
				addSubcatId(subcatId);
			}
		}
		if (cat.subcats != null && copyTree) {
			for (CategoryInfo subCat : cat.getSubcats()) {
				addSubcat(subCat);
			}
		}
	}
	
	/**
	 * Copies a category, optionally with its subtree and its IDs.
	 * 
	 * NOTE: if includeIds is false, the copy gets no id and no parent id
	 * @param cat
	 * @param copyTree
	 * @param includeIds
	 */
	public CategoryInfo(CategoryInfo cat, boolean copyTree, boolean includeIds)
	{
		// Unlike the two-argument copy, children are copied recursively with the same flags, so
		// the new tree shares no child nodes with the source.
		copyBasicAttributesFromTo(cat, this);

		if (!includeIds)
		{
			// Cleared after the basic copy, so the copy is detached from the stored hierarchy.
			this.setId(null); 
			this.setParentId(null); 
		}
		if (cat.descriptors != null) {
			for (String desc : cat.descriptors) {
				addDescriptor(desc);
			}
		}
		// Subcategory ids are kept only together with ids, since they point into the same id
		// space.
		if (cat.subcatIds != null && includeIds) {
			
			for (String subcatId : cat.getSubcatIds()) {
				addSubcatId(subcatId);
			}
		}
		
		if (cat.subcats != null && copyTree) {
			for (CategoryInfo subCat : cat.getSubcats()) {
				addSubcat(new CategoryInfo(subCat, copyTree, includeIds));  // callee copy
			}
		}
	}

	public static CategoryInfo deserialize(String serializedCategoryTree) throws IOException, DescriptorParseException {
		JSONObject jsonObj = JSONObject.parse(serializedCategoryTree);
		return new CategoryInfo(jsonObj);
	}
	

	public boolean removeChild(CategoryInfo subCategory){
		// Counts are cleared even when nothing is removed; returns false when no children are
		// loaded.
		clearSubcatCounts();
		return (subcats == null) ? false : subcats.remove(subCategory);
	}
	/**
	 * Computed once and cached; for a root with two children, one of which has three leaf
	 * children, calculateNbSubcatsR gives 2 + 3 + 0 = 5.
	 */
	public int getNbSubcatsR() {
		if (nbSubcatsR < 0) {
			nbSubcatsR = calculateNbSubcatsR();
		}
		return nbSubcatsR;
	}
	
	/**
	 * Any non-negative value set here is returned by getNbSubcatsR without recomputation.
	 */
	public void setNbSubcatsR(int nbSubcatsR) {
		this.nbSubcatsR = nbSubcatsR;
	}
	public void setNbSubcats(int nbSubcats) {
		this.nbSubcats = nbSubcats;
	}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	
	/**
	 * Returns the live list, so edits made through it bypass clearDescriptorCounts and a cached
	 * nbDescriptors can go stale.
	 */
	public List<String> getDescriptors() {
		if (descriptors == null) {
			descriptors = new ArrayList<>();
		}
		return descriptors;
	}
	public List<DescriptorFlag> getDescriptorFlags() {
		if (descriptorFlags == null) {
			descriptorFlags = new ArrayList<DescriptorFlag>();
		}
		return descriptorFlags;
	}
	public void setDescriptorFlags(List<DescriptorFlag> descriptorFlags) {
		this.descriptorFlags = descriptorFlags;
	}

	public DescriptorsMode getDescriptorsMode() {
		if (descriptorsMode == null) {
			return DescriptorsMode.NORMAL;
		}
		return descriptorsMode;
	}
	
	public void setDescriptorsMode(DescriptorsMode descriptorsMode) {
		this.descriptorsMode = descriptorsMode;
	}

	
	/**
	 * Returns the list of types of descriptors corresponding to the descriptors list. This does
	 * NOT get populated automatically by the constructor or the setter.
	 * @return
	 */
	public List<String> getDescriptorTypes() {
		if (descriptorTypes == null) {
			descriptorTypes = new ArrayList<String>();
		}
		return descriptorTypes;
	}
	
	/**
	 * Stores the caller's list itself, so later changes to it show here.
	 */
	public void descriptorTypes(List<String> descriptorTypes){
		this.descriptorTypes = descriptorTypes;
	}
	
	public boolean addDescriptorFlag (DescriptorFlag descriptorFlag) throws DescriptorParseException {
		if (descriptorFlags == null) {
			descriptorFlags = new ArrayList<>();
		}
		return descriptorFlags.add(descriptorFlag);
	}
	public boolean addDescriptorType (String descriptorType) throws DescriptorParseException {
		if (descriptorTypes == null) {
			descriptorTypes = new ArrayList<>();
		}
		return descriptorTypes.add(descriptorType);
	}
	
	public void setDescriptors(List<String> descriptors)
	{
		// Counts are cleared before the caller's list is stored as is; a null list is accepted and
		// getDescriptors later replaces it with an empty one.
		clearDescriptorCounts();
		this.descriptors = descriptors;
	}
	
	public boolean addDescriptor(String descriptor)
	{
		if (descriptors == null) {
			// Small initial capacity, since a node usually carries few descriptors.
			descriptors = new ArrayList<String>(3);
		}
		clearDescriptorCounts();
		return descriptors.add(descriptor);
	}
	/**
	 * Same as addDescriptor, but first backslashes the operator characters of the term
	 * so that it is taken literally.
	 * @param term
	 * @return
	 */
	public boolean addDescriptorAsTerm(String term)
	{
		String protectedTerm = DescriptorExpr.backslashOperatorChars(term);
		return addDescriptor(protectedTerm);
	}

	
	public boolean addDescriptors(int at, List<String>descriptors)
	{
		if (this.descriptors == null) {
			this.descriptors = new ArrayList<String>(3);
		}
		clearDescriptorCounts();
		// at must lie between 0 and the current size, else addAll throws
		// IndexOutOfBoundsException.
		return this.descriptors.addAll(at, descriptors);
	}
	/**
	 * Recomputes and stores nbDescriptorsR at every level; in the main sample, "pizza" has 2
	 * descriptors and "Pizza Crust" 2, giving 4.
	 */
	public int calculateNbDescriptorsR()
	{
		nbDescriptorsR = getNbDescriptors();
		for (CategoryInfo subCat : getSubcats()) {
			nbDescriptorsR += subCat.calculateNbDescriptorsR();
		}
		return nbDescriptorsR;
	}
	public int getNbDescriptors()
	{
		// A negative cache means not computed; a null descriptors list counts as 0.
		if (nbDescriptors < 0) nbDescriptors = (descriptors==null) ? 0 : descriptors.size();
		return nbDescriptors;
	}
	public void setNbDescriptors(int nbDescriptors)
	{
		this.nbDescriptors = nbDescriptors;
	}
	
	
	public void setNbDescriptorsR(int nbDescriptorsR)
	{
		this.nbDescriptorsR = nbDescriptorsR;
	}
	/**
	 * The number of children, regardless of whether they are loaded. When not set explicitly,
	 * the number of subcategory IDs prevails over the number of loaded subcategories.
	 */
	public int getNbSubcats()
	{
		// With three subcategory ids but one loaded child, returns 3; with neither list set, the
		// negative marker itself is returned.
		if (nbSubcats < 0)   {  // not set explicitly
			if (subcatIds != null)  {
				return subcatIds.size();
			}
			else if (subcats != null)  {
				return subcats.size();
			}
		}
		return nbSubcats;
	}

	public List<Integer> getNbDocsPerDescriptor()
	{
		if (nbDocsPerDescriptor == null) {
			nbDocsPerDescriptor = new ArrayList<>();
		}
		return nbDocsPerDescriptor;
	}
	
	public void addNbDocsPerDescriptor(int nbMatches) {
		if (nbDocsPerDescriptor == null) {
			nbDocsPerDescriptor = new ArrayList<>();
		}
		nbDocsPerDescriptor.add(nbMatches);
	}

	public int getNbDocsR() {
		// Counts distinct document ids gathered across calls to addMatchingDocsIds.
		return (matchingDocsIds==null) ? -1 : matchingDocsIds.size();
	}

	public void setNbDocs(int nbDocs)
	{
		this.nbDocs = nbDocs;
	}
	
	public Set<String> getMatchingDocsIds() {
		if (matchingDocsIds == null) {
			matchingDocsIds = new HashSet<>();
		}
		return matchingDocsIds;
	}
	
	public void addMatchingDocsIds(Collection<String> matchingDocsIds) {
		if (this.matchingDocsIds == null) {
			this.matchingDocsIds = new HashSet<>();
		}
		// The set drops ids already present, so repeated calls accumulate the union of matches.
		this.matchingDocsIds.addAll(matchingDocsIds);
	}
	
	public void setMatchingDocsIds(Set<String> matchingDocsIds) {
		this.matchingDocsIds = matchingDocsIds;
	}

	/**
	 * Rebuilds the list without every occurrence of subcatId, so duplicates go too; returns
	 * whether at least one was dropped.
	 */
	public boolean removeSubcatId(String subcatId) {
		if (subcatIds==null) return false;
		boolean removed = false;
		List<String>subcatIdsToKeep = new ArrayList<>();
		for (String id : subcatIds) {
			if (!id.equals(subcatId)) {
				subcatIdsToKeep.add(id);
			}
			else {
				removed=true;
			}
		}
		subcatIds = subcatIdsToKeep;
		return removed;
	}
	

	/**
	 * The use of Collections.emptyList avoids NPE.
	 */
	public List<CategoryInfo> getSubcats() {
		// The empty list is immutable; children must be added through addSubcat.
		return (subcats==null) ? Collections.emptyList() : subcats;
	}
	
	/**
	 * Depth-first, preorder search that returns the first node, this one included, whose name
	 * equals the argument; a node with a null name throws NullPointerException.
	 */
	public CategoryInfo getSubcatNamedR(String name) {
		if (getName().equals(name)) {
			return this;
		}
		if (subcats==null) return null;
		for (CategoryInfo subcat : getSubcats()) {
			CategoryInfo named = subcat.getSubcatNamedR(name);
			if (named != null){
				return named;
			}
		}
		return null;
	}
		
	public boolean addSubcat(AbstractCategory subcat)
	{
		if (subcats == null) {
			subcats = new ArrayList<>();
		}
		clearSubcatCounts();
		// Only CategoryInfo children can be stored; any other AbstractCategory throws
		// ClassCastException.
		return subcats.add((CategoryInfo)subcat);
	}
	
	/**
	 * Adds a match to the category's matches.
	 * 
	 * @param match
	 * @return
	 */
	
	public boolean addMatch(String match)
	{
		if (matches == null) {
			matches = new ArrayList<>();
		}
		return matches.add(match);
	}
	
	public List<String> getMatches() {
		// Avoid null's (need be)
		if (matches==null) {
			// Immutable when empty; use addMatch to add.
			return Collections.emptyList();
		}
		return matches;
	}
	
	/**
	 * Recomputes the whole subtree on every call and, unlike getNbSubcatsR, does not cache the
	 * result.
	 */
	public int calculateNbSubcatsR()
	{
		List<CategoryInfo> subcats = getSubcats();
		if (subcats==null || subcats.isEmpty()) return 0;
		int nbSubcatsR = subcats.size();
		for (CategoryInfo subcat : subcats)
		{
			nbSubcatsR += subcat.calculateNbSubcatsR();
		}
		return nbSubcatsR;
	}


	/**
	 * Recursively removes the subcategories whose first descriptor is in the given set.
	 * 
	 * @param mpDescriptorsToRemove
	 */
	public void removeMPDescriptors(Set<String> mpDescriptorsToRemove) {
		// These checks run only with assertions enabled.
		assert (getDescriptors().size()==1);
		assert (subcatIds==null);  // MP descriptors are always leaf nodes...
		List<CategoryInfo>toRemove = new ArrayList<CategoryInfo>();

		if (subcats!=null) {
			for (CategoryInfo subcat : subcats) {
				// Each child must have at least one descriptor, else get(0) throws; a listed child
				// is dropped together with its whole subtree, the others are searched further.
				if (mpDescriptorsToRemove.contains(subcat.getDescriptors().get(0))) {
					toRemove.add(subcat);
				}
				else {
					subcat.removeMPDescriptors(mpDescriptorsToRemove);
				}
			}
			// But don't do the whole thing every turn !
			if (!toRemove.isEmpty()) {
				// Removal waits until the loop ends, since removing inside the for-each would
				// throw ConcurrentModificationException.
				clearSubcatCounts();
				subcats.removeAll(toRemove);
			}
		}
	}
	
	/*
	 * Recursively removes the subcategories whose preferred top term is not topTerm.
	 */
	public void removeMPDescriptors(LinkReader term2topReader, String topTerm) throws StorageException {
		
		assert (getDescriptors().size()==1);
		assert (subcatIds==null);  // MP descriptors are always leaf nodes...
		List<CategoryInfo>toRemove = new ArrayList<CategoryInfo>();

		clearDescriptorCounts();
		
		if (subcats!=null && !subcats.isEmpty()) {

			for (CategoryInfo subcat : subcats) {
				String theDescriptor = subcat.getDescriptors().get(0);
				// Only the first HAS_PREF_TOP link is checked; a descriptor with no such link is
				// kept and its children are searched.
				Iterator<LinkInfo> iterator = term2topReader.getLinks(theDescriptor, LinkType.HAS_PREF_TOP);
				if (iterator.hasNext() && !iterator.next().getTargetTerm().equals(topTerm)) {
					toRemove.add(subcat);
				}
				else {
					subcat.removeMPDescriptors(term2topReader, topTerm);
				}
			}
			// Free the parent of unused leaf-nodes
			// But don't do the whole thing every turn !
			if (!toRemove.isEmpty()) {  // optimization
				clearSubcatCounts();
				subcats.removeAll(toRemove);
			}
		}
	}
	
	public String toSPSSML(DescriptorExpr.TermAndTypeReferencesWithIds context)
	{
		StringBuilder sb = new StringBuilder();
		toSPSSML(sb, context);
		return sb.toString();
	}
	
	public void toSPSSML(StringBuilder sb, DescriptorExpr.TermAndTypeReferencesWithIds context)
	{
		throw new UnsupportedOperationException("Not implemented");
	}


	public String toString() {
		return "StorageCategory [name=" + name + ", id=" + id + ", path=" + path + ", descriptors=" + descriptors
				+ ", childrenIds=" + subcatIds + ", parentId=" + parentId + "]";
	}
	
	public String prettyPrint() {
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		prettyPrint(sb, depth);
		return sb.toString();
	}
	
	private void prettyPrint(StringBuilder sb, int depth) {
		StringBuilder padding =  new StringBuilder();
		for (int i=0; i<depth; i++) {
			padding.append("\t");
		}
		// Each level is indented by one more tab; names are upper-cased and descriptors get one
		// extra space.
		sb.append (padding+getName().toUpperCase() +"\n");
		for (String descriptor : getDescriptors()) {
			sb.append (padding+" "+descriptor +"\n");
		}
		for (CategoryInfo subCat : getSubcats()) {
			subCat.prettyPrint(sb, depth+1);
		}		
	}
		

	@Override
	public Object toJSONObject() {

		// The superclass supplies the base fields; this adds the descriptor-level data.
		JSONObject json = (JSONObject)super.toJSONObject();
		
		// Written whenever the list exists, even empty, whereas flags and types below are written
		// only when non-empty.
		if (nbDocsPerDescriptor != null) {
			JSONArray array = new JSONArray();
			json.put("nbDocsPerDescriptor", array);
			for (Integer integer : getNbDocsPerDescriptor()) {
				int nb = integer.intValue();
				array.add(nb);
			}
		}

		// getDescriptorFlags and getDescriptorTypes create empty lists as a side effect of this
		// check.
		if (!getDescriptorFlags().isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("descriptorFlags", array);
			for (DescriptorFlag descriptorFlag : getDescriptorFlags()) {
				array.add(descriptorFlag.toString());
			}
		}
		if (!getDescriptorTypes().isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("descriptorTypes", array);
			for (String descriptorType : getDescriptorTypes()) {
				array.add(descriptorType);
			}
		}
		
		return json;
	}
	
	

	/**
	 * Returns null after printing the stack trace if serialization throws IOException.
	 */
	public String toJSON_Formatted() {
		boolean formatted = true;
		try {
			JSONObject obj = (JSONObject)toJSONObject();
			return obj.serialize(formatted);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public CategoryInfo(JSONObject obj) throws DescriptorParseException
	{
		super(obj);
	}
	
	@Override
	protected void addSubcats(JSONObject obj) throws DescriptorParseException {

		// A missing "subcats" key leaves no children; each element must be a JSON object, and its
		// own children are built the same way, so the whole subtree is rebuilt.
		JSONArray subcats = (JSONArray) obj.get("subcats");
		if (subcats != null) {
			for (Object child : subcats) {
				CategoryInfo subcat = new CategoryInfo((JSONObject)child);
				addSubcat(subcat);
			}
		}
	}
	
	private static void showHelp() {
		String usage = "";
		usage += "Usage: CategoryInfo -json <jsonfile> \n";
		usage += "\t               (to load json taxonomy)\n";
		System.out.println(usage);
	}
	
	public static void main(String [] args)
		throws StorageException, DescriptorParseException
	{
		// Builds a root with one child to exercise the JSON round trip before any arguments are
		// read.
		CategoryInfo cat = new CategoryInfo("pizza", Arrays.asList("pizza", "cheese pizza"), 
				new CategoryInfo("Pizza Crust", Arrays.asList("deep-crust pizza", "this-crust pizza"))
		);  // 2-levels sample taxonomy
		Object jsonCat = cat.toJSONObject();
		
		CategoryInfo _cat = new CategoryInfo((JSONObject)jsonCat);
		System.out.println(_cat.toJSON_Formatted());


		String jsonfile="";

		// Arguments come in pairs; "-help", any other flag, or a "-json" without a value prints
		// usage and stops, and the last "-json" wins.
		for (int i = 0; i < args.length; i+=2)
		{
			if(args[i].equalsIgnoreCase("-help"))
			{
				showHelp();
				return;
			}
			else if (!args[i].equalsIgnoreCase("-json"))
			{
				showHelp();
				return;
			}
			if (i + 1 >= args.length)
			{
				showHelp();
				return;
			}

			jsonfile = args[i+1];
		}
		
		// An empty path means no file was requested, so only the sample output is printed.
		if (!jsonfile.isEmpty()){
			System.out.println("Load: " + jsonfile);
			
			try {
					File file = new File(jsonfile);
					FileInputStream fis = new FileInputStream(file);
					byte[] data = new byte[(int) file.length()];
					fis.read(data);
					fis.close();
					String json = new String(data);
					// The top-level JSON value must be an object, else the cast throws
					// ClassCastException.
					JSONObject object = (JSONObject) JSON.parse(json);
					CategoryInfo catInfo = new CategoryInfo(object);		
					System.out.println(catInfo.toString());
					
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		
		
	}

}
