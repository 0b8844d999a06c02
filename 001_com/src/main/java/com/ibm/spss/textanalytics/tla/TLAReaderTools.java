/*
 * Turns the sort kind and sort order of a TLATopMostFreqConfig into a Comparator over TLAInfo, and
 * reports whether sorting is needed at all.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;

import java.util.Collections;
import java.util.Comparator;

/**
 * Utility class used to define a comparator on TLAInfo based on the info
 * stored in TLATopMostFreqConfig.
 */
public class TLAReaderTools {

	public static Comparator<TLAInfo> comparatorSelector(TLATopMostFreqConfig config)
			throws StorageException {

		Comparator<TLAInfo> comparator = null;

		// Frequency kinds and the category kind map to shared comparators; the concept and type
		// kinds build one for the level given.
		switch (config.getSortKind()) {
		case BY_GLOBAL_FREQ:
			comparator = TLAInfo.TlaFreqComparator;
			break;
		case BY_DOC_FREQ:
			comparator = TLAInfo.DocFreqComparator;
			break;
		// BY_CONCEPT shares level 1 with BY_TL_CONCEPT1, and BY_TYPE does the same with
		// BY_TL_TYPE1 below.
		case BY_CONCEPT:
		case BY_TL_CONCEPT1:
			comparator = new TLAInfo.ConceptComparator(1);
			break;
		case BY_TL_CONCEPT2:
			comparator = new TLAInfo.ConceptComparator(2);
			break;
		case BY_TL_CONCEPT3:
			comparator = new TLAInfo.ConceptComparator(3);
			break;
		case BY_TL_CONCEPT4:
			comparator = new TLAInfo.ConceptComparator(4);
			break;
		case BY_TL_CONCEPT5:
			comparator = new TLAInfo.ConceptComparator(5);
			break;
		case BY_TL_CONCEPT6:
			comparator = new TLAInfo.ConceptComparator(6);
			break;
		case BY_TYPE:
		case BY_TL_TYPE1:
			comparator = new TLAInfo.TypeComparator(1);
			break;
		case BY_TL_TYPE2:
			comparator = new TLAInfo.TypeComparator(2);
			break;
		case BY_TL_TYPE3:
			comparator = new TLAInfo.TypeComparator(3);
			break;
		case BY_TL_TYPE4:
			comparator = new TLAInfo.TypeComparator(4);
			break;
		case BY_TL_TYPE5:
			comparator = new TLAInfo.TypeComparator(5);
			break;
		case BY_TL_TYPE6:
			comparator = new TLAInfo.TypeComparator(6);
			break;
		case BY_IN_CATEGORY_OR_RULE:
			comparator = TLAInfo.InCategoryComparator;
			break;
		// Any other kind, NONE included, leaves the comparator null.
		default:
			comparator = null;
			break;
		}

		// refine the comparator based on the sort order
		switch (config.getSortOrder()) {
		case DESCENDING:
			// Collections.reverseOrder(null) yields reverse natural ordering, so a null comparator
			// does not stay null under DESCENDING.
			comparator = Collections.reverseOrder(comparator);
			break;
		case NONE:
			// With order NONE the result is null whatever the kind; every other order keeps the
			// comparator unchanged.
			comparator = null;
			break;
		default:
			break;
		}
		return comparator;
	}

	/**
	 * True only when neither kind nor order is NONE.
	 */
	public static boolean sortRequired(TLATopMostFreqConfig config) {
		return config.getSortKind() != TopMostFreqConfig.SortKind.NONE
				&& config.getSortOrder() != TopMostFreqConfig.SortOrder.NONE;
	}
}
