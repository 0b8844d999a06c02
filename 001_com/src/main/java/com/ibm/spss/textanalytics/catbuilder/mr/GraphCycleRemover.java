/*
 * Removes links that take part in cycles from a link store, for one link type. A reader and writer
 * are either taken from a CategoryBuilderContext or built as Lucene stores over a directory and
 * store name. run opens both, asks the reader for cycles, deletes one link per cycle through the
 * writer, then closes both. main writes a small graph containing two cycles and runs the removal
 * on it.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GraphCycleRemover {

	
	private static final Logger logger = LogManager
			.getLogger(GraphCycleRemover.class.getName());


	private LinkReader linkReader = null;
	private LinkWriter linkWriter = null;
	private String storageDirectory = null;
	private String linkStoreName = null;

	/**
	 * linkStoreName stays null here because the reader and writer come ready-made from the
	 * context.
	 */
	public GraphCycleRemover(CategoryBuilderContext context) throws StorageException {
		this.storageDirectory = context.getStorageDir();
		linkReader = context.getLinkReader();
		linkWriter = context.getLinkWriter();
	}


	GraphCycleRemover(String storageDirectory, String linkStoreName) throws StorageException
	{
		this.storageDirectory = storageDirectory;
		this.linkStoreName = linkStoreName;

		linkReader = new LinkReaderLucene(this.storageDirectory, this.linkStoreName);
		linkWriter = new LinkWriterLucene(this.storageDirectory, this.linkStoreName);
	}


	/**
	 * Uses the store named "link" in the given directory.
	 */
	GraphCycleRemover(String storageDirectory) throws StorageException
	{
		this.storageDirectory = storageDirectory;

		linkReader = new LinkReaderLucene(this.storageDirectory, "link");
		linkWriter = new LinkWriterLucene(this.storageDirectory, "link");
	}

	
	/**
	 * Returns the number of cycles reported, not a count of confirmed deletions; with no cycles
	 * nothing is deleted and 0 is returned.
	 */
	public int run(LinkType linkType) throws StorageException {
		
		linkReader.open();
		// Append mode keeps existing links so that only cycle links are removed.
		linkWriter.openForAppend();
		
		// All cycles are collected before any deletion, so deleting a link does not alter the list
		// being iterated.
		List<List<String>> cycles = linkReader.findCycles(linkType);
		int nbCycles = cycles.size();
		for (List<String> cycle: cycles) {
			// Each cycle needs at least two terms; only the link from the first to the second is
			// deleted.
			String srcTerm = cycle.get(0);
			String trgTerm = cycle.get(1);
			logger.debug("Deleting cycle link:" + srcTerm + "\t" + linkType.name() + "\t" + trgTerm);
			linkWriter.delete(srcTerm, linkType, trgTerm);
		}
		
		linkReader.close();
		linkWriter.close();
		return nbCycles;
	}
	
	
	/**
	 * Writes the cycle crab apple, fruit, apple and the two-term cycle kiwi, kiwi fruit; orange is
	 * a plain leaf.
	 */
	private void buildTestGraph() throws StorageException {
		LinkWriter lw = linkWriter;
		lw.open();
		lw.write("crab apple", LinkType.HAS_SPE, -1, "fruit");
		lw.write("fruit", LinkType.HAS_SPE, -1, "orange");
		lw.write("apple", LinkType.HAS_SPE, -1, "crab apple");
		lw.write("fruit", LinkType.HAS_SPE, -1, "apple");
		lw.write("kiwi", LinkType.HAS_SPE, -1, "kiwi fruit");
		lw.write("kiwi fruit", LinkType.HAS_SPE, -1, "kiwi");
		lw.close();
	}

	public static void main(String[] args) throws StorageException {

		String EXTRACTION_DIR = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\food4students";
		String linkDirectoryName = "cycles";

		GraphCycleRemover graphCycleRemover = new GraphCycleRemover(EXTRACTION_DIR, linkDirectoryName);
		graphCycleRemover.buildTestGraph();

		int nbCycles = graphCycleRemover.run(LinkType.HAS_SPE);

		System.out.println("Found " + nbCycles + " cycles");
		
	}



}
