/*
 * Collects, per type, the terms found in TLA records that are not lead terms of the extraction
 * index. init() opens the extraction reader if needed, then walks every TLAInfo from the context's
 * TLA reader and pairs each term with the type at the same position in the record. The map stays
 * empty when there is no TLA reader or no iterator, and a StorageException leaves whatever was
 * collected so far. Call init() before getType2PseudoTerms(), which returns the map itself.
 */
package com.ibm.spss.textanalytics.catbuilder.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PseudoTermFinder {

	private CategoryBuildContext context;
	/**
	 * Type name to the set of its non-lead TLA terms; filled only by init().
	 */
	Map<String,Set<String>> type2pseudoTerms = new HashMap<String,Set<String>>();
	public PseudoTermFinder(CategoryBuildContext context) {
		this.context =  context;
	}
	public void init() {
		try {
			if ( ! context.getExtractionReader().isOpen()) {
				context.getExtractionReader().open();
			}
			TLAReaderLucene tlaReader = context.getTLAReader();
			if (tlaReader== null) {
				return;
			}
			tlaReader.open();
			Iterator<TLAInfo> tlIterator = tlaReader.getTlas();
			if (tlIterator == null)  {
				return;
			}
			// Collect, per type, the TLA terms that are not lead terms
			while (tlIterator.hasNext()) {
				TLAInfo tlaInfo = tlIterator.next();
				// i counts every term, lead or not, so it stays aligned with the position of the
				// matching entry in getTypes().
				int i = 0;

				for (String term : tlaInfo.getTerms()) {
					if ( ! context.isLeadTerm(term)) {

						List<String> types = tlaInfo.getTypes();
						// A term with no type at its position is ignored, for example the third
						// term of a record that lists only two types.
						if ( i < types.size()) {
							String type = tlaInfo.getTypes().get(i);

							Set<String> terms = type2pseudoTerms.get(type);
							if (terms == null) {
								terms = new HashSet<String>();
								type2pseudoTerms.put(type, terms);
							}
							terms.add(term);
						}
					}
					i++;
				}
			}
			tlaReader.close();
		}
		catch (StorageException e) {

		}
	}
	public Map<String, Set<String>> getType2PseudoTerms() {
		return type2pseudoTerms;
	}
}
