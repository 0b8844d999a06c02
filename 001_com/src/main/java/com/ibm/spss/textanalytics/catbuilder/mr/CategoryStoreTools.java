/*
 * Manages a category tree kept in a Lucene index under the "category" folder of a repository. It
 * creates, validates, moves, flattens and deletes categories, writes deserialized category trees,
 * computes descriptor and subcategory counts, and attaches descriptor types. Two fields hold the
 * shared state: the reader and the writer. Most methods expect these to be open already, either
 * through createReaderWriter or createReader/createWriter. close() commits and closes them, and
 * resets both to null. Each parent keeps a list of its subcategory ids, so every structural change
 * writes the child record and the affected parent records together.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Doc_DocId;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryReader;
import com.ibm.spss.textanalytics.catbuilder.CategoryStoreUIDGenerator;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * Instance methods share one reader and one writer, so an instance serves one repository at a
 * time. Recoverable problems are recorded as an error on the CategoryInfo that is returned.
 * Storage failures go through error(), which closes the reader and throws CategoryAPIException.
 */
public class CategoryStoreTools {

	private static final Logger logger = LogManager.getLogger(CategoryStoreTools.class.getName());

	public static final String NEW_CAT_NAME = "New Category";
	// a new category will be named New Category 1, New Category 2, etc
	protected static final String NEW_CATEGORY_NAME_PATTERN_STR = NEW_CAT_NAME + "\\s*(\\d*)";
	protected static final Pattern NEW_CATEGORY_NAME_PATTERN = Pattern.compile(NEW_CATEGORY_NAME_PATTERN_STR);

	/**
	 * Set only by createWriter, and only when null. Reset to null by a close() that succeeds.
	 */
	protected CategoryWriterLucene writer;
	/**
	 * Set only by createReader, and only when null. createReader reopens it on every call.
	 */
	protected CategoryReaderLucene indexReader;

	/**
	 * Text placed after the current date in the annotations set by addAnnotationsR. The next
	 * constant serves the frequency-based build in the same way.
	 */
	public static final String createCategoriesByLinguisticsAnnoation_en = "Created from Create Categories By Linguistics";
	public static final String createCategoriesByFrequency_en = "Created from Create Categories By Frequency";

	public CategoryStoreTools() {
	}

	/**
	 * mkdirs also creates any missing parent directories. A false result from mkdirs is reported
	 * as a StorageException.
	 */
	public void ensureRepositoryExists(String storageDir) throws StorageException {
		File path = new File(storageDir);
		if (!path.exists()) {
			if (!path.mkdirs()) {
				throw new StorageException("Couldn't create directory: " + storageDir);
			}
		}
	}

	/**
	 * Returns false without touching Lucene when the "category" subfolder is missing. Otherwise
	 * Lucene decides whether that folder holds a committed index.
	 */
	public static boolean categoryStoreIndexExists(String repository) throws StorageException {
		Path dirPath = Paths.get(repository, "category");
		if (!dirPath.toFile()
			.exists()) {
			return false;
		} else {
			try {
				Directory directory = FSDirectory.open(dirPath);
				return DirectoryReader.indexExists(directory);
			} catch (IOException e) {
				throw new StorageException("error while looking for index at " + dirPath + " : " + e);
			}
		}
	}

	/**
	 * Has a side effect: when the index exists, the shared reader is left open.
	 */
	public boolean categoryStoreIndexExistsAndIsNonEmpty(String repository) throws StorageException {
		if (!categoryStoreIndexExists(repository)) // if repository is uninitialized
			return false;
		createReader(repository); // otherwise see if it contains real categories
		// The root category is always stored, so a store that holds only the root gives a count of
		// 1 and is treated as empty.
		return indexReader.getNbCategories() > 1; // the root node alone doesn't count
	}

	public void ensureCategoryStoreExists(String storageDir) throws StorageException {
		ensureRepositoryExists(storageDir);
	}

	/**
	 * When a writer already exists, nothing happens and openMode is ignored, even if it differs
	 * from the mode the writer was opened with.
	 */
	public void createWriter(String storageDir, IndexWriterConfig.OpenMode openMode) throws StorageException {
		if (writer == null) {
			writer = new CategoryWriterLucene(storageDir);
			writer.open(openMode);
		}
	}

	/**
	 * @param storageDir path to the repository
	 * @param openMode Create a new index, or open an existing one to add to it
	 * @param createStoreIfNecessary if true, it will be created
	 * @throws StorageException index doesn't exist and createStoreIfNecessary is false
	 */
	public void createReaderWriter(String storageDir, IndexWriterConfig.OpenMode openMode, boolean createStoreIfNecessary)
			throws StorageException {
		// A new store is always opened in CREATE mode, whatever openMode was passed.
		if (!categoryStoreIndexExists(storageDir)) { // first creation
			if (!createStoreIfNecessary)
				throw new StorageException("No Category Store index at in specified directory: " + storageDir);
			ensureCategoryStoreExists(storageDir);
			createWriter(storageDir, IndexWriterConfig.OpenMode.CREATE);
			// The root must exist and be committed before the reader opens. Later lookups of
			// "__ROOT__" as a parent depend on it.
			writer.createRootCategory();
			writer.commit();
		} else {
			createWriter(storageDir, openMode);
		}
		createReader(storageDir);
	}

	/**
	 * The reader object is created once and then reused. open() runs on every call.
	 */
	public void createReader(String storageDir) throws StorageException {
		if (indexReader == null)
			indexReader = new CategoryReaderLucene(storageDir);
		indexReader.open();
	}

	/**
	 * Closes the reader first, then commits and closes the writer. If any step throws, the
	 * exception is logged, false is returned, and both fields keep their current values.
	 */
	public boolean close() {
		try {
			if (indexReader != null) {
				indexReader.close();
			}
			if (writer != null) {
				commit();
				writer.close();
			}
			indexReader = null;
			writer = null;
			return true;
		} catch (StorageException e) {
			logger.error("Unable to close category store : " + e);
		} catch (CategoryAPIException e) {
			logger.error("Unable to close category store : " + e);
		}
		return false;
	}

	/**
	 * Requires an open writer. forceMergeDeletes runs after the commit and purges the documents
	 * that the delete and update calls marked as deleted. An IOException is routed through
	 * error(), which also closes the reader.
	 */
	public void commit() throws CategoryAPIException {
		try {
			writer.getIndexWriter()
				.commit();
			writer.getIndexWriter()
				.forceMergeDeletes();
		} catch (IOException e) {
			error("Unable to commit: " + e.getMessage(), e);
		}
	}

	/**
	 * A storage error never returns here because error() always throws. A null result can
	 * therefore come only from the reader itself.
	 */
	protected CategoryInfo categoryTreeContents(String catUID, CategoryBuilderAPI.GetCategoriesConfig config, int currentDepth)
			throws CategoryAPIException {
		CategoryReader.CategoryConfig treeConfig = config.toReaderConfig();
		CategoryInfo cat = null;
		try {
			cat = indexReader.getCategoryTree(catUID, treeConfig, currentDepth);
		} catch (StorageException e) {
			error("Category retrieval error: " + e.getMessage(), e);
		}
		return cat;
	}

	/**
	 * Same as the id-based overload, except that the tree starts from a document that was already
	 * located.
	 */
	protected CategoryInfo categoryTreeContents(Doc_DocId docId_,
			CategoryBuilderAPI.GetCategoriesConfig config,
			int currentDepth)
			throws CategoryAPIException {
		CategoryReader.CategoryConfig treeConfig = config.toReaderConfig();
		CategoryInfo cat = null;
		try {
			cat = indexReader.getCategoryTree(docId_, treeConfig, currentDepth);
		} catch (StorageException e) {
			error("Category retrieval error: " + e.getMessage(), e);
		}
		return cat;
	}

	/**
	 * catUID must not be null, because equals is called on it.
	 */
	public static boolean isRootId(final String catUID) {
		return catUID.equals("__ROOT__");
	}

	/**
	 * To be called when a category cannot be found: logs the error and sets it on the category
	 * 
	 * @param cat
	 * @throws CategoryAPIException
	 */
	protected boolean isNotFound(CategoryInfo cat) throws CategoryAPIException {
		// Always returns true. The caller's category carries CATEGORY_NOT_FOUND afterwards.
		String catUID = cat.getId();
		assert catUID != null && !catUID.isEmpty();

		logger.error("Category with id " + catUID + " not found");
		cat.setError(AbstractCategory.Error.CATEGORY_NOT_FOUND);
		return true;
	}

	/**
	 * Never returns normally: error() always ends by throwing CategoryAPIException.
	 */
	protected void errorCategoryNotFound(String catUID) throws CategoryAPIException {

		String msg = "Category with id " + catUID + " not found";
		error(msg, null);
	}

	/**
	 * Logs the error message, closes the reader and throws an exception - used when errors are encountered
	 * 
	 * @param msg
	 * @param exception
	 * @throws CategoryAPIException
	 */
	protected void error(String msg, Exception exception) throws CategoryAPIException {
		// Only the reader is closed here; the writer stays open. If closing the reader fails, the
		// StorageException from the close is thrown in place of msg.
		logger.error(msg);
		try {
			if (indexReader != null) {
				indexReader.close();
			}
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		}
		if (exception != null) {
			throw new CategoryAPIException(msg, exception);
		} else {
			throw new CategoryAPIException(msg);
		}
	}

	/**
	 * Returns the category only when its parent is the root, and null for deeper categories.
	 */
	protected CategoryInfo getTopLevelCat(String catUID) throws StorageException {
		CategoryInfo cat = indexReader.getCategory(catUID);
		if (isRootId(cat.getParentId())) {
			return cat;
		}
		return null;
	}

	/**
	 * The tree is written under the parent id it carries itself.
	 */
	protected void updateCategoryTree(AbstractCategory categoryTree) throws CategoryAPIException {
		assert categoryTree.getId() != null;
		try {
			writer.writeOrUpdateCategoryTree(categoryTree, categoryTree.getParentId());
		} catch (StorageException e) {
			error(e.getMessage(), e);
		}
	}

	/**
	 * The parent is passed as a loaded CategoryInfo, not as an id.
	 */
	protected void writeOrUpdateCategoryTree(AbstractCategory categoryTree, String parentCategoryId)
			throws CategoryAPIException {
		try {
			CategoryInfo parentCat = indexReader.getCategory(parentCategoryId);
			writer.writeOrUpdateCategoryTree(categoryTree, parentCat);
		} catch (StorageException e) {
			error(e.getMessage(), e);
		}
	}

	/**
	 * Check for proposed category name clash with existing categories under the parent
	 * 
	 * @param parentId
	 * @param categoryName
	 * @return Error if the category name clashes (null otherwise)
	 * @throws StorageException
	 */
	protected AbstractCategory.Error checkForNameClash(String parentId, String categoryName) throws StorageException {
		// A null or empty parent id means the category lives directly under the root.
		if (parentId == null || parentId.isEmpty()) {
			parentId = "__ROOT__";
		}

		// Any subcategory with this name counts as a clash, including the category itself. Callers
		// that move a category into the parent it already has will see a clash.
		if (indexReader.hasSubcategoryName(parentId, categoryName)) {
			logger.error("Parent category already has subcategory with name: " + categoryName);
			return AbstractCategory.Error.DUPLICATE_CATEGORY_NAME;
		}
		return null;
	}

	/**
	 * Tests for absence of category name and sets an error on the category if the name is absent
	 * 
	 * @param cat
	 * @return a bool indicating whether the category name is missing
	 */
	protected boolean hasMissingNameError(CategoryInfo cat) throws StorageException {
		// Null and "" are both treated as missing.
		String name = cat.getName();
		if (name == null || name.isEmpty()) {
			cat.setError(AbstractCategory.Error.MISSING_CATEGORY_NAME);
			logger.error("Missing category name: " + cat.getId());
			return true;
		}
		return false;
	}

	/**
	 * Checks for category name clash with another subcategory of the same parent and reports an error in the category if there's a name clash
	 * 
	 * @param cat
	 * @return a bool indicating whether the category name clashes with an category name (and there'll be an error in the category cat)
	 * @throws StorageException
	 */
	public boolean hasNameClash(CategoryInfo cat) throws StorageException {
		// Unlike checkForNameClash, a same-named subcategory with the same id is not a clash. This
		// lets a category be rewritten in place under its own name.
		String parentId = cat.getParentId();
		if (parentId == null || parentId.isEmpty())
			parentId = "__ROOT__";
		CategoryInfo subcat = indexReader.getSubcategoryWithName(parentId, cat.getName());
		if (subcat != null && !subcat.getId()
			.equals(cat.getId())) {
			logger.error("Parent category already has subcategory with name: " + cat.getName());
			cat.setError(AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);
			return true;
		}
		return false;
	}

	/**
	 * Gets the parent of a category Checks for the presence of the parent, and adds an error if the parent is absent
	 * 
	 * @param cat the category whose parent wants to be obtained
	 * @return null if the parent category can't be found in the index
	 * @throws StorageException
	 */
	protected CategoryInfo getParentCategory(CategoryInfo cat) throws StorageException {
		// get the parent category
		String parentId = cat.getParentId();
		// A category that has not been stored yet may have no parent id. The root is assumed in
		// that case.
		if (parentId == null || parentId.isEmpty()) { // during category
			// creation
			parentId = "__ROOT__";
		}
		CategoryInfo parentCat = indexReader.getCategory(parentId);
		if (parentCat == null) {
			logger.error("Parent category  " + parentId + " for category " + cat.getName() + " does not exist");
			cat.setError(AbstractCategory.Error.PARENT_CATEGORY_NOT_FOUND);
			return null;
		}
		return parentCat;
	}

	/**
	 * Creates a category from the following information
	 * 
	 * @param parentId id of the parent category.
	 * @param name name of the category to be created.
	 * @param label label of node.
	 * @param code code of node.
	 * @param annotation annotation for node.
	 * @param checkForNameClash check for name clash if true
	 * @param descriptors a list of string representation of descriptor rules
	 */
	protected CategoryInfo createCategory(String name, boolean checkForNameClash, String parentId, String label,
			String code, String annotation, List<String> descriptors) throws CategoryAPIException {
		// Every call makes a new UID, so the same arguments produce a separate category each time.
		String newId = CategoryStoreUIDGenerator.makeUID();
		CategoryInfo cat = new CategoryInfo();
		List<String> subcatIds = null;

		try {
			// Get the parent category
			if (parentId == null || parentId.isEmpty()) {
				parentId = "__ROOT__";
			}
			// subcatIds is always null here, so a new category starts without subcategories.
			cat = new CategoryInfo(newId, name, parentId, annotation, descriptors, subcatIds);
			cat.setLabel(label);
			cat.setCode(code);
			// The checks run in order: parent exists, name present, then the optional name clash.
			// The first failure returns the category with its error set and writes nothing.
			CategoryInfo parentCat = getParentCategory(cat);
			if (parentCat == null)
				return cat;
			// check for missing name and name clash
			if (hasMissingNameError(cat))
				return cat;
			if (checkForNameClash && hasNameClash(cat)) {
				return cat;
			}
			// For example, three descriptor strings give nbDescriptors 3, and a null list gives 0.
			cat.setNbDescriptors(descriptors == null ? 0 : descriptors.size());
			cat.setNbSubcats(subcatIds == null ? 0 : subcatIds.size());

			// write it to the store
			writer.write(cat);
			// Without this parent update, the new category would be stored but not reachable from
			// its parent. Neither write is committed here.
			parentCat.addSubcatId(cat.getId());
			writer.update(parentCat);

		} catch (StorageException e) {
			error("Unable to create the category:" + e.getMessage(), e);
		}
		return cat;
	}

	/**
	 * Walks the subtree of catUID depth-first and adds to topCat every descriptor it does not
	 * already have. At level 0, topCat takes the identity of catUID from the stored document.
	 * Every deeper category id goes into catIdsToDelete for the caller to remove. For example, if
	 * A has {x} and its child B has {x,y}, then topCat ends with {x,y} and catIdsToDelete is {B}.
	 * An id with no document adds nothing.
	 */
	protected void flatten(String catUID, CategoryInfo topCat, int level, Set<String> catIdsToDelete)
			throws CategoryAPIException {
		try {
			Doc_DocId doc_docId = indexReader.getCategoryDoc(catUID);
			if (doc_docId != null) {
				Document doc = doc_docId.doc;
				int docId = doc_docId.docId;
				if (level == 0) {
					// ugly (ID information is in doc)
					String name = doc.get("name");
					topCat.setName(name);
					topCat.setId(doc.get("id"));
					topCat.setParentId(doc.get("parentId"));

				} else {
					catIdsToDelete.add(catUID);
				}

				// The known-descriptor set is copied once for each category visited. It does not
				// change while that category's descriptors are being added.
				Set<String> topCatDescriptors = new HashSet<String>(topCat.getDescriptors());
				for (String descriptor : indexReader.getDescriptors(doc_docId.doc)) {
					if (!topCatDescriptors.contains(descriptor)) {
						topCat.addDescriptor(descriptor);
					}
				}
				List<String> subcatIds = indexReader.getSubcatIds(doc_docId.doc);
				for (String subcatId : subcatIds) {
					// merge the subcategory descriptors into the top category
					flatten(subcatId, topCat, level + 1, catIdsToDelete);
				}

			}
		} catch (StorageException e) {
			error("Unable to delete:" + e.getMessage(), e);
		}

	}

	/**
	 * Moves several categories under one target, where a null target means the root. A category
	 * whose name clashes with the target is left in place. An error-carrying placeholder for it is
	 * added to the returned list; categories that move successfully are not added to that list.
	 */
	protected List<CategoryInfo> move(List<String> catUIDs, String targetParentUID) throws StorageException {
		List<CategoryInfo> movedCats = new ArrayList<CategoryInfo>();
		if (targetParentUID == null) {
			targetParentUID = "__ROOT__";
		}
		// The target is read once. All moved ids are added to this copy, and it is written a
		// single time after the loop.
		CategoryInfo parentAfterMove = indexReader.getCategory(targetParentUID);
		// Keys are the old parent ids and values are the child ids to remove from each.
		Map<String, Set<String>> parentBeforeMoveIds2subcatIds = new HashMap<String, Set<String>>(); // for deferred
																										// deletion in
																										// original
																										// parent
																										// categories
		for (String catUID : catUIDs) {
			CategoryInfo cat = indexReader.getCategory(catUID);
			AbstractCategory.Error duplicateNameError = checkForNameClash(targetParentUID, cat.getName());
			if (duplicateNameError != null) {
				logger.error("Can't move category " + cat.getName() + ".  It has same name as an existing category in parent category "
						+ parentAfterMove.getName());
				cat = new CategoryInfo();
				cat.setError(duplicateNameError);
				movedCats.add(cat);
				continue;
			}

			String parentIdBeforeMove = cat.getParentId();
			if (parentIdBeforeMove != null) {
				Set<String> subcatIdsToRemove = parentBeforeMoveIds2subcatIds.get(parentIdBeforeMove); // there may be
																										// several
																										// categories
																										// moved from
																										// the same
																										// parent
				// category
				if (subcatIdsToRemove == null) {
					subcatIdsToRemove = new HashSet<String>();
					parentBeforeMoveIds2subcatIds.put(parentIdBeforeMove, subcatIdsToRemove);
				}
				subcatIdsToRemove.add(catUID);
			}
			cat.setParentId(targetParentUID);
			// The child is rewritten with its new parent right away. Its old parent is updated
			// only after the loop.
			writer.update(cat);
			parentAfterMove.addSubcatId(cat.getId());

		}
		writer.update(parentAfterMove);

		// one update per parent categories before the move
		// (there may be several children to remove at a time for a given parent if several categories are moved from the
		// same parent)
		for (String parentIdBeforeMove : parentBeforeMoveIds2subcatIds.keySet()) {
			Set<String> subcatsToRemove = parentBeforeMoveIds2subcatIds.get(parentIdBeforeMove);
			CategoryInfo parentBeforeMove = indexReader.getCategory(parentIdBeforeMove);
			for (String subcatIdToRemove : subcatsToRemove) {
				parentBeforeMove.removeSubcatId(subcatIdToRemove);
			}
			writer.update(parentBeforeMove);
		}
		return movedCats;

	}

	/**
	 * Single-category move. It first checks that the category and the target exist and that the
	 * name does not clash, then detaches the category from its old parent, rewrites it, and
	 * attaches it to the target.
	 */
	protected CategoryInfo move(String catUID, String targetParentUID) throws CategoryAPIException {
		CategoryInfo cat = null;
		try {
			cat = indexReader.getCategory(catUID);
			if (cat == null) {
				errorCategoryNotFound(catUID);
				cat = new CategoryInfo();
				cat.setError(AbstractCategory.Error.CATEGORY_NOT_FOUND);
				return cat;
			} else {
				// get parents
				String parentIdBeforeMove = cat.getParentId();
				// check the parent category
				CategoryInfo parentAfterMove = indexReader.getCategory(targetParentUID);
				if (parentAfterMove == null) {
					errorCategoryNotFound(targetParentUID);
					cat = new CategoryInfo();
					cat.setError(AbstractCategory.Error.PARENT_CATEGORY_NOT_FOUND);
					return cat;
				}

				AbstractCategory.Error duplicateNameError = checkForNameClash(targetParentUID, cat.getName());
				if (duplicateNameError != null) {
					logger.error("Can't move category " + cat.getName()
							+ ".  It has same name as an existing category in parent category " + parentAfterMove.getName());
					cat = new CategoryInfo();
					cat.setError(duplicateNameError);
					return cat;
				}

				// actual move to slot
				if (parentIdBeforeMove != null) { // parent id can be null for root
					// The old parent is updated before the target. When the target is a different
					// parent, the category is listed under neither parent between these writes.
					CategoryInfo parentBeforeMove = indexReader.getCategory(parentIdBeforeMove);
					parentBeforeMove.removeSubcatId(catUID);
					writer.update(parentBeforeMove);
				}
				cat.setParentId(targetParentUID);
				writer.update(cat);

				parentAfterMove.addSubcatId(cat.getId());
				writer.update(parentAfterMove);

			}
		} catch (StorageException e) {
			error("Unable to move categories: " + e.getMessage(), e);
		}

		return cat;
	}

	/**
	 * Recursive counts, read from Lucene term vectors. nbDescriptors is the size of this
	 * category's "descriptors" term vector. nbDescriptorsR adds to it the nbDescriptorsR of every
	 * subcategory listed in its "subcatIds" term vector. For example, 2 own descriptors and two
	 * leaf children with 3 and 1 give nbDescriptorsR = 6. An id with no document returns null.
	 */
	protected CategoryInfo computeStatisticsR(String catUID) throws StorageException {
		try {
			Doc_DocId doc_docId = indexReader.getCategoryDoc(catUID);
			if (doc_docId == null)
				return null;

			CategoryInfo cat = indexReader.getCategoryIdentity(doc_docId.doc);
			Terms descriptors = indexReader.getIndexReader()
				.getTermVector(doc_docId.docId, "descriptors");
			int nbDescriptors = 0;
			// A document with no term vector for the field counts as 0.
			if (descriptors != null)
				nbDescriptors = (int) descriptors.size();
			int nbSubcats = 0;
			int nbSubcatsR = 0;
			int nbDescriptorsR = nbDescriptors;

			Terms subCatIds = indexReader.getIndexReader()
				.getTermVector(doc_docId.docId, "subcatIds");
			if (subCatIds != null) {
				TermsEnum subCatIdsIt = subCatIds.iterator();
				BytesRef subCatId;
				while ((subCatId = subCatIdsIt.next()) != null) {
					// Each listed subcategory id is counted once in nbSubcats and visited
					// recursively for its own totals.
					CategoryInfo subcat = computeStatisticsR(subCatId.utf8ToString());
					nbSubcats++;
					nbDescriptorsR += subcat.getNbDescriptorsR();
					nbSubcatsR += subcat.getNbSubcatsR();
				}
			}

			cat.setNbDescriptorsR(nbDescriptorsR);
			cat.setNbDescriptors(nbDescriptors);
			cat.setNbSubcats(nbSubcats);
			cat.setNbSubcatsR(nbSubcatsR);

			return cat;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Reads the whole tree from the root, starting at depth 0.
	 */
	public CategoryInfo getRootCategory(CategoryBuilderAPI.GetCategoriesConfig config) throws CategoryAPIException {
		return categoryTreeContents("__ROOT__", config, 0);
	}

	/**
	 * Opens the store and creates it if it is missing. Then it writes under one parent every
	 * category that has a name and no name clash. Rejected categories stay in the returned list
	 * with their error set. The finally block always calls close(), which commits the writes.
	 */
	protected List<CategoryInfo> createCategoriesWithSameParent(String repository, String parentId,
			List<CategoryInfo> categoriesToCreate) throws CategoryAPIException {

		// An empty parent id means the root.
		if (parentId.isEmpty())
			parentId = "__ROOT__";

		try {
			createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
			CategoryInfo parentCat = indexReader.getCategory(parentId);
			if (parentCat == null) {
				errorCategoryNotFound(parentId);
				return Collections.emptyList();
			}
			for (CategoryInfo cat : categoriesToCreate) {
				if (hasMissingNameError(cat))
					continue;
				if (hasNameClash(cat))
					continue;
				writer.writeOrUpdateCategoryTree(cat, parentId);
				parentCat.addSubcatId(cat.getId());
			}
			// The parent is written once, holding all the new subcategory ids.
			writer.update(parentCat);
		} catch (StorageException e) {
			error("Unable to create categories:" + e.getMessage(), e);
			return categoriesToCreate;
		} finally {
			close();
		}
		return categoriesToCreate;
	}

	/**
	 * Requires an open reader and writer. Serialized trees are read one by one until
	 * maxTopLevelCats is reached or maxDescriptorsInTaxonomy would be exceeded. Each tree is
	 * either skipped, merged with an existing same-named subcategory, or stored new under
	 * startCategory. Trees that were merged over are deleted at the end through deleteCategories,
	 * which closes the reader and the writer.
	 */
	public CategoryBuilderAPI.BuildCategoriesResult writeSerializedCategoriesToCategoryStore(String repository,
			CategoryBuilderAPI.CategoryParams params,
			CategoryInfo startCategory) throws CategoryAPIException {
		assert startCategory.getId() != null;
		String startCategoryId = startCategory.getId();
		int nbCatsStored = 0;
		try {
			SerializedCategoryReader serializedCategoryReader = new SerializedCategoryReader(
					repository);
			serializedCategoryReader.open();
			Iterator<SerializedCategory> it = serializedCategoryReader.iterator();

			int nbTopLevelCats = 0; // also includes old categories
			List<String> categoryTreesToDelete = new ArrayList<String>();
			int nbElementsInTaxonomy = 0;
			while (it.hasNext() && nbTopLevelCats < params.getMaxTopLevelCats()) {
				SerializedCategory serializedCategory = it.next();
				if (serializedCategory == null)
					logger.error("Empty serialized category");
				else {
					String serializedCategoryTree = serializedCategory.getSerializedCategoryTree();
					if (serializedCategoryTree == null || serializedCategoryTree.isEmpty()) {
						logger.error(
								"Empty serialized category tree for top term = " + serializedCategory.getTopTerm());
					} else {
						Category_MR categoryTree = Category_MR.deserialize(serializedCategory.getSerializedCategoryTree());
						int nbDescriptorsInThisTree = categoryTree.getNbDescriptorsR();
						// For example, with a maximum of 100, 90 descriptors already counted and a
						// tree holding 15, the total would be 105. The build stops there, and
						// later trees are not considered.
						if (nbDescriptorsInThisTree + nbElementsInTaxonomy > params.getMaxDescriptorsInTaxonomy()) {
							logger.warn("Limited build to " + nbTopLevelCats + " because maxDescriptorsInTaxonomy "
									+ "(" + params.getMaxDescriptorsInTaxonomy()
									+ ") would be exceeded");
							break;
						}
						// The descriptors are counted before the check for an existing name. A
						// tree skipped because of that name still uses up part of the limit.
						nbElementsInTaxonomy += nbDescriptorsInThisTree;
						String categoryName = categoryTree.getName();
						CategoryInfo existingCategory = indexReader.getSubcatNamed(startCategory.getId(), categoryName);
						if (existingCategory != null) {
							if (!params.isMergeCategories()) {
								continue;
							} else {
								CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig();
								// The existing subtree is loaded in full, merged into the new
								// tree, and queued for deletion. The merged tree then replaces it.
								CategoryInfo existingCategoryTree = categoryTreeContents(existingCategory.getId(),
										config, 0);
								Category_MR existingCategoryTree_MR = new Category_MR(existingCategoryTree);
								categoryTree.merge(existingCategoryTree_MR, params);
								categoryTreesToDelete.add(existingCategoryTree_MR.getId());
							}
						} 
						addAnnotationsR(params, categoryTree);
						// the tree should be stored in the store, including children of categories
						// (not only top-level categories)
						writer.writeOrUpdateCategoryTree(categoryTree, startCategoryId); 
						startCategory.addSubcatId(categoryTree.getId());
						// Counts every node written: the tree's recursive subcategories plus its
						// own top category.
						nbCatsStored += categoryTree.calculateNbSubcatsR() + 1;
						nbTopLevelCats++;
					}
				}
			}
			// startCategory is written once, holding every added subcategory id.
			writer.update(startCategory);

			serializedCategoryReader.close();
			commit(); // deleteCategories reads the parents from the last commit
			deleteCategories(repository, categoryTreesToDelete);
			return new CategoryBuilderAPI.BuildCategoriesResult(nbTopLevelCats, nbCatsStored);
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} catch (IOException e) {
			throw new CategoryAPIException(e);
		} catch (DescriptorParseException e) {
			throw new CategoryAPIException(e);
		} catch (CategoryBuilderException e) {
			throw new CategoryAPIException(e);
		}
	}

	/**
	 * Every category in the tree gets the same annotation: the current date, then the phrase for
	 * the frequency-based or the linguistics-based build.
	 */
	private void addAnnotationsR(CategoryBuilderAPI.CategoryParams params, Category_MR categoryTree) {
		String dateString = TimeUtil.getCurrentDate();
		String annotation = null;
		if (params.createCategoriesByFrequency()) {
			annotation = dateString + " " + createCategoriesByFrequency_en;
		} else {
			annotation = dateString + " " + createCategoriesByLinguisticsAnnoation_en;
		}
		categoryTree.setAnnotationR(annotation);
	}

	/**
	 * Opens the store in APPEND mode. Ids with no stored document are ignored. For each category
	 * found, it deletes the category and all its recursive subcategories, and records the category
	 * under its parent. Each recorded parent is then reloaded and rewritten without those ids. The
	 * finally block always calls close(), which commits the deletions.
	 */
	protected void deleteCategories(String repository, Collection<String> catUIDs) throws CategoryAPIException {
		try {
			createReaderWriter(repository, IndexWriterConfig.OpenMode.APPEND, true);
			Map<String, List<String>> parent2subcats = new HashMap<String, List<String>>();
			for (String catUID : catUIDs) {
				// The reader sees only committed state, so categories written since the last
				// commit are not found here.
				Doc_DocId doc_DocId = indexReader.getCategoryDoc(catUID);
				if (doc_DocId != null) {
					CategoryInfo cat = indexReader.getCategoryIdentity(doc_DocId.doc);
					String parentId = cat.getParentId();
					if (parentId != null) {
						List<String> catIdsWithSameParent = parent2subcats.get(parentId);
						// Several deleted categories can share a parent. They are grouped so that
						// the parent is loaded once.
						if (catIdsWithSameParent == null) {
							catIdsWithSameParent = new ArrayList<String>();
							parent2subcats.put(parentId, catIdsWithSameParent);
						}
						catIdsWithSameParent.add(catUID);
					}
					for (String subcatId : indexReader.getSubcatIdsR(doc_DocId)) {
						writer.delete(subcatId);
					}
					writer.delete(catUID);
				}
			}
			for (String parentId : parent2subcats.keySet()) {
				CategoryInfo parent = indexReader.getCategory(parentId);
				for (String subcatId : parent2subcats.get(parentId)) {
					parent.removeSubcatId(subcatId);
					writer.update(parent);
				}
				writer.update(parent);
			}
		} catch (IOException e) {
			error("Unable to delete:" + e.getMessage(), e);
		} catch (StorageException e) {
			error("Unable to delete:" + e.getMessage(), e);
		} finally {
			close();
		}

	}

	/**
	 * Opens the extraction index of the same repository to look up term types. It then adds one
	 * type per parseable descriptor to each listed category and its subcategories. Null entries
	 * are skipped.
	 */
	public void addTypesForDescriptors(String repository, List<CategoryInfo> catInfos) throws CategoryAPIException {
		ExtractionReaderLucene termReader = new ExtractionReaderLucene();
		try {
			termReader.setStoragePath(repository);
			termReader.open();
			DescriptorParser descriptorParser = new DescriptorParser();
			for (CategoryInfo catInfo : catInfos) {
				if (catInfo == null)
					continue;
				addTypesForDesciptorsInCategoryR(termReader, descriptorParser, catInfo);
			}
			termReader.close();
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		}
	}

	/**
	 * A '+' inside a type name must not be read as the separator between the parts of a compound
	 * type. Null passes through unchanged, so callers can replace it with "Unknown".
	 */
	private String backslashPlusInTypeName(String typename) { // escape "+" in type names prior to concatenation
		// with "+" in a compound type
		if (typename != null) {
			return StringUtil.escapeIfNotEscaped(typename, '+');
		} else {
			return null;
		}
	}

	/**
	 * recursively add types to all descriptors in a category
	 * 
	 * @param termReader can only be used while the extraction reader is open
	 * @param descriptorParser a parser for descriptors
	 * @param catInfo
	 * @throws StorageException
	 */
	private void addTypesForDesciptorsInCategoryR(ExtractionReaderLucene termReader, DescriptorParser descriptorParser,
			CategoryInfo catInfo) throws StorageException {
		// Types are added in descriptor order. A descriptor that cannot be parsed adds no type, so
		// the type list can be shorter than the descriptor list.
		for (String descriptor : catInfo.getDescriptors()) {
			try {
				// Kept when the expression is none of the four handled kinds.
				String type = "HAS_NO_TYPE";
				DescriptorExpr descriptorExpr = descriptorParser.parse(descriptor);
				// A single term takes the type of its lead term in the extraction index. When no
				// type is found, the null is replaced by "Unknown" below.
				if (descriptorExpr.isTerm()) {
					String leadTerm = descriptorExpr.getValue();
					type = backslashPlusInTypeName(termReader.getLeadTermType(leadTerm));
				} else if (descriptorExpr.isType()) {
					type = backslashPlusInTypeName(descriptorExpr.getValue());
				} else if (descriptorExpr.isTermPattern()) {
					// build superType like : eCarName+MODEL
					List<String> terms = descriptorExpr.getTermFormsR(true);
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < terms.size(); i++) {
						if (i > 0) {
							sb.append('+');
						}
						String term = terms.get(i);
						String TLtermType = backslashPlusInTypeName(termReader.getLeadTermType(term));
						if (TLtermType == null) {
							TLtermType = "Unknown";
						}
						sb.append(TLtermType);
					}
					type = sb.toString();
				} else if (descriptorExpr.isTypePattern()) {
					// build superType like : eCarName+MODEL
					List<String> types = descriptorExpr.getTypeFormsR();
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < types.size(); i++) {
						if (i > 0) {
							sb.append('+');
						}
						String TLtype = backslashPlusInTypeName(types.get(i));
						if (TLtype == null) {
							TLtype = "Unknown";
						}
						sb.append(TLtype);
					}
					type = sb.toString();
				}
				if (type == null) {
					type = "Unknown";
				}
				catInfo.addDescriptorType(type);

			} catch (DescriptorParseException e) {
				// ignore descriptors that can't be parsed
			}
		}
		// Subcategories are handled after the category's own descriptors, with the same reader and
		// parser.
		for (CategoryInfo subCat : catInfo.getSubcats()) {
			addTypesForDesciptorsInCategoryR(termReader, descriptorParser, subCat);
		}
	}

}
