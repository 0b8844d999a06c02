/*
 * Defines the directory names and field names of the Lucene indexes used for text analytics
 * storage, and keeps a storage root path and an in-memory flag. The index names live in nested
 * constant-only classes, each pairing a DIR_NAME folder with the field names stored in that index.
 * Some share names through inheritance; others repeat the same strings. The only Lucene access is
 * the static indexExists check, which resolves a folder under a repository path and asks Lucene
 * whether it holds an index. setStoragePath checks its argument before keeping it, so a stored
 * non-empty path pointed to an existing directory when it was set.
 */
package com.ibm.spss.textanalytics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Holds only two pieces of instance state, the storage path and the in-memory flag; none of the
 * index classes below reads either of them.
 */
public class StorageManagerLucene implements StorageManager  {

	/**
	 * Used only by indexExists, to record each existence check at debug level.
	 */
	private static final Logger logger = LogManager.getLogger(StorageManagerLucene.class.getName());
	
	/** the common field names used for indexes */
	public static final String COMMON_DOCID_FIELD = "docid";
	public static final String COMMON_USERDOCID_FIELD = "userdocid";
	public static final String COMMON_CONTENT_FIELD = "content";
	/**
	 * nbDoc and nbOcc are reused as the count fields of every FREQ_INDEX subclass.
	 */
	public static final String COMMON_NBDOC_FIELD = "nbDoc";
	public static final String COMMON_NBOCC_FIELD = "nbOcc";

	/**
	 * Starts false and changes only through setStorageInMemoryMode; no code in this class changes
	 * behaviour on it.
	 */
	private boolean inMemoryMode = false;

	/**
	 * Empty abstract base that marks a class as an index descriptor; subclasses carry static
	 * constants only and are never instantiated here.
	 */
	public static abstract class LuceneIndex  {
		
	}
	
	/**
	 * The extracted term, lead term and type indexes share one field layout, docid, userdocid and
	 * content, and differ only by folder name.
	 */
	public static final class EXTRACTEDTERM_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "extractedterm";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}
	
	public static final class LEADTERM_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "leadterm";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}
	
	public static final class TYPE_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "type";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}
	
	/**
	 * DIR_NAME here is a non-final static and is hidden, not overridden, by
	 * LEADERM_PERMUTERM_INDEX; the value read depends on which class name qualifies the access.
	 */
	public static class LEADERM_MAPPING_INDEX extends LuceneIndex {
		public static String DIR_NAME = "leadterm_mapping";
		public static final String LEADTERM_FIELD = "leadterm";
		public static final String LEADTERM_TYPE_FIELD = "leadtermType";
		public static final String LEADTERM_NBOCCS_FIELD = "leadtermNboccs";
		public static final String LEADTERM_OWNNBOCCS_FIELD = "leadtermOwnNboccs";
		public static final String LEADTERM_NBDOCS_FIELD = "leadtermNbdocs";
		public static final String TYPE_FIELD = "type";
		public static final String TERM_FIELD = "term";
		public static final String NBOCCS_FIELD = "nboccs";
	}
	
	
	/**
	 * Stores follow mappings, with each follow and its type alongside the lead term and lead term
	 * type it belongs to.
	 */
	public static final class FOLLOW_MAPPING_INDEX extends LuceneIndex {
		/** Lucene index: "follow*"
		 * fields = { follow, followType,leadtermType, leadterm } */
		public static String DIR_NAME = "follow_mapping";
		public static final String FOLLOW_FIELD = "follow";	
		public static final String FOLLOW_TYPE_FIELD = "followType";
		public static final String LEADTERM_TYPE_FIELD = "leadtermType";	
		public static final String LEADTERM_FIELD = "leadterm";
	}
	
	/**
	 * Inherits every mapping field name of LEADERM_MAPPING_INDEX and adds the permuterms field;
	 * LEADERM_PERMUTERM_INDEX.DIR_NAME gives "leadterm_permuterm" while
	 * LEADERM_MAPPING_INDEX.DIR_NAME still gives "leadterm_mapping".
	 */
	public static final class LEADERM_PERMUTERM_INDEX extends LEADERM_MAPPING_INDEX {
		/** Lucene index defining term/leadterm mappings with their permuterms */
		public static String DIR_NAME = "leadterm_permuterm";
		public static final String PERMUTERM_FIELD = "permuterms";
	}
	
	
	/**
	 * The three pattern indexes reuse the docid, userdocid and content layout of the term indexes
	 * above, under their own folders.
	 */
	public static final class TERMPATTERN_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "termpattern";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}

	public static final class LEADTERMPATTERN_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "leadtermpattern";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}
	public static final class TYPEPATTERN_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "typepattern";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}
	
	/**
	 * TLA_INDEX and TLA_LEAD_INDEX declare the same field strings separately, so renaming a field
	 * in one does not change the other.
	 */
	public static final class TLA_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "tla";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String ID_FIELD = "tlaid";
		public static final String SLOT_PREF_TERM_FIELD = "term";
		public static final String SLOT_PREF_TYPE_FIELD = "type";
		public static final String TYPEPATTERN_FIELD = "typePattern";
		public static final String TERMPATTERN_FIELD = "termPattern";
	}

	public static final class TLA_LEAD_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "tlalead";
		public static final String DOCID_FIELD = COMMON_DOCID_FIELD;
		public static final String USERDOCID_FIELD = COMMON_USERDOCID_FIELD;
		public static final String ID_FIELD = "tlaid";
		public static final String SLOT_PREF_TERM_FIELD = "term";
		public static final String SLOT_PREF_TYPE_FIELD = "type";
		public static final String TYPEPATTERN_FIELD = "typePattern";
		public static final String TERMPATTERN_FIELD = "termPattern";
	}

	/** each subclass names its own DIR_NAME */
	public static abstract class FREQ_INDEX extends LuceneIndex {
		/**
		 * These four names are shared by all eight subclasses below, which add only their
		 * DIR_NAME. FREQ_INDEX has no DIR_NAME itself, so a folder name must be read from a
		 * concrete subclass.
		 */
		public static final String TERM_FIELD = "term";
		public static final String TYPE_FIELD = "type";
		public static final String NBDOC_FIELD = COMMON_NBDOC_FIELD;
		public static final String NBOCC_FIELD = COMMON_NBOCC_FIELD;
	}

	public static final class LEADTERM_NBDOC_INDEX extends FREQ_INDEX {
		public static final String DIR_NAME = "leadterm_nbDoc";
	}

	public static final class LEADTERM_NBOCC_INDEX extends FREQ_INDEX {
		public static final String DIR_NAME = "leadterm_nbOcc";
	}

	public static final class TYPE_NBDOC_INDEX extends FREQ_INDEX {
		public static final String DIR_NAME = "type_nbDoc";
	}

	public static final class TYPE_NBOCC_INDEX extends FREQ_INDEX {
		public static final String DIR_NAME = "type_nbOcc";
	}

	public static final class TYPEPATTERN_NBDOC_INDEX extends FREQ_INDEX {
		public static final String DIR_NAME = "typepattern_nbDoc";
	}

	public static final class TYPEPATTERN_NBOCC_INDEX extends FREQ_INDEX {
		public static final String DIR_NAME = "typepattern_nbOcc";
	}

	public static final class LEADTERMPATTERN_NBDOC_INDEX extends FREQ_INDEX {
		public static final String DIR_NAME = "leadtermpattern_nbDoc";
	}

	public static final class LEADTERMPATTERN_NBOCC_INDEX extends FREQ_INDEX {
		public static final String DIR_NAME = "leadtermpattern_nbOcc";
	}

	/**
	 * Uses two folders, the live category index and category_backup, and fixes the id and name of
	 * the root category.
	 */
	public static final class CATEGORY_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "category";
		public static final String BACKUP_DIR_NAME = "category_backup";
		public static final String CATEGORY_NAME = "name";
		public static final String CATEGORY_ID = "id";
		public static final String PARENT_ID = "parentId";
		public static final String DOC_ID = "docId";
		public static final String SORT = "sort";
		public static final String ANNOTATION = "annotation";
		public static final String CREATION_TIME = "creationTime";
		public static final String MODIFICATION_TIME = "modificationTime";
		public static final String LABEL = "label";
		public static final String CODE = "code";
		public static final String NB_GENERALIZED_R = "nbDescriptorsGenR";
		public static final String CATEGORY_DESCRIPTION = "descriptors";
		public static final String SUBCAT_IDS = "subcatIds";
		public static final String LITERALS = "literals";
		public static final String RULE_LITERALS = "ruleLiterals";
		public static final String WILD_CARDS = "wildcards";
		/**
		 * Unlike the other constants in this class, these two are stored values, the id and name
		 * given to the root category, not field names.
		 */
		public static final String ROOT_CATEGORY_ID = "__ROOT__";
		public static final String ROOT_CATEGORY_NAME = "RootCategory";
	}

	/** Lucene index used to store the statements (subject, predicate, object) of RDF graphs */
	public class TRIPLE_STORE_INDEX extends LuceneIndex {
		/**
		 * Declared as an inner (non-static) class; its static final String constants are
		 * compile-time constants and can be read through the class name without an instance.
		 */
		public static final String DIR_NAME = "tripleStore";
		public static final String SUBJECT_FIELD = "subj";
		public static final String PREDICATE_FIELD = "pred";
		public static final String OBJECT_FIELD = "obj";
	}
	
	/** Lucene index stored in the triple store directory */
	public class ALLDOC_MATCH_INDEX extends TRIPLE_STORE_INDEX {
		/**
		 * Declares the same folder name as its parent, so both descriptors point at the one
		 * tripleStore directory.
		 */
		public static final String DIR_NAME = "tripleStore";
		
	}

	/** Common fields of the link indexes */
	private class LINK_INDEX_BASE extends LuceneIndex {
		
		/**
		 * Field names shared by LINK_INDEX and SORTED_COOC_LINK_INDEX, which extend this class and
		 * redeclare DIR_NAME.
		 */
		public static final String DIR_NAME = "link";
		public static final String SRC_TERM_FIELD = "src";
		public static final String SRC_TYPE_FIELD = "srctype";
		public static final String LINK_TYPE_FIELD = "lt";
		public static final String LINK_VALUE_FIELD = "lv";
		public static final String LINK_CNT_FIELD = "nbl";
		public static final String TRG_TERM_FIELD = "trg";
		public static final String TRG_TYPE_FIELD = "trgtype";
		
	}

	public class LINK_INDEX extends LINK_INDEX_BASE {
		
		/**
		 * Same value as the base DIR_NAME; the cooc, similar and term2top link classes extend this
		 * class and hide it with their own folder names.
		 */
		public static final String DIR_NAME = "link";
	
	}


	/**
	 * Keeps the common link fields of LINK_INDEX_BASE under its own sorted_cooc_link folder.
	 */
	public class SORTED_COOC_LINK_INDEX extends LINK_INDEX_BASE {
		public static final String DIR_NAME = "sorted_cooc_link";
		}

	/**
	 * Spells out the same link field strings as LINK_INDEX_BASE rather than extending it, so
	 * changing a base name does not reach this class or COMPONENT_COMPONENT_LINK_INDEX.
	 */
	public class TL_TL_LINK_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "tl_tl_link";
		public static final String SRC_TERM_FIELD = "src";
		public static final String SRC_TYPE_FIELD = "srctype";
		public static final String LINK_TYPE_FIELD = "lt";
		public static final String LINK_VALUE_FIELD = "lv";
		public static final String LINK_CNT_FIELD = "nbl";
		public static final String TRG_TERM_FIELD = "trg";
		public static final String TRG_TYPE_FIELD = "trgtype";
	}

	public class COMPONENT_COMPONENT_LINK_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "component_component_link";
		public static final String SRC_TERM_FIELD = "src";
		public static final String SRC_TYPE_FIELD = "srctype";
		public static final String LINK_TYPE_FIELD = "lt";
		public static final String LINK_VALUE_FIELD = "lv";
		public static final String LINK_CNT_FIELD = "nbl";
		public static final String TRG_TERM_FIELD = "trg";
		public static final String TRG_TYPE_FIELD = "trgtype";
	}

	/** 
	 * Indexes the clusters and their relationships
	 */

	public static final class CLUSTER_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "cluster";
		public static final String CLUSTER_NAME_FIELD = "name";
		public static final String CLUSTER_ID_FIELD = "id";
		public static final String CLUSTER_THRESHOLD_FIELD = "threshold";
		public static final String CLUSTER_SATURATED_FIELD = "saturated";
		public static final String TERMS_FIELD = "term";
		public static final String TYPES_FIELD = "type";
		public static final String NBOCCS_FIELD = "nbOcc";
		public static final String INTERNAL_LINK_SRC_TERMS_FIELD = "ilinksrcterm";
		public static final String INTERNAL_LINK_TRG_TERMS_FIELD = "ilinktrgterm";
		public static final String INTERNAL_LINK_VALUES_FIELD = "ilinkvalue";
		public static final String INTERNAL_LINK_SUPPORTS_FIELD = "ilinksupport";
		public static final String EXTERNAL_LINK_SRC_TERMS_FIELD = "elinksrcterm";
		public static final String EXTERNAL_LINK_TRG_TERMS_FIELD = "elinktrgterm";
		public static final String EXTERNAL_LINK_SRC_CLUSTER_NAMES_FIELD = "elinksrcclustername";
		public static final String EXTERNAL_LINK_TRG_CLUSTER_NAMES_FIELD = "elinktrgclustername";
		public static final String EXTERNAL_LINK_VALUES_FIELD = "elinkvalue";

		/**
		 * Ten of the cluster field names: terms, types, occurrence counts and the internal and
		 * external link fields. It omits name, id, threshold, saturated, the internal link
		 * supports and the external source cluster names.
		 */
		public static final String[] listFields = { TERMS_FIELD, TYPES_FIELD,
				NBOCCS_FIELD, INTERNAL_LINK_SRC_TERMS_FIELD,
				INTERNAL_LINK_TRG_TERMS_FIELD, INTERNAL_LINK_VALUES_FIELD,
				EXTERNAL_LINK_SRC_TERMS_FIELD, EXTERNAL_LINK_TRG_TERMS_FIELD,
				EXTERNAL_LINK_TRG_CLUSTER_NAMES_FIELD,
				EXTERNAL_LINK_VALUES_FIELD };

	}
	
	
	/**
	 * This class and the similar and term2top classes below each inherit all link field names
	 * through LINK_INDEX and differ only by folder.
	 */
	public class CONCEPT_COOC_LINK_INDEX extends LINK_INDEX {
		public static final String DIR_NAME = "cooclink_concept";

	}

	public class TL_COOC_LINK_INDEX extends LINK_INDEX {
		public static final String DIR_NAME = "cooclink_tl";

	}

	public class SIMILAR_LINK_INDEX extends LINK_INDEX {
		public static final String DIR_NAME = "similar_link";
		}
			
	/** Links extracted terms to taxonomy root categories */
	public class TERM2TOP_CAT_INDEX extends LINK_INDEX {
		public static final String DIR_NAME = "term2top";
		}

	/**
	 * Maps a term form to its component decomposition, using one field for each side.
	 */
	public static final class TERM_COMPONENT_INDEX extends LuceneIndex {
		/**
		 * Term to components decomposition
		 */
		public static final String DIR_NAME = "term2components";
		public static final String TERM_FORM = "termform";
		public static final String TERM_COMPONENTS = "components";
		}

	/**
	 * One field holds the best term and the other holds its best co-occurring terms.
	 */
	public static final class BEST_COOC_INDEX extends LuceneIndex {
		/**
		 *  Contains best terms -> best co-occurring terms mappings */
		public static final String DIR_NAME = "bestcooc";
		public static final String TERM_FIELD = "term";
		public static final String BEST_COOCS_FIELD = "coocs";
	}

	/**
	 * The docid string equals COMMON_DOCID_FIELD but is written out, so changing the common
	 * constant leaves this field unchanged.
	 */
	public static final class DOC_MATCH_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "docMatch";
		public static final String DOCID_FIELD = "docid";
		public static final String CAT_ID_FIELD = "catId";
		public static final String CAT_PATH_FIELD = "catPath";
		public static final String DESCRIPTOR_FIELD = "desc";
		public static final String DESCRIPTOR_IS_RULE_FIELD = "descIsRule";
		public static final String MATCH_TERMS_FIELD = "matchTerms";
		public static final String MATCH_TLS_FIELD = "matchTLs";
	}

	/**
	 * Relevance is keyed by a single field that names both a category id and a document id.
	 */
	public static final class CAT_DOC_RELEVANCE_INDEX extends LuceneIndex {
		public static final String DIR_NAME = "catDocRelevance";
		public static final String CAT_ID_DOC_ID_FIELD = "catIdDocId";
		public static final String RELEVANCE_FIELD = "relevance";
	}

	/**
	 * The reverse view of document matches: each descriptor holds the ids of the documents it
	 * matched.
	 */
	public static final class DESCRIPTOR_MATCH_INDEX extends LuceneIndex {

		public static final String DIR_NAME = "descriptorMatch";
		public static final String DESCRIPTOR_FIELD = "desc";
		public static final String MATCH_DOCIDS_FIELD = "docIds";
	}

	/**
	 * Holds one flag value for each document id.
	 */
	public static final class DOCUMENT_FLAG_INDEX extends LuceneIndex {

		public static final String DIR_NAME = "documentFlag";
		public static final String DOC_ID = "docId";
		public static final String DOC_FLAG = "docFlag";
	}

	/**
	 * Empty until setStoragePath succeeds, so isStoragePathValid returns false on a new instance.
	 */
	private String storagePath = "";

	/**
	 * Checks existence first and then that the path is a directory; on either failure a
	 * StorageException is thrown and the previous path stays. A null argument fails in the File
	 * constructor with a NullPointerException before any check runs.
	 */
	public void setStoragePath(String storagePath) throws StorageException {
		File f = new File(storagePath);
		if (!f.exists())
			throw new StorageException("Storage path is not valid ("
					+ storagePath + ")");
		if (!f.isDirectory())
			throw new StorageException("Storage path is not a directory ("
					+ storagePath + ")");
		this.storagePath = storagePath;
	}

	/**
	 * Works on a repository and folder pair and uses no instance state. For example, repository
	 * "/data/repo" and indexDirName "leadterm" resolve to "/data/repo/leadterm". If that folder is
	 * missing, the method returns false without touching Lucene. If the folder exists but holds no
	 * Lucene commit, DirectoryReader.indexExists returns false. Any IOException from opening or
	 * probing the folder is rethrown as a StorageException that names the path.
	 */
	public static boolean indexExists(String repository, String indexDirName)
			throws StorageException {
		Path dirPath = Paths.get(repository, indexDirName);
		if (!dirPath.toFile().exists()) {
			logger.debug("check if indexExists for " + dirPath.toAbsolutePath()
					+ " return false");
			return false;
		}
		try {
			Directory directory = FSDirectory.open(dirPath);

			boolean exists = DirectoryReader.indexExists(directory);
			logger.debug("check if indexExists for " + dirPath.toAbsolutePath()
					+ " returns " + exists);
			return exists;
		} catch (IOException e) {
			throw new StorageException("error while looking for index at "
					+ dirPath + " : " + e);
		}
	}

	/**
	 * Returns "" until a path has been set; the value is never null unless set to null, which
	 * setStoragePath rejects.
	 */
	public String getStoragePath() {
		return storagePath;
	}

	/**
	 * Only checks that a path is non-null and non-empty; it does not check again that the
	 * directory still exists, since setStoragePath did that when the path was set.
	 */
	public boolean isStoragePathValid() {
		return storagePath != null && !storagePath.isEmpty();
	}

	/**
	 * Only stores the flag; whether storage really stays in memory is left to callers that read
	 * isStorageInMemoryMode.
	 */
	public void setStorageInMemoryMode(boolean b) {
		inMemoryMode = b;
	}

	public boolean isStorageInMemoryMode() {
		return inMemoryMode;
	}

	/** folder for the pre-baked categories */
	public static final String PRE_BAKED_CATEGORY_DIR_NAME = "prebakedcats";

	/* This folder holds serialized categories */
	public static final String SERIALIZED_CAT_DIR_NAME = "serializedcat";

	

}
