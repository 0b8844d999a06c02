/*
 * Backs the four link sets with MapDB tree sets stored in temporary files, which are deleted when
 * each database is closed or the JVM shuts down; transactions and caching are turned off.
 */
package com.ibm.spss.textanalytics.grouping;

import java.io.File;
import java.io.IOException;
import java.util.NavigableSet;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;

/**
 *	implementation of {@link ComponentLinkManager} on top of MapsDB BTree on file
 *
 */
class ComponentLinkManager_MapDB_DB extends AbstractComponentLinkManager_MapDB {
	
	ComponentLinkManager_MapDB_DB() {
		try {
			has_BASE = makeDB("hasBASE");
			derived_FROM = makeDB("derived_FROM");
			mispelling_OF = makeDB("mispelling_OF");
			has_LEAD = makeDB("hasLead");
		} catch (IOException e) {
			// If a temp file cannot be created, the trace is printed and that set and the ones
			// after it stay null.
			e.printStackTrace();
		}
	}
	
	
	private NavigableSet<Fun.Tuple2<String, Component>> makeDB(String name) throws IOException {
		// A null suffix makes createTempFile use ".tmp"; the name prefix tells the four files
		// apart.
		File dbFile = File.createTempFile(name + "DB", null);
		DB db = DBMaker.newFileDB(dbFile).closeOnJvmShutdown().transactionDisable().deleteFilesAfterClose().cacheDisable().make();
		return db.createTreeSet(name).make();
	}


	
	
}
