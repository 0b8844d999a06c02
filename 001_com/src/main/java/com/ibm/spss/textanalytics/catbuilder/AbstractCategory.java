package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorFlag;
import com.ibm.spss.textanalytics.category.DescriptorParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractCategory implements JSONable {

	public static final char SPSSML_DESCRIPTOR_SEPARATOR_CHAR = ',';
	public static final String SPSSML_APPLICATiON_VERSION_NUMBER = "18.0";
	//**** The name of the category
	protected String name;
	//** not written to or read from JSON
	@SuppressWarnings("unused")
	protected String path;
	
	//**** The current JSON stream specific Id of the category.
	protected String id;
	protected static final String JSON_CAT_NAME_ATTRIBUTE = "name";
	protected static final String JSON_CAT_ID_ATTRIBUTE = "id";
	
	//** The id of an associated document 
	protected String docId;
	protected static final String JSON_CAT_DOCID_ATTRIBUTE = "docId";//the id of an associated document

	public static final String NOT_A_CONCEPT_OR_TYPE_DESCRIPTOR = "HAS_NO_TYPE";
	
	//** describes whether the doc is forced in or out
	public enum CategorySort {
		FORCEIN,//doc must be included in any analysis involving this category definition
		FORCEOUT,//doc must be excluded in any analysis involving this category definition
		NEITHER;//doc neither forced in nor out
	}

	/**
	 * Null means the sort was never set; it is then left out of the JSON.
	 */
	protected CategorySort sort = null;
	protected static final String JSON_CAT_SORT_ATTRIBUTE = "sort";//included if set
	
	//**** The ID of the parent category
	protected String parentId = null;
	protected static final String JSON_CAT_PARENT_ID_ATTRIBUTE = "parentId";
	
	//**** The annotation for the category
	protected String annotation;
	protected static final String JSON_CAT_ANNOTATION_ATTRIBUTE = "annotation";
	
	//**** The creation time in milliseconds since epoch
	protected long creationTime = -1;
	static final String JSON_CAT_CREATION_TIME_ATTRIBUTE = "creationTime";
	
	//** The modification time in milliseconds since epoch
	protected long modificationTime = -1;
	protected static final String JSON_CAT_MODIFICATION_TIME_ATTRIBUTE = "modificationTime";
	
	//**** The label for the category
	protected String label;
	protected static final String JSON_CAT_LABEL_ATTRIBUTE = "label";

	//**** The hierarchical code for the category
	protected String code;
	protected static final String JSON_CAT_CODE_ATTRIBUTE = "code";
	
	//** the number of descriptors (non-recursive)
	protected int nbDescriptors = -1;
	protected static final String JSON_CAT_NBDESCRIPTORS_ATTRIBUTE = "nbDescriptors";
	//** the total number of descriptors for this category and all its subcats recursively
	protected int nbDescriptorsR = -1;
	protected static final String JSON_CAT_NBDESCRIPTORSR_ATTRIBUTE = "nbDescriptorsR";
	//** the total number of annotations for this category and all its subcats recursively
	protected int nbAnnotationsR = -1;
	protected static final String JSON_CAT_NBANNOTATIONSR_ATTRIBUTE = "nbAnnotationsR";
	//** the total number of codes for this category and all its subcats recursively
	protected int nbCodesR = -1;
	protected static final String JSON_CAT_NBCODESR_ATTRIBUTE = "nbCodesR";
	//** the total number of generalized descriptors for this category and all its subcats recursively
	protected int nbDescriptorsGenR = -1;
	protected static final String JSON_CAT_NBDESCRIPTORSGENERALIZEDR_ATTRIBUTE = "nbDescriptorsGenR";
	
	//** The number of direct child categories
	protected int nbSubcats = -1;
	protected static final String JSON_CAT_NBSUBCATS_ATTRIBUTE = "nbSubcats";
	//** the total number of subcats for this category and all its subcats recursively
	protected int nbSubcatsR = -1;
	protected static final String JSON_CAT_NBSUBCATSR_ATTRIBUTE = "nbSubcatsR";

	//** The number of documents matching this category (non-recursive)
	protected int nbDocs = -1;
	/**
	 * The JSON key is "nbMatches" although the field is named nbDocs; the recursive count likewise
	 * uses "nbMatchesR".
	 */
	protected static final String JSON_CAT_NBDOCS_ATTRIBUTE = "nbMatches";
	//** The number of documents matching this category and its subcategories (recursive)
	protected int nbDocsR = -1;
	protected static final String JSON_CAT_NBDOCSR_ATTRIBUTE = "nbMatchesR";

	//**** A boolean indicator used to specify if a category is shared by at least 2 other categories
	//**** --> if 2 categories contains at least 1 common descriptor term
	protected boolean shared;
	protected static final String JSON_CAT_SHARED_ATTRIBUTE = "shared";
	
	//**** The list of category descriptors
	protected static final String JSON_CAT_DESCRIPTORS_ATTRIBUTE = "descriptors";
	protected static final String JSON_CAT_DESCRIPTORFLAGS_ATTRIBUTE = "descriptorFlags";
	//**** The list of category descriptor typePairs
	protected static final String JSON_CAT_DESCRIPTOR_TYPE_PAIRS_ATTRIBUTE = "conceptTypePairs";

	//*** The list of subcats - the actual data structure depends on the underlying Category implementation
	@SuppressWarnings("unused")
	protected abstract void addSubcats(JSONObject obj) throws DescriptorParseException;
    
	//**** The list of subcat ids - used for dynamic JSON reads, when Category objects are not created for the subcats
	protected List<String> subcatIds = null;
	protected static final String JSON_CAT_SUBCAT_IDS_ATTRIBUTE = "subcatIds";
	
	//** The list of subcats - implementation specific
	protected static final String JSON_CAT_SUBCATS_ATTRIBUTE = "subcats";
	
	//**** The list of matching document ids
	protected static final String JSON_CAT_MATCHES_ATTRIBUTE = "matches";
	private static final Object JSON_CAT_MODIFICATiON_TIME_ATTRIBUTE = null;
	
	//**** The status attribute returned from the server
	protected enum CategoryStatus {
	    CREATED, MODIFIED, UNCHANGED, IMPORTED, ERROR, UNSPECIFIED
	}
	/**
	 * New categories start as UNCHANGED, so isChanged is false until a setter changes the status.
	 */
	protected  CategoryStatus status = CategoryStatus.UNCHANGED;
	protected static final String JSON_CAT_STATUS_ATTRIBUTE = "status";
	
	//**** The error attribute returned from the server
	public enum Error {
		DUPLICATE_CATEGORY_NAME, MISSING_CATEGORY_NAME, PARENT_CATEGORY_NOT_FOUND, CATEGORY_NOT_FOUND, OTHER_ERROR, NONE
	}
	protected Error error = null;
	protected static final String JSON_CAT_ERROR_ATTRIBUTE = "error";
	
	//**** A boolean indicator used to specify if a category has been selected by the user for actual building.
	protected boolean isSelected = false;

	//**** The flag to indicate that the Category represents a category extension
	protected boolean extended = false;
	protected static final String JSON_CAT_EXTENDED_FLAG = "extended";
	
	//**** To indicate create mode (flag to toggle with edit modes)
	protected boolean createMe;

	public static final boolean SHOW_PARENT_CAT_ID_IN_JSON = true;

	/**
	 * Constructor - for JSON reads
	 * @param obj
	 * @throws DescriptorParseException
	 */
	public AbstractCategory(JSONObject obj)  throws DescriptorParseException  {
		// readJSON calls abstract methods (addDescriptor, addSubcats and others) from this
		// constructor. Subclass overrides therefore run before the subclass's own field
		// initializers, and must not rely on them.
		readJSON(obj);
	}
	
	/**
	 * No arg constructor
	 */
	public AbstractCategory(){
		// All counts keep -1 and both times keep -1 until they are set.
		;
	}
	
	/**
	 * Gets the name of the category
	 *
	 * @return the name of the category
	 */
	public String getName(){ return name; }

	/**
	 * Sets the name of the category 
	 * @param name
	 */
	public void setName(String name){ this.name = name; }
	
	/**
	 * Gets the (JSON load) id of the category
	 *
	 * @return the id of the Category
	 */
	public String getId(){ return id; }

	/**
	 * Sets the (JSON load) id of the category 
	 * @param id
	 */
	public void setId(String id){ this.id = id; }
	
	public String getDocId(){ return docId; }

	public CategorySort getSort(){ return sort; }
	
	public void setSort(CategorySort sort){ this.sort = sort; }

	public void setSort(String sort){ 
		// Null or empty input leaves the current sort unchanged. Any other string must be an exact
		// CategorySort name, or valueOf throws IllegalArgumentException.
		if (sort != null && !sort.isEmpty()){
			this.sort = CategorySort.valueOf(sort);
		}
	}

	public void setDocId(String docId){ this.docId= docId; }
	
	public Set<String> getIdsR(){
		Set<String> ids = new HashSet<String>();
		getIdsR(ids);
		return ids;
	}
	private void getIdsR(Set<String> ids){
		// Collects ids over the whole subtree. Ids that repeat are kept once, and a null id is
		// stored as null.
		ids.add(id);
		for (AbstractCategory subcat : getSubcats()){
			subcat.getIdsR(ids);
		}
	}
	/**
	 * Gets the annotation for the category
	 * @return the annotation
	 */
	public String getAnnotation(){ return annotation; }

	public void setAnnotation(String annotation){ this.annotation = annotation; }

	/**
	 * Sets the annotation on this category and all its subcats recursively
	 * @param annotation
	 */
	public void setAnnotationR(String annotation){ 
		setAnnotation(annotation);
		// Applies the same annotation to every category in the subtree.
		for (AbstractCategory subCat : getSubcats()){	
			subCat.setAnnotationR(annotation);
		}
	}

	/**
	 * Gets the status of the category. The status indicates if the category has been: Created, Modified, Unchanged, etc.
	 * @return the status
	 */
	public CategoryStatus getStatus(){return status;}
	
	public long getCreationTime(){ return creationTime; }
	
	public void setCreationTime(long creationTime){ this.creationTime = creationTime; }
	
	public long getModificationTime(){ return modificationTime; }
	
	public void setModificationTime(long modificationTime){ this.modificationTime = modificationTime; }
	
	public boolean isSelected(){
		return isSelected;
	}
	
	public void setSelected(boolean isSelected){
		this.isSelected = isSelected;
	}

	/**
	 * Gets the label of the category.
	 * @return the label of the category.
	 */
	public String getLabel(){ return label == null ? "" : label; }

	public void setLabel(String label){this.label = label;}
	
	/**
	 * Gets the code of the category 
	 * @return the code, or an empty string if none
	 */
	public String getCode(){ return code == null ? "" : code; }
	
	public void setCode(String code){ this.code = code; }
	
	/**
	 * the flag to indicate if this category is slated for creation
	 * @return
	 */
	public boolean isCreateMe(){ return createMe; }
	/**
	 * Set the create me flag
	 * @param createMe
	 */
	public void setCreateMe(boolean createMe){ this.createMe = createMe; }
	
	/**
	 * Get the category error type in the case of edit error	
	 * @return the error code for the category
	 */
	public Error getError(){ return error; }
	
	/**
	 * Set the category error type
	 * @param error
	 */
	public void setError(Error error){ 
		// Setting an error also sets status to ERROR, so isChanged becomes true and the status is
		// written to JSON.
		this.error = error; 
		status = CategoryStatus.ERROR;
	}
	
	/**
	 * Tells if a category is modified.
	 * @return <b>true</b> if the category is modified; <b>false</b> otherwise.
	 */
	public boolean isModified(){ return status == CategoryStatus.MODIFIED; }

	/**
	 * Tells if a category is newly created.
	 * @return <b>true</b> if the category is newly created; <b>false</b> otherwise.
	 */
	public boolean isNewlyCreated(){ return status == CategoryStatus.CREATED; }
    
	public void setNewlyCreated(){ 
		status = CategoryStatus.CREATED;
		// Milliseconds since the epoch, matching the creationTime field.
		setCreationTime(System.currentTimeMillis());
	}
	
	public void setModified(){
		// A newly created category stays CREATED, and its modification time is left unchanged. Use
		// setModified_Force to override this.
		if (!isNewlyCreated()){
			status = CategoryStatus.MODIFIED;
			setModificationTime(System.currentTimeMillis());
		}
	}
	
	public void setModified_Force(){ 
		status = CategoryStatus.MODIFIED;
		setModificationTime(System.currentTimeMillis());
	}
	
	public void setUnchanged(){ status = CategoryStatus.UNCHANGED; }
	
	/**
	 * Tells if a category is unchanged.
	 * @return <b>true</b> if the category is unchanged; <b>false</b> otherwise.
	 */
	public boolean isUnchanged(){ return status == CategoryStatus.UNCHANGED; }
	
	
	/**
	 * Tells if a category is imported
	 * @return <b>true</b> if the category is imported; <b>false</b> otherwise.
	 */
	
	public boolean isImported(){ return status == CategoryStatus.IMPORTED; }
	/**
	 * Sets the status to imported
	 */
	public void setImported(){status = CategoryStatus.IMPORTED;}

	/**
	 * Tells if a category is changed.
	 * @return <b>true</b> if the category status is anything but unchanged; <b>false</b> otherwise.
	 */
	public boolean isChanged(){ return status != CategoryStatus.UNCHANGED; }
	
	/**
	 * A null sort means no force in either direction.
	 */
	public boolean isForceIn(){ 
		if (sort == null)
			return false;
		return sort == CategorySort.FORCEIN;
	}

	public boolean isForceOut(){
		if (sort == null)
			return false;
		return sort == CategorySort.FORCEOUT;
	}

	public boolean isForceInOrOut(){ 
		if (sort == null)
			return false;
		return sort == CategorySort.FORCEOUT || sort == CategorySort.FORCEIN; 
	}

	/**
	 * true if the category has an associated document
	 * @return
	 */
	public boolean isForceInOrOutLeaf(){ return docId != null && !docId.isEmpty(); }
	
	/**
	 * A container is a forced category without a docId; a leaf is a forced category with one.
	 */
	public boolean isForceInContainer(){ return isForceIn() && !isForceInOrOutLeaf(); }
	
	public boolean isForceOutContainer(){ return isForceOut() && !isForceInOrOutLeaf(); }
	
	public boolean isForceInLeaf(){ return isForceIn() && isForceInOrOutLeaf(); }
	
	public boolean isForceOutLeaf(){ return isForceOut() && isForceInOrOutLeaf(); }
	
	/**
	 * recursive get of forced out doc ids (from direct children of force out containers)
	 * @return
	 */
	public Set<String> getForcedOutDocIds(){
		Set<String> forcedOutDocIds = new HashSet<String>();
		// In a force-out container, every direct child adds its docId; a child without one adds
		// null. Otherwise only direct children that are themselves containers are descended into,
		// so a container below a plain child is not reached.
		if (isForceOutContainer()){
			for (AbstractCategory subCat : getSubcats()){
				forcedOutDocIds.add(subCat.getDocId());
			}
		} else {
			for (AbstractCategory subCat : getSubcats()){
				if (subCat.isForceOutContainer()){
					forcedOutDocIds.addAll(subCat.getForcedOutDocIds());
				}
			}
		}
		return forcedOutDocIds;
	}
	
	/**
	 * recursive get of forced in doc ids (from direct children of force in containers)
	 * @return
	 */
	public Set<String> getForcedInDocIds(){
		Set<String> forcedInDocIds = new HashSet<String>();
		// Same rule as getForcedOutDocIds, applied to force-in containers.
		if (isForceInContainer()){
			for (AbstractCategory subCat : getSubcats()){
				forcedInDocIds.add(subCat.getDocId());
			}
		} else {
			for (AbstractCategory subCat : getSubcats()){
				if (subCat.isForceInContainer()){
					forcedInDocIds.addAll(subCat.getForcedInDocIds());
				}
			}
		}
		return forcedInDocIds;
	}
	
	public void setExtended(boolean b){ extended = b; }

	public boolean isExtended(){ return extended; }

	/**
	 * Root means parentId is null. getParentId returns "" for a root, so test roots with isRoot
	 * rather than comparing the result to null.
	 */
	public boolean isRoot(){ return parentId == null; }
	
	public String getParentId(){ return parentId == null ? "" : parentId; }
	
	public void setParentId(String parentId){ this.parentId = parentId; }
	
	/**
	 * toJSON, not formatted
	 *
	 * @return the JSON string
	 */
	@Override
	public  String toJSON() {

		boolean formatted = false; 

		try {
			JSONObject obj = (JSONObject) this.toJSONObject();
			// Returns null if serialization fails with an IOException.
			return obj.serialize(formatted);

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * toJSON, formatted
	 * @return the JSON string
	 */
	public  String toJSON_Formatted() {

		boolean formatted = true; 

		try {
			JSONObject obj = (JSONObject) this.toJSONObject();
			return obj.serialize(formatted);

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 
	 * @param from
	 * @param to
	 */
	protected void copyBasicAttributesFromTo(AbstractCategory from, AbstractCategory to){
    	// This copies only scalar attributes and flags. Descriptors, subcats, subcatIds, nbDocs,
    	// nbDocsR, error and createMe in the target are left as they were.
    	to.id = from.id;
		to.docId = from.docId;
		to.sort = from.sort;

    	to.name = from.name;

		to.parentId = from.parentId;
		
		to.annotation = from.annotation;
		to.label = from.label;
		to.code = from.code;
		to.creationTime = from.creationTime;
		to.modificationTime = from.modificationTime;
		to.nbDescriptors = from.nbDescriptors;
		to.nbDescriptorsR = from.nbDescriptorsR;
		to.nbAnnotationsR = from.nbAnnotationsR;
		to.nbCodesR = from.nbCodesR;
		to.nbDescriptorsGenR = from.nbDescriptorsGenR;
		to.nbSubcats = from.nbSubcats;
		to.nbSubcatsR = from.nbSubcatsR;
		to.status =  from.status;
		to.shared = from.shared;
		to.isSelected = from.isSelected;
		to.extended = from.extended;
	}

	//**** Accept the JSON stream and set the attributes found in it
	private void readJSON(JSONObject obj) throws DescriptorParseException {

		//** ID
		Object id = obj.get(JSON_CAT_ID_ATTRIBUTE);
		if (id != null){
			this.id = (String)id;
		}
		//** The id of an associated doc - nonnull means that the cat represents a forceIn or forceOut.
		Object docId = obj.get(JSON_CAT_DOCID_ATTRIBUTE);
		if (docId != null){
			this.docId= (String)docId;
		}
		//** the sort attribute
		String sort = (String)obj.get(JSON_CAT_SORT_ATTRIBUTE);
		if (sort != null){
			this.sort = CategorySort.valueOf(sort);
		}
		//** NAME
		Object name = obj.get(JSON_CAT_NAME_ATTRIBUTE);
		if (name != null){
			this.name = (String)name;
		}
		//** parentId
		Object parentId = obj.get(JSON_CAT_PARENT_ID_ATTRIBUTE);
		if (parentId != null){
			this.parentId = (String)parentId;
		}
		//** ANNOTATION
		Object annotation = obj.get(JSON_CAT_ANNOTATION_ATTRIBUTE);
		if (annotation != null){
			this.annotation = (String)annotation;
		}
		//** CODE
		Object code = obj.get(JSON_CAT_CODE_ATTRIBUTE);
		if (code != null){
			this.code = (String)code;
		}
		//** LABEL
		Object label = obj.get(JSON_CAT_LABEL_ATTRIBUTE);
		if (label != null){
			this.label = (String)label;
		}
		//** creationTime
		Long creationTime = (Long)obj.get(JSON_CAT_CREATION_TIME_ATTRIBUTE);
		if (creationTime != null){
			this.creationTime = (long)creationTime;
		}
		//** modificationTime
		Long modificationTime = (Long)obj.get(JSON_CAT_MODIFICATION_TIME_ATTRIBUTE);
		if (modificationTime != null){
			this.modificationTime = (long)modificationTime;
		}
		
		//** nbAnnotationsR
		Long nbAnnotationsR = (Long)obj.get(JSON_CAT_NBANNOTATIONSR_ATTRIBUTE);
		if (nbAnnotationsR != null){
			// intValue keeps only the low 32 bits, so a value above Integer.MAX_VALUE wraps. For
			// example, 4294967297 becomes 1.
			this.nbAnnotationsR = nbAnnotationsR.intValue();
		}
		
		//** nbCodesR
		Long nbCodesR = (Long)obj.get(JSON_CAT_NBCODESR_ATTRIBUTE);
		if (nbCodesR != null){
			this.nbCodesR = nbCodesR.intValue();
		}
			
		//** nbDescriptors
		Long nbDescriptors = (Long)obj.get(JSON_CAT_NBDESCRIPTORS_ATTRIBUTE);
		if (nbDescriptors != null){
			this.nbDescriptors = nbDescriptors.intValue();
		}
		//** nbDescriptorsR
		Long nbDescriptorsR = (Long)obj.get(JSON_CAT_NBDESCRIPTORSR_ATTRIBUTE);
		if (nbDescriptorsR != null){
			this.nbDescriptorsR = nbDescriptorsR.intValue();
		}
		//** nbDescriptorsGenR
		Long nbDescriptorsGenR = (Long)obj.get(JSON_CAT_NBDESCRIPTORSGENERALIZEDR_ATTRIBUTE);
		if (nbDescriptorsGenR != null){
			this.nbDescriptorsGenR = nbDescriptorsGenR.intValue();
		}
		
		//** nbDocs
		Long nbDocs = (Long)obj.get(JSON_CAT_NBDOCS_ATTRIBUTE);
		if (nbDocs != null){
			this.nbDocs = nbDocs.intValue();
		}
		//** nbDocsR
		Long nbDocsR = (Long)obj.get(JSON_CAT_NBDOCSR_ATTRIBUTE);
		if (nbDocsR != null){
			this.nbDocsR = nbDocsR.intValue();
		}
		//** nbSubcats
		Long nbSubcats = (Long)obj.get(JSON_CAT_NBSUBCATS_ATTRIBUTE);
		if (nbSubcats != null){
			this.nbSubcats = nbSubcats.intValue();
		}
		//** nbSubcatsR
		Long nbSubcatsR = (Long)obj.get(JSON_CAT_NBSUBCATSR_ATTRIBUTE);
		if (nbSubcatsR != null){
			this.nbSubcatsR = nbSubcatsR.intValue();
		}
		//** status - only read for changed cats
		String status = (String)obj.get(JSON_CAT_STATUS_ATTRIBUTE);
		if (status != null){
			// valueOf throws IllegalArgumentException for any name not in CategoryStatus. The same
			// applies to sort and error. When the attribute is absent, the status stays UNCHANGED.
			this.status = CategoryStatus.valueOf(status);
		}
		//** extended
		Object extended = obj.get(JSON_CAT_EXTENDED_FLAG);
 		if (extended != null){
			// The value must be a Boolean, since it is unboxed here. When absent, extended stays
			// false, matching toJSONObject, which writes it only when true.
			this.extended = (boolean)extended;
		} 
		String error = (String)obj.get(JSON_CAT_ERROR_ATTRIBUTE);
		if (error != null){
			this.error = Error.valueOf(error);
		}
		
		
		//** descriptors[]
		JSONArray descs = (JSONArray)obj.get(JSON_CAT_DESCRIPTORS_ATTRIBUTE);
		if (descs != null){
			Iterator<Object> iter= descs.iterator();
			while(iter.hasNext()){
				String child = (String)iter.next();
				addDescriptor(child);
			}	
		}

		//** descriptorFlags[] 
		JSONArray descFlags = (JSONArray)obj.get(JSON_CAT_DESCRIPTORFLAGS_ATTRIBUTE);
		if (descFlags != null){
			Iterator<Object> iter= descFlags.iterator();
			while(iter.hasNext()){
				String child = (String)iter.next();
				DescriptorFlag descFlag = DescriptorFlag.valueOf(child);
				addDescriptorFlag(descFlag);
			}	
		}
		
		//** shared
		Boolean shared = (Boolean)obj.get(JSON_CAT_SHARED_ATTRIBUTE);
		if (shared != null){
			this.shared = shared;
		}
		
		//** subcatIds
		JSONArray subcatIdsArray = (JSONArray)obj.get(JSON_CAT_SUBCAT_IDS_ATTRIBUTE);
		if (subcatIdsArray != null){
			Iterator<Object> iter= subcatIdsArray.iterator();
			while(iter.hasNext()){
				String child = (String)iter.next();
				addSubcatId(child);
			}	
		}

	    // Subcats are read last, after this category's own attributes and subcatIds are set.
	    addSubcats(obj);
	}

	/**
	 * Read the attributes of this Category object from a JSON object
	 */
	@Override
	public JSONable fromJSON(Object object) {
		JSONObject obj = (JSONObject)object;
		try {
			readJSON(obj);
		} catch (DescriptorParseException e1) {
			e1.printStackTrace();
		}

	    return this;
	}

	@Override
	public Object toJSONObject() {

		JSONObject json = new JSONObject();
		// The name is always written, even when null; every other scalar is written only when set.
		json.put(JSON_CAT_NAME_ATTRIBUTE, name);
		if (annotation != null){
			json.put(JSON_CAT_ANNOTATION_ATTRIBUTE, annotation);
		}
		if (code != null){
			json.put(JSON_CAT_CODE_ATTRIBUTE, code);
		}
		// -1 means the time was never set; such times are omitted.
		if (creationTime != -1){
			json.put(JSON_CAT_CREATION_TIME_ATTRIBUTE, creationTime);
		}
		if (!getDescriptors().isEmpty()){
			JSONArray array = new JSONArray();	
			json.put(JSON_CAT_DESCRIPTORS_ATTRIBUTE, array);
			for (String desc : getDescriptors()){
				array.add(desc);
			}
		}
		if (id != null){
			json.put(JSON_CAT_ID_ATTRIBUTE, id);
		}
		if (docId != null){
			json.put(JSON_CAT_DOCID_ATTRIBUTE, docId);
		}
		if (sort != null){
			json.put(JSON_CAT_SORT_ATTRIBUTE, sort.toString());
		}
		if (label != null){
			json.put(JSON_CAT_LABEL_ATTRIBUTE, label);
		}
		if (!getMatches().isEmpty()){
			JSONArray array = new JSONArray();	
			json.put(JSON_CAT_MATCHES_ATTRIBUTE, array);
			for (String match : getMatches()){
				array.add(match);
			}
		}
		if (modificationTime != -1){
			json.put(JSON_CAT_MODIFICATION_TIME_ATTRIBUTE, modificationTime);
		}
		// Negative counts mean "unknown" and are left out of the JSON. A reader then keeps its own
		// -1 default.
		if (nbCodesR >= 0){
			json.put(JSON_CAT_NBCODESR_ATTRIBUTE, nbCodesR);
		}

		if (nbAnnotationsR >= 0){
			json.put(JSON_CAT_NBANNOTATIONSR_ATTRIBUTE, nbAnnotationsR);
		}
		if (nbDescriptors >= 0){
			json.put(JSON_CAT_NBDESCRIPTORS_ATTRIBUTE, nbDescriptors);
		}
		if (nbDescriptorsR >= 0){
			json.put(JSON_CAT_NBDESCRIPTORSR_ATTRIBUTE, nbDescriptorsR);
		}
		if (nbDescriptorsGenR >= 0){
			json.put(JSON_CAT_NBDESCRIPTORSGENERALIZEDR_ATTRIBUTE, nbDescriptorsGenR);
		}
		
		if (nbSubcats >= 0){
			json.put(JSON_CAT_NBSUBCATS_ATTRIBUTE, nbSubcats);
		}
		if (nbSubcatsR >= 0){
			json.put(JSON_CAT_NBSUBCATSR_ATTRIBUTE, nbSubcatsR);
		}
		
		if (nbDocs >= 0){
			json.put(JSON_CAT_NBDOCS_ATTRIBUTE, nbDocs);
		}
		// This uses the getter rather than the field, so a subclass override of getNbDocsR decides
		// what is written.
		int nbDocsR = getNbDocsR();
		if (nbDocsR >= 0){
			json.put(JSON_CAT_NBDOCSR_ATTRIBUTE, nbDocsR);
		}
		// Only a status other than UNCHANGED is written. A reader that finds no status keeps its
		// default of UNCHANGED, so the round trip holds.
		if (status != null && isChanged()){
			json.put(JSON_CAT_STATUS_ATTRIBUTE, status.toString());
		}
		if (error != null){
			json.put(JSON_CAT_ERROR_ATTRIBUTE, error.toString());
		}
		if (extended){
			json.put(JSON_CAT_EXTENDED_FLAG, extended);
		}
		if (parentId != null){
			json.put(JSON_CAT_PARENT_ID_ATTRIBUTE, parentId);
		}
		
		// Both the nested subcats and the flat subcatIds list can appear in the same object.
		if (!getSubcats().isEmpty()){
			JSONArray array = new JSONArray();	
			json.put(JSON_CAT_SUBCATS_ATTRIBUTE, array);
			for (AbstractCategory subcat : getSubcats()){
				array.add(subcat.toJSONObject());
			}
		}

		if (!getSubcatIds().isEmpty()){
			JSONArray array = new JSONArray();	
			json.put(JSON_CAT_SUBCAT_IDS_ATTRIBUTE, array);
			for (String subcatId : getSubcatIds()){
				array.add(subcatId);
			}
		}

		return json;
	}

	public int getNbAnnotationsR() {
		return nbAnnotationsR;
	}
	
	public void setNbAnnotationsR(int nb) {
		this.nbAnnotationsR = nb;
	}
	
	/**
	 * @return the nb of codes in the subtree
	 */
	public int getNbCodesR() {
		return nbCodesR;
	}

	/**
	 * @param nb of codes
	 */
	public void setNbCodesR(int nb) {
		this.nbCodesR = nb;
	}
	
	/**
	 * 
	 * @return the subcat ids, or an empty list if none
	 */
	public List<String> getSubcatIds(){ 
		// The empty list returned when none are set cannot be modified; add ids through
		// addSubcatId instead.
		return subcatIds == null ? Collections.<String>emptyList() : subcatIds; 
	}
	
	/**
	 * 
	 * @return the non-null ids of the subcats, or an empty list if none
	 */
	public List<String> getSubcatIdsFromSubcats(){
		List<String> subcatIds = null;
		for (AbstractCategory subcat : getSubcats()){
			String id = subcat.getId();
			if (id != null){
				if (subcatIds == null){
					subcatIds = new ArrayList<String>();
				}
				subcatIds.add(id);
			}
		}
		// Ids are collected in subcat order, and subcats with a null id are skipped.
		return subcatIds == null ? Collections.<String>emptyList() : subcatIds; 
	}
	
	/**
	 * 
	 * @param childIds
	 */
	public void setSubcatIds(List<String> childIds){ subcatIds = childIds; }
	
	/**
	 * 
	 * @param childId
	 */
	public boolean addSubcatId(String childId){ 
		// A null id is ignored and reported as not added.
		if (childId==null)
			return false;
		if (subcatIds == null){
			subcatIds = new ArrayList<String>();
		}
		// The duplicate check runs only when assertions are enabled; otherwise duplicates are
		// appended.
		assert !subcatIds.contains(childId);
		return subcatIds.add(childId);
	}
	
	private Set<String> subcatIdSet = null;
	/* *
	 * Adds the id only if it has not been added through this method before
	 * 
	 * @param childId
	 */
	public boolean addSubcatIdIfNotPresent(String childId){ 
		if (childId == null)
			return false;
		if (subcatIds == null){
			subcatIds = new ArrayList<String>();
		}
		// The set is built once from the current list on the first call, and afterwards grows only
		// through this method.
		if (subcatIdSet == null){
			subcatIdSet = new HashSet<String>(subcatIds);
		}
		// The list is appended to only when the set did not already hold the id, so the two stay
		// in step for ids added here.
		if (subcatIdSet.add(childId)){
			return subcatIds.add(childId);
		}
		else {
			return false;
		}
	}
	
	/**
	 * 
	 * @param i
	 */
	public void autogenerateCodeR(int i) {
		autogenerateCodeR("", i, null);
	}
	
	/**
	 * 
	 * @param i
	 * @param comparator
	 */
	public void autogenerateCodeR(int i, Comparator<AbstractCategory> comparator) {
		autogenerateCodeR("", i, comparator);
	}

	/**
	 * 
	 * @param prefix
	 * @param i
	 * @param comparator
	 */
	protected void autogenerateCodeR(String prefix, int i, Comparator<AbstractCategory> comparator) {
		// Builds the dotted code from the parent's code. With prefix "" and i = 3 the code is "3";
		// with prefix "1.2" and i = 3 it is "1.2.3".
		String code = prefix.isEmpty() ? prefix + i : prefix + '.' + i;
		setCode(code);
		List<? extends AbstractCategory> subcats = getSubcats();
		if (comparator != null){
			// Collections.sort reorders the list that getSubcats returns, so that list must be
			// modifiable; otherwise sort throws UnsupportedOperationException.
			Collections.sort(subcats, comparator);
		}
		// j is incremented before use, so children are numbered from 1. A category coded "2" gives
		// its children "2.1", "2.2" and so on, in list order after any sort.
		int j = 0;
		for (AbstractCategory subcat : subcats){
			j += 1;
			subcat.autogenerateCodeR(code, j, comparator);	
		}
	}

	public abstract List<? extends AbstractCategory> getSubcats();
	public abstract boolean addSubcat(AbstractCategory subcat);
	
	/**
	 * Returns the number of subcategories
	 * @return
	 */
	public abstract int calculateNbSubcatsR();
	
	/**
	 * Returns the nb of docs matching this category and its subcategories (recursive)
	 * @return the number of docs matching this category and its subcategories (recursive)
	 */
	public int getNbDocsR(){
		return nbDocsR;
	}
	
	/**
	 * Returns the nb of docs matching this category only
	 * @return the number of docs matching this category only (non-recursive)
	 */
	public int getNbDocs(){
		return nbDocs;
	}

	public abstract boolean addDescriptor(String descriptor) throws DescriptorParseException;

	public abstract boolean addDescriptorFlag(DescriptorFlag descriptorFlag) throws DescriptorParseException;
	
	public abstract boolean addDescriptorType(String descriptorType) throws DescriptorParseException;

	public abstract List<String> getDescriptors();
	
	public List<DescriptorExpr> getDescriptorExprs(){
		return null;
	}
	
	
	/**
	 * 
	 * @param descriptors
	 */
	public abstract void setDescriptors(List<String> descriptors) throws DescriptorParseException;
	
	public abstract int getNbDescriptors();

	/**
	 * A negative value means not yet computed. The return value of calculateNbDescriptorsR is
	 * ignored here; the field is read again after the call.
	 */
	public int getNbDescriptorsR(){
		if (nbDescriptorsR < 0){
			calculateNbDescriptorsR();
		}
		return nbDescriptorsR;
	}

	public int getNbDescriptorsGenR(){
		return nbDescriptorsGenR;
	}
	/**
	 * 
	 * @param nbDescriptorsGenR
	 */
	public void setNbDescriptorsGenR(int nbDescriptorsGenR){
		this.nbDescriptorsGenR = nbDescriptorsGenR;
	}

	public abstract int calculateNbDescriptorsR();

	/**
	 * Resetting to -1 makes getNbDescriptorsR recalculate, and makes toJSONObject omit these
	 * counts until they are set again.
	 */
	protected void clearDescriptorCounts(){
		nbDescriptorsR = -1;
		nbDescriptors = -1;
	}
	
	protected void clearSubcatCounts(){
		nbSubcats = -1;
		nbSubcatsR = -1;
	}
	
	public List<String> getDescriptorsR(){
		//** must add these up recursively including dups 
		List<String> descriptorsR = new ArrayList<String>();
		// Duplicates across the subtree are kept on purpose, because the shared-descriptor checks
		// count them.
		getDescriptorsR(descriptorsR);
		return descriptorsR;
	}
	
	protected void getDescriptorsR(List<String> descriptorsR){
		//** must add these up recursively including dups 
		descriptorsR.addAll(getDescriptors());
		for (AbstractCategory subCat : getSubcats()){
			subCat.getDescriptorsR(descriptorsR);
		}
	}
	
	public boolean hasSharedDescriptors(){
		List<String> allDescriptors = getDescriptorsR();
		Set<String> descriptorsSet = new HashSet<String>(allDescriptors);
		// The list keeps duplicates and the set drops them, so the sizes differ exactly when some
		// descriptor occurs twice in the subtree. For [a, b, a] that is 3 against 2, giving true.
		return allDescriptors.size() != descriptorsSet.size();
	}
	
	public Set<String> getSharedDescriptors(){
		Set<String> descriptorsSet = new HashSet<String>();
		Set<String> seen = new HashSet<String>();
		for (String descriptor : getDescriptorsR()){
			// add returns false from the second occurrence on, so each repeated descriptor is kept
			// once. For [a, b, a, a] the result is {a}.
			if (!descriptorsSet.add(descriptor)){
				seen.add(descriptor);
			}
		}
		return seen;
	}
	
	public int getNbDecriptorsMinimumR(){
		// Integer.MAX_VALUE is only the seed. This category's own count replaces it unless that
		// count is itself Integer.MAX_VALUE.
		return getNbDecriptorsMinimumR(Integer.MAX_VALUE);
	}
	
	protected int getNbDecriptorsMinimumR(int min){
		int nbDesc = getNbDescriptors();
		if (nbDesc < min){
			min = nbDesc;
		}
		for (AbstractCategory subcat : getSubcats()){
			min = subcat.getNbDecriptorsMinimumR(min);	
		}
		return min;
	}
	
	public abstract List<String> getMatches();
	
	/**
	 * Compare two categories names by alphabetical order
	 */
	public static final Comparator<AbstractCategory> BY_NAME= new Comparator<AbstractCategory>()
	{
	    @Override
	    public int compare(AbstractCategory cat1, AbstractCategory cat2)
	    {
	        // Names are compared case-insensitively through toLowerCase; a null name throws
	        // NullPointerException.
	        return cat1.getName().toLowerCase().compareTo(cat2.getName().toLowerCase());
	    }
	};
	
	public static final Comparator<AbstractCategory> BY_CODE= new Comparator<AbstractCategory>()
	{
	    @Override
	    public int compare(AbstractCategory cat1, AbstractCategory cat2)
	    {
	        // getCode maps null to "", so uncoded categories sort first. The comparison is plain
	        // string order, so "10" sorts before "2" and "1.10" before "1.2".
	        return cat1.getCode().compareTo(cat2.getCode());
	    }
	};
	
	public static final Comparator<AbstractCategory> BY_NB_DESCRIPTORS_R= new Comparator<AbstractCategory>()
	{
	    @Override
	    public int compare(AbstractCategory cat1, AbstractCategory cat2)
	    {
	    	// Orders by ascending recursive descriptor count, with ties broken by name.
	    	// getNbDescriptorsR may trigger a calculation.
	    	int val = cat1.getNbDescriptorsR() < cat2.getNbDescriptorsR() ? -1 : (cat1.getNbDescriptorsR() == cat2.getNbDescriptorsR() ? 0 : 1);
	    	if (val == 0){
	    		val = cat1.getName().toLowerCase().compareTo(cat2.getName().toLowerCase());
	    	}
	        return val;
	    }
	};
	
	public static final Comparator<AbstractCategory> BY_NB_DESCRIPTORS_GEN_R= new Comparator<AbstractCategory>()
	{
	    @Override
	    public int compare(AbstractCategory cat1, AbstractCategory cat2)
	    {
	    	// Orders by generalized count first, then by recursive descriptor count, then by name.
	    	int val = cat1.getNbDescriptorsGenR() < cat2.getNbDescriptorsGenR() ? -1 : (cat1.getNbDescriptorsGenR() == cat2.getNbDescriptorsGenR() ? 0 : 1);
	    	if (val == 0){
	    		val = cat1.getNbDescriptorsR() < cat2.getNbDescriptorsR() ? -1 : (cat1.getNbDescriptorsR() == cat2.getNbDescriptorsR() ? 0 : 1);
	    		if (val == 0){
	    			val = cat1.getName().toLowerCase().compareTo(cat2.getName().toLowerCase());
	    		}
	    	}
	        return val;
	    }
	};

	public static final Comparator<AbstractCategory> BY_NB_DOCS= new Comparator<AbstractCategory>()
	{
	    @Override
	    public int compare(AbstractCategory cat1, AbstractCategory cat2)
	    {
	        // Orders by ascending non-recursive document count, with ties broken by name; unknown
	        // counts (-1) sort first.
	        int val = cat1.getNbDocs() < cat2.getNbDocs() ? -1 : (cat1.getNbDocs() == cat2.getNbDocs() ? 0 : 1);
	       	if (val == 0){
	       		val = cat1.getName().toLowerCase().compareTo(cat2.getName().toLowerCase());
	       	}
	        return val;
	    }
	};
	
	public static final Comparator<AbstractCategory> BY_NB_DOCSR= new Comparator<AbstractCategory>()
	{
	    @Override
	    public int compare(AbstractCategory cat1, AbstractCategory cat2)
	    {
	        int val = cat1.getNbDocsR() < cat2.getNbDocsR() ? -1 : (cat1.getNbDocsR() == cat2.getNbDocsR() ? 0 : 1);
	       	if (val == 0){
	       		val = cat1.getName().toLowerCase().compareTo(cat2.getName().toLowerCase());
	       	}
	        return val;
	    }
	};
	
	/**
	 * Returns the category tree as indented text, one category name per line
	 */
	public String getCategoryTreeAsString(){	
		StringBuilder sb = new StringBuilder();
		getCategoryTreeAsStringR(sb, 0);
		return sb.toString();
	}
	
	/**
	 * 
	 * @param sb
	 * @param depth
	 */
	public void getCategoryTreeAsStringR(StringBuilder sb, int depth){
		// One tab per level of depth. A grandchild of the starting category is written as
		// "\t\tname\n".
		for (int i = 0; i < depth; i++){
			sb.append("\t");
		}
		sb.append(getName());
		sb.append("\n");
		for (AbstractCategory subCat : getSubcats()){
			subCat.getCategoryTreeAsStringR(sb, depth+1);
		}
	}
}
