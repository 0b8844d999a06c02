/*
 * Keeps categories in a Lucene index under the "category" subdirectory of the storage path. It can
 * also copy that directory to "category_backup" and restore it from there. open must run before
 * any write, update or delete; the writer then takes documents built by createCategoryDoc, which
 * flattens a category's fields, its valid descriptors and the literals taken from them.
 * writeOrUpdateCategoryTree walks a category tree, assigns missing ids and parent links, then adds
 * or replaces one document per node. Adds and updates become durable only through commit or close,
 * while delete and deleteAll commit right away.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryStoreUIDGenerator;
import com.ibm.spss.textanalytics.catbuilder.CategoryWriter;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.lucene.ListAnalyzer;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;

public class CategoryWriterLucene extends StorageManagerLucene implements CategoryWriter {

	private static final Logger log = LogManager.getLogger(CategoryWriterLucene.class.getName());

	private IndexWriter writer = null;

	/**
	 * Recreated on each open. writeLiterals sets their values for one document, and they are read
	 * when the writer consumes that document, so a document from createCategoryDoc must be indexed
	 * before another one is built.
	 */
	private ListAnalyzer literalsAnalyser;
	private ListAnalyzer ruleLiteralsAnalyser;
	private ListAnalyzer wildCardAnalyser;

	public IndexWriter getIndexWriter() {
		return writer;
	}
	
	
	public static final char LIST_SEPARATOR_CHAR = ',';

	/**
	 * Shared by the "literals", "ruleLiterals" and "wildcards" fields: stored, tokenized, indexed
	 * with document frequencies, and kept as term vectors.
	 */
	private static FieldType termVectorFieldType;
	static {

		termVectorFieldType = new FieldType();
		termVectorFieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS);
		termVectorFieldType.setStored(true);
		termVectorFieldType.setTokenized(true);
		termVectorFieldType.setStoreTermVectors(true);

	}

	private DescriptorParser descriptorParser = new DescriptorParser();

	/**
	 * Constructor
	 * 
	 * @param storagePath Main storage path
	 */
	public CategoryWriterLucene(String storagePath) throws StorageException {
		setStoragePath(storagePath);
	}
	
	@Override
	public void open() throws StorageException {
		// CREATE discards any index already in the category directory.
		open(IndexWriterConfig.OpenMode.CREATE);
	}

	private Path makeDirPath() {
		Path path = Paths.get(getStoragePath(), "category");

		return path;
	}

	private Path makeDirPathForBackup() {
		Path path = Paths.get(getStoragePath(), "category_backup");

		return path;
	}

	/**
	 * Lucene names its commit files "segments_N", so finding such a name is taken as a sign that
	 * an index exists. A missing directory, or one that is not a directory, gives false.
	 */
	public boolean hasSegmentFiles() {		
		Path dirPath = makeDirPath();
		File dirFile = dirPath.toFile();

		if (dirFile.exists() && dirFile.isDirectory()) {
			for (String fileName : dirFile.list()) {
				if (fileName.startsWith("segment")) {
					return true;
				}
			}
			return false;
		}

		else {
			return false;
		}
	}

	/**
	 * Any earlier backup is deleted first, so the backup holds only the current contents of the
	 * category directory.
	 */
	public void backup() throws StorageException {

		Path dirPath = makeDirPath();
		
		try {

			Path dirPathForBackup = makeDirPathForBackup();
			
			// clean dirPathForBackup
			FileUtils.deletePath(dirPathForBackup.toString(), true);

			FileUtils.copyDirectory(dirPath.toFile(), dirPathForBackup.toFile());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns false and leaves the category directory alone when there is no backup directory or
	 * it is empty. Otherwise it wipes the category directory and copies each backup file into it
	 * through Lucene's Directory.copyFrom, then returns true.
	 */
	public boolean restore() throws StorageException {
		Path dirPathForBackup = makeDirPathForBackup();
		File dirFileForBackup = dirPathForBackup.toFile();

		if (!dirFileForBackup.isDirectory() || dirFileForBackup.list().length == 0) {
			return false;
		}

		// clean the category directory before restoring into it
		FileUtils.deletePath(makeDirPath().toString(), true);
		
		// restore
		Path dirPath = makeDirPath();
		try {
			Directory dir = FSDirectory.open(dirPath);
			Directory backupDir = FSDirectory.open(dirPathForBackup);
			for (String file : backupDir.listAll()) {
				log.debug("copyFrom " + dirPathForBackup + "file=" + file);
				dir.copyFrom(backupDir, file, file, IOContext.DEFAULT);
			}
			backupDir.close();
			dir.close();
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return true;
	}
	
	/**
	 * Open writer
	 * 
	 * @throws StorageException
	 */
	public void open(IndexWriterConfig.OpenMode openMode) throws StorageException {
		try {
			Path dirPath = makeDirPath();
			Directory dir = FSDirectory.open(dirPath);

			literalsAnalyser = new ListAnalyzer();
			ruleLiteralsAnalyser = new ListAnalyzer();
			wildCardAnalyser = new ListAnalyzer();
			Map<String, Analyzer> analyzerPerField = new HashMap<>();
			analyzerPerField.put("name", new KeywordAnalyzer());
			analyzerPerField.put("id", new KeywordAnalyzer());
			analyzerPerField.put("parentId", new KeywordAnalyzer());
			analyzerPerField.put("docId", new KeywordAnalyzer());
			analyzerPerField.put("sort", new KeywordAnalyzer());
			analyzerPerField.put("annotation", new KeywordAnalyzer());
			analyzerPerField.put("creationTime", new KeywordAnalyzer());
			analyzerPerField.put("modificationTime", new KeywordAnalyzer());
			analyzerPerField.put("label", new KeywordAnalyzer());
			analyzerPerField.put("code", new KeywordAnalyzer());

			analyzerPerField.put("descriptors", new StandardAnalyzer());

			analyzerPerField.put("subcatIds", new KeywordAnalyzer());

			analyzerPerField.put("literals", literalsAnalyser);
			analyzerPerField.put("ruleLiterals", ruleLiteralsAnalyser);
			analyzerPerField.put("wildcards", wildCardAnalyser);

			PerFieldAnalyzerWrapper aWrapper = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);

			IndexWriterConfig iwc = new IndexWriterConfig(aWrapper);
			iwc.setOpenMode(openMode);
			
			iwc.setMergePolicy(new LogByteSizeMergePolicy());
			writer = new IndexWriter(dir, iwc);
			
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}

	/**
	 * Close writer
	 * 
	 * @throws StorageException
	 */
	@Override
	public void close() throws StorageException {
		// Guarded so that close before open, or after a failed open, does nothing.
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
		}
	}

	@Override
	public void write(AbstractCategory category) throws StorageException {

		// Imported categories keep their state; any other category is flagged as newly created
		// before its document is built. addDocument does not check ids, so writing an id that is
		// already indexed leaves two documents with it.
		if (!category.isImported())
			category.setNewlyCreated();
		Document doc = createCategoryDoc(category);

		try {
			writer.addDocument(doc);

		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}
	}

	@Override
	public void writeOrUpdateCategoryTree(AbstractCategory categoryTree, AbstractCategory parentCategory)
			throws StorageException {
	
		// The subtree must be written first because that call may assign the tree's id. The parent
		// is then re-indexed only when that id was not already in its subcategory list.
		String parentCategoryId = parentCategory.getId();
		assert parentCategoryId != null;
		
		// will modify the category tree
		writeOrUpdateCategoryTree(categoryTree, parentCategoryId);
		
		if (parentCategory.addSubcatIdIfNotPresent(categoryTree.getId()))
			update(parentCategory);
	}

	/**
	 * Write or update a category and its subcategories recursively
	 */
	@Override
	public AbstractCategory writeOrUpdateCategoryTree(AbstractCategory cat, String parentId) throws StorageException {

		String id = cat.getId();
		boolean create = false;

		if (id == null || id.isEmpty()) {
			id = CategoryStoreUIDGenerator.makeUID();
			cat.setId(id);
			create = true;
			assert cat.getSubcatIds().isEmpty();
		} else {
			if (cat.isCreateMe()) {
				create = true;
				cat.setCreateMe(false);
			}
		}

		// A blank parent id is filled from the argument; an existing one is kept.
		String parentId2 = cat.getParentId();
		if ((parentId2 == null) || (parentId2.isEmpty())) {
			cat.setParentId(parentId);
		} else {
			// keep the existing parentId
			assert (parentId == null) || (parentId.equals(parentId2));
		}

		// assign ids and parent to subcategories
		for (AbstractCategory subcat : cat.getSubcats()) {

			String subCatId = subcat.getId();
			if (subCatId == null || subCatId.isEmpty()) {
				subCatId = CategoryStoreUIDGenerator.makeUID();
				subcat.setId(subCatId);
				subcat.setCreateMe(true);
			}
			
			subcat.setParentId(id);
			cat.addSubcatIdIfNotPresent(subCatId);
		}

		if (create) {
			write(cat);
		} else {
			update(cat);
		}

		// add children
		for (AbstractCategory subcat : cat.getSubcats()) {
			writeOrUpdateCategoryTree(subcat, cat.getId());
		}

		return cat;
	}

	@Override
	public AbstractCategory update(AbstractCategory cat) throws StorageException {
		return update(cat, false);
	}

	/**
	 * updateDocument removes every document whose "id" term matches and adds the new one, so
	 * duplicate ids collapse to one. The category must already have a non-empty id.
	 */
	public AbstractCategory update(AbstractCategory cat, boolean forceModified) throws StorageException {
		assert (cat.getId() != null) && (!cat.getId().isEmpty());

		if (forceModified)
			cat.setModified_Force();
		else
			cat.setModified();

		Document replacementDoc = createCategoryDoc(cat);

		try {
			writer.updateDocument(new Term("id", cat.getId()), replacementDoc);
			return cat;

		} catch (IOException e) {
			throw new StorageException("Unable to update: " + e);
		}
	}

	/**
	 * Adds the document but does not commit it.
	 */
	public CategoryInfo createRootCategory() throws StorageException {
		// Root category
		CategoryInfo cat = new CategoryInfo(
				"__ROOT__",
				"RootCategory",
				null, null,
				null, null);
		cat.setNbDescriptors(0);
		cat.setNbSubcats(0);

		write(cat);
		
		return cat;
	}
	
	/**
	 * Adds and updates from write, update and the tree methods stay uncommitted until this call or
	 * close.
	 */
	public void commit() throws StorageException {
		try {
			writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}

	}
	
	/**
	 * Pre-order like writeOrUpdateCategoryTree, but no ids or parent links are assigned, and every
	 * node is added as new.
	 */
	void writeRecursive(CategoryInfo category) throws StorageException {
		// write root
		write(category);
		
		// write all subcats recursively
		for (CategoryInfo subcat : category.getSubcats()) {
			writeRecursive(subcat);
		}
	}

	/**
	 * Name and id are always added, so both must be set. The other text fields are left out when
	 * null or empty. StringField indexes each value whole, as one term.
	 */
	public Document createCategoryDoc(AbstractCategory category) throws StorageException {
		Document doc = new Document();

		doc.add(new StringField("name", category.getName(), Field.Store.YES));
		doc.add(new StringField("id", category.getId(), Field.Store.YES));
		String parentId = category.getParentId();
		if (parentId != null && !parentId.isEmpty()) {
			doc.add(new StringField("parentId", parentId, Field.Store.YES));
		}
		
		String annotation = category.getAnnotation();
		if (annotation != null && !annotation.isEmpty())
			doc.add(new StringField("annotation", annotation, Field.Store.YES));

		String docId = category.getDocId();
		if (docId != null && !docId.isEmpty()) {
			doc.add(new StringField("docId", docId, Field.Store.YES));
		}
		
		AbstractCategory.CategorySort sort = category.getSort();
		if (sort != null) {
			doc.add(new StringField("sort", sort.toString(), Field.Store.YES));
		}
		
		String label = category.getLabel();
		if (label != null && !label.isEmpty())
			doc.add(new StringField("label", label, Field.Store.YES));
		String code = category.getCode();
		if (code != null && !code.isEmpty())
			doc.add(new StringField("code", code, Field.Store.YES));

		if (category.isImported()) {
			// no timestamps for imported categories
		} else {
			
			// Times are stored as decimal text, e.g. 42 becomes "42". Imported categories get no
			// time fields at all.
			long creationTime = category.getCreationTime();
			doc.add(new StringField("creationTime", Long.toString(creationTime),
					Field.Store.YES));
			
			long modificationTime = category.getModificationTime();
			doc.add(new StringField("modificationTime",
					Long.toString(modificationTime), Field.Store.YES));
		}
		
		// A negative count, such as -1, leaves the field out.
		int nbDescriptorsGenR = category.getNbDescriptorsGenR();
		if (nbDescriptorsGenR >= 0)
			doc.add(new StringField("nbDescriptorsGenR", Integer.toString(nbDescriptorsGenR), Field.Store.YES));

		List<String> descs = new ArrayList<String>();
		// Empty descriptors and those DescriptorParser rejects are dropped. Only the original
		// strings that parse are stored, one field value each.
		for (String descriptor : category.getDescriptors()) {
			if(descriptor.isEmpty())
				continue;
			try {
				descriptorParser.parse(descriptor);
				descs.add(descriptor);
			} catch (DescriptorParseException e) {
				// invalid descriptors are skipped
				continue;
			}
		}
		for (String desc : descs) {
			doc.add(new StringField("descriptors", desc, Field.Store.YES));
		}

		writeLiterals(category, doc);

		List<String> subcatIds = category.getSubcatIds();
		for (String cat : subcatIds) {
			doc.add(new StringField("subcatIds", cat, Field.Store.YES));
		}

		return doc;
	}
	
	private void writeLiterals(AbstractCategory category, Document doc) throws StorageException {
		// Already-parsed expressions on the category are reused; otherwise the descriptors are
		// parsed again here, skipping empty and invalid ones as above.
		List<DescriptorExpr> descriptorExpressions = category.getDescriptorExprs();
		if (descriptorExpressions == null) {
			// slow lazy parse of descriptors...
			descriptorExpressions = new ArrayList<DescriptorExpr>(category.getDescriptors().size());
			for (String descriptor : category.getDescriptors()) {
				if(descriptor.isEmpty())
					continue;
				try {
					DescriptorExpr descriptorExpr = descriptorParser.parse(descriptor);
					descriptorExpressions.add(descriptorExpr);					
				} catch (DescriptorParseException e) {
					// invalid descriptors are skipped
					continue;
				}
			}
		}		
		writeLiterals(descriptorExpressions, doc);
	}

	/**
	 * When the list is null none of the three literal fields are added. Otherwise all three are
	 * added, even when their sets are empty. The sets remove duplicates across all expressions.
	 */
	private void writeLiterals(List<DescriptorExpr> descriptorExpressions, Document doc) {
		if (descriptorExpressions != null) {
			
			Set<String> literals = new HashSet<String>(descriptorExpressions.size());
			Set<String> ruleLiterals = new HashSet<String>(descriptorExpressions.size());
			Set<String> wildCards = new HashSet<String>(descriptorExpressions.size());
			
			
			for (DescriptorExpr descriptorExpr : descriptorExpressions) {
				if (descriptorExpr ==null) {
					boolean debug = true;
					continue;
				}
				
				boolean excludeConceptsInTLs = false;
				if (excludeConceptsInTLs && descriptorExpr.isTL())
					continue;

				// Wildcards are collected from every expression, whatever its kind.
				List<DescriptorExpr> wildCardExprs = descriptorExpr.getWildCardsR();
				if (wildCardExprs != null && !wildCardExprs.isEmpty()) {
					for (DescriptorExpr wildCardExpr : wildCardExprs) {
						wildCards.add(wildCardExpr.toString());
					}
				}

				// A single non-wildcard term counts as a plain literal, and only these lose their
				// backslashes: the text foo\-bar is stored as foo-bar.
				if (descriptorExpr.isLeaf() && !descriptorExpr.isWildCard()) {					
					String literal = descriptorExpr.toString();
					
					// remove backslashes from literal
					// only for literals, not for ruleLiterals
					String literalWithoutBackslashes = literal.replace("\\", "");					
					literals.add(literalWithoutBackslashes);

				} else {
					// For compound expressions, and for lone wildcards, term leaves always become
					// rule literals. Type leaves become rule literals only when the expression is
					// not a TL.
					Set<String> termLeaves = new HashSet<String>();
					Set<String> typeLeaves = new HashSet<String>();
					descriptorExpr.getLeavesByKindR(termLeaves, typeLeaves, true);

					ruleLiterals.addAll(termLeaves);
					if (!descriptorExpr.isTL()) {
						ruleLiterals.addAll(typeLeaves);
					}
				}
				
			}
			
			literalsAnalyser.setValues(literals);
			// The field text is empty, so what gets indexed here depends on the set just passed to
			// the matching analyzer.
			doc.add(new org.apache.lucene.document.Field("literals", "", termVectorFieldType));

			ruleLiteralsAnalyser.setValues(ruleLiterals);
			doc.add(new org.apache.lucene.document.Field("ruleLiterals", "", termVectorFieldType));

			wildCardAnalyser.setValues(wildCards);
			doc.add(new org.apache.lucene.document.Field("wildcards", "", termVectorFieldType));
			
		}
	}

	/**
	 * Deletes every document with this id and commits. Its subcategories and its parent's
	 * "subcatIds" entry are left as they are.
	 */
	@Override
	public void delete(String catUID) throws StorageException {
		try {
			writer.deleteDocuments(new Term("id", catUID));
			writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);	
		}
	}
	
	/**
	 * Empties the whole category index and commits at once.
	 */
	@Override
	public void deleteAll() throws StorageException {
		try {
			writer.deleteAll();
			writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);	
		}
	}
}
